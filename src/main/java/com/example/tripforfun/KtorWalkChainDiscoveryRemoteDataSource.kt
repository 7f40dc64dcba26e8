/*
 * Posts a walk-chain discovery request to the TripForFun server through Ktor and returns most
 * failures as a TripForFunApiResult instead of throwing them. The base URL is normalized once at
 * construction. Each call then asks the token provider for a token, posts the JSON body, reads the
 * raw text and tries to decode it as an envelope before looking at the status. Error statuses are
 * reported from problem details first, then from an envelope error, then as a plain HTTP status
 * failure. Success statuses need a decodable envelope carrying data, and cancellation is rethrown
 * while other exceptions become typed failures.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * `POST /v1/discovery/walk-chain` — JSON body, [TripForFunApiEnvelope] response.
 */
public class KtorWalkChainDiscoveryRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
) : WalkChainDiscoveryRemoteDataSource {

    // Surrounding whitespace and every trailing slash are removed, so " host/api// " becomes
    // "host/api" and the appended path is joined with exactly one slash.
    private val normalizedBaseUrl: String = baseUrl.trim().trimEnd('/')

    override suspend fun generateWalkChain(
        request: WalkChainDiscoveryRequestDto,
    ): TripForFunApiResult<WalkChainDiscoveryResponseDto> =
        try {
            // A blank base URL fails at once, before any token lookup or network call.
            if (normalizedBaseUrl.isBlank()) {
                TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
            } else {
                val response = client.post {
                    url("$normalizedBaseUrl/v1/discovery/walk-chain")
                    // The provider is invoked on every request, so a token that changes between
                    // calls is picked up; its default returns null.
                    applyTripForFunServerHeaders(
                        accessToken = accessTokenProvider(),
                    )
                    applyJsonRequestHeaders(true)
                    setBody(request)
                }
                // The body is read once as text so that the same string can be decoded both as an
                // envelope and as problem details.
                val raw = response.bodyAsText()
                // A decode failure is captured rather than thrown, so error statuses can still
                // fall back to other formats and success statuses can report the cause message.
                val envelopeResult = runCatching {
                    tripForFunNetworkJson.decodeFromString(
                        TripForFunApiEnvelope.serializer(WalkChainDiscoveryResponseDto.serializer()),
                        raw,
                    )
                }
                val envelope = envelopeResult.getOrNull()
                if (!response.status.isSuccess()) {
                    // Problem details take precedence over an envelope error; the envelope's
                    // request id is attached when the envelope also decoded.
                    val problem = raw.decodeProblemDetailsOrNull()
                    if (problem != null) {
                        TripForFunApiResult.Failure(problem.toClientError(response.status.value, envelope?.requestId))
                    } else if (envelope?.error != null) {
                        TripForFunApiResult.Failure(
                            envelope.error.toClientError(
                                requestId = envelope.requestId,
                                statusCode = response.status.value,
                            ),
                        )
                    } else {
                        val code = response.status.value
                        // Timeouts, rate limiting and server errors may succeed on retry.
                        val retryable = code == 408 || code == 429 || code in 500..599
                        // For example, 503 gives retryable true and 404 gives false.
                        TripForFunApiResult.Failure(
                            TripForFunApiClientError.HttpStatus(
                                statusCode = code,
                                retryable = retryable,
                                endpoint = response.endpointLabel(),
                                bodySnippet = raw.toSafeApiBodySnippet(),
                            ),
                        )
                    }
                } else {
                    when {
                        // A 2xx response whose body is not an envelope is reported with its
                        // status, endpoint, a body snippet and the decoder's message.
                        envelope == null ->
                            TripForFunApiResult.Failure(
                                TripForFunApiClientError.Serialization(
                                    statusCode = response.status.value,
                                    endpoint = response.endpointLabel(),
                                    bodySnippet = raw.toSafeApiBodySnippet(),
                                    causeMessage = envelopeResult.exceptionOrNull()?.message,
                                ),
                            )
                        // An error in a 2xx envelope wins over any data, and here no status code
                        // is passed along.
                        envelope.error != null ->
                            TripForFunApiResult.Failure(envelope.error.toClientError(envelope.requestId))
                        envelope.data != null ->
                            TripForFunApiResult.Success(
                                requestId = envelope.requestId,
                                data = envelope.data,
                                warnings = envelope.warnings,
                                partial = envelope.partial,
                            )
                        else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into a
            // failure by the generic Exception handler below.
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            // Decode errors inside runCatching never arrive here, so this handles serialization
            // failures raised elsewhere in the call.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = serialization.message,
                ),
            )
        } catch (throwable: Exception) {
            // If the coroutine was cancelled while some other exception surfaced, this throws the
            // cancellation instead of reporting a failure.
            currentCoroutineContext().ensureActive()
            val message = throwable.message
            when {
                // Classification is by message text: "Failed to connect to host" maps to
                // NetworkUnavailable, while any other message, or a null one, maps to Unknown.
                message != null &&
                    (
                        message.contains("Failed to connect", ignoreCase = true) ||
                            message.contains("ConnectException", ignoreCase = true)
                        ) ->
                    TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(message))
                else ->
                    TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(throwable.message))
            }
        }
}
