/*
 * Each constant bundles fixed strings that describe one kind of failure on the feed trip detail
 * screen. In every constant the screen value is the same and the category equals the breadcrumb,
 * so only the endpoint and default message tell apart failures that share a category prefix.
 */
package com.example.tripforfun

internal enum class FeedTripDetailDiagnosticsSurface(
    val screen: String,
    val category: String,
    val endpoint: String,
    val breadcrumb: String,
    val defaultMessage: String
) {
    /**
     * The endpoint keeps the {tripId} placeholder as literal text; nothing in this enum fills it
     * in.
     */
    Load(
        screen = "feed_trip_detail",
        category = "feed_trip_detail_load_failed",
        endpoint = "/v1/feed/trips/{tripId}",
        breadcrumb = "feed_trip_detail_load_failed",
        defaultMessage = "Feed trip detail load failed"
    ),
    /**
     * The three add-to-plan constants share one local endpoint name rather than a server path.
     */
    SaveToBuilder(
        screen = "feed_trip_detail",
        category = "feed_trip_detail_save_to_builder_failed",
        endpoint = "local_builder_basket",
        breadcrumb = "feed_trip_detail_save_to_builder_failed",
        defaultMessage = "Feed trip add-to-plan failed"
    ),
    SaveSegmentToBuilder(
        screen = "feed_trip_detail",
        category = "feed_trip_detail_segment_save_failed",
        endpoint = "local_builder_basket",
        breadcrumb = "feed_trip_detail_segment_save_failed",
        defaultMessage = "Feed trip segment add-to-plan failed"
    ),
    SavePoiToBuilder(
        screen = "feed_trip_detail",
        category = "feed_trip_detail_poi_save_failed",
        endpoint = "local_builder_basket",
        breadcrumb = "feed_trip_detail_poi_save_failed",
        defaultMessage = "Feed trip POI add-to-plan failed"
    ),
    /**
     * Delete is tied to the trip's publish path, again with {tripId} left unfilled.
     */
    Delete(
        screen = "feed_trip_detail",
        category = "feed_trip_detail_delete_failed",
        endpoint = "/v1/trips/{tripId}/publish",
        breadcrumb = "feed_trip_detail_delete_failed",
        defaultMessage = "Feed trip delete failed"
    )
}
