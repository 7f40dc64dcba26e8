package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

// Server feed data source; listFeedComments builds the request, runs it and
// maps the response or failure to a TripForFunApiResult.
class KtorServerFeedRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val userIdProvider: suspend () -> String?,
    baseUrl: String,
) : ServerFeedRemoteDataSource {
    /**
     * Dropping the trailing "/" avoids a double slash when paths are appended.
     */
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun listFeedComments(
        objectType: String,
        objectId: String,
        limit: Int,
        cursor: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFeedCommentsPageDto> = runCatching {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val safeObjectType = objectType.trim()
        val safeObjectId = objectId.trim()
        if (safeObjectType.isBlank() || safeObjectId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_FEED_COMMENT",
                    message = "Feed komentaru objektas tuscias.",
                ),
            )
        }
        val token = accessTokenProvider()
        val userId = userIdProvider()
        // Encoding each path part keeps a "/" inside an id from adding path segments.
        val response = client.get("$normalizedBaseUrl/v1/feed/comments/${safeObjectType.encodeURLPathPart()}/${safeObjectId.encodeURLPathPart()}") {
            applyTripForFunServerHeaders(clientRequestId = clientRequestId, accessToken = token, userId = userId)
            applyJsonRequestHeaders()
            // The limit is clamped, so 0 becomes 1 and 200 becomes 50.
            parameter("limit", limit.coerceIn(1, 50).toString())
            cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
        }
        val rawBody = response.bodyAsText()
        // Decoding is caught separately so that an error status with a non-envelope body still
        // reaches the status mapping below, rather than the outer SerializationException branch.
        val parsedResult = runCatching {
            tripForFunNetworkJson.decodeFromString(
                TripForFunApiEnvelope.serializer(ServerFeedCommentsPageDto.serializer()),
                rawBody,
            )
        }
        val parsed = parsedResult.getOrNull()
        // Error statuses are mapped in order: problem details first, then an envelope error, then
        // the bare status. The envelope's requestId is kept when it decodes.
        if (!response.status.isSuccess()) {
            decodeProblemDetailsOrNull(rawBody)?.let { problem ->
                return TripForFunApiResult.Failure(problem.toClientError(response.status.value, parsed?.requestId))
            }
            parsed?.error?.let { error ->
                return TripForFunApiResult.Failure(error.toClientError(parsed.requestId, response.status.value))
            }
            // Only 408, 429 and 5xx statuses are marked retryable.
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.HttpStatus(
                    status = response.status.value,
                    retryable = response.status.value == HttpStatusCode.RequestTimeout.value ||
                        response.status.value == HttpStatusCode.TooManyRequests.value ||
                        response.status.value in 500..599,
                    endpoint = response.endpointLabel(),
                    bodySnippet = rawBody.toSafeApiBodySnippet(),
                ),
            )
        }
        // A success status whose body does not decode reports the status and a body snippet.
        if (parsed == null) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    status = response.status.value,
                    endpoint = response.endpointLabel(),
                    bodySnippet = rawBody.toSafeApiBodySnippet(),
                    message = parsedResult.exceptionOrNull()?.message,
                ),
            )
        }
        // The envelope can carry an error even on a success status.
        parsed.error?.let { return TripForFunApiResult.Failure(it.toClientError(parsed.requestId)) }
        // If the envelope has neither data nor an error, the result is EmptyData.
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
            is SerializationException -> TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = error.message))
            is Exception -> {
                // Cancellation can arrive wrapped in another exception, so this rethrows it when
                // the coroutine is no longer active instead of reporting a failure.
                // CancellationException itself is rethrown above, because runCatching would
                // otherwise swallow it.
                currentCoroutineContext().ensureActive()
                if (error.message.orEmpty().let { it.contains("Failed to connect", ignoreCase = true) || it.contains("ConnectException", ignoreCase = true) }) {
                    TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
                } else {
                    TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
                }
            }
            else -> throw error
        }
    }

}
