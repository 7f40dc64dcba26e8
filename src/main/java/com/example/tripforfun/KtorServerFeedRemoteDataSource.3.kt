package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerFeedRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String?,
    private val userIdProvider: suspend () -> String?,
) : ServerFeedRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun listFeedReactionUsers(objectType: String, objectId: String, reactionType: String, limit: Int, clientRequestId: String?): TripForFunApiResult<ServerFeedReactionUsersPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val safeObjectType = objectType.trim()
        val safeObjectId = objectId.trim()
        val safeReactionType = reactionType.trim()
        // Blank identifiers are rejected before any request is sent.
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
                // Each segment is path-encoded, so an id like "a/b" stays one segment.
                url("$normalizedBaseUrl/v1/feed/reactions/${safeObjectType.encodeURLPathPart()}/${safeObjectId.encodeURLPathPart()}/${safeReactionType.encodeURLPathPart()}/users")
                applyTripForFunServerHeaders(clientRequestId, accessToken = accessToken, userId = userId)
                applyJsonRequestHeaders()
                // The limit is clamped to 1..50, e.g. 0 becomes 1 and 200 becomes 50.
                parameter("limit", limit.coerceIn(1, 50).toString())
            }
            val rawBody = httpResponse.bodyAsText()
            // The envelope is decoded before the status check because error responses may also
            // carry an envelope with requestId or error. A decode failure is kept, not thrown, so
            // its message can be reported later.
            val decodedEnvelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedReactionUsersPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = decodedEnvelope.getOrNull()
            if (!httpResponse.status.isSuccess()) {
                // Error precedence is problem-details body first, then envelope error, then the
                // bare HTTP status.
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(problem.toClientError(httpResponse.status.value, envelope?.requestId))
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, httpResponse.status.value))
                }
                val status = httpResponse.status.value
                // Only timeout (408), rate limiting (429) and server errors (5xx) are marked
                // retryable.
                val retryable = status == 408 || status == 429 || status in 500..599
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        status = status,
                        retryable = retryable,
                        endpoint = httpResponse.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        status = httpResponse.status.value,
                        endpoint = httpResponse.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        message = decodedEnvelope.exceptionOrNull()?.message,
                    ),
                )
            }
            when {
                // An envelope error wins even on a 2xx status.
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
                    // Neither data nor error was present in a successful envelope.
                    TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                }
            }
        } catch (cause: CancellationException) {
            // Coroutine cancellation must propagate rather than become a Failure result. Otherwise
            // the generic Exception branch below would swallow it.
            throw cause
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = cause.message))
        } catch (cause: Exception) {
            // If the coroutine was cancelled while another exception surfaced, this rethrows the
            // cancellation instead of reporting a network or unknown error.
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            // Connection failures are recognised only by message text. Any other exception becomes
            // Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(message = cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(message = cause.message))
            }
        }
    }

}
