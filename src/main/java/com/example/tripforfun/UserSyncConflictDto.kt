/*
 * Serializable record tying a client mutation id to an entity, its current server revision and a
 * reason.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncConflictDto(
    val clientMutationId: String,
    val entityType: UserSyncEntityType,
    val entityId: String,
    val currentServerRevision: Long,
    val reason: String,
)
