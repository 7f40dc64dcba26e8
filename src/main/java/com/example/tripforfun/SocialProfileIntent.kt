/*
 * Sealed set of intents the social profile container receives; Open carries the profile and
 * whether to fetch its relationship status as well.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface SocialProfileIntent : MVIIntent {
    data class Open(
        val profile: RemoteAuthor,
        val loadRelationship: Boolean
    ) : SocialProfileIntent

    data object Refresh : SocialProfileIntent

    data object SendFriendRequest : SocialProfileIntent

    data object RemoveFriend : SocialProfileIntent
}
