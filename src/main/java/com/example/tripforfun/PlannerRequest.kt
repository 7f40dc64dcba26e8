/*
 * Holds every option a caller can set for one trip-planning request, with a default for each so
 * that a partial request is still complete. Because the class is serializable, fields missing from
 * decoded input take their defaults. Construction and decoding apply no bounds. normalized returns
 * a bounded copy and leaves the receiver unchanged.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * overnightRequired is derived from overnightPolicy only when it is not passed. An explicit value
 * is kept even if it disagrees with the policy.
 */
@Serializable
data class PlannerRequest(
    val mode: PlannerMode = PlannerMode.DRIVE_WALK,
    val fromLocation: GeoPoint? = null,
    val toLocation: GeoPoint? = null,
    val directionArea: String? = null,
    val timeBudgetMinutes: Int? = null,
    val maxExtraTravelMinutes: Int? = null,
    val returnDeadlineEpochMillis: Long? = null,
    val overnightPolicy: OvernightPolicy = OvernightPolicy.NONE,
    val vehicleProfile: VehicleProfile = VehicleProfile.STANDARD_CAR,
    val adventureRoadPreference: AdventureRoadPreference = AdventureRoadPreference.DISABLED,
    val adventureDetourTolerance: Double = 0.35,
    val maximumLegalOsmOffroad: Boolean = false,
    val includeShortAdventureInserts: Boolean = false,
    val travelParty: TravelParty = TravelParty.UNSPECIFIED,
    val tripShape: TripShape = TripShape.ONE_WAY,
    val experienceTags: List<String> = emptyList(),
    val walkingZonePreference: Boolean = false,
    val routePreference: RoutePreference = RoutePreference.BALANCED,
    val dustTolerance: Double = 0.25,
    val maxWalkMinutes: Int = 45,
    val resultCount: Int = 3,
    val poiCategoryFilters: List<String> = emptyList(),
    val scenicPriority: Double = 0.5,
    val forestRoadPriority: Double = 0.25,
    val mustIncludeItemIds: List<String> = emptyList(),
    val avoidItemIds: List<String> = emptyList(),
    val walkBaseLocation: GeoPoint? = null,
    val startAnchorType: StartAnchorType = StartAnchorType.EXACT_POINT,
    val startAnchorFlexMeters: Int? = null,
    val walkRadiusMeters: Int? = null,
    val maxWalkMinutesTotal: Int? = null,
    val strollerFriendlyRequired: Boolean? = null,
    val preferLoopWalk: Boolean = true,
    val parkingPreference: ParkingPreference? = null,
    val parkingSearchRadiusMeters: Int? = null,
    val overnightRequired: Boolean = (overnightPolicy == OvernightPolicy.REQUIRED),
    val overnightNightCount: Int = 0,
    val overnightBudgetLevel: OvernightBudgetLevel = OvernightBudgetLevel.MID,
    val overnightTownPreference: OvernightTownPreference = OvernightTownPreference.ANY,
    val maxDetourMinutesForOvernight: Int? = null,
    val eveningWalkPreferred: Boolean = false,
    val morningWalkPreferred: Boolean = false,
    val preferredLodgingTypes: List<String> = emptyList(),
) {
    // Clamps the weight-like doubles to 0..1, resultCount to 1..10, and the counts and distances
    // to zero or more. Nullable limits stay null rather than getting a value. For example,
    // resultCount 0 becomes 1, 25 becomes 10, and dustTolerance 1.4 becomes 1.0. Fields not
    // listed, such as timeBudgetMinutes, startAnchorFlexMeters and overnightRequired, pass through
    // as they are, so overnightRequired is not recomputed from overnightPolicy.
    fun normalized(): PlannerRequest {
        // Tags are trimmed and lowercased before blanks and duplicates are removed, so [" Beach",
        // "beach ", ""] collapses to ["beach"], keeping first-seen order.
        return copy(
            dustTolerance = dustTolerance.coerceIn(0.0, 1.0),
            scenicPriority = scenicPriority.coerceIn(0.0, 1.0),
            forestRoadPriority = forestRoadPriority.coerceIn(0.0, 1.0),
            adventureDetourTolerance = adventureDetourTolerance.coerceIn(0.0, 1.0),
            experienceTags = experienceTags
                .map { tag -> tag.trim().lowercase() }
                .filter { tag -> tag.isNotEmpty() }
                .distinct(),
            maxWalkMinutes = maxWalkMinutes.coerceAtLeast(0),
            maxExtraTravelMinutes = maxExtraTravelMinutes?.coerceAtLeast(0),
            resultCount = resultCount.coerceIn(1, 10),
            walkRadiusMeters = walkRadiusMeters?.coerceAtLeast(0),
            maxWalkMinutesTotal = maxWalkMinutesTotal?.coerceAtLeast(0),
            parkingSearchRadiusMeters = parkingSearchRadiusMeters?.coerceAtLeast(0),
            overnightNightCount = overnightNightCount.coerceAtLeast(0),
            maxDetourMinutesForOvernight = maxDetourMinutesForOvernight?.coerceAtLeast(0),
        )
    }
}
