/*
 * Serializable pairing of a user profile with a relationship string, which decodes as "none" when
 * the field is missing.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerSocialUserSearchResultDto(
    val user: ServerSocialProfileDto,
    val relationship: String = "none"
)
