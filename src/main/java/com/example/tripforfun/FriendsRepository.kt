/*
 * Wraps the server social data source in suspend calls that return Result, for friend lists, user
 * search, friend requests, relationships and presence, and maps the server DTOs into domain
 * models. Each public call runs in the same order: resolve the data source, trim and check its
 * input, wait for the auth session, then make the remote call inside runFriendsOperation. A
 * missing data source fails with MissingBaseUrl before anything else is checked. The mappers at
 * the end drop entries that have no usable id, turn blank strings into null and fill in fallback
 * values.
 */
package com.example.tripforfun

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * socialDataSource is built from the same authRepository by default and is null when no base URL
 * is configured. requestIdProvider returns a fresh random UUID string for each call and can be
 * replaced through the constructor.
 */
class FriendsRepository(
    private val authRepository: AuthRepository = AuthRepository(),
    private val socialDataSource: ServerSocialRemoteDataSource? = createTripForFunServerSocialDataSource(authRepository),
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
) {
    suspend fun listFriends(
        cursor: String? = null,
        query: String? = null,
    ): Result<FriendsPage> {
        // This null check comes before input validation, so a build without a base URL reports
        // MissingBaseUrl even for blank ids or an UNKNOWN presence status.
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        // Any failure while waiting for the session becomes a failed Result instead of a throw.
        // CancellationException is rethrown so that cancelling the caller's coroutine is not
        // swallowed.
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        // runFriendsOperation is inline, which lets this lambda call the suspending data source. A
        // new client request id is drawn for every call.
        return runFriendsOperation {
            val requestId = requestIdProvider()
            // The page size is fixed at 30. The cursor and query are passed through untrimmed and
            // may be null.
            when (val result = dataSource.listFriends(
                limit = 30,
                cursor = cursor,
                query = query,
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendsPage())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    suspend fun searchUsers(
        query: String,
        cursor: String? = null,
    ): Result<FriendSearchPage> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        // A query shorter than 2 characters after trimming returns an empty page without waiting
        // for the session or calling the server. For example, " a " trims to "a" and yields no
        // users.
        val cleanQuery = query.trim()
        if (cleanQuery.length < 2) {
            return Result.success(FriendSearchPage(users = emptyList(), nextCursor = null))
        }
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            val requestId = requestIdProvider()
            // Only the trimmed query is sent; the cursor goes through as given.
            when (val result = dataSource.searchUsers(
                query = cleanQuery,
                limit = 30,
                cursor = cursor,
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendSearchPage())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // The direction string is used twice: it goes to the server, and it tells toFriendRequestsPage
    // to show the requester's profile. Any other value would make the mapper drop every item.
    suspend fun listIncomingRequests(cursor: String? = null): Result<FriendRequestsPage> =
        listRequests(direction = "incoming", cursor = cursor)

    suspend fun listOutgoingRequests(cursor: String? = null): Result<FriendRequestsPage> =
        listRequests(direction = "outgoing", cursor = cursor)

    suspend fun getRelationship(targetUserId: String): Result<FriendRelationship> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        // A blank or all-whitespace id fails with a non-retryable input problem before the session
        // wait, and no request id is consumed.
        val cleanTargetUserId = targetUserId.trim()
        if (cleanTargetUserId.isBlank()) {
            return Result.failure(friendsInputProblem("FRIEND_TARGET_USER_ID_EMPTY", "relationship"))
        }
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            val requestId = requestIdProvider()
            when (val result = dataSource.getRelationship(
                targetUserId = cleanTargetUserId,
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendRelationship())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // The idempotency key and the client request id are two separate values from
    // requestIdProvider. Both are created anew each time this method runs, so calling it twice
    // sends two different idempotency keys.
    suspend fun sendFriendRequest(targetUserId: String): Result<FriendRelationship> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        val cleanTargetUserId = targetUserId.trim()
        if (cleanTargetUserId.isBlank()) {
            return Result.failure(friendsInputProblem("FRIEND_TARGET_USER_ID_EMPTY", "send_request"))
        }
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            val idempotencyKey = requestIdProvider()
            val requestId = requestIdProvider()
            when (val result = dataSource.sendFriendRequest(
                request = ServerFriendRequestCreateRequestDto(targetUserId = cleanTargetUserId),
                idempotencyKey = idempotencyKey,
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendRelationship())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // The relationship DTO returned by the server is thrown away; callers get only Unit.
    // requestIdProvider runs inside the lambda, so the id is drawn only after validation and the
    // session wait succeed.
    suspend fun acceptRequest(requestId: String): Result<Unit> =
        mutateRequest(requestId) { dataSource, cleanRequestId ->
            dataSource.acceptFriendRequest(
                requestId = cleanRequestId,
                clientRequestId = requestIdProvider(),
            )
        }

    suspend fun rejectRequest(requestId: String): Result<Unit> =
        mutateRequest(requestId) { dataSource, cleanRequestId ->
            dataSource.rejectFriendRequest(
                requestId = cleanRequestId,
                clientRequestId = requestIdProvider(),
            )
        }

    suspend fun cancelRequest(requestId: String): Result<Unit> =
        mutateRequest(requestId) { dataSource, cleanRequestId ->
            dataSource.cancelFriendRequest(
                requestId = cleanRequestId,
                clientRequestId = requestIdProvider(),
            )
        }

    // Only success or failure is reported; the body of a successful response is not read.
    suspend fun removeFriend(friendUserId: String): Result<Unit> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        val cleanFriendUserId = friendUserId.trim()
        if (cleanFriendUserId.isBlank()) {
            return Result.failure(friendsInputProblem("FRIEND_USER_ID_EMPTY", "remove_friend"))
        }
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            val requestId = requestIdProvider()
            when (val result = dataSource.removeFriend(
                friendUserId = cleanFriendUserId,
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(Unit)
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    suspend fun updatePresence(status: FriendPresenceStatus): Result<FriendPresence> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        // The domain enum is turned into the server's status strings. UNKNOWN has no server value,
        // so it fails locally before the session wait.
        val serverStatus = when (status) {
            FriendPresenceStatus.ONLINE -> "online"
            FriendPresenceStatus.RECENTLY_ACTIVE -> "recently_active"
            FriendPresenceStatus.OFFLINE -> "offline"
            FriendPresenceStatus.UNKNOWN -> return Result.failure(
                friendsInputProblem("FRIEND_PRESENCE_STATUS_UNKNOWN", "update_presence")
            )
        }
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            val requestId = requestIdProvider()
            // The response's presence field goes through toFriendPresence, which also accepts
            // null.
            when (val result = dataSource.updatePresence(
                request = ServerPresenceUpdateRequestDto(status = serverStatus),
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.presence.toFriendPresence())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // Shared by both request lists. Unlike the mutating calls, it has no input to check beyond the
    // data source.
    private suspend fun listRequests(
        direction: String,
        cursor: String?,
    ): Result<FriendRequestsPage> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            val requestId = requestIdProvider()
            when (val result = dataSource.listFriendRequests(
                direction = direction,
                limit = 30,
                cursor = cursor,
                clientRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendRequestsPage(direction))
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // call receives the data source, already checked for null, and the trimmed id. Accept, reject
    // and cancel therefore share one validation code, FRIEND_REQUEST_ID_EMPTY, with the action
    // "mutate_request".
    private suspend fun mutateRequest(
        requestId: String,
        call: suspend (ServerSocialRemoteDataSource, String) -> TripForFunApiResult<ServerFriendRelationshipDto>,
    ): Result<Unit> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        val cleanRequestId = requestId.trim()
        if (cleanRequestId.isBlank()) {
            return Result.failure(friendsInputProblem("FRIEND_REQUEST_ID_EMPTY", "mutate_request"))
        }
        try {
            authRepository.awaitSessionLoaded()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return Result.failure(failure)
        }
        return runFriendsOperation {
            // Any Success counts, whatever relationship status the server put in the payload.
            when (val result = call(dataSource, cleanRequestId)) {
                is TripForFunApiResult.Success -> Result.success(Unit)
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // Cancellation propagates; any other exception becomes a failed Result.
    private inline fun <T> runFriendsOperation(block: () -> Result<T>): Result<T> =
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure)
        }

    // Builds a non-retryable problem with source "friends". code says which identifier was missing
    // and details["action"] names the operation, so one title and detail serve every case.
    private fun friendsInputProblem(code: String, action: String): TripForFunProblemException =
        tripForFunProblemException(
            code = code,
            source = "friends",
            title = "Friends request input is invalid.",
            detail = "A friends operation was requested without a required identifier.",
            retryable = false,
            details = mapOf("action" to action),
        )
}

/**
 * Factory for TripForFun server social data source.
 *
 * Auth is injected as dependencies; access token and user id are read once the session has loaded.
 * Returns null when the base URL is blank.
 */
fun createTripForFunServerSocialDataSource(
    authRepository: AuthRepository = AuthRepository()
): ServerSocialRemoteDataSource? {
    // The config is read on each factory call. A base URL that is only whitespace counts as
    // absent, and the repository then fails every call with MissingBaseUrl.
    val baseUrl = TripForFunRuntimeConfig.apiBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
    // Every data source built here shares SharedHttpClientProvider.client.
    return KtorServerSocialRemoteDataSource(
        client = SharedHttpClientProvider.client,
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
    // Friends whose profile has no usable user id are dropped, so the list can be shorter than the
    // server's. Negative counts are clamped, for example -3 becomes 0.
    val friends = friends.mapNotNull { it.toFriendListItem() }
    return FriendsPage(
        friends = friends,
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() },
        incomingRequestCount = incomingRequestCount.coerceAtLeast(0),
        outgoingRequestCount = outgoingRequestCount.coerceAtLeast(0)
    )
}

/**
 * Search results with no usable user id are dropped the same way. A blank cursor becomes null,
 * which marks the last page.
 */
internal fun ServerSocialUserSearchPageDto.toFriendSearchPage(): FriendSearchPage =
    FriendSearchPage(
        users = users.mapNotNull { it.toFriendSearchResultItem() },
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() }
    )

/**
 * Returns null when the nested user has no usable id. A blank friendsSince becomes null.
 */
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

/**
 * The relationship string maps to UNKNOWN when it is missing or not recognised, so it never
 * removes a result.
 */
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

            // Requests with a blank id are dropped, so no item carries an id that mutateRequest
            // would reject.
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

/**
 * displayName falls back from the trimmed display name to the username and then to the first 8
 * characters of the user id. For example, displayName "  " with username null and userId
 * "a1b2c3d4e5f6" gives "a1b2c3d4". Ids shorter than 8 characters are kept whole.
 */
private fun ServerSocialProfileDto.toFriendProfile(): FriendProfileMapping? {
    val cleanUserId = userId.trim().takeIf { it.isNotBlank() } ?: return null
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

/**
 * A null receiver gives UNKNOWN, isOnline false and lastSeenAt null. The status string is trimmed
 * and lowercased, so " Offline " matches "offline".
 */
internal fun ServerPresenceDto?.toFriendPresence(): FriendPresence {
    val cleanStatus = this?.status?.trim()?.lowercase().orEmpty()
    // An isOnline flag of true outranks the status string. For example, isOnline=true with status
    // "offline" maps to ONLINE.
    val online = this?.isOnline == true || cleanStatus == "online"
    return FriendPresence(
        status = when {
            online -> FriendPresenceStatus.ONLINE
            // "recent" is treated as an alias for "recently_active".
            cleanStatus == "recently_active" || cleanStatus == "recent" -> FriendPresenceStatus.RECENTLY_ACTIVE
            cleanStatus == "offline" -> FriendPresenceStatus.OFFLINE
            else -> FriendPresenceStatus.UNKNOWN
        },
        isOnline = online,
        lastSeenAt = this?.lastSeenAt?.trim()?.takeIf { it.isNotBlank() }
    )
}

/**
 * userId is only trimmed, not checked, so a blank id passes through as an empty string, unlike in
 * the profile mapping.
 */
internal fun ServerFriendRelationshipDto.toFriendRelationship(): FriendRelationship =
    FriendRelationship(
        userId = userId.trim(),
        status = relationship.toFriendRelationshipStatus(),
        presence = presence.toFriendPresence()
    )

/**
 * Matching ignores case and surrounding whitespace, so " Friends " gives FRIENDS. Null or any
 * other value gives UNKNOWN.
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
