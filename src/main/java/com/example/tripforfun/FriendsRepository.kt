package com.example.tripforfun

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Every public method reports problems as a failed Result rather than throwing, except coroutine
 * cancellation. The steps always run in the same order: data-source check, local input check,
 * session wait, then one remote call.
 */
class FriendsRepository(
    private val authRepository: AuthRepository = AuthRepository(),
    private val socialDataSource: ServerSocialRemoteDataSource? = authRepository.createTripForFunServerSocialDataSource(),
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
) {
    suspend fun listFriends(
        cursor: String? = null,
        query: String? = null,
    ): Result<FriendsPage> {
        // When no data source could be built, every operation fails with MissingBaseUrl before any
        // input check or session wait.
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
            // Each page asks for at most 30 items. A null cursor requests the first page.
            when (val result = dataSource.listFriends(
                limit = 30,
                cursor = cursor,
                query = query,
                privacyRequestId = requestId,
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
        val cleanQuery = query.trim()
        // Queries shorter than two characters after trimming return an empty final page without
        // waiting for the session or calling the server. For example, " a " becomes "a", which has
        // length 1.
        if (cleanQuery.length < 2) {
            return Result.success(FriendSearchPage(items = emptyList(), nextCursor = null))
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
            when (val result = dataSource.searchUsers(
                query = cleanQuery,
                limit = 30,
                cursor = cursor,
                privacyRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendSearchPage())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    suspend fun listIncomingRequests(cursor: String? = null): Result<FriendRequestsPage> =
        listRequests(direction = "incoming", cursor = cursor)

    suspend fun listOutgoingRequests(cursor: String? = null): Result<FriendRequestsPage> =
        listRequests(direction = "outgoing", cursor = cursor)

    suspend fun getRelationship(targetUserId: String): Result<FriendRelationship> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        val cleanTargetUserId = targetUserId.trim()
        // After trimming, a blank id can only be empty. It fails locally as a non-retryable input
        // problem instead of reaching the server.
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
                privacyRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendRelationship())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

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
            // The idempotency key and the privacy request id are two separate draws from the
            // provider. With the default provider they always differ, and each call to this method
            // gets a new key, so calling it again is not treated as the same request.
            val idempotencyKey = requestIdProvider()
            val requestId = requestIdProvider()
            when (val result = dataSource.sendFriendRequest(
                request = ServerFriendRequestCreateRequestDto(targetUserId = cleanTargetUserId),
                idempotencyKey = idempotencyKey,
                privacyRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendRelationship())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // The privacy request id is drawn inside the lambda, so it is created only after validation
    // and the session wait have passed.
    suspend fun acceptRequest(requestId: String): Result<Unit> =
        mutateRequest(requestId) { dataSource, cleanRequestId ->
            dataSource.acceptFriendRequest(
                requestId = cleanRequestId,
                privacyRequestId = requestIdProvider(),
            )
        }

    suspend fun rejectRequest(requestId: String): Result<Unit> =
        mutateRequest(requestId) { dataSource, cleanRequestId ->
            dataSource.rejectFriendRequest(
                requestId = cleanRequestId,
                privacyRequestId = requestIdProvider(),
            )
        }

    suspend fun cancelRequest(requestId: String): Result<Unit> =
        mutateRequest(requestId) { dataSource, cleanRequestId ->
            dataSource.cancelFriendRequest(
                requestId = cleanRequestId,
                privacyRequestId = requestIdProvider(),
            )
        }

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
                privacyRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(Unit)
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    suspend fun updatePresence(status: FriendPresenceStatus): Result<FriendPresence> {
        val dataSource = socialDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        // Maps the enum to the server's status strings. UNKNOWN has no server value, so it fails
        // locally before the session wait.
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
            when (val result = dataSource.updatePresence(
                request = ServerPresenceUpdateRequestDto(status = serverStatus),
                privacyRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.presence.toFriendPresence())
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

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
            // The same direction string goes to the server and into the page mapping, so both
            // sides agree on incoming versus outgoing.
            when (val result = dataSource.listFriendRequests(
                direction = direction,
                limit = 30,
                cursor = cursor,
                privacyRequestId = requestId,
            )) {
                is TripForFunApiResult.Success -> Result.success(result.data.toFriendRequestsPage(direction))
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // Shared path for accept, reject and cancel. The relationship returned by the server is
    // discarded and only success or failure is reported.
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
            when (val result = call(dataSource, cleanRequestId)) {
                is TripForFunApiResult.Success -> Result.success(Unit)
                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        }
    }

    // Cancellation propagates; any other exception becomes a failed Result.
    private inline fun <T> runFriendsOperation(block: () -> Result<T>): Result<T> =
        try {
            // Because this function is inline, the block can call suspend data-source methods even
            // though its lambda type is not suspend.
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure)
        }

    // Builds a non-retryable problem tagged with the friends feature. The action detail records
    // which operation received the missing identifier.
    private fun friendsInputProblem(code: String, action: String): TripForFunProblemException =
        tripForFunProblemException(
            code = code,
            feature = "friends",
            userMessage = "Friends request input is invalid.",
            diagnosticMessage = "A friends operation was requested without a required identifier.",
            retryable = false,
            details = mapOf("action" to action),
        )
}
