/*
 * Switches the workspace tab by returning a state copy with the intent's tab set.
 */
package com.example.tripforfun

internal suspend fun selectWorkspaceTab(
    intent: TripArchitectIntent,
    state: TripArchitectUiState
): TripArchitectUiState =
    state.copy(
        workspaceTab = (intent as TripArchitectIntent.SelectWorkspaceTab).tab
    )
