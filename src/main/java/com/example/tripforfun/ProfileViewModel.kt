/*
 * Wraps the profile container in an Android ViewModel. Each public method sends one ProfileIntent
 * to the container, passing along any argument it received. The screen reads results only from
 * uiState, which mirrors the container's state flow.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import pro.respawn.flowmvi.android.ContainerViewModel

class ProfileViewModel(
    container: ProfileContainer,
) : ContainerViewModel<ProfileContainer, ProfileUiState, ProfileIntent, ProfileAction>(
    container = container,
) {
    /**
     * Re-exposes the inherited states flow under a screen-facing name, so callers do not reference
     * the FlowMVI property directly.
     */
    val uiState: StateFlow<ProfileUiState> = states

    fun refresh() {
        intent(ProfileIntent.Refresh)
    }

    fun uploadAvatar(localPhotoPath: String) {
        intent(ProfileIntent.UploadAvatar(localPhotoPath))
    }

    fun exportLatestCrashReport() {
        intent(ProfileIntent.ExportLatestCrashReport)
    }

    fun submitFeedback(message: String) {
        intent(ProfileIntent.SubmitFeedback(message))
    }

    fun syncNow() {
        intent(ProfileIntent.SyncNow)
    }

    /**
     * Passes the application context rather than the given context to the container, so the
     * ViewModel, which can outlive an Activity, does not keep that Activity alive.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ProfileViewModel(
                container = ProfileContainer(context.applicationContext),
            ) as T
    }
}
