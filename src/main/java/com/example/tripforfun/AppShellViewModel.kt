/*
 * Adapts the shell's FlowMVI container to an Android ViewModel, turning each UI call into an
 * intent for the container, and owns view model stores for the screens the shell hosts. One store
 * is tied to the signed-in user and is cleared when screenViewModels sees a different user id. A
 * separate store for the auth screen is cleared only by signOut and onCleared.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import pro.respawn.flowmvi.android.ContainerViewModel

internal class AppShellViewModel(
    container: AppShellContainer,
) : ContainerViewModel<AppShellContainer, AppShellUiState, AppShellIntent, AppShellAction>(
    container = container,
), ViewModelStoreOwner {
    /** The view models of the shell's screens; like this one, they outlive a configuration change. */
    override val viewModelStore = ViewModelStore()
    /**
     * The user id whose screens' view models viewModelStore holds. It starts null, so a first call
     * with null keeps the store, while a first call with an id clears it (the store is still empty
     * then).
     */
    private var viewModelStoreUserId: String? = null

    /** The screens' view models of [userId]: a change of the signed-in user clears them, so the screens start afresh. */
    fun screenViewModels(userId: String?): ViewModelStoreOwner = apply {
        if (userId != viewModelStoreUserId) viewModelStore.clear()
        viewModelStoreUserId = userId
    }

    /** The auth screen's view model: a password reset's own sign-in and sign-out don't end it; the shell's sign-out does. */
    val authScreenViewModels = object : ViewModelStoreOwner {
        override val viewModelStore = ViewModelStore()
    }

    /**
     * Clears both stores, so the screens' view models end together with this one.
     */
    override fun onCleared() {
        viewModelStore.clear()
        authScreenViewModels.viewModelStore.clear()
    }

    fun onAuthenticatedFromAuthScreen() {
        intent(AppShellIntent.AuthenticatedFromAuthScreen)
    }

    fun selectUpdateChannel(preference: UpdateChannelPreference) {
        intent(AppShellIntent.UpdateChannelChanged(preference))
    }

    fun setAutoUpdateCheckOnLaunch(enabled: Boolean) {
        intent(AppShellIntent.AutoUpdateCheckOnLaunchChanged(enabled))
    }

    fun setSaveCameraPhotosToGallery(enabled: Boolean) {
        intent(AppShellIntent.SaveCameraPhotosToGalleryChanged(enabled))
    }

    fun selectAppLanguage(preference: AppLanguagePreference) {
        intent(AppShellIntent.AppLanguageChanged(preference))
    }

    fun dismissUpdate() {
        intent(AppShellIntent.DismissUpdate)
    }

    fun startUpdate() {
        intent(AppShellIntent.StartUpdate)
    }

    fun dismissUpdateError() {
        intent(AppShellIntent.DismissUpdateError)
    }

    fun updateDisplayNameInput(value: String) {
        intent(AppShellIntent.DisplayNameChanged(value))
    }

    fun saveDisplayName() {
        intent(AppShellIntent.SaveDisplayName)
    }

    fun signOut() {
        // Clears the auth screen's view models before sending the sign-out intent, so the auth
        // screen shown after sign-out starts without the last session's state.
        authScreenViewModels.viewModelStore.clear()
        intent(AppShellIntent.SignOut)
    }

    class Factory(
        private val context: Context,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Uses the application context, so this long-lived view model doesn't keep the passed
            // context alive.
            val appContext = context.applicationContext
            return AppShellViewModel(
                container = AppShellContainer(
                    context = appContext,
                ),
            ) as T
        }
    }
}
