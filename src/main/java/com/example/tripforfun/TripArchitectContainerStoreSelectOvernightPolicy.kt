/*
 * Copies the state with the overnight policy from the intent, which must be SelectOvernightPolicy
 * or the cast throws.
 */
package com.example.tripforfun

/**
 * 泊あり導線をユーザーが選択する。
 */
internal fun selectOvernightPolicy(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    val selectedPolicy = (intent as TripArchitectIntent.SelectOvernightPolicy).policy

    return state.copy(
        overnightPolicy = selectedPolicy,
    )

}
