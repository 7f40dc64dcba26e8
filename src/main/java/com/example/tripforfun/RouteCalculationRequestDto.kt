/*
 * Holds the inputs of one route calculation request as an immutable value: a required list of
 * points and optional settings that fall back to their declared defaults.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Decoding fills any missing field with its default; points has none, so input lacking it fails.
 * Nested types must be serializable too.
 */
@Serializable
data class RouteCalculationRequestDto(
    val points: List<GeoPoint>,
    val costing: String = "auto",
    val locale: String? = null,
    val variantCount: Int = 1,
    val variantStrategies: List<String> = emptyList(),
    val routePreference: RoutePreference? = null,
    val vehicleProfile: VehicleProfile? = null,
    val adventureRoadPreference: AdventureRoadPreference? = null,
    val adventureDetourTolerance: Double? = null,
    val maximumLegalOsmOffroad: Boolean = false,
    val maxExtraTravelMinutes: Int? = null,
    val includeShortAdventureInserts: Boolean = false,
    val scenicPriority: Double? = null,
    val forestRoadPriority: Double? = null,
    val dustTolerance: Double? = null,
    val poiCategoryFilters: List<String> = emptyList(),
    val travelParty: TravelParty? = null,
    val experienceTags: List<String> = emptyList(),
    val walkingZonePreference: Boolean = false,
    val rerollToken: String? = null,
)
