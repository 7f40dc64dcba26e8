/*
 * Sends a profile sync as an HTTP PUT to the server's /v1/profile path and turns its outcome into
 * a TripForFunApiResult, rethrowing cancellation. Each call reads the token and user id from the
 * two suspend providers, attaches them as headers and decodes the body once as an enveloped
 * response. Non-success statuses are explained by problem details first, then the envelope's
 * error, then a bare status error. Success statuses still need a decodable envelope that has data
 * and no error.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerProfileRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerProfileRemoteDataSource {
    // Whitespace is trimmed before slashes, so a base like "host/api/ " becomes "host/api" and the
    // request goes to "host/api/v1/profile".
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun syncProfile(
        request: ServerSyncProfileRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerSyncProfileResponseDto> {
        // A base made only of spaces or slashes is blank after normalizing, so it fails here
        // without any network call.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            // Providers run inside the try on every call, so an exception they throw becomes a
            // Failure result instead of escaping.
            val accessToken = accessTokenProvider()
            val signedInUserId = userIdProvider()
            val response = client.request("$normalizedBaseUrl/v1/profile") {
                method = HttpMethod.Put
                applyTripForFunServerHeaders(
                    idempotencyKey = clientRequestId,
                    accessToken = accessToken,
                    userId = signedInUserId,
                )
                applyJsonRequestHeaders(true)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Decoding runs before the status check and its failure is kept rather than thrown, so
            // error responses can still use the envelope's requestId and error.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerSyncProfileResponseDto.serializer()),
                    body,
                )
            }
            val envelope = envelopeResult.getOrNull()

            // On a non-success status a decodable body may still describe the error, and each
            // source of detail below returns as soon as it yields one.
            if (!response.status.isSuccess()) {
                body.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope?.requestId,
                        ),
                    )
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(error.toClientError(envelope.requestId, response.status.value))
                }
                // Retryability comes from the status alone: 503 gives true, while 404 gives false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        // Timeouts, rate limiting and server errors are worth retrying
                        retryable = response.status.value == 408 || response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                    ),
                )
            }

            // A success status with an undecodable body reports the decoder's message through
            // causeMessage.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // An envelope error fails the call even under a success status, and here it is mapped
            // without a status code.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
            }
            val data = envelope.data
                ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (timeout: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = error.message,
                ),
            )
        } catch (error: Exception) {
            // Throws if the coroutine was cancelled even though the caught exception was not a
            // CancellationException.
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            // Classification is by message text only, so a null message becomes empty and falls
            // through to Unknown.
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
