/*
 * Room DAO for the user_sync_operations table, which it uses as a queue. Operations are upserted,
 * pending rows read in batches once their availableAt passes, and results recorded through
 * updateState. Most queries match state as the literals 'pending', 'in_progress' and 'failed'.
 * updateState and resetStaleInProgress take the state as a parameter, so callers must pass those
 * same spellings. Stale in-progress rows and non-terminal failed rows can be returned to pending.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface UserSyncOperationDao {
    @Upsert
    suspend fun upsert(operation: UserSyncOperationEntity)

    /**
     * Returns the oldest createdAt first and holds back rows not yet due; a row with availableAt
     * 5000 is skipped when now is 4000.
     */
    @Query(
        """
        SELECT * FROM user_sync_operations
        WHERE state = 'pending' AND availableAt <= :now
        ORDER BY createdAt ASC
        LIMIT :limit
        """
    )
    suspend fun getReadyOperations(now: Long, limit: Int): List<UserSyncOperationEntity>

    /**
     * Keeps only keepOperationId among pending or failed rows with the same entity and operation;
     * in-progress rows are never deleted here.
     */
    @Query(
        """
        DELETE FROM user_sync_operations
        WHERE entityType = :entityType
            AND entityId = :entityId
            AND operation = :operation
            AND operationId != :keepOperationId
            AND state IN ('pending', 'failed')
        """
    )
    suspend fun deleteSupersededRetryableOperations(
        entityType: String,
        entityId: String,
        operation: String,
        keepOperationId: String
    )

    /**
     * Overwrites every listed column at once, so callers must pass the current values of any
     * column they mean to keep.
     */
    @Query(
        """
        UPDATE user_sync_operations
        SET state = :state,
            attemptCount = :attemptCount,
            availableAt = :availableAt,
            lastErrorCode = :lastErrorCode,
            lastErrorMessage = :lastErrorMessage,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
        """
    )
    suspend fun updateState(
        operationId: String,
        state: String,
        attemptCount: Int,
        availableAt: Long,
        lastErrorCode: String?,
        lastErrorMessage: String?,
        updatedAt: Long
    )

    /**
     * A row in progress with updatedAt at or before staleBefore goes back to pending and is ready
     * at now.
     */
    @Query(
        """
        UPDATE user_sync_operations
        SET state = :pendingState,
            availableAt = :now,
            updatedAt = :now
        WHERE state = :inProgressState AND updatedAt <= :staleBefore
        """
    )
    suspend fun resetStaleInProgress(
        inProgressState: String,
        pendingState: String,
        staleBefore: Long,
        now: Long
    )

    /**
     * Failed rows are excluded, so an entity with only failed operations returns an empty list.
     */
    @Query(
        """
        SELECT * FROM user_sync_operations
        WHERE entityType = :entityType
            AND entityId = :entityId
            AND state IN ('pending', 'in_progress')
        """
    )
    suspend fun getOutstandingForEntity(
        entityType: String,
        entityId: String
    ): List<UserSyncOperationEntity>

    @Query("DELETE FROM user_sync_operations WHERE operationId = :operationId")
    suspend fun deleteById(operationId: String)

    // Operations whose availableAt equals terminalAvailableAt are treated as permanently failed
    @Query(
        """
        UPDATE user_sync_operations
        SET state = 'pending',
            availableAt = :now,
            updatedAt = :now
        WHERE state = 'failed' AND availableAt != :terminalAvailableAt
        """
    )
    /**
     * With the default, a failed row with availableAt Long.MAX_VALUE stays failed, and any other
     * failed row becomes pending and ready at now.
     */
    suspend fun makeRetryableOperationsAvailableNow(
        now: Long,
        terminalAvailableAt: Long = Long.MAX_VALUE
    )

    /**
     * Room re-emits the count whenever the table changes.
     */
    @Query("SELECT COUNT(*) FROM user_sync_operations WHERE state IN ('pending', 'in_progress')")
    fun observeOutstandingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM user_sync_operations WHERE state IN ('pending', 'in_progress')")
    suspend fun countPendingOrInProgress(): Int

    /**
     * Counts failed rows whether or not they are terminal.
     */
    @Query("SELECT COUNT(*) FROM user_sync_operations WHERE state = 'failed'")
    suspend fun countFailed(): Int
}
