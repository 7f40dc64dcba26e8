/*
 * Routes each app shell intent to its pipeline action or state update, then passes the intent on
 * unless it is consumed.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun AppShellContainer.handleIntent(
    c: PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>,
    intent: AppShellIntent,
    consume: Boolean,
): AppShellIntent? {
    // Settings intents go to pipeline extensions; dismiss and name-edit intents only rewrite
    // state, while StartUpdate, SaveDisplayName and SignOut hand off to pipeline extensions.
    when (intent) {
        AppShellIntent.AuthenticatedFromAuthScreen -> c.onAuthenticated()
        is AppShellIntent.AppLanguageChanged -> c.updateAppLanguagePreference(intent.preference)
        is AppShellIntent.UpdateChannelChanged -> c.updateChannelPreference(intent.preference)
        is AppShellIntent.AutoUpdateCheckOnLaunchChanged -> c.updateAutoCheckOnLaunch(intent.enabled)
        is AppShellIntent.SaveCameraPhotosToGalleryChanged -> c.updateSaveCameraPhotosToGallery(intent.enabled)
        // Each updateState call builds a new transform and applies it to the current state.
        AppShellIntent.DismissUpdate -> c.updateState { ClearUpdateInfo()(this) }
        AppShellIntent.StartUpdate -> c.startUpdate()
        AppShellIntent.DismissUpdateError -> c.updateState { ClearUpdateError()(this) }
        is AppShellIntent.DisplayNameChanged -> c.updateState { StoreLambda4DisplayName(intent)(this) }
        AppShellIntent.SaveDisplayName -> c.saveDisplayName()
        AppShellIntent.SignOut -> c.signOut()
    }

    // A consumed intent is not passed on to the next handler
    return if (!consume) intent else null
}
