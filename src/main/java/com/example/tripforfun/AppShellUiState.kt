/*
 * Holds the app shell's screen state as one immutable value for a FlowMVI store: session and
 * sign-in, user preferences, the update offer and its download, and the display-name prompt. The
 * defaults describe a launch that is still checking the session, with no user, update or error.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

internal data class AppShellUiState(
    val isCheckingSession: Boolean = true,
    val isAuthenticated: Boolean = false,
    val currentUserId: String? = null,
    val appLanguagePreference: AppLanguagePreference = AppLanguagePreference.SYSTEM,
    val updateChannelPreference: UpdateChannelPreference = UpdateChannelPreference.AUTOMATIC,
    val installedReleaseChannel: ReleaseChannel = ReleaseChannel.RELEASE,
    val autoUpdateCheckOnLaunchEnabled: Boolean = true,
    val saveCameraPhotosToGalleryEnabled: Boolean = false,
    val updateInfo: AppVersionInfo? = null,
    val isDownloadingUpdate: Boolean = false,
    val updateError: AppShellMessage? = null,
    val isCheckingProfile: Boolean = false,
    val needsDisplayName: Boolean = false,
    val displayNameInput: String = "",
    val isSavingDisplayName: Boolean = false,
    val displayNameError: AppShellMessage? = null,
) : MVIState
