/*
 * Holds one suggested stop: display text, origin, optional location and distance figures, and an
 * optional basket item.
 */
package com.example.tripforfun

data class TripArchitectSuggestion(
    val suggestionId: String,
    val title: String,
    val subtitle: String,
    val category: TripArchitectContentCategory,
    val source: TripArchitectSuggestionSource,
    val point: GeoPoint? = null,
    val distanceMetersFromZone: Double? = null,
    val distanceToRouteMeters: Double? = null,
    val detourMinutes: Int? = null,
    val basketItem: TripBasketItem? = null
) {
    /**
     * True only when a basket item is attached.
     */
    val canAddToPlan: Boolean
        get() = basketItem != null
}
