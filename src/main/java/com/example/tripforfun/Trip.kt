/*
 * Immutable trip record; only tripId, title and startTime are required, while the other fields
 * default to an active, local_only trip.
 */
package com.example.tripforfun

data class Trip(
    val tripId: String,
    val title: String,
    val coverPhotoUri: String? = null,
    val startTime: Long,
    val endTime: Long? = null,
    val status: String = "active",
    val displayMode: String = "FULL_TRACK",
    val tripType: String = "BY_CAR",
    val updatedAt: Long = 0L,
    val syncState: String = "local_only",
    val syncError: String? = null,
    val lastSyncedAt: Long? = null
)
