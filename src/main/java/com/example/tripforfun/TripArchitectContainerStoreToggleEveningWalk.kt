package com.example.tripforfun

/**
 * 夜の散歩を生成条件に含めるかを切り替える。
 */
internal fun toggleEveningWalk(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    val enabled = (intent as TripArchitectIntent.ToggleEveningWalk).enabled

    // Walk settings change the generation conditions, so the retime message and replanned preview
    // are cleared.
    return state.copy(
        eveningWalkPreferred = enabled,
    )

}
