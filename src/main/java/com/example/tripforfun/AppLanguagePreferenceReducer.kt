/*
 * Builds a state transform that changes only the app language preference.
 */
package com.example.tripforfun

internal fun appLanguagePreferenceReducer(
    preference: AppLanguagePreference,
): suspend (AppShellUiState) -> AppShellUiState = { state -> state.copy(appLanguagePreference = preference) }
