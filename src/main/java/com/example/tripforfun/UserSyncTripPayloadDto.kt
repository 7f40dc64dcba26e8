/*
 * Carries one trip's fields as a kotlinx.serialization payload, where decoding fills any missing
 * defaulted field with its default value.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Input missing tripId, title, startTimeMs, status, displayMode, tripType or updatedAtMs fails to
 * decode, since those fields have no defaults.
 */
@Serializable
data class UserSyncTripPayloadDto(
    val ver: Int = 1,
    val tripId: String,
    val title: String,
    val startTimeMs: Long,
    val endTimeMs: Long? = null,
    val status: String,
    val displayMode: String,
    val tripType: String,
    val coverPhotoUri: String? = null,
    val distanceMeters: Double = 0.0,
    val durationMillis: Long = 0L,
    val updatedAtMs: Long
)
