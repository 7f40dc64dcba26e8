/*
 * Immutable record of one trip: its timing, status, optional cover photo, display mode, travel
 * type, route points and landmark points.
 */
package com.example.tripforfun

/**
 * Only id, title, startTime, endTime and status must be given; endTime may be null, and the other
 * fields fall back to their defaults.
 */
data class TripInfo(
    val id: String,
    val title: String,
    val coverPhotoUri: String? = null,
    val startTime: Long,
    val endTime: Long?,
    val status: String,
    val displayMode: DisplayMode = DisplayMode.FULL_TRACK,
    val tripType: TripType = TripType.BY_CAR, // 旅程類型
    val trackPoints: List<GeoPoint> = emptyList(), // 路線點
    val pois: List<PoiPoint> = emptyList()       // 地標點
)
