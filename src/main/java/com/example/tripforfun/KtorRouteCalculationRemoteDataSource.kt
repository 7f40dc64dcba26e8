/*
 * Sends route-calculation and leg-reroute requests as JSON POSTs to a configured server and maps
 * the outcome to a TripForFunApiResult instead of throwing, apart from coroutine cancellation.
 * Both methods follow one path: reject a blank base URL, fetch an access token, post with server
 * and JSON headers, read the body as text, then try to decode it into an envelope typed for that
 * endpoint. The HTTP status, an optional problem-details body and the envelope's error or data
 * fields then pick the Success or Failure returned. Caught exceptions become timeout,
 * serialization, network-unavailable or unknown failures.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * accessTokenProvider is called once per request inside the try block, so an exception it throws
 * becomes a failure result like any other; the default provider returns null.
 */
internal class KtorRouteCalculationRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
) : RouteCalculationRemoteDataSource {
    // Trimming whitespace and trailing slashes lets each path be appended with its own leading
    // slash without doubling it, so " host/api// " becomes "host/api".
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun calculateRoute(
        request: RouteCalculationRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<RouteCalculationResponseDto> {
        // Checked before any network work; after normalization a value of only spaces or slashes
        // also counts as missing.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        return try {
            // Fetched on every call rather than cached, so each request uses whatever token the
            // provider returns at that moment.
            val accessToken = accessTokenProvider()
            val response = client.post("$normalizedBaseUrl/v1/routing/route") {
                applyTripForFunServerHeaders(clientRequestId, accessToken = accessToken)
                applyJsonRequestHeaders(true)
                setBody(request)
            }
            // Read once as text because the same body may be parsed twice, as an envelope and as
            // problem details.
            val body = response.bodyAsText()
            // runCatching keeps a decode failure out of the SerializationException catch, so the
            // status, body snippet and cause can still be reported; on a non-success status a
            // failed decode is simply ignored.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(RouteCalculationResponseDto.serializer()),
                    body,
                )
            }
            val envelope = envelopeResult.getOrNull()

            when {
                // Checked first, so a non-2xx response is never returned as Success even if its
                // envelope holds data; preference is problem details, then envelope error, then a
                // bare status error.
                !response.status.isSuccess() -> {
                    val problem = body.decodeProblemDetailsOrNull()
                    when {
                        // The request id is taken from the envelope only when that decode also
                        // succeeded.
                        problem != null -> TripForFunApiResult.Failure(
                            problem.toClientError(
                                response.status.value,
                                envelope?.requestId,
                            ),
                        )
                        envelope?.error != null -> TripForFunApiResult.Failure(
                            envelope.error.toClientError(envelope.requestId, response.status.value),
                        )
                        else -> {
                            // Timeouts, rate limiting and server errors count as retryable: 503
                            // gives true, 404 gives false.
                            val status = response.status.value
                            TripForFunApiResult.Failure(
                                TripForFunApiClientError.HttpStatus(
                                    statusCode = status,
                                    retryable = status == 408 || status == 429 || status in 500..599,
                                    endpoint = response.endpointLabel(),
                                    bodySnippet = body.toSafeApiBodySnippet(),
                                ),
                            )
                        }
                    }
                }

                // Reached only for a 2xx status whose body did not decode as an envelope.
                envelope == null -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )

                // Unlike the non-success branch, no status code is passed; an envelope holding
                // both error and data fails here, since error is checked before data.
                envelope.error != null -> TripForFunApiResult.Failure(
                    envelope.error.toClientError(envelope.requestId),
                )

                // Warnings and the partial flag are passed through unchanged with the data.
                envelope.data != null -> TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = envelope.data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation keeps propagating to the caller's scope instead of turning
            // into a Failure.
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            // Must precede the generic Exception catch, which would otherwise absorb timeouts as
            // Unknown.
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            // Only serialization errors raised outside the runCatching block land here, so no
            // status or body is attached.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = serialization.message),
            )
        } catch (cause: Exception) {
            // Rethrows if the coroutine was cancelled while a different exception type was in
            // flight, so a cancelled call is not reported as a failure.
            coroutineContext.ensureActive()
            val message = cause.message.orEmpty()
            // Connection problems are recognized only by case-insensitive message text; a null
            // message becomes empty and falls through to Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.NetworkUnavailable(message = cause.message),
                )
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(message = cause.message))
            }
        }
    }

    // Same flow, checks and error mapping as calculateRoute; only the endpoint path and the
    // request and response DTO types differ, so a change to one method's mapping has to be
    // repeated here.
    override suspend fun rerouteLeg(
        request: LegRerouteRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<LegRerouteResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        return try {
            val accessToken = accessTokenProvider()
            val response = client.post("$normalizedBaseUrl/v1/routing/legs/reroute") {
                applyTripForFunServerHeaders(clientRequestId, accessToken = accessToken)
                applyJsonRequestHeaders(true)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Decoded against the LegRerouteResponseDto envelope; a failure is kept for the
            // Serialization result below, as in calculateRoute.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(LegRerouteResponseDto.serializer()),
                    body,
                )
            }
            val envelope = envelopeResult.getOrNull()

            when {
                !response.status.isSuccess() -> {
                    val problem = body.decodeProblemDetailsOrNull()
                    when {
                        problem != null -> TripForFunApiResult.Failure(
                            problem.toClientError(
                                response.status.value,
                                envelope?.requestId,
                            ),
                        )
                        envelope?.error != null -> TripForFunApiResult.Failure(
                            envelope.error.toClientError(envelope.requestId, response.status.value),
                        )
                        else -> {
                            val status = response.status.value
                            TripForFunApiResult.Failure(
                                TripForFunApiClientError.HttpStatus(
                                    statusCode = status,
                                    retryable = status == 408 || status == 429 || status in 500..599,
                                    endpoint = response.endpointLabel(),
                                    bodySnippet = body.toSafeApiBodySnippet(),
                                ),
                            )
                        }
                    }
                }

                envelope == null -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = body.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )

                // Error is checked before data here too, and no status code is passed.
                envelope.error != null -> TripForFunApiResult.Failure(
                    envelope.error.toClientError(envelope.requestId),
                )

                envelope.data != null -> TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = envelope.data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the later catches can turn it into a result.
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = serialization.message),
            )
        } catch (cause: Exception) {
            // A cancelled coroutine rethrows here instead of reporting the caught exception as a
            // network or unknown failure.
            coroutineContext.ensureActive()
            val message = cause.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.NetworkUnavailable(message = cause.message),
                )
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(message = cause.message))
            }
        }
    }
}
