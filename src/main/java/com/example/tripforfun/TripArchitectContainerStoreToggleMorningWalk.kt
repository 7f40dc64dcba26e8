/*
 * Sets morningWalkPreferred to the intent's enabled value rather than inverting it, and leaves
 * every other field unchanged.
 */
package com.example.tripforfun

/**
 * 朝の散歩を生成条件に含めるかを切り替える。
 */
internal fun toggleMorningWalk(state: TripArchitectUiState, intent: TripArchitectIntent): TripArchitectUiState {
    val enabled = (intent as TripArchitectIntent.ToggleMorningWalk).enabled

    return state.copy(
        morningWalkPreferred = enabled,
    )

}
