package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized form of a POI. Optional fields left at their defaults are only
 * written when the encoder is set to encode defaults.
 */
@Serializable
data class RemotePoi(
    val id: String? = null,
    val title: String? = null,
    @SerialName("description")
    val note: String? = null,
    val type: String,
    @SerialName("location_lat")
    val lat: Double,
    @SerialName("location_lng")
    val lon: Double,
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("order_index")
    val orderIndex: Int = 0,
    @SerialName("trigger_radius_meters")
    val triggerRadiusMeters: Double = 50.0,
    @SerialName("altitude_meters")
    val altitudeMeters: Double? = null,
    val timestamp: Long
)
