/*
 * Closed set of friends-related actions, sent as FlowMVI intents; each case carries only its
 * input: a tab, a search text, a user id or a request id.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface FriendsIntent : MVIIntent {
    data class SelectTab(val tab: FriendsTab) : FriendsIntent

    data class UpdateFriendsSearchQuery(val value: String) : FriendsIntent

    data class UpdateUserSearchQuery(val value: String) : FriendsIntent

    /**
     * showSpinner defaults to true, so a plain Refresh() asks for a visible spinner.
     */
    data class Refresh(val showSpinner: Boolean = true) : FriendsIntent

    data object LoadMore : FriendsIntent

    /**
     * Sending and removing take a user id, while cancel, accept and reject take a request id.
     */
    data class SendFriendRequest(val userId: String) : FriendsIntent

    data class CancelRequest(val requestId: String) : FriendsIntent

    data class AcceptRequest(val requestId: String) : FriendsIntent

    data class RejectRequest(val requestId: String) : FriendsIntent

    data class RemoveFriend(val userId: String) : FriendsIntent
}
