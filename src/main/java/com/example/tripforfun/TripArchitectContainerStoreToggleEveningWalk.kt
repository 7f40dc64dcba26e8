/*
 * Sets eveningWalkPreferred to the intent's enabled value rather than inverting it, and leaves
 * every other field unchanged.
 */
package com.example.tripforfun

/**
 * 夜の散歩を生成条件に含めるかを切り替える。
 */
internal fun toggleEveningWalk(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    val enabled = (intent as TripArchitectIntent.ToggleEveningWalk).enabled

    return state.copy(
        eveningWalkPreferred = enabled,
    )

}
