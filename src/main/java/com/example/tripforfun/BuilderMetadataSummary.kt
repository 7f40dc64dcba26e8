/*
 * Serializable trip metadata where every field is optional, defaulting to null or an empty tag
 * list.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class BuilderMetadataSummary(
    val title: String? = null,
    val subtitle: String? = null,
    val tripType: TripType? = null,
    val coverPhotoUri: String? = null,
    val tags: List<String> = emptyList()
)
