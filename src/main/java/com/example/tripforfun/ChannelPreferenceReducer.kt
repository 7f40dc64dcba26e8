/*
 * Stores the chosen update channel and clears both the held update info and the update error.
 */
package com.example.tripforfun

internal fun channelPreferenceReducer(
    preference: UpdateChannelPreference,
): suspend (AppShellUiState) -> AppShellUiState = { state ->
    state.copy(updateChannelPreference = preference, updateInfo = null, updateError = null)
}
