/*
 * Room row for one queued sync operation on an entity. It stores the state string, attempt count,
 * next-eligible time, error details and creation and update timestamps.
 */
package com.example.tripforfun

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_sync_operations")
data class UserSyncOperationEntity(
    @PrimaryKey val operationId: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val state: String,
    val attemptCount: Int,
    val availableAt: Long,
    val payloadHash: String?,
    val localRevision: Long,
    val baseServerRevision: Long?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val createdAt: Long,
    val updatedAt: Long
)
