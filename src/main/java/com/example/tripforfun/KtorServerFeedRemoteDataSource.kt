/*
 * Implements a server feed client over Ktor that lists public trips, sets reactions, lists who
 * reacted, and lists, creates and deletes comments, returning each outcome as a
 * TripForFunApiResult instead of throwing. Every method follows the same path: check the base URL
 * and its inputs, call the token and user providers, build the request with shared headers, read
 * the body once as text, then decode it into a TripForFunApiEnvelope. For a non-success status,
 * problem details take priority, then the envelope's error, then a plain HttpStatus error. For a
 * success status, a missing envelope, an envelope error or absent data each become a distinct
 * failure. Thrown errors go through the same ladder in every method: cancellation is rethrown,
 * then timeouts, serialization errors, connection errors and anything else are mapped in that
 * order.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * The two providers are suspend lambdas that are called on every request, so a token refreshed
 * between calls is picked up. Both default to returning null, which is then passed to the header
 * helper unchanged.
 */
class KtorServerFeedRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerFeedRemoteDataSource {
    // Trimming spaces and trailing slashes lets each method append a path that starts with "/" and
    // still get exactly one slash at the join. A base of "host/api//" becomes "host/api". A base
    // of only spaces or slashes becomes empty, and every method then stops with MissingBaseUrl.
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun listPublicTrips(
        request: ServerFeedListRequestDto,
    ): TripForFunApiResult<ServerFeedPageDto> {
        // This check comes before the try block, so a blank base fails at once without calling
        // either provider or the network.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            // The providers are called inside the try, so an exception they throw is mapped by the
            // catch ladder below like a network error.
            val accessToken = accessTokenProvider()
            val devUserId = userIdProvider()
            val response = client.get {
                url("$normalizedBaseUrl/v1/feed/trips")
                // The request id comes from the caller's DTO. It is sent as is, and no id is
                // generated here.
                applyTripForFunServerHeaders(
                    requestId = request.clientRequestId,
                    accessToken = accessToken,
                    userId = devUserId,
                )
                applyJsonRequestHeaders()
                // A limit outside 1..50 is clamped before sending, so 0 becomes 1 and 200 becomes
                // 50.
                parameter("limit", request.limit.coerceIn(1, 50).toString())
                request.cursor?.trim()?.takeIf { it.isNotBlank() }?.let { cursor ->
                    parameter("cursor", cursor)
                }
                // A scope of "all" after trimming, or a blank scope, sends no parameter, so the
                // query leaves those values out.
                request.scope?.trim()?.takeIf { it.isNotBlank() && it != "all" }?.let { scope ->
                    parameter("scope", scope)
                }
                // A sort of "newest", or a blank sort, is left out in the same way as the scope.
                request.sort?.trim()?.takeIf { it.isNotBlank() && it != "newest" }?.let { sort ->
                    parameter("sort", sort)
                }
                request.searchQuery?.trim()?.takeIf(String::isNotBlank)?.let { query ->
                    parameter("q", query)
                }
                // Each tag is trimmed and blank tags are dropped. Every remaining tag becomes its
                // own repeated "tag" parameter, so [" a ", "", "b"] sends tag=a and tag=b. An
                // empty list sends none.
                request.tags.asSequence().map { it.trim() }.filter { it.isNotBlank() }.toList().forEach { tag ->
                    parameter("tag", tag)
                }
                // The score is clamped to 0.0..1.0 before being turned into text, so 1.4 is sent
                // as "1.0" and -0.2 as "0.0".
                request.minScenicScore?.let { score ->
                    parameter("minScenicScore", score.coerceIn(0.0, 1.0).toString())
                }
                request.bbox?.let { bbox -> parameter("bbox", bbox.toQueryValue()) }
            }
            // The body is read once as text and then reused for envelope decoding, problem-details
            // decoding and the error snippet.
            val rawBody = response.bodyAsText()
            // Decoding is wrapped in runCatching and done before the status check. A malformed
            // body therefore does not throw, and even a failed response can provide a requestId or
            // error.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()

            // For a non-success status, three sources are tried in a fixed order, and the first
            // one present decides the failure.
            if (!response.status.isSuccess()) {
                // Problem details win over the envelope. The envelope's requestId is used only as
                // a fallback when the problem details carry no request id.
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope?.requestId,
                        ),
                    )
                }
                // Reached only when the body is not problem details. The HTTP status is passed
                // along so the client error keeps the code.
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }
                // Only 408, 429 and any 5xx status are marked retryable. A 503 gives
                // retryable=true, while a 404 or 400 gives false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            // A success status with a body that is not a valid envelope is reported with the
            // status, endpoint, snippet and the decoder's message.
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

            // An envelope error on a success status is mapped without a status code, unlike the
            // non-success branch above.
            envelope.error?.let { error ->
                return TripForFunApiResult.Failure(
                    error.toClientError(requestId = envelope.requestId),
                )
            }

            // Warnings and the partial flag are copied through, so a partial page still counts as
            // a Success.
            envelope.data?.let { data ->
                return TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            }

            // A well-formed envelope with neither error nor data ends up here.
            TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation working, because the broader Exception
            // clause below would otherwise turn it into an Unknown result.
            throw error
        } catch (_: HttpRequestTimeoutException) {
            // Caught before the generic clause so a timeout gets its own error type.
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            // Catches serialization errors thrown outside the wrapped decode. That result has no
            // status, endpoint or snippet.
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = error.message))
        } catch (error: Exception) {
            // If the coroutine was cancelled while the exception was in flight, ensureActive
            // throws CancellationException here instead of returning a result.
            coroutineContext.ensureActive()
            val message = error.message.orEmpty()
            // The message is matched case-insensitively. A null message becomes empty, matches
            // neither phrase and so falls to Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(message = error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(message = error.message))
            }
        }
    }

    // Sends a PUT to the reaction path built from the object type, object id and reaction type,
    // with the request DTO as the JSON body. Its decoding and failure ladder match
    // listPublicTrips.
    override suspend fun setFeedReaction(
        objectType: String,
        objectId: String,
        reactionType: String,
        request: ServerFeedReactionRequestDto,
        clientRequestId: String?
    ): TripForFunApiResult<ServerFeedReactionResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val type = objectType.trim()
        val id = objectId.trim()
        val reaction = reactionType.trim()
        // Each part is trimmed first, so an input of only spaces is rejected here with a
        // non-retryable RemoteError before any provider or network call.
        if (type.isBlank() || id.isBlank() || reaction.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_FEED_REACTION",
                    message = "Feed reakcijos objektas tuscias.",
                    retryable = false
                )
            )
        }
        return try {
            val token = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.put {
                method = HttpMethod.Put
                // Each segment is escaped with encodeURLPathPart, so characters such as a slash
                // inside an id cannot add path segments.
                url(
                    normalizedBaseUrl +
                        "/v1/feed/reactions/" +
                        type.encodeURLPathPart() +
                        "/" +
                        id.encodeURLPathPart() +
                        "/" +
                        reaction.encodeURLPathPart()
                )
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = token,
                    userId = userId
                )
                // Passing true asks the header helper to include a content type, because this
                // request carries a body.
                applyJsonRequestHeaders(true)
                // The DTO is handed to Ktor as the body. Its encoding depends on the content
                // negotiation installed on the client.
                setBody(request)
            }
            val body = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedReactionResponseDto.serializer()),
                    body
                )
            }
            val envelope = envelopeResult.getOrNull()
            // On a failed status, the order is again problem details, then envelope error, then
            // HttpStatus.
            if (!response.status.isSuccess()) {
                val problem = body.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackRequestId = envelope?.requestId,
                            fallbackStatusCode = response.status.value
                        )
                    )
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, response.status.value))
                }
                val status = response.status.value
                // The retry rule is the same as in the other methods: 408, 429 and 5xx are
                // retryable.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = status,
                        retryable = status in setOf(408, 429) || status in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet()
                    )
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message
                    )
                )
            }
            // Envelope errors are checked before data, so an envelope that carries both is treated
            // as a failure.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }
            // A null data field becomes EmptyData through an early return from the elvis
            // expression.
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = e.message))
        } catch (e: Exception) {
            // currentCoroutineContext gives the same context as the coroutineContext property used
            // in listPublicTrips, so the cancellation check behaves the same.
            currentCoroutineContext().ensureActive()
            // Connection failures are told apart from other errors by their message text.
            val message = e.message ?: ""
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(e.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(e.message))
            }
        }
    }

    // Fetches one page of users who left a given reaction on an object, using the same three path
    // segments as setFeedReaction plus "/users". The same blank-input check and failure mapping
    // apply.
    override suspend fun listFeedReactionUsers(objectType: String, objectId: String, reactionType: String, limit: Int, clientRequestId: String?): TripForFunApiResult<ServerFeedReactionUsersPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val safeObjectType = objectType.trim()
        val safeObjectId = objectId.trim()
        val safeReactionType = reactionType.trim()
        if (safeObjectType.isBlank() || safeObjectId.isBlank() || safeReactionType.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_FEED_REACTION",
                    message = "Feed reakcijos objektas tuscias.",
                    retryable = false,
                ),
            )
        }

        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val httpResponse = client.get {
                // All three segments are trimmed and path-escaped, then "/users" is appended.
                url("$normalizedBaseUrl/v1/feed/reactions/${safeObjectType.encodeURLPathPart()}/${safeObjectId.encodeURLPathPart()}/${safeReactionType.encodeURLPathPart()}/users")
                applyTripForFunServerHeaders(clientRequestId, accessToken = accessToken, userId = userId)
                applyJsonRequestHeaders()
                // The caller's limit is clamped to 1..50, as in the other list calls. No cursor is
                // sent here.
                parameter("limit", limit.coerceIn(1, 50).toString())
            }
            val rawBody = httpResponse.bodyAsText()
            val decodedEnvelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedReactionUsersPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = decodedEnvelope.getOrNull()
            // A failed status is mapped through problem details, then envelope error, then
            // HttpStatus.
            if (!httpResponse.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(problem.toClientError(httpResponse.status.value, envelope?.requestId))
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, httpResponse.status.value))
                }
                val status = httpResponse.status.value
                val retryable = status == 408 || status == 429 || status in 500..599
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = status,
                        retryable = retryable,
                        endpoint = httpResponse.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = httpResponse.status.value,
                        endpoint = httpResponse.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = decodedEnvelope.exceptionOrNull()?.message,
                    ),
                )
            }
            when {
                // The when branches are tried in order, so an error wins over data and EmptyData
                // covers an envelope that has neither.
                envelope.error != null -> {
                    TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
                }

                envelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = envelope.requestId,
                        data = envelope.data,
                        warnings = envelope.warnings,
                        partial = envelope.partial,
                    )
                }

                else -> {
                    TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = cause.message))
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(message = cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(message = cause.message))
            }
        }
    }

    // Server feed data source; listFeedComments builds the request, runs it and
    // maps the response or failure to a TripForFunApiResult.
    override suspend fun listFeedComments(
        objectType: String,
        objectId: String,
        limit: Int,
        cursor: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFeedCommentsPageDto> = runCatching {
        // runCatching is inline, so these returns leave listFeedComments itself and skip the
        // getOrElse mapping below.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val safeObjectType = objectType.trim()
        val safeObjectId = objectId.trim()
        if (safeObjectType.isBlank() || safeObjectId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_FEED_COMMENT",
                    message = "Feed komentaru objektas tuscias.",
                    retryable = false,
                ),
            )
        }
        val token = accessTokenProvider()
        val userId = userIdProvider()
        // Comments are addressed by the escaped object type and id. The URL is passed straight to
        // client.get, with the builder block adding headers and query.
        val response = client.get("$normalizedBaseUrl/v1/feed/comments/${safeObjectType.encodeURLPathPart()}/${safeObjectId.encodeURLPathPart()}") {
            applyTripForFunServerHeaders(requestId = clientRequestId, accessToken = token, userId = userId)
            applyJsonRequestHeaders()
            parameter("limit", limit.coerceIn(1, 50).toString())
            // A cursor is sent only if it is non-blank after trimming, so null, "" and "  " all
            // request the first page.
            cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
        }
        val rawBody = response.bodyAsText()
        val parsedResult = runCatching {
            tripForFunNetworkJson.decodeFromString(
                TripForFunApiEnvelope.serializer(ServerFeedCommentsPageDto.serializer()),
                rawBody,
            )
        }
        val parsed = parsedResult.getOrNull()
        // Problem details are decoded first, and the envelope's requestId is the fallback, as in
        // the other methods.
        if (!response.status.isSuccess()) {
            rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                return TripForFunApiResult.Failure(problem.toClientError(response.status.value, parsed?.requestId))
            }
            parsed?.error?.let { error ->
                return TripForFunApiResult.Failure(error.toClientError(parsed.requestId, response.status.value))
            }
            // The named HttpStatusCode constants resolve to 408 and 429, which gives the same
            // retry rule as the numeric checks elsewhere.
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.HttpStatus(
                    statusCode = response.status.value,
                    retryable = response.status.value == HttpStatusCode.RequestTimeout.value ||
                        response.status.value == HttpStatusCode.TooManyRequests.value ||
                        response.status.value in 500..599,
                    endpoint = response.endpointLabel(),
                    bodySnippet = rawBody.toSafeApiBodySnippet(),
                ),
            )
        }
        if (parsed == null) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    statusCode = response.status.value,
                    endpoint = response.endpointLabel(),
                    bodySnippet = rawBody.toSafeApiBodySnippet(),
                    causeMessage = parsedResult.exceptionOrNull()?.message,
                ),
            )
        }
        // The error check runs before data, and the data branch falls back to EmptyData when data
        // is null.
        parsed.error?.let { return TripForFunApiResult.Failure(it.toClientError(parsed.requestId)) }
        parsed.data?.let {
            TripForFunApiResult.Success(
                requestId = parsed.requestId,
                data = it,
                warnings = parsed.warnings,
                partial = parsed.partial,
            )
        } ?: TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
    }.getOrElse { error ->
        when (error) {
            is CancellationException -> throw error
            is HttpRequestTimeoutException -> TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
            is SerializationException -> TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = error.message))
            is Exception -> {
                // runCatching catches every Throwable, so this check again stops a pending
                // cancellation from being turned into a result.
                currentCoroutineContext().ensureActive()
                // The same case-insensitive phrases are matched as in the try/catch methods.
                // Throwables that are not Exceptions reach the else branch and are rethrown
                // unchanged.
                if (error.message.orEmpty().let { it.contains("Failed to connect", ignoreCase = true) || it.contains("ConnectException", ignoreCase = true) }) {
                    TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
                } else {
                    TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
                }
            }
            else -> throw error
        }
    }

    // Posts a new comment on an object, with the DTO as the body and an idempotency key in the
    // headers. The caller must supply a non-blank key, and reusing the same key for a retry is
    // what the header is for.
    override suspend fun createFeedComment(
        objectType: String,
        objectId: String,
        request: ServerFeedCommentCreateRequestDto,
        idempotencyKey: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFeedCommentMutationResponseDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val cleanObjectType = objectType.trim()
        val cleanObjectId = objectId.trim()
        val cleanIdempotencyKey = idempotencyKey.trim()
        // The idempotency key is validated with the object type and id, so a blank key fails
        // locally with INVALID_FEED_COMMENT and is never sent.
        if (cleanObjectType.isBlank() || cleanObjectId.isBlank() || cleanIdempotencyKey.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_FEED_COMMENT",
                    message = "Feed komentaro objektas arba idempotency raktas tuscias.",
                    retryable = false,
                ),
            )
        }
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/feed/comments/${cleanObjectType.encodeURLPathPart()}/${cleanObjectId.encodeURLPathPart()}") {
                // The trimmed key is sent, so surrounding spaces in the caller's key do not change
                // what is sent.
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    idempotencyKey = cleanIdempotencyKey,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            val decodedEnvelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedCommentMutationResponseDto.serializer()),
                    rawBody,
                )
            }
            val envelope = decodedEnvelope.getOrNull()
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                // All three failure sources are folded into one when expression, tried in the same
                // order as the other methods.
                return TripForFunApiResult.Failure(
                    when {
                        problem != null -> problem.toClientError(response.status.value, envelope?.requestId)
                        envelope?.error != null -> envelope.error.toClientError(envelope.requestId, response.status.value)
                        else -> TripForFunApiClientError.HttpStatus(
                            statusCode = response.status.value,
                            retryable = response.status.value == 429 || response.status.value == 408 || response.status.value in 500..599,
                            endpoint = response.endpointLabel(),
                            bodySnippet = rawBody.toSafeApiBodySnippet(),
                        )
                    },
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = decodedEnvelope.exceptionOrNull()?.message,
                    ),
                )
            }
            // An envelope error on a success status is mapped without the HTTP status code.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (throwable: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = throwable.message),
            )
        } catch (throwable: Exception) {
            // The cancellation check comes before classification, so a cancelled call never
            // returns NetworkUnavailable or Unknown.
            currentCoroutineContext().ensureActive()
            // Connection failures are reported as a missing network rather than an unknown error.
            val failure = if (throwable.message.orEmpty().contains("Failed to connect", ignoreCase = true) ||
                throwable.message.orEmpty().contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiClientError.NetworkUnavailable(message = throwable.message)
            } else {
                TripForFunApiClientError.Unknown(message = throwable.message)
            }
            TripForFunApiResult.Failure(failure)
        }
    }

    // Deletes one comment by its id alone and expects the same mutation response type as
    // createFeedComment. No idempotency key is sent.
    override suspend fun deleteFeedComment(
        commentId: String,
        clientRequestId: String?
    ): TripForFunApiResult<ServerFeedCommentMutationResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        val commentPointId = commentId.trim()
        // After trimming, an id of only spaces is rejected with a non-retryable RemoteError built
        // from positional arguments.
        if (commentPointId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    "INVALID_FEED_COMMENT",
                    "Feed komentaro id tuscias.",
                    false
                )
            )
        }

        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.delete {
                // The comment id is the only path segment after /v1/feed/comments/, so it is
                // escaped like the other segments.
                url("$normalizedBaseUrl/v1/feed/comments/${commentPointId.encodeURLPathPart()}")
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId
                )
                applyJsonRequestHeaders()
            }
            val body = response.bodyAsText()
            val envelopeResult = runCatching {
                // The reified decodeFromString works out the envelope serializer from the type
                // argument, instead of the explicit serializer used by the other methods.
                tripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerFeedCommentMutationResponseDto>>(body)
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                // Each branch returns early, so the HttpStatus fallback is built only when neither
                // problem details nor an envelope error is present.
                body.decodeProblemDetailsOrNull()?.let { return TripForFunApiResult.Failure(it.toClientError(response.status.value, envelope?.requestId)) }
                envelope?.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId, response.status.value)) }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet()
                    )
                )
            }

            // A success status with a body that cannot be decoded is reported with the decoder's
            // message.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message
                    )
                )
            }

            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }

            // The mutation result is returned only when data is present. Otherwise it becomes
            // EmptyData.
            val data = envelope.data
                ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial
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
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }
}
