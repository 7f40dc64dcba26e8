package com.example.tripforfun

/**
 * 泊数の入力を数値入力として更新する。
 */
internal fun updateOvernightNightCount(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    // The raw input goes through numericIntInput. The retime message and replanned preview are
    // cleared as stale.
    return state.copy(
        overnightNightCountInput = (intent as TripArchitectIntent.UpdateOvernightNightCount).value.numericIntInput(),
    )


}
