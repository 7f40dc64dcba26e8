/*
 * Serializable data holder for a saved public place: place and source ids, title, author, integer
 * coordinates, category, tags and two millisecond timestamps.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; latE7 and lonE7 use the keys lat_e7 and
 * lon_e7.
 */
@Serializable
data class UserSyncSavedPublicPlacePayloadDto(
    val ver: Int = 1,

    val placeId: String,
    val sourceTripId: String? = null,
    val sourcePoiId: String? = null,

    val title: String,
    val description: String? = null,

    val authorName: String? = null,
    val authorUserId: String? = null,

    val sourceTripTitle: String? = null,

    @SerialName("lat_e7")
    val latE7: Int,

    @SerialName("lon_e7")
    val lonE7: Int,

    val imageUrl: String? = null,
    val primaryCategory: String,
    val tagsText: String,
    val createdAtMs: Long,
    val savedAtMs: Long
)
