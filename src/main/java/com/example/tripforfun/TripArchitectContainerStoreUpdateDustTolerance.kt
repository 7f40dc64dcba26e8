/*
 * Stores the dust tolerance from an UpdateDustTolerance intent after clamping it into the unit
 * range.
 */
package com.example.tripforfun

/**
 * ダスト許容度を0.0〜1.0の範囲に収めて更新する。
 */
internal fun updateDustTolerance(
    state: TripArchitectUiState,
    intent: TripArchitectIntent
): TripArchitectUiState {
    // Values above the range, such as 1.5, become 1.0, and in-range values are kept.
    val value = (intent as TripArchitectIntent.UpdateDustTolerance).value
    // For example, -0.2 becomes 0.0.
    return state.copy(
        dustTolerance = value.coerceIn(0.0, 1.0),
    )
}
