/*
 * Writes sync status rows through Room's upsert and reads one row by id, either once or as a Flow.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface UserSyncStatusDao {
    @Upsert
    suspend fun upsert(status: UserSyncStatusEntity)

    /**
     * Both reads default to the same fixed id, so callers that omit it share one row; the Flow
     * emits null until that row exists.
     */
    @Query("SELECT * FROM user_sync_status WHERE statusId = :statusId LIMIT 1")
    fun observe(statusId: String = "user-sync-status"): Flow<UserSyncStatusEntity?>

    @Query("SELECT * FROM user_sync_status WHERE statusId = :statusId LIMIT 1")
    suspend fun get(statusId: String = "user-sync-status"): UserSyncStatusEntity?
}
