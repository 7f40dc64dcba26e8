package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

/**
 * Sends each intent to its handler, then returns it only when consume is false, so the next
 * handler can still act on it.
 */
internal suspend fun AppShellContainer.handleIntent(
    c: PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>,
    intent: AppShellIntent,
    consume: Boolean,
): AppShellIntent? {
    when (intent) {
        AppShellIntent.AuthenticatedFromAuthScreen -> onAuthenticated(c)
        is AppShellIntent.AppLanguageChanged -> updateAppLanguagePreference(c, intent.preference)
        is AppShellIntent.UpdateChannelChanged -> updateChannelPreference(c, intent.preference)
        is AppShellIntent.AutoUpdateCheckOnLaunchChanged -> updateAutoCheckOnLaunch(c, intent.enabled)
        is AppShellIntent.SaveCameraPhotosToGalleryChanged -> updateSaveCameraPhotosToGallery(c, intent.enabled)
        // Dismissals only change state through a reducer; the other branches call suspend helpers.
        AppShellIntent.DismissUpdate -> c.updateState(dismissUpdateReducer())
        AppShellIntent.StartUpdate -> startUpdate(c)
        AppShellIntent.DismissUpdateError -> c.updateState(dismissUpdateErrorReducer())
        is AppShellIntent.DisplayNameChanged -> c.updateState(displayNameChangedReducer(intent))
        AppShellIntent.SaveDisplayName -> saveDisplayName(c)
        AppShellIntent.SignOut -> signOut(c)
    }

    // A consumed intent is not passed on to the next handler
    return if (!consume) intent else null
}
