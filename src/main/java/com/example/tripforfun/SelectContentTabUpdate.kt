/*
 * Copies the tab carried by a SelectContentTab intent into state; built with any other intent
 * type, the cast throws on invoke.
 */
package com.example.tripforfun

internal class SelectContentTabUpdate(
    private val intent: SharedFeedIntent
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(
            selectedContentTab = (intent as SharedFeedIntent.SelectContentTab).tab
        )
}
