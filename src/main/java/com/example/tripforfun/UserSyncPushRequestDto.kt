/*
 * Push request payload; when decoding, only changes is required, and missing device id or metadata
 * fall back to null and empty.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncPushRequestDto(
    val deviceId: String? = null,
    val changes: List<UserSyncMutationDto>,
    val metadata: Map<String, String> = emptyMap()
)
