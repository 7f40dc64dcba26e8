package com.example.tripforfun

/**
 * 泊数の入力を数値入力として更新する。
 */
internal fun updateOvernightNightCount(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    // The raw input goes through numericIntInput.
    return state.copy(
        overnightNightCountInput = (intent as TripArchitectIntent.UpdateOvernightNightCount).value.numericIntInput(),
    )


}
