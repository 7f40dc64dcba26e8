/*
 * Wraps a SocialProfileContainer in an Android view model whose public methods do no work of their
 * own. Each one builds the matching SocialProfileIntent and passes it to the container through
 * intent(). The nested Factory builds the container and returns a new view model around it.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

class SocialProfileViewModel(
    container: SocialProfileContainer
) : ContainerViewModel<
    SocialProfileContainer,
    SocialProfileUiState,
    SocialProfileIntent,
    SocialProfileAction
>(
    container = container
) {
    fun open(
        profile: RemoteAuthor,
        loadRelationship: Boolean = true
    ) {
        intent(SocialProfileIntent.Open(profile, loadRelationship))
    }

    fun refresh() {
        intent(SocialProfileIntent.Refresh)
    }

    fun sendFriendRequest() {
        intent(SocialProfileIntent.SendFriendRequest)
    }

    fun removeFriend() {
        intent(SocialProfileIntent.RemoveFriend)
    }

    class Factory(
        private val context: Context
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Uses the application context so the container does not keep the given context, which
            // may be an activity, alive.
            val appContext = context.applicationContext
            val container = SocialProfileContainer(appContext)
            return SocialProfileViewModel(container) as T
        }
    }
}
