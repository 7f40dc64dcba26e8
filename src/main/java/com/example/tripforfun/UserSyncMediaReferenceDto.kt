/*
 * Serializable reference naming one field of one entity, identified by its type and ID.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncMediaReferenceDto(
    val entityType: UserSyncEntityType,
    val entityId: String,
    val field: String
)
