package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Ktor-backed [ServerSocialRemoteDataSource] that talks to the TripForFun server social API
 * and maps its responses into a TripForFunApiResult.
 */
class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerSocialRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun listFriends(
        limit: Int,
        cursor: String?,
        query: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFriendsPageDto> {
        // Returns before calling the token or user providers or making any request.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.get {
                url("$normalizedBaseUrl/v1/social/friends")
                applyTripForFunServerHeaders(
                    clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
                // Clamped to 1..50, so 0 is sent as 1 and 200 as 50.
                parameter("limit", limit.coerceIn(1, 50).toString())
                // Blank or whitespace-only cursor and query are left out entirely rather than sent
                // empty.
                cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
                query?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("q", it) }
            }
            val raw = response.bodyAsText()
            // Decoded even for error statuses so the envelope's requestId can be attached to the
            // failure.
            val decodedResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendsPageDto.serializer()),
                    raw,
                )
            }
            val decoded = decodedResult.getOrNull()
            if (!response.status.isSuccess()) {
                // Prefer problem details, then the envelope error, then a generic status error.
                decodeProblemDetailsOrNull(raw)?.let {
                    return TripForFunApiResult.Failure(it.toClientError(response.status.value, decoded?.requestId))
                }
                decoded?.error?.let {
                    return TripForFunApiResult.Failure(it.toClientError(decoded.requestId, response.status.value))
                }
                val status = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        status,
                        status == 408 || status == 429 || status in 500..599,
                        response.endpointLabel(),
                        raw.toSafeApiBodySnippet(),
                    ),
                )
            }
            when {
                decoded == null -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        raw.toSafeApiBodySnippet(),
                        decodedResult.exceptionOrNull()?.message,
                    ),
                )
                // A 2xx response whose envelope carries an error is still a Failure.
                decoded.error != null -> TripForFunApiResult.Failure(decoded.error.toClientError(decoded.requestId))
                decoded.data != null -> TripForFunApiResult.Success(
                    requestId = decoded.requestId,
                    data = decoded.data,
                    warnings = decoded.warnings,
                    partial = decoded.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation propagates instead of
            // becoming a Failure result.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = e.message))
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled while a different exception surfaced, so
            // cancellation is never reported as an error.
            coroutineContext.ensureActive()
            val message = e.message ?: ""
            // Connection failures are recognised only by message text; any other exception maps to
            // Unknown.
            if (!message.contains("Failed to connect", ignoreCase = true) &&
                !message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(e.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(e.message))
            }
        }
    }
}
