/*
 * Lists the origins a trip architect suggestion can come from.
 */
package com.example.tripforfun

enum class TripArchitectSuggestionSource {
    MY_PLACE,
    SAVED_FEED_PLACE,
    LOCAL_TRIP,
    FEED_TRIP,
    FEED_PLACE,
    OSM,
    CURATED
}
