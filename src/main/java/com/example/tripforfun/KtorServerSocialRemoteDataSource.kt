/*
 * Implements the server social API client over Ktor, covering the friends list, user search,
 * friend requests, relationship lookup, presence updates and friend removal, and turns every reply
 * into a TripForFunApiResult. Each public call first checks the normalized base URL and its own
 * inputs locally, then asks the two provider lambdas for an access token and user id. It sends one
 * request with the shared server and JSON headers, reads the body as text and tries to decode it
 * as a typed envelope. Non-2xx replies map to problem details first, then to the envelope error,
 * then to a generic HttpStatus. 2xx replies map to a serialization failure, the envelope error,
 * the data, or EmptyData. Thrown exceptions are sorted into cancellation (rethrown), timeout,
 * serialization, network-unavailable or unknown failures; the only state kept between calls is the
 * base URL, client and providers given at construction.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Ktor-backed [ServerSocialRemoteDataSource] that talks to the TripForFun server social API
 * and maps its responses into a TripForFunApiResult.
 */
class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerSocialRemoteDataSource {
    // Computed once at construction: surrounding whitespace and every trailing slash are stripped,
    // so " host/api// " becomes "host/api" and each path can be appended with a leading slash. A
    // blank input gives "", which makes every method return MissingBaseUrl without touching the
    // network. Both provider lambdas default to returning null when the caller supplies none.
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    // Fetches one page of friends with GET /v1/social/friends, passing the optional cursor and
    // search text as query parameters and mapping the reply with the shared envelope and error
    // rules.
    override suspend fun listFriends(
        limit: Int,
        cursor: String?,
        query: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendsPageDto> {
        // Checked before any provider or network call, so a missing base URL costs nothing and
        // never throws.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            // Both providers are suspend lambdas called once per request, before the builder runs.
            // They may return null, and the values are handed as they are to
            // applyTripForFunServerHeaders.
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.get {
                url("$normalizedBaseUrl/v1/social/friends")
                applyTripForFunServerHeaders(
                    clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
                // The page size is clamped to 1..50 whatever the caller passes: 0 becomes 1, 200
                // becomes 50, and 20 is sent as 20.
                parameter("limit", limit.coerceIn(1, 50).toString())
                // The cursor is trimmed, and a null or blank cursor leaves the parameter out
                // entirely, so "  " requests the first page while " abc " is sent as "abc".
                cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
                // Free-text filtering is sent as "q" under the same trim-and-omit-if-blank rule as
                // the cursor.
                query?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("q", it) }
            }
            // The body is read as text before the status is checked, because both the error
            // mappers and the body snippet need the raw text.
            val raw = response.bodyAsText()
            // Decoding is wrapped so a malformed or non-envelope body becomes a null envelope plus
            // a kept exception, rather than an exception that escapes to the catch blocks below.
            val decodedResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendsPageDto.serializer()),
                    raw,
                )
            }
            val decoded = decodedResult.getOrNull()
            if (!response.status.isSuccess()) {
                // Prefer problem details, then the envelope error, then a generic status error.
                raw.decodeProblemDetailsOrNull()?.let {
                    // Problem details take the HTTP status and then the envelope request id as
                    // fallbacks. The envelope-error mapper below takes its arguments in the
                    // opposite order, request id then status.
                    return TripForFunApiResult.Failure(it.toClientError(response.status.value, decoded?.requestId))
                }
                decoded?.error?.let {
                    return TripForFunApiResult.Failure(it.toClientError(decoded.requestId, response.status.value))
                }
                val status = response.status.value
                // The catch-all for an error reply with no recognisable error body. It is
                // retryable only for 408, 429 and 5xx: a 503 gives retryable true, while a 404 or
                // 400 gives false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        status,
                        status == 408 || status == 429 || status in 500..599,
                        response.endpointLabel(),
                        raw.toSafeApiBodySnippet(),
                    ),
                )
            }
            when {
                // A 2xx reply whose body is not a valid envelope becomes a Serialization failure
                // that carries the status, endpoint label, a body snippet and the decoder's
                // message.
                decoded == null -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        raw.toSafeApiBodySnippet(),
                        decodedResult.exceptionOrNull()?.message,
                    ),
                )
                // A 2xx envelope can still carry an error, and that error wins over any data. No
                // status code is passed here, unlike the non-2xx path.
                decoded.error != null -> TripForFunApiResult.Failure(decoded.error.toClientError(decoded.requestId))
                // Success keeps the server's request id, warnings and partial flag alongside the
                // data, so callers can tell an incomplete page from a full one.
                decoded.data != null -> TripForFunApiResult.Success(
                    requestId = decoded.requestId,
                    data = decoded.data,
                    warnings = decoded.warnings,
                    partial = decoded.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than mapped, so a cancelled caller stops instead of
            // receiving a Failure.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's request timeout maps to a dedicated RequestTimeout failure instead of
            // Unknown.
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            // Body decoding is already wrapped above, so this catch only sees serialization errors
            // thrown elsewhere inside the try. They carry only the message, because no status or
            // body is available here.
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = e.message))
        } catch (e: Exception) {
            // If the coroutine was cancelled while a generic exception was thrown, this rethrows
            // CancellationException instead of reporting a failure.
            coroutineContext.ensureActive()
            val message = e.message ?: ""
            // Network loss is recognised only by these two substrings in the exception message. A
            // null message is treated as "", which always falls through to Unknown.
            if (!message.contains("Failed to connect", ignoreCase = true) &&
                !message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(e.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(e.message))
            }
        }
    }

    // Searches users with GET /v1/social/users and requires a query of at least two characters
    // after trimming.
    override suspend fun searchUsers(
        query: String,
        limit: Int,
        cursor: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerSocialUserSearchPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val cleanQuery = query.trim()
        // The length check is made after trimming, so "a " (one character) fails locally with a
        // non-retryable RemoteError and no request is sent.
        if (cleanQuery.length < 2) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_SOCIAL_USER_SEARCH",
                    message = "Draugu paieskai reikia bent 2 simboliu.",
                    retryable = false,
                ),
            )
        }
        return try {
            // Here the providers are called while the request is being built rather than
            // beforehand. Each is still called exactly once per request.
            val response = client.get("$normalizedBaseUrl/v1/social/users") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessTokenProvider(),
                    userId = userIdProvider(),
                )
                applyJsonRequestHeaders()
                // The trimmed query is always sent; unlike in listFriends it can never be omitted
                // at this point.
                parameter("q", cleanQuery)
                parameter("limit", limit.coerceIn(1, 50).toString())
                cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            }
            val rawBody = response.bodyAsText()
            val parsedEnvelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerSocialUserSearchPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = parsedEnvelope.getOrNull()
            val code = response.status.value
            // The same fallback order as the other calls: problem details, then envelope error,
            // then a generic status error retryable for 408, 429 and 5xx.
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(fallbackStatusCode = code, fallbackRequestId = envelope?.requestId),
                    )
                }
                if (envelope?.error != null) {
                    return TripForFunApiResult.Failure(
                        envelope.error.toClientError(requestId = envelope.requestId, statusCode = code),
                    )
                }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = code,
                        retryable = code == 408 || code == 429 || code in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            // Reached only on a 2xx reply, so a non-envelope body here is treated as a contract
            // mismatch rather than an HTTP error.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = code,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = parsedEnvelope.exceptionOrNull()?.message,
                    ),
                )
            }
            // The error field is checked before the data field, so an envelope holding both is
            // reported as a failure.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            }
            // An envelope with neither error nor data yields EmptyData rather than a success with
            // null.
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = error.message))
        } catch (error: Exception) {
            // The same cancellation check and message-based sorting as listFriends, with the two
            // branches in the opposite order but the same outcome for each message.
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

    // Lists incoming or outgoing friend requests with GET /v1/social/friend-requests and rejects
    // any other direction before sending.
    override suspend fun listFriendRequests(
        direction: String,
        limit: Int,
        cursor: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRequestsPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        // Only the exact lowercase strings "incoming" and "outgoing" pass after trimming, so "
        // Incoming" fails locally with a non-retryable INVALID_FRIEND_REQUEST_DIRECTION error.
        val cleanDirection = direction.trim().takeIf { it == "incoming" || it == "outgoing" }
            ?: return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError("INVALID_FRIEND_REQUEST_DIRECTION", "Draugu uzklausu kryptis neteisinga.", false),
            )
        return try {
            // The request is built as a prepared statement and run with execute(), which gives a
            // response that is then handled like those from get/post.
            val response = client.prepareRequest {
                url("$normalizedBaseUrl/v1/social/friend-requests")
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessTokenProvider(),
                    userId = userIdProvider(),
                )
                applyJsonRequestHeaders()
                parameter("direction", cleanDirection)
                parameter("limit", limit.coerceIn(1, 50).toString())
                cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
                // The method is set explicitly because prepareRequest has no method of its own.
                // Its position inside the builder does not matter.
                method = HttpMethod.Get
            }.execute()
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRequestsPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                }
                // An error body that decodes as an envelope error is used only when no problem
                // details were found.
                envelope?.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId, response.status.value)) }
                val status = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = status,
                        retryable = status == 408 || status == 429 || status in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // On 2xx, the envelope error is mapped without a status code, and data is required
            // afterwards or EmptyData is returned.
            envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = error.message))
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

    // Creates a friend request with POST /v1/social/friend-requests, sending the given DTO as the
    // JSON body under a caller-supplied idempotency key.
    override suspend fun sendFriendRequest(
        request: ServerFriendRequestCreateRequestDto,
        idempotencyKey: String,
        clientRequestId: String?
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val cleanIdempotencyKey = idempotencyKey.trim()
        // Both the target user id and the trimmed idempotency key must be non-blank. Otherwise the
        // call fails locally with INVALID_FRIEND_REQUEST and nothing is sent.
        if (request.targetUserId.isBlank() || cleanIdempotencyKey.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.RemoteError("INVALID_FRIEND_REQUEST", "Draugo uzklausa tuscia.", false))
        }
        return try {
            // The token and user id are resolved before the builder runs, one call to each
            // provider.
            val token = accessTokenProvider(); val activeUserId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/social/friend-requests") {
                // Only this call and updatePresence pass an idempotency key and a true argument,
                // which is the includeContentType flag as the named call in updatePresence shows,
                // because they send a body.
                applyTripForFunServerHeaders(requestId = clientRequestId, idempotencyKey = cleanIdempotencyKey, accessToken = token, userId = activeUserId); applyJsonRequestHeaders(true); setBody(request)
            }
            val rawBody = response.bodyAsText()
            val parsedEnvelope = runCatching { tripForFunNetworkJson.decodeFromString(TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()), rawBody) }
            val envelope = parsedEnvelope.getOrNull()
            if (!response.status.isSuccess()) {
                val problemDetails = rawBody.decodeProblemDetailsOrNull()
                // The fallbacks are chained with elvis operators: problem details if they decode,
                // otherwise the envelope error, otherwise HttpStatus. The retryable set is the
                // same: 408, 429 or 500..599.
                return TripForFunApiResult.Failure(problemDetails?.toClientError(response.status.value, envelope?.requestId) ?:
                    envelope?.error?.toClientError(requestId = envelope.requestId, statusCode = response.status.value) ?:
                    TripForFunApiClientError.HttpStatus(statusCode = response.status.value, retryable = response.status.value in setOf(408, 429) || response.status.value in 500..599, endpoint = response.endpointLabel(), bodySnippet = rawBody.toSafeApiBodySnippet()))
            }
            // On 2xx, a body that is not an envelope returns Serialization with status, endpoint,
            // snippet and decoder message, passed positionally in that order.
            val currentEnvelope = envelope ?: return TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(response.status.value, response.endpointLabel(), rawBody.toSafeApiBodySnippet(), parsedEnvelope.exceptionOrNull()?.message))
            currentEnvelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(requestId = currentEnvelope.requestId)) }
            // Data yields a Success carrying request id, warnings and partial flag; no data and no
            // error yields EmptyData.
            currentEnvelope.data?.let { TripForFunApiResult.Success(requestId = currentEnvelope.requestId, data = it, warnings = currentEnvelope.warnings, partial = currentEnvelope.partial) } ?: TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        } catch (cancellation: CancellationException) { throw cancellation } catch (error: HttpRequestTimeoutException) { TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout) } catch (error: SerializationException) { TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = error.message)) } catch (error: Exception) { currentCoroutineContext().ensureActive(); val message = error.message.orEmpty(); if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message)) else TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message)) }
    }

    // Looks up the relationship with a target user: checks the base URL and the target id,
    // sends an authorised GET request and maps the response or any failure onto a
    // TripForFunApiResult.
    override suspend fun getRelationship(
        targetUserId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val cleanTargetUserId = targetUserId.trim()
        // A target id that is blank after trimming fails locally with a non-retryable
        // INVALID_RELATIONSHIP_USER error.
        if (cleanTargetUserId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_RELATIONSHIP_USER",
                    message = "Draugo profilio user id tuscias.",
                    retryable = false,
                ),
            )
        }

        return try {
            val accessToken = accessTokenProvider()
            val currentUserId = userIdProvider()
            val response = client.get {
                // The id goes into the path, so it is percent-encoded as a path part; a space, for
                // example, becomes %20.
                url(
                    "$normalizedBaseUrl/v1/social/relationships/${
                        cleanTargetUserId.encodeURLPathPart()
                    }",
                )
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = currentUserId,
                )
                applyJsonRequestHeaders()
            }
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                // Returning from inside let leaves getRelationship directly, so the envelope and
                // status fallbacks below run only when no problem details decode.
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            response.status.value,
                            envelope?.requestId,
                        ),
                    )
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // Reached only for a 2xx envelope. Its error is mapped with the request id alone.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(
                    envelope.error.toClientError(envelope.requestId),
                )
            }
            val data = envelope.data
                ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = error.message,
                ),
            )
        } catch (error: Exception) {
            // The same rule as the other calls: cancellation is rethrown, and the message picks
            // NetworkUnavailable or Unknown.
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.NetworkUnavailable(
                        message = error.message,
                    ),
                )
            } else {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.Unknown(
                        message = error.message,
                    ),
                )
            }
        }
    }

    // Sets the caller's presence with PUT /v1/social/presence after checking the status against
    // three allowed values.
    override suspend fun updatePresence(
        request: ServerPresenceUpdateRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerPresenceUpdateResponseDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        // The status is trimmed and lowercased before validation, so " Online " becomes "online"
        // and passes, while "away" fails locally with INVALID_PRESENCE_STATUS.
        val status = request.status.trim().lowercase()
        if (status !in setOf("online", "recently_active", "offline")) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_PRESENCE_STATUS",
                    message = "Prisijungimo busena neteisinga.",
                    retryable = false,
                ),
            )
        }
        return try {
            val token = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.put("$normalizedBaseUrl/v1/social/presence") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = token,
                    userId = userId,
                )
                applyJsonRequestHeaders(includeContentType = true)
                // The body is rebuilt from the normalized status rather than sent as received, so
                // the server always gets the lowercase trimmed value.
                setBody(ServerPresenceUpdateRequestDto(status = status))
            }
            val body = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerPresenceUpdateResponseDto.serializer()),
                    body,
                )
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                val problem = body.decodeProblemDetailsOrNull()
                if (problem != null) return TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                // The null check on the same line guarantees that the non-null assertion holds.
                // Arguments are the request id, then the status.
                if (envelope?.error != null) return TripForFunApiResult.Failure(envelope.error!!.toClientError(envelope.requestId, response.status.value))
                val code = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = code,
                        retryable = code == 408 || code == 429 || code in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(requestId = envelope.requestId, data = data, warnings = envelope.warnings, partial = envelope.partial)
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = error.message))
        } catch (error: Exception) {
            // Uses the coroutineContext property rather than currentCoroutineContext(); both refer
            // to the running coroutine's context here.
            coroutineContext.ensureActive()
            if (error.message.orEmpty().contains("Failed to connect", ignoreCase = true) ||
                error.message.orEmpty().contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

    // Delegates to postFriendRequestAction with the "accept" segment, which gives POST
    // /v1/social/friend-requests/{id}/accept.
    override suspend fun acceptFriendRequest(
        requestId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRelationshipDto> = postFriendRequestAction(requestId, "accept", clientRequestId)

    // The same shared path as accept with the "reject" segment, so validation and result mapping
    // are identical.
    override suspend fun rejectFriendRequest(
        requestId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRelationshipDto> = postFriendRequestAction(requestId, "reject", clientRequestId)

    // Cancels a friend request with DELETE /v1/social/friend-requests/{id}. Errors are caught with
    // runCatching and sorted in getOrElse instead of try/catch.
    override suspend fun cancelFriendRequest(
        requestId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        // A blank id after trimming returns the shared invalidFriendRequestId failure before any
        // provider or network call.
        val safeRequestId = requestId.trim().takeIf { it.isNotBlank() } ?: return invalidFriendRequestId()
        // Early exits inside this block use return@runCatching, which ends only the lambda; its
        // value then becomes the method's result through getOrElse.
        return runCatching {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val httpResponse = client.delete("$normalizedBaseUrl/v1/social/friend-requests/${safeRequestId.encodeURLPathPart()}") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
            }
            val raw = httpResponse.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()),
                    raw,
                )
            }
            val envelope = envelopeResult.getOrNull()
            if (!httpResponse.status.isSuccess()) {
                // The same priority as elsewhere: problem details with fallback status and request
                // id, then the envelope error, then HttpStatus.
                raw.decodeProblemDetailsOrNull()?.let { problem ->
                    return@runCatching TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = httpResponse.status.value,
                            fallbackRequestId = envelope?.requestId,
                        ),
                    )
                }
                envelope?.error?.let { error ->
                    return@runCatching TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.requestId,
                            statusCode = httpResponse.status.value,
                        ),
                    )
                }
                return@runCatching TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = httpResponse.status.value,
                        retryable = httpResponse.status.value == 408 ||
                            httpResponse.status.value == 429 ||
                            httpResponse.status.value in 500..599,
                        endpoint = httpResponse.endpointLabel(),
                        bodySnippet = raw.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return@runCatching TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = httpResponse.status.value,
                        endpoint = httpResponse.endpointLabel(),
                        bodySnippet = raw.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            envelope.error?.let { error ->
                return@runCatching TripForFunApiResult.Failure(error.toClientError(envelope.requestId))
            }
            envelope.data?.let { data ->
                TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            } ?: TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        }.getOrElse { error ->
            when (error) {
                // runCatching catches every Throwable, so non-Exception throwables are rethrown
                // first and CancellationException next, which keeps cancellation working. Only
                // then are timeout, serialization and message-based failures mapped.
                !is Exception -> throw error
                is CancellationException -> throw error
                is HttpRequestTimeoutException -> TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
                is SerializationException -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        causeMessage = error.message,
                    ),
                )

                else -> {
                    // Reached for any other exception. An active-context check precedes the same
                    // substring test used by the try/catch methods.
                    currentCoroutineContext().ensureActive()
                    if (error.message?.contains("Failed to connect", ignoreCase = true) == true ||
                        error.message?.contains("ConnectException", ignoreCase = true) == true
                    ) {
                        TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
                    } else {
                        TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
                    }
                }
            }
        }
    }

    // Removes a friend with DELETE /v1/social/friends/{id} after a local check for a blank id.
    override suspend fun removeFriend(
        friendUserId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val cleanFriendUserId = friendUserId.trim()
        // A blank or whitespace-only id returns a non-retryable INVALID_FRIEND_USER failure with
        // no request sent.
        if (cleanFriendUserId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    "INVALID_FRIEND_USER",
                    "Draugo user id tuscias.",
                    false,
                ),
            )
        }
        // This block only resolves credentials, sends the DELETE and yields its response.
        // safeApiEnvelopeCall, typed to ServerFriendRelationshipDto, turns that response into the
        // returned result.
        return safeApiEnvelopeCall<ServerFriendRelationshipDto> {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            client.delete("$normalizedBaseUrl/v1/social/friends/${cleanFriendUserId.encodeURLPathPart()}") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
            }
        }
    }

    // Posts a friend request action to the server, reads the response envelope
    // and maps every outcome to a TripForFunApiResult.
    private suspend fun postFriendRequestAction(
        requestId: String,
        action: String,
        clientRequestId: String?
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val cleanRequestId = requestId.trim()
        if (cleanRequestId.isBlank()) {
            return invalidFriendRequestId()
        }
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.prepareRequest {
                method = HttpMethod.Post
                // Both the id and the action are percent-encoded as separate path parts, so an id
                // of " 42 " is trimmed and gives .../friend-requests/42/accept.
                url("$normalizedBaseUrl/v1/social/friend-requests/${cleanRequestId.encodeURLPathPart()}/${action.encodeURLPathPart()}")
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId
                )
                applyJsonRequestHeaders()
            }.execute()
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()),
                    rawBody
                )
            }
            val envelope = envelopeResult.getOrNull()
            // The branches are ordered success first here, but each outcome matches the other
            // methods: Serialization, envelope error, data, then EmptyData.
            if (response.status.isSuccess()) {
                if (envelope == null) {
                    return TripForFunApiResult.Failure(
                        TripForFunApiClientError.Serialization(
                            response.status.value,
                            response.endpointLabel(),
                            rawBody.toSafeApiBodySnippet(),
                            envelopeResult.exceptionOrNull()?.message
                        )
                    )
                }
                envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
                envelope.data?.let { data -> return TripForFunApiResult.Success(envelope.requestId, data, envelope.warnings, envelope.partial) }
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            } else {
                // On an error status, problem details take priority, then the envelope error with
                // request id and status, then an HttpStatus that is retryable for 408, 429 and
                // 5xx.
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                } else {
                    envelope?.error?.let { error -> return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, response.status.value)) }
                    val code = response.status.value
                    TripForFunApiResult.Failure(TripForFunApiClientError.HttpStatus(code, code == 408 || code == 429 || code in 500..599, response.endpointLabel(), rawBody.toSafeApiBodySnippet()))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = e.message))
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            val message = e.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(e.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(e.message))
            }
        }
    }

    // A shared failure for a blank friend-request id, used by cancelFriendRequest and
    // postFriendRequestAction. It has the code INVALID_FRIEND_REQUEST, a user-facing message and
    // retryable false.
    private fun invalidFriendRequestId(): TripForFunApiResult<ServerFriendRelationshipDto> =
        TripForFunApiResult.Failure(
            TripForFunApiClientError.RemoteError(
                code = "INVALID_FRIEND_REQUEST",
                message = "Draugo uzklausos id tuscias.",
                false
            )
        )
}
