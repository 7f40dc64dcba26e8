package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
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
    private val userIdProvider: suspend () -> String?
) : ServerFeedRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().removeSuffix("/")

    override suspend fun deleteFeedComment(
        commentId: String,
        clientRequestId: String?
    ): TripForFunApiResult<ServerFeedCommentMutationResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        val commentPointId = commentId.trim()
        // A blank id fails before any token lookup or request is made.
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
                // Encoding keeps an id containing "/" or spaces within a single path segment.
                url("$normalizedBaseUrl/v1/feed/comments/${commentPointId.encodeURLPathPart()}")
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId
                )
                applyJsonRequestHeaders()
            }
            val body = response.bodyAsText()
            // Decoding must not throw here. An error body is often not an envelope, yet a parsed
            // envelope still supplies the requestId and error details.
            val envelopeResult = runCatching {
                TripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerFeedCommentMutationResponseDto>>(body)
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                // Order of precedence: problem details first, then the envelope error, then a bare
                // status.
                decodeProblemDetailsOrNull(body)?.let { return TripForFunApiResult.Failure(it.toClientError(response.status.value, envelope?.requestId)) }
                envelope?.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId, response.status.value)) }
                // Only 408, 429 and 5xx are retryable. For example, 503 is retryable but 404 is
                // not.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        status = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet()
                    )
                )
            }

            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        status = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        message = envelopeResult.exceptionOrNull()?.message
                    )
                )
            }

            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }

            // A successful envelope with neither error nor data is reported as EmptyData.
            val data = envelope.data
                ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial
            )
        } catch (error: CancellationException) {
            // Rethrown ahead of the general Exception catch so coroutine cancellation propagates
            // instead of becoming a Failure. Moving it below that catch would swallow
            // cancellation.
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = error.message))
        } catch (error: Exception) {
            // Rethrows if this coroutine was cancelled but the cancellation arrived wrapped as
            // another exception type.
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
