/*
 * Room DAO over the sync_queue table. Rows are written by upsert and picked up by getReadyItems
 * once pending or failed and due. Their state moves through updateState, and they are removed per
 * trip and operation. resetStaleInProgress returns rows stuck in progress to pending.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The publish queue in sync_queue, at most one row per trip and operation.
 */
@Dao
interface SyncQueueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: SyncQueueItem): Long

    /**
     * Only pending or failed rows with availableAt at or before now qualify, oldest createdAt
     * first. With limit 5, only the five oldest due rows return.
     */
    @Query("SELECT * FROM sync_queue WHERE state IN ('pending', 'failed') AND availableAt <= :now ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getReadyItems(now: Long, limit: Int): List<SyncQueueItem>

    @Query("SELECT * FROM sync_queue WHERE tripId = :tripId AND operation = :operation LIMIT 1")
    suspend fun getByTripAndOperation(tripId: String, operation: String): SyncQueueItem?

    @Query("SELECT COUNT(*) FROM sync_queue WHERE state IN ('pending', 'failed', 'in_progress')")
    fun observeOutstandingCount(): Flow<Int>

    /**
     * in_progress rows are never selected by getReadyItems, so a stale one stays stuck until this
     * makes it pending and due now.
     */
    @Query("UPDATE sync_queue SET state = :pendingState, availableAt = :now, updatedAt = :now WHERE state = :inProgressState AND updatedAt < :staleBefore")
    suspend fun resetStaleInProgress(
        inProgressState: String,
        pendingState: String,
        staleBefore: Long,
        now: Long,
    )

    @Query("DELETE FROM sync_queue WHERE tripId = :tripId AND operation = :operation")
    suspend fun deleteByTripAndOperation(tripId: String, operation: String)

    @Query("UPDATE sync_queue SET state = :state, attemptCount = :attemptCount, availableAt = :availableAt, lastError = :lastError, updatedAt = :updatedAt WHERE queueId = :queueId")
    suspend fun updateState(
        queueId: Long,
        state: String,
        attemptCount: Int,
        availableAt: Long,
        lastError: String?,
        updatedAt: Long,
    )
}
