package com.example.tripforfun

// Replaces the current state with the freshly built one.
internal fun returnNextState(state: ProfileUiState, nextState: ProfileUiState): ProfileUiState {
    // None of the current fields survive but the uploaded photo's cache-busted URL ("<url>?_t=<millis>")
    // while the account still holds that <url>, so a refresh never shows the photo cached before.
    return nextState.copy(avatarUrl = state.avatarUrl?.takeIf { it.substringBeforeLast("_t=").dropLast(1) == nextState.avatarUrl } ?: nextState.avatarUrl)
}
