package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val userIdProvider: suspend () -> String?,
    private val normalizedBaseUrl: String
) : ServerSocialRemoteDataSource {
    override suspend fun sendFriendRequest(
        request: ServerFriendRequestCreateRequestDto,
        idempotencyKey: String,
        clientRequestId: String
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        // The trimmed key is both checked and sent, so a whitespace-only key is rejected.
        val cleanIdempotencyKey = idempotencyKey.trim()
        if (request.targetUserId.isBlank() || cleanIdempotencyKey.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.RemoteError("INVALID_FRIEND_REQUEST", "Draugo uzklausa tuscia.", false))
        }
        // Cancellation is rethrown rather than turned into a result, and the generic catch checks
        // ensureActive for the same reason. Connection failures are told apart only by the
        // exception message text.
        return try {
            val token = accessTokenProvider(); val activeUserId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/social/friend-requests") {
                applyTripForFunServerHeaders(clientRequestId = clientRequestId, idempotencyKey = cleanIdempotencyKey, bearerToken = token, activeUserId = activeUserId); applyJsonRequestHeaders(true); setBody(request)
            }
            val rawBody = response.bodyAsText()
            // Parsing is wrapped so a non-JSON body (an HTML error page, say) does not throw. The
            // body is read once and reused for both error and success handling.
            val parsedEnvelope = runCatching { tripForFunNetworkJson.decodeFromString(TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()), rawBody) }
            val envelope = parsedEnvelope.getOrNull()
            if (!response.status.isSuccess()) {
                val problemDetails = decodeProblemDetailsOrNull(rawBody)
                // Error precedence: problem details first, then the envelope's error, then a bare
                // status. Only 408, 429 and 5xx are marked retryable.
                return TripForFunApiResult.Failure(problemDetails?.toClientError(response.status.value, envelope?.requestId) ?:
                    envelope?.error?.toClientError(requestId = envelope.requestId, statusCode = response.status.value) ?:
                    TripForFunApiClientError.HttpStatus(statusCode = response.status.value, retryable = response.status.value in setOf(408, 429) || response.status.value in 500..599, endpoint = response.endpointLabel(), safeBodySnippet = rawBody.toSafeApiBodySnippet()))
            }
            // A 2xx response whose body does not parse fails with the parser's message.
            val currentEnvelope = envelope ?: return TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(response.status.value, response.endpointLabel(), rawBody.toSafeApiBodySnippet(), parsedEnvelope.exceptionOrNull()?.message))
            // An error inside a 2xx envelope still fails.
            currentEnvelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(requestId = currentEnvelope.requestId)) }
            // Success needs data. Null data with no error gives EmptyData.
            currentEnvelope.data?.let { TripForFunApiResult.Success(requestId = currentEnvelope.requestId, data = it, warnings = currentEnvelope.warnings, partial = currentEnvelope.partial) } ?: TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        } catch (cancellation: CancellationException) { throw cancellation } catch (error: HttpRequestTimeoutException) { TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout) } catch (error: SerializationException) { TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(cause = error.message)) } catch (error: Exception) { currentCoroutineContext().ensureActive(); val message = error.message.orEmpty(); if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message)) else TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message)) }
    }

}
