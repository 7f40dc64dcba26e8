/*
 * Serializable record tying one client mutation id to an entity, its server revision and its
 * payload hash.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncAcceptedChangeDto(
    val clientMutationId: String,
    val entityType: UserSyncEntityType,
    val entityId: String,
    val serverRevision: Long,
    val payloadHash: String,
)
