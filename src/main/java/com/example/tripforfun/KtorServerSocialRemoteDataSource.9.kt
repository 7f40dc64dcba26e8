package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerSocialRemoteDataSource internal constructor(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String,
    private val userIdProvider: suspend () -> String,
    private val normalizedBaseUrl: String
) : ServerSocialRemoteDataSource {
    // Posts a friend request action to the server, reads the response envelope
    // and maps every outcome to a TripForFunApiResult.
    private suspend fun postFriendRequestAction(
        requestId: String,
        action: String,
        clientRequestId: String
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        // Checked before the token and user id are fetched, so a blank id makes no network call.
        val cleanRequestId = requestId.trim()
        if (cleanRequestId.isBlank()) {
            return invalidFriendRequestId()
        }
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.prepareRequest {
                method = HttpMethod.Post
                // Both segments are path-encoded, so an id containing "/" stays one segment.
                url("$normalizedBaseUrl/v1/social/friend-requests/${cleanRequestId.encodeURLPathPart()}/${action.encodeURLPathPart()}")
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId
                )
                applyJsonRequestHeaders()
            }.execute()
            val rawBody = response.bodyAsText()
            // Decoding is caught so a non-JSON body does not throw. On an error status the
            // envelope is optional and only supplies requestId or error.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()),
                    rawBody
                )
            }
            val envelope = envelopeResult.getOrNull()
            if (response.status.isSuccess()) {
                if (envelope == null) {
                    return TripForFunApiResult.Failure(
                        TripForFunApiClientError.Serialization(
                            response.status.value,
                            response.endpointLabel(),
                            toSafeApiBodySnippet(rawBody),
                            envelopeResult.exceptionOrNull()?.message
                        )
                    )
                }
                // Error is checked before data, so an envelope carrying both is a failure.
                envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
                envelope.data?.let { data -> return TripForFunApiResult.Success(envelope.requestId, data, envelope.warnings, envelope.partial) }
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            } else {
                // On a non-2xx status, a problem-details body wins over an envelope error, and the
                // bare status is the last fallback.
                val problem = decodeProblemDetailsOrNull(rawBody)
                if (problem != null) {
                    TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                } else {
                    envelope?.error?.let { error -> return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, response.status.value)) }
                    val code = response.status.value
                    // Marked retryable only for 408, 429 and 500..599: 503 gives true, 404 gives
                    // false.
                    TripForFunApiResult.Failure(TripForFunApiClientError.HttpStatus(code, code == 408 || code == 429 || code in 500..599, response.endpointLabel(), toSafeApiBodySnippet(rawBody)))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; mapping it to a Failure would let a cancelled caller
            // carry on.
            throw e
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = e.message))
        } catch (e: Exception) {
            // A cancelled coroutine can surface as another exception type, so cancellation is
            // rethrown here before the error is mapped.
            currentCoroutineContext().ensureActive()
            val message = e.message.orEmpty()
            // Connection failures are recognised only by message text; anything else becomes
            // Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(e.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(e.message))
            }
        }
    }

    private fun invalidFriendRequestId(): TripForFunApiResult<ServerFriendRelationshipDto> =
        TripForFunApiResult.Failure(
            TripForFunApiClientError.RemoteError(
                code = "INVALID_FRIEND_REQUEST",
                message = "Draugo uzklausos id tuscias.",
                false
            )
        )
}
