/*
 * Returns a copy of the state with only selectedTab replaced by the intent's tab.
 */
package com.example.tripforfun

internal class SelectTabUpdate(
    private val intent: FriendsIntent,
) : suspend (FriendsUiState) -> FriendsUiState {
    override suspend fun invoke(state: FriendsUiState): FriendsUiState = state.copy(
        selectedTab = (intent as FriendsIntent.SelectTab).tab,
    )
}
