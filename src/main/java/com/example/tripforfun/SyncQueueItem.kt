/*
 * Room row for one queued sync job, holding its state, retry count, next eligible time and last
 * error.
 */
package com.example.tripforfun

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one job per tripId and operation pair.
 */
@Entity(
    tableName = "sync_queue",
    indices = [Index("tripId", "operation", unique = true), Index("state")],
)
data class SyncQueueItem(
    @PrimaryKey(autoGenerate = true)
    val queueId: Long = 0,
    val tripId: String,
    val operation: String = "publish_trip",
    val state: String = "pending",
    val attemptCount: Int = 0,
    val availableAt: Long = 0L,
    val lastError: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
