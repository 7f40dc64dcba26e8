/*
 * Serializable payload that pairs one trip's raw archive with its effective route snapshot, along
 * with a schema version that defaults to 1 and a generation time in milliseconds.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserSyncTripRouteArtifactsDto(
    val ver: Int = 1,
    @SerialName("trip_id")
    val tripId: String,
    @SerialName("generated_at_ms")
    val generatedAtMs: Long,
    @SerialName("raw_archive")
    val rawArchive: UserSyncRecordedRawArchiveDto,
    @SerialName("effective_snapshot")
    val effectiveSnapshot: UserSyncEffectiveRouteSnapshotDto
)
