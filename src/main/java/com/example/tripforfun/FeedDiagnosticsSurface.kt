/*
 * A fixed table of labels used for reporting feed failures. Each entry pairs a screen name, an
 * error category, an endpoint path, a breadcrumb tag and a fallback message. In every entry, the
 * category and breadcrumb hold the same string. Several surfaces share one screen value, so the
 * category tells their failures apart.
 */
package com.example.tripforfun

internal enum class FeedDiagnosticsSurface(
    val screen: String,
    val category: String,
    val endpoint: String,
    val breadcrumb: String,
    val defaultMessage: String,
) {
    TripsList(
        screen = "feed_trips",
        category = "feed_trips_load_failed",
        endpoint = "/v1/feed/trips",
        breadcrumb = "feed_trips_load_failed",
        defaultMessage = "Feed trips load failed",
    ),
    PlacesList(
        screen = "feed_places",
        category = "feed_places_load_failed",
        endpoint = "/v1/feed/places",
        breadcrumb = "feed_places_load_failed",
        defaultMessage = "Feed places load failed",
    ),
    /**
     * Braced segments such as {placeId} stay as literal templates; this enum never fills them in.
     */
    PlaceDetail(
        screen = "feed_place_detail",
        category = "feed_place_detail_failed",
        endpoint = "/v1/feed/places/{placeId}",
        breadcrumb = "feed_place_detail_failed",
        defaultMessage = "Feed place detail failed",
    ),
    TripDetail(
        screen = "feed_trip_detail",
        category = "feed_trip_detail_failed",
        endpoint = "/v1/feed/trips/{tripId}",
        breadcrumb = "feed_trip_detail_failed",
        defaultMessage = "Feed trip detail failed",
    ),
    /**
     * This entry is reported under the trips list screen, but its endpoint is the trip publish
     * path, not a feed path.
     */
    UnpublishTrip(
        screen = "feed_trips",
        category = "feed_trip_unpublish_failed",
        endpoint = "/v1/trips/{tripId}/publish",
        breadcrumb = "feed_trip_unpublish_failed",
        defaultMessage = "Feed trip unpublish failed",
    ),
}
