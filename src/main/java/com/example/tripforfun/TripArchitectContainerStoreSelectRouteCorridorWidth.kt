/*
 * Stores the corridor width from the intent and resets the corridor POI error to null.
 */
package com.example.tripforfun

/**
 * 経路周辺の幅を100〜20,000mの範囲に収めて選択し、Corridor検索のメッセージをクリアする。
 */
internal fun selectRouteCorridorWidth(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    // Example: 50 becomes 100 and 25,000 becomes 20,000, while in-range values pass unchanged.
    val nextWidth = (intent as TripArchitectIntent.SelectRouteCorridorWidth).widthMeters.coerceIn(100, 20_000)
    return state.copy(
        routeCorridorWidthMeters = nextWidth,
        routeCorridorPoisError = null
    )
}
