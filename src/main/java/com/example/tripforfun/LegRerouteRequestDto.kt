package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Request to reroute a single leg between [from] and [to].
 */
@Serializable
data class LegRerouteRequestDto(
    val legId: String,
    val from: GeoPoint,
    val to: GeoPoint,
    /** Optional intermediate shaping points; may be empty for an endpoint-only reroute. */
    val shapingPoints: List<GeoPoint> = emptyList(),
    val costing: String = "auto",
    val locale: String? = null,
    val routePreference: RoutePreference? = null,
    val vehicleProfile: VehicleProfile? = null,
    val adventureRoadPreference: AdventureRoadPreference? = null,
    val adventureDetourTolerance: Double? = null,
    val maxExtraTravelMinutes: Int? = null,
    val includeShortAdventureInserts: Boolean = false,
    val scenicPriority: Double? = null,
    val forestRoadPriority: Double? = null,
    val dustTolerance: Double? = null,
    val poiCategoryFilters: List<String> = emptyList(),
    val travelParty: TravelParty? = null,
    val experienceTags: List<String> = emptyList(),
    val walkingZonePreference: Boolean = false
)
