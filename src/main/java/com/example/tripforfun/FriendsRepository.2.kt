package com.example.tripforfun

/**
 * Factory for TripForFun server social data source.
 *
 * Auth is injected as dependencies; access token and user id are read once the session has loaded.
 * Returns null when the base URL is blank.
 */
fun createTripForFunServerSocialDataSource(
    authRepository: AuthRepository = AuthRepository()
): ServerSocialRemoteDataSource? {
    // The URL is trimmed and checked, so a blank value makes the factory return null.
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    return KtorServerSocialRemoteDataSource(
        httpClient = SharedHttpClientProvider.client,
        baseUrl = baseUrl,
        accessTokenProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentAccessToken()
        },
        userIdProvider = {
            authRepository.awaitSessionLoaded()
            authRepository.getCurrentUserId()
        }
    )
}
// ---------------------------------------------------------------------------
// DTO → Domain Mappers
// ---------------------------------------------------------------------------

internal fun ServerFriendsPageDto.toFriendsPage(): FriendsPage {
    // Negative request counts are clamped to 0, and a blank cursor becomes null.
    val friends = friends.mapNotNull { it.toFriendListItem() }
    return FriendsPage(
        friends = friends,
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() },
        incomingRequestCount = incomingRequestCount.coerceAtLeast(0),
        outgoingRequestCount = outgoingRequestCount.coerceAtLeast(0)
    )
}

internal fun ServerSocialUserSearchPageDto.toFriendSearchPage(): FriendSearchPage =
    FriendSearchPage(
        users = users.mapNotNull { it.toFriendSearchResultItem() },
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() }
    )

private fun ServerFriendDto.toFriendListItem(): FriendListItem? {
    val profile = user.toFriendProfile() ?: return null
    return FriendListItem(
        userId = profile.userId,
        displayName = profile.displayName,
        username = profile.username,
        avatarUrl = profile.avatarUrl,
        presence = profile.presence,
        friendsSince = friendsSince?.trim()?.takeIf { it.isNotBlank() }
    )
}

private fun ServerSocialUserSearchResultDto.toFriendSearchResultItem(): FriendSearchResultItem? {
    val profile = user.toFriendProfile() ?: return null
    return FriendSearchResultItem(
        userId = profile.userId,
        displayName = profile.displayName,
        username = profile.username,
        avatarUrl = profile.avatarUrl,
        presence = profile.presence,
        relationship = relationship.toFriendRelationshipStatus()
    )
}

// The other party is the requester for incoming requests and the addressee for outgoing ones;
// any other direction yields no items.
internal fun ServerFriendRequestsPageDto.toFriendRequestsPage(direction: String): FriendRequestsPage =
    FriendRequestsPage(
        requests = requests.mapNotNull { request ->
            val profile = when (direction) {
                "incoming" -> request.requester
                "outgoing" -> request.addressee
                else -> return@mapNotNull null
            }.toFriendProfile() ?: return@mapNotNull null

            // A request with a blank id is skipped even when its profile is valid.
            val requestId = request.requestId.trim().takeIf { it.isNotBlank() }
                ?: return@mapNotNull null

            FriendRequestItem(
                requestId = requestId,
                userId = profile.userId,
                displayName = profile.displayName,
                username = profile.username,
                avatarUrl = profile.avatarUrl,
                presence = profile.presence,
                createdAt = request.createdAt?.trim()?.takeIf { it.isNotBlank() }
            )
        },
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() }
    )

private fun ServerSocialProfileDto.toFriendProfile(): FriendProfileMapping? {
    // A blank or whitespace-only user id drops the whole entry. Friends, search results and
    // requests without a usable id never reach the UI.
    val cleanUserId = userId.trim().takeIf { it.isNotBlank() } ?: return null
    // The display name falls back from displayName to username to the first 8 characters of the
    // trimmed id. For example, id "abcdef123456" with no names shows "abcdef12".
    return FriendProfileMapping(
        userId = cleanUserId,
        displayName = displayName?.trim()?.takeIf { it.isNotBlank() }
            ?: username?.trim()?.takeIf { it.isNotBlank() }
            ?: cleanUserId.take(8),
        username = username?.trim()?.takeIf { it.isNotBlank() },
        avatarUrl = avatarUrl?.trim()?.takeIf { it.isNotBlank() },
        presence = presence.toFriendPresence()
    )
}

internal fun ServerPresenceDto?.toFriendPresence(): FriendPresence {
    // A null presence or status becomes an empty string. That gives UNKNOWN with isOnline false.
    val cleanStatus = this?.status?.trim()?.lowercase().orEmpty()
    // The isOnline flag overrides the status text, so isOnline=true with status "offline" still
    // maps to ONLINE.
    val online = this?.isOnline == true || cleanStatus == "online"
    return FriendPresence(
        status = when {
            online -> FriendPresenceStatus.ONLINE
            // "recent" is accepted as an alias of "recently_active".
            cleanStatus == "recently_active" || cleanStatus == "recent" -> FriendPresenceStatus.RECENTLY_ACTIVE
            cleanStatus == "offline" -> FriendPresenceStatus.OFFLINE
            else -> FriendPresenceStatus.UNKNOWN
        },
        isOnline = online,
        lastSeenAt = this?.lastSeenAt?.trim()?.takeIf { it.isNotBlank() }
    )
}

/**
 * Unlike profile mapping, a blank userId is kept here as an empty string rather than dropped.
 */
internal fun ServerFriendRelationshipDto.toFriendRelationship(): FriendRelationship =
    FriendRelationship(
        userId = userId.trim(),
        relationship = relationship.toFriendRelationshipStatus(),
        presence = presence.toFriendPresence()
    )

/**
 * Matching ignores case and surrounding whitespace. Null or unrecognised values map to UNKNOWN.
 */
private fun String?.toFriendRelationshipStatus(): FriendRelationshipStatus =
    when (this?.trim()?.lowercase()) {
        "none" -> FriendRelationshipStatus.NONE
        "pending_outgoing" -> FriendRelationshipStatus.PENDING_OUTGOING
        "pending_incoming" -> FriendRelationshipStatus.PENDING_INCOMING
        "friends" -> FriendRelationshipStatus.FRIENDS
        else -> FriendRelationshipStatus.UNKNOWN
    }

private const val FRIENDS_PAGE_SIZE = 30
