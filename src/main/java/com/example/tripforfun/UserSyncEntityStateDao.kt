/*
 * Room DAO over the user_sync_entity_state table, where each row is addressed by entity_type plus
 * entity_id and records sync status, the last synced hash, the server revision and the last error.
 * upsert writes a whole row. markSynced and markFailed only UPDATE a row that already exists, so a
 * row must be upserted before either call has any effect. The count queries summarize progress
 * across every entity.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserSyncEntityStateDao {
    /**
     * Returns null when no row matches the pair.
     */
    @Query("SELECT * FROM user_sync_entity_state WHERE entity_type = :entityType AND entity_id = :entityId LIMIT 1")
    suspend fun get(entityType: String, entityId: String): UserSyncEntityStateEntity?

    @Query("SELECT * FROM user_sync_entity_state WHERE entity_type = :entityType")
    suspend fun getByEntityType(entityType: String): List<UserSyncEntityStateEntity>

    /**
     * The prefix is joined with '%', so the prefix "abc" matches the ids "abc" and "abc12".
     */
    @Query("SELECT * FROM user_sync_entity_state WHERE entity_type = :entityType AND entity_id LIKE :entityIdPrefix || '%'")
    suspend fun getByEntityTypeAndEntityIdPrefix(
        entityType: String,
        entityIdPrefix: String
    ): List<UserSyncEntityStateEntity>

    @Query("SELECT COUNT(*) FROM user_sync_entity_state")
    suspend fun countAll(): Int

    /**
     * Only the literal states 'pending' and 'failed' are counted; any other state value is
     * excluded.
     */
    @Query("SELECT COUNT(*) FROM user_sync_entity_state WHERE sync_state IN ('pending', 'failed')")
    suspend fun countPendingOrFailed(): Int

    @Query("SELECT COUNT(*) FROM user_sync_entity_state WHERE sync_state = 'synced'")
    suspend fun countSynced(): Int

    /**
     * REPLACE removes the conflicting row and inserts the new one, so every column takes its value
     * from the given state.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: UserSyncEntityStateEntity)

    @Query(
        """
        UPDATE user_sync_entity_state
        SET last_synced_hash = :payloadHash,
            sync_state = :syncState,
            last_synced_at = :lastSyncedAt,
            last_server_revision = :serverRevision,
            last_error_code = NULL,
            last_error_message = NULL,
            updated_at = :updatedAt
        WHERE entity_type = :entityType AND entity_id = :entityId
        """
    )
    /**
     * Clears both error columns, so a success after a failure leaves no stale error; updates zero
     * rows if none match.
     */
    suspend fun markSynced(
        entityType: String,
        entityId: String,
        payloadHash: String?,
        syncState: String,
        lastSyncedAt: Long,
        serverRevision: Long,
        updatedAt: Long
    )

    @Query(
        """
        UPDATE user_sync_entity_state
        SET sync_state = :syncState,
            last_error_code = :lastErrorCode,
            last_error_message = :lastErrorMessage,
            updated_at = :updatedAt
        WHERE entity_type = :entityType AND entity_id = :entityId
        """
    )
    /**
     * Leaves last_synced_hash and last_server_revision untouched, so the previous successful sync
     * stays recorded.
     */
    suspend fun markFailed(
        entityType: String,
        entityId: String,
        syncState: String,
        lastErrorCode: String,
        lastErrorMessage: String,
        updatedAt: Long
    )

    @Query("DELETE FROM user_sync_entity_state WHERE entity_type = :entityType AND entity_id = :entityId")
    suspend fun delete(entityType: String, entityId: String)
}
