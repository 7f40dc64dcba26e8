package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

/**
 * Each branch hands this pipeline context to the container, which applies the state change or
 * message.
 */
internal suspend fun PipelineContext.reduceFriendsIntent(
    intent: MVIIntent,
    consume: Boolean,
    container: FriendsContainer,
): MVIIntent? {
    // The cast throws ClassCastException for any intent that is not a FriendsIntent, so only
    // FriendsIntent values may reach this reducer.
    when (val typed = intent as FriendsIntent) {
        is FriendsIntent.Refresh -> container.refresh(this, typed.showSpinner)
        is FriendsIntent.SelectTab -> updateState { selectTabUpdate(typed) }
        is FriendsIntent.UpdateFriendsSearchQuery -> {
            container.updateFriendsSearchQuery(this, typed.value)
        }
        is FriendsIntent.UpdateUserSearchQuery -> container.updateUserSearchQuery(this, typed.value)
        FriendsIntent.LoadMore -> container.loadMore(this)
        is FriendsIntent.SendFriendRequest -> container.sendFriendRequestFromSearch(this, typed.userId)
        is FriendsIntent.AcceptRequest -> {
            container.mutateRequest(this, typed.requestId, FriendsMessage.RequestAccepted) {
                requestAcceptedUpdate(container, typed)
            }
        }
        is FriendsIntent.RejectRequest -> {
            container.mutateRequest(this, typed.requestId, FriendsMessage.RequestRejected) {
                requestRejectedUpdate(container, typed)
            }
        }
        is FriendsIntent.CancelRequest -> {
            container.mutateRequest(this, typed.requestId, FriendsMessage.RequestCancelled) {
                requestCancelledUpdate(container, typed)
            }
        }
        is FriendsIntent.RemoveFriend -> {
            // The user id is passed where the other branches pass a request id.
            container.mutateRequest(this, typed.userId, FriendsMessage.FriendRemoved) {
                friendRemovedUpdate(container, typed)
            }
        }
    }
    // A consumed intent is not passed on to the next handler.
    return if (consume) null else intent
}
