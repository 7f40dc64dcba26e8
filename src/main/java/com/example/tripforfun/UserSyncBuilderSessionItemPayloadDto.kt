/*
 * Serializable payload linking an item to a session at a position, with lock and origin strings.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncBuilderSessionItemPayloadDto(
    val ver: Int = 1,
    val sessionId: String,
    val itemId: String,
    val positionIndex: Int,
    val isLocked: Boolean = false,
    val usageMode: String,
    val addedFrom: String
)
