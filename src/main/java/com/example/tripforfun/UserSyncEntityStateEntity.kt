/*
 * Holds one entity's sync record: payload hash, sync state, server revision, last error and update
 * time.
 */
package com.example.tripforfun

data class UserSyncEntityStateEntity(
    val entityType: String,
    val entityId: String,
    val payloadHash: String?,
    val syncState: String,
    val lastSyncedAt: Long?,
    val serverRevision: Long?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val updatedAt: Long
)
