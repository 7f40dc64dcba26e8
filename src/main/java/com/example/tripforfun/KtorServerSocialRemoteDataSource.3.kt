package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val userIdProvider: suspend () -> String?,
    private val normalizedBaseUrl: String,
) : ServerSocialRemoteDataSource {

    override suspend fun listFriendRequests(
        direction: String,
        limit: Int,
        cursor: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendRequestsPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        // Exact, case-sensitive match after trimming; anything else fails before any network call.
        val cleanDirection = direction.trim().takeIf { it == "incoming" || it == "outgoing" }
            ?: return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError("INVALID_FRIEND_REQUEST_DIRECTION", "Draugu uzklausu kryptis neteisinga.", false),
            )
        return try {
            val response = client.prepareRequest {
                url("$normalizedBaseUrl/v1/social/friend-requests")
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    accessToken = accessTokenProvider(),
                    userId = userIdProvider(),
                )
                applyJsonRequestHeaders()
                parameter("direction", cleanDirection)
                // Clamped to 1..50, e.g. 0 sends 1 and 200 sends 50.
                parameter("limit", limit.coerceIn(1, 50).toString())
                // A blank cursor is left out rather than sent empty.
                cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
                method = HttpMethod.Get
            }.execute()
            val rawBody = response.bodyAsText()
            // Decoded before the status check so error responses can still give a request id or
            // error; the failure is kept for the Serialization detail.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRequestsPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()
            // On non-success, problem details take priority, then an envelope error, then a plain
            // status error.
            if (!response.status.isSuccess()) {
                val problem = decodeProblemDetailsOrNull(rawBody)
                if (problem != null) {
                    return TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                }
                envelope?.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId, response.status.value)) }
                val status = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        status = status,
                        retryable = status == 408 || status == 429 || status in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        status = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        detail = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
            // A success envelope with neither error nor data is reported as EmptyData.
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the call; without this the generic
            // Exception branch below would swallow the cancellation.
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(detail = error.message))
        } catch (error: Exception) {
            // Throws if the coroutine was cancelled while some other exception was in flight, so
            // cancellation still wins over an Unknown result.
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            // Connection failures are recognised only by message text; anything else becomes
            // Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

}
