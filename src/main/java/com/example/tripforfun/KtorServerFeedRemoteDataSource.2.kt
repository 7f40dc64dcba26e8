package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Sends feed reactions to the server and maps every outcome, including exceptions other than
 * cancellation, to a TripForFunApiResult.
 */
internal class KtorServerFeedRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String,
    private val userIdProvider: suspend () -> String,
    private val normalizedBaseUrl: String
) : ServerFeedRemoteDataSource {
    override suspend fun setFeedReaction(
        objectType: String,
        objectId: String,
        reactionType: String,
        request: ServerFeedReactionRequestDto,
        clientRequestId: String
    ): TripForFunApiResult<ServerFeedReactionResponseDto> {
        // Checked before the token and user providers run, so a missing base URL never triggers
        // them.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        // Trimmed values are both validated and used in the path, so whitespace-only input fails
        // here without a request.
        val type = objectType.trim()
        val id = objectId.trim()
        val reaction = reactionType.trim()
        if (type.isBlank() || id.isBlank() || reaction.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    errorCode = "INVALID_FEED_REACTION",
                    safeMessage = "Feed reakcijos objektas tuscias.",
                    retryable = false
                )
            )
        }
        return try {
            // The providers are called inside try, so their exceptions also become a Failure.
            val token = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.put {
                method = HttpMethod.Put
                // Each segment is encoded separately, so an id like "a/b" becomes "a%2Fb" and
                // stays one segment.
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
                    clientRequestId = clientRequestId,
                    accessToken = token,
                    userId = userId
                )
                applyJsonRequestHeaders(true)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Decoded before the status check, without throwing, so error responses can still
            // supply the envelope's requestId.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedReactionResponseDto.serializer()),
                    body
                )
            }
            val envelope = envelopeResult.getOrNull()
            // For a non-2xx status, problem details win, then an envelope error, then a bare
            // status failure.
            if (!response.status.isSuccess()) {
                val problem = decodeProblemDetailsOrNull(body)
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            requestId = envelope?.requestId,
                            httpStatus = response.status.value
                        )
                    )
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, response.status.value))
                }
                // Only 408, 429 and 500–599 are marked retryable; 404, for example, is not.
                val status = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        httpStatus = status,
                        retryable = status in setOf(408, 429) || status in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet()
                    )
                )
            }
            // A 2xx whose body does not decode reports the captured decode message.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        status = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        cause = envelopeResult.exceptionOrNull()?.message
                    )
                )
            }
            // An envelope error fails the call even on a 2xx status.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial
            )
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller does not become a Failure result.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(cause = e.message))
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled while this exception was in flight.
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
}
