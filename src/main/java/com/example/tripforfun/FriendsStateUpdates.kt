package com.example.tripforfun

/**
 * State steps of the friends store, applied inside updateState by FriendsContainer. A failed
 * result keeps what the state already shows and sets LoadFailed.
 */

// The spinner flag is only raised here; a silent refresh leaves isLoading as it is.
internal fun FriendsUiState.refreshStarted(showSpinner: Boolean): FriendsUiState =
    copy(isLoading = isLoading || showSpinner, isRefreshing = true, errorMessage = null)

// Each list restarts from its first page; the request counts come from the friends page.
internal fun FriendsUiState.refreshed(
    friendsResult: Result<FriendsPage>,
    incomingResult: Result<FriendRequestsPage>,
    outgoingResult: Result<FriendRequestsPage>,
): FriendsUiState {
    val friendsPage = friendsResult.getOrNull()
    val incomingPage = incomingResult.getOrNull()
    val outgoingPage = outgoingResult.getOrNull()
    return copy(
        friends = friendsPage?.friends ?: friends,
        friendsNextCursor = if (friendsPage != null) friendsPage.nextCursor else friendsNextCursor,
        incomingRequests = incomingPage?.requests ?: incomingRequests,
        incomingNextCursor = if (incomingPage != null) incomingPage.nextCursor else incomingNextCursor,
        outgoingRequests = outgoingPage?.requests ?: outgoingRequests,
        outgoingNextCursor = if (outgoingPage != null) outgoingPage.nextCursor else outgoingNextCursor,
        incomingRequestCount = friendsPage?.incomingRequestCount ?: incomingRequestCount,
        outgoingRequestCount = friendsPage?.outgoingRequestCount ?: outgoingRequestCount,
        isLoading = false,
        isRefreshing = false,
        errorMessage = FriendsMessage.LoadFailed.takeIf {
            friendsResult.isFailure || incomingResult.isFailure || outgoingResult.isFailure
        },
    )
}

// rawValue is what the field shows; query is its trimmed form, searched from 2 characters on.
internal fun FriendsUiState.userSearchTyped(query: String, rawValue: String): FriendsUiState =
    copy(userSearchQuery = rawValue, isSearchingUsers = query.length >= 2, errorMessage = null)

internal fun FriendsUiState.clearUserSearch(): FriendsUiState =
    copy(
        userSearchResults = emptyList(),
        userSearchNextCursor = null,
        hasSearchedUsers = false,
        isSearchingUsers = false,
    )

internal fun FriendsUiState.userSearchResult(result: Result<FriendSearchPage>): FriendsUiState {
    val page = result.getOrNull()
    return copy(
        userSearchResults = page?.users ?: userSearchResults,
        userSearchNextCursor = if (page != null) page.nextCursor else userSearchNextCursor,
        hasSearchedUsers = true,
        isSearchingUsers = false,
        errorMessage = FriendsMessage.LoadFailed.takeIf { result.isFailure },
    )
}

internal fun FriendsUiState.isPending(operationId: String): Boolean = operationId in pendingOperationIds

internal fun FriendsUiState.requestStarted(operationId: String): FriendsUiState =
    copy(pendingOperationIds = pendingOperationIds + operationId)

// A sent request also updates the found user's row with the relationship the server returned.
internal fun FriendsUiState.requestFinished(result: Result<FriendRelationship>, userId: String): FriendsUiState {
    val relationship = result.getOrNull()
    return copy(
        pendingOperationIds = pendingOperationIds - userId,
        userSearchResults = userSearchResults.map { item ->
            if (relationship != null && item.userId == userId) item.copy(relationship = relationship.status) else item
        },
    )
}
