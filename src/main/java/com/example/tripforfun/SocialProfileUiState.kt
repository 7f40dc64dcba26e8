/*
 * Immutable state for the social profile screen: the shown profile, its relationship, loading and
 * mutation flags, and an optional error message.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class SocialProfileUiState(
    val profile: RemoteAuthor? = null,
    val relationship: FriendRelationship? = null,
    val isLoading: Boolean = false,
    val isMutating: Boolean = false,
    val errorMessage: FriendsMessage? = null
) : MVIState
