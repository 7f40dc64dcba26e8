/*
 * Android ViewModel around a FriendsContainer that exposes the container's state and turns each
 * public call into exactly one FriendsIntent sent to it. None of the methods returns a result, so
 * outcomes reach the UI only through uiState. The nested Factory builds the container, and so
 * needs only a Context from the caller.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import pro.respawn.flowmvi.android.ContainerViewModel

class FriendsViewModel(container: FriendsContainer) :
    ContainerViewModel<FriendsContainer, FriendsUiState, FriendsIntent, FriendsAction>(container) {

    /**
     * This is the inherited states flow, exposed again under the name the UI collects.
     */
    val uiState: StateFlow<FriendsUiState> = states

    fun refresh(showSpinner: Boolean = true) {
        // showSpinner defaults to true and is passed on unchanged inside the Refresh intent.
        intent(FriendsIntent.Refresh(showSpinner = showSpinner))
    }

    fun selectTab(tab: FriendsTab) {
        intent(FriendsIntent.SelectTab(tab))
    }

    fun updateFriendsSearchQuery(value: String) {
        intent(FriendsIntent.UpdateFriendsSearchQuery(value))
    }

    fun updateUserSearchQuery(value: String) {
        intent(FriendsIntent.UpdateUserSearchQuery(value))
    }

    fun loadMore() {
        intent(FriendsIntent.LoadMore)
    }

    fun sendFriendRequest(userId: String) {
        intent(FriendsIntent.SendFriendRequest(userId))
    }

    fun acceptRequest(requestId: String) {
        intent(FriendsIntent.AcceptRequest(requestId))
    }

    fun rejectRequest(requestId: String) {
        intent(FriendsIntent.RejectRequest(requestId))
    }

    fun cancelRequest(requestId: String) {
        intent(FriendsIntent.CancelRequest(requestId))
    }

    fun removeFriend(userId: String) {
        intent(FriendsIntent.RemoveFriend(userId))
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Uses the application context rather than the context given to the factory, so the
            // container does not keep a screen-scoped context.
            val container = FriendsContainer(context.applicationContext)
            return FriendsViewModel(container) as T
        }
    }
}
