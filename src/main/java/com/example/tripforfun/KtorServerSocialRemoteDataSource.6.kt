package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Social remote data source that talks to the server over Ktor.
 */
class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String,
    private val userIdProvider: suspend () -> String,
    private val normalizedBaseUrl: String,
) : ServerSocialRemoteDataSource {
    override suspend fun updatePresence(
        request: ServerPresenceUpdateRequestDto,
        clientRequestId: String,
    ): TripForFunApiResult<ServerPresenceUpdateResponseDto> {
        // A blank base URL fails before the token or user id is requested.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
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
            // The providers run inside the try, so their exceptions become Failure results too.
            val token = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.put("$normalizedBaseUrl/v1/social/presence") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    bearerToken = token,
                    userId = userId,
                )
                applyJsonRequestHeaders(ensureAccept = true)
                // The body is rebuilt from the normalized status, so " Online " is sent as
                // "online".
                setBody(ServerPresenceUpdateRequestDto(status = status))
            }
            val body = response.bodyAsText()
            // The body is decoded before the status check so error responses can still supply the
            // envelope's requestId. A decode failure is kept rather than thrown.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerPresenceUpdateResponseDto.serializer()),
                    body,
                )
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                val problem = decodeProblemDetailsOrNull(body)
                // Problem details take precedence over an envelope error, which takes precedence
                // over a bare HTTP status.
                if (problem != null) return TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                if (envelope?.error != null) return TripForFunApiResult.Failure(envelope.error!!.toClientError(envelope.requestId, response.status.value))
                val code = response.status.value
                // Only 408, 429 and 5xx are retryable; for example 404 gives retryable = false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        code = code,
                        retryable = code == 408 || code == 429 || code in 500..599,
                        endpoint = response.endpointLabel(),
                        safeBodySnippet = body.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        code = response.status.value,
                        endpoint = response.endpointLabel(),
                        safeBodySnippet = body.toSafeApiBodySnippet(),
                        message = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
            // A successful envelope with no error and no data is reported as EmptyData.
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(requestId = envelope.requestId, data = data, warnings = envelope.warnings, partial = envelope.partial)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the cancellation being
            // turned into a Failure result.
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = error.message))
        } catch (error: Exception) {
            // If the coroutine was cancelled while some other exception was in flight, this
            // rethrows cancellation rather than reporting a network error.
            coroutineContext.ensureActive()
            // Connection failures are recognised only by message text; any other exception becomes
            // Unknown.
            if (error.message.orEmpty().contains("Failed to connect", ignoreCase = true) ||
                error.message.orEmpty().contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

    override suspend fun acceptFriendRequest(
        requestId: String,
        clientRequestId: String,
    ): TripForFunApiResult<ServerFriendRelationshipDto> = postFriendRequestAction(requestId, "accept", clientRequestId)

    override suspend fun rejectFriendRequest(
        requestId: String,
        clientRequestId: String,
    ): TripForFunApiResult<ServerFriendRelationshipDto> = postFriendRequestAction(requestId, "reject", clientRequestId)
}
