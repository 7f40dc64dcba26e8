package com.example.tripforfun

// Replaces the current state with the freshly built one.
internal fun returnNextState(state: ProfileUiState, nextState: ProfileUiState): ProfileUiState {
    // The current state is ignored entirely, so none of its fields survive.
    return nextState
}
