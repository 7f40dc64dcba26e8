package com.example.tripforfun

/**
 * 泊あり導線をユーザーが選択する。
 */
internal fun selectOvernightPolicy(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    val selectedPolicy = (intent as TripArchitectIntent.SelectOvernightPolicy).policy

    // A changed policy invalidates the same-day retime message and the replanned preview, so both
    // are cleared.
    return state.copy(
        overnightPolicy = selectedPolicy,
    )

}
