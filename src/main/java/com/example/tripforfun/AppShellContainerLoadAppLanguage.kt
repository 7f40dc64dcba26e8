/*
 * Returns a state copy with only the language preference replaced.
 */
package com.example.tripforfun

internal fun AppShellUiState.withAppLanguage(
    preference: AppLanguagePreference,
): AppShellUiState =
    copy(appLanguagePreference = preference)
