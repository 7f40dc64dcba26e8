/*
 * Dispatches friends-screen intents to handlers on FriendsContainer from inside the store's
 * pipeline. Request and friend mutations all go through mutateRequest, which gets an id, a result
 * message and a block that builds and invokes an action object.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>.reduceFriendsIntent(
    intent: MVIIntent,
    consume: Boolean,
    container: FriendsContainer,
): MVIIntent? {
    // The cast throws ClassCastException if an intent other than a FriendsIntent reaches this
    // handler.
    with(container) { when (val typed = intent as FriendsIntent) {
        is FriendsIntent.Refresh -> refresh(typed.showSpinner)
        is FriendsIntent.SelectTab -> updateState(SelectTabUpdate(typed))
        is FriendsIntent.UpdateFriendsSearchQuery -> {
            updateFriendsSearchQuery(typed.value)
        }
        is FriendsIntent.UpdateUserSearchQuery -> updateUserSearchQuery(typed.value)
        FriendsIntent.LoadMore -> loadMore()
        is FriendsIntent.SendFriendRequest -> sendFriendRequestFromSearch(typed.userId)
        is FriendsIntent.AcceptRequest -> {
            // Each action is built from the container and the intent, then invoked once inside
            // mutateRequest's block.
            mutateRequest(typed.requestId, FriendsMessage.RequestAccepted) {
                AcceptRequestAction(container, typed)()
            }
        }
        is FriendsIntent.RejectRequest -> {
            mutateRequest(typed.requestId, FriendsMessage.RequestRejected) {
                RejectRequestAction(container, typed)()
            }
        }
        is FriendsIntent.CancelRequest -> {
            mutateRequest(typed.requestId, FriendsMessage.RequestCancelled) {
                CancelRequestAction(container, typed)()
            }
        }
        is FriendsIntent.RemoveFriend -> {
            // Removing a friend keys the mutation by user id rather than by a request id.
            mutateRequest(typed.userId, FriendsMessage.FriendRemoved) {
                RemoveFriendAction(container, typed)()
            }
        }
    } }
    // A consumed intent is not passed on to the next handler.
    return if (consume) null else intent
}
