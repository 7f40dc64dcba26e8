/*
 * Serializable response holding a RemoteAuthor profile and a feedInvalidated flag, which decodes
 * as false when the field is missing.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerSyncProfileResponseDto(
    val profile: RemoteAuthor,
    val feedInvalidated: Boolean = false
)
