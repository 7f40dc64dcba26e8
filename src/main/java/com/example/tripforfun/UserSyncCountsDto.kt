/*
 * Holds per-user sync counts and compressed and uncompressed byte totals as a serializable data
 * class; every field defaults to zero, so absent keys decode as zero.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncCountsDto(
    val entityCount: Int = 0,
    val tripCount: Int = 0,
    val tripRouteArtifactCount: Int = 0,
    val myPlaceCount: Int = 0,
    val builderSessionCount: Int = 0,
    val mediaAssetCount: Int = 0,
    val compressedBytes: Long = 0,
    val uncompressedBytes: Long = 0
)
