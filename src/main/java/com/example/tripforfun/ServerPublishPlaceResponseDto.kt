/*
 * Every field has a default, so a reply lacking any of these keys still decodes.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPublishPlaceResponseDto(
    val placeId: String = "",
    val version: Long = 0L,
    val feedInvalidated: Boolean = false
)
