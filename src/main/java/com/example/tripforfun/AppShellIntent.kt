/*
 * Closed set of FlowMVI intents the app shell accepts: update prompt actions, sign-out, return
 * from authentication, display-name editing and settings changes; being sealed, a `when` over it
 * must handle every case.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

internal sealed interface AppShellIntent : MVIIntent {
    data object DismissUpdate : AppShellIntent
    data object StartUpdate : AppShellIntent
    data object DismissUpdateError : AppShellIntent
    data object SignOut : AppShellIntent
    data object AuthenticatedFromAuthScreen : AppShellIntent
    /**
     * Carries only the edited text; persisting it is requested separately through SaveDisplayName.
     */
    data class DisplayNameChanged(val value: String) : AppShellIntent
    data object SaveDisplayName : AppShellIntent
    data class AutoUpdateCheckOnLaunchChanged(val enabled: Boolean) : AppShellIntent
    data class SaveCameraPhotosToGalleryChanged(val enabled: Boolean) : AppShellIntent
    data class UpdateChannelChanged(val preference: UpdateChannelPreference) : AppShellIntent
    data class AppLanguageChanged(val preference: AppLanguagePreference) : AppShellIntent
}
