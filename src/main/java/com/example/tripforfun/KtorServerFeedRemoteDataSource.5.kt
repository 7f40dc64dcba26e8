package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerFeedRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val userIdProvider: suspend () -> String?,
    private val normalizedBaseUrl: String,
) : ServerFeedRemoteDataSource {

    override suspend fun createFeedComment(
        objectType: String,
        objectId: String,
        request: ServerFeedCommentCreateRequestDto,
        idempotencyKey: String,
        clientRequestId: String,
    ): TripForFunApiResult<ServerFeedCommentMutationResponseDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        val cleanObjectType = objectType.trim()
        val cleanObjectId = objectId.trim()
        val cleanIdempotencyKey = idempotencyKey.trim()
        // Checked after trimming and before any token lookup or request, so whitespace-only input
        // never reaches the server. clientRequestId is passed through unchecked.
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
            // Path-encoding keeps a slash inside the type or id from adding extra path segments.
            val response = client.post("$normalizedBaseUrl/v1/feed/comments/${cleanObjectType.encodeURLPathPart()}/${cleanObjectId.encodeURLPathPart()}") {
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
            // Decoding is attempted before the status check and kept as a Result, so non-2xx
            // responses can still use the envelope's requestId or error. A 2xx body that fails to
            // decode keeps its cause for the Serialization error.
            val decodedEnvelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedCommentMutationResponseDto.serializer()),
                    rawBody,
                )
            }
            val envelope = decodedEnvelope.getOrNull()
            if (!response.status.isSuccess()) {
                val problem = decodeProblemDetailsOrNull(rawBody)
                return TripForFunApiResult.Failure(
                    when {
                        problem != null -> problem.toClientError(response.status.value, envelope?.requestId)
                        envelope?.error != null -> envelope.error.toClientError(envelope.requestId, response.status.value)
                        else -> TripForFunApiClientError.HttpStatus(
                            status = response.status.value,
                            retryable = response.status.value == 429 || response.status.value == 408 || response.status.value in 500..599,
                            endpointTag = endpointLabel(response),
                            safeBodyPreview = rawBody.toSafeApiBodySnippet(),
                        )
                    },
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        httpStatus = response.status.value,
                        endpointTag = endpointLabel(response),
                        safeBodyPreview = rawBody.toSafeApiBodySnippet(),
                        cause = decodedEnvelope.exceptionOrNull()?.message,
                    ),
                )
            }
            // A 2xx envelope that carries an error is still a failure.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }
            // A successful envelope without data is reported as EmptyData, not as success.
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
                TripForFunApiClientError.Serialization(cause = throwable.message),
            )
        } catch (throwable: Exception) {
            // Throws if the coroutine was cancelled while another exception surfaced, so a
            // cancelled call is not reported as a network or unknown error.
            currentCoroutineContext().ensureActive()
            // Connection failures are reported as a missing network rather than an unknown error.
            val failure = if (throwable.message.orEmpty().contains("Failed to connect", ignoreCase = true) ||
                throwable.message.orEmpty().contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiClientError.NetworkUnavailable(cause = throwable.message)
            } else {
                TripForFunApiClientError.Unknown(cause = throwable.message)
            }
            TripForFunApiResult.Failure(failure)
        }
    }
}
