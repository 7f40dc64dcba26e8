/*
 * Applies the chosen preview variant's points, distance and duration, and marks it both selected
 * and confirmed.
 */
package com.example.tripforfun

import kotlin.collections.emptyList

// 経路周辺POIは、選んだバリアントが確定済みのものと同じ場合だけ引き継ぐ。
internal fun selectRoutePreviewVariant(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    // An id that is not in routePreviewVariants returns the state unchanged.
    val selectedVariant = state.routePreviewVariants.firstOrNull {
        it.variantId == (intent as TripArchitectIntent.SelectRoutePreviewVariant).variantId
    } ?: return state
    return state.copy(
        routePreviewPoints = selectedVariant.points,
        routePreviewDistanceMeters = selectedVariant.distanceMeters,
        routePreviewDurationSeconds = selectedVariant.durationSeconds,
        selectedRoutePreviewVariantId = selectedVariant.variantId,
        confirmedRoutePreviewVariantId = selectedVariant.variantId,
        routeCorridorPoiSuggestions = state.routeCorridorPoiSuggestions.takeIf {
            // The check uses the confirmed id from before this update, so reselecting confirmed A
            // keeps the suggestions and switching to B empties them.
            state.confirmedRoutePreviewVariantId == selectedVariant.variantId
        } ?: emptyList(),
        routeCorridorPoiRouteVariantId = state.routeCorridorPoiRouteVariantId.takeIf {
            // The same check applies here, so a different variant leaves the POI route id null.
            state.confirmedRoutePreviewVariantId == selectedVariant.variantId
        }
    )
}
