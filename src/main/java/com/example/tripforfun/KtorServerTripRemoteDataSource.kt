/*
 * Fetches a public trip and publishes a trip over HTTP with Ktor, returning most outcomes as a
 * TripForFunApiResult instead of throwing. Both methods follow the same order: reject a blank base
 * URL or trip ID, ask the providers for a token and user ID, send the request with the shared
 * headers, read the body once as text, try to decode an envelope, then sort non-success statuses
 * before success ones. Exceptions become timeout, serialization, network or unknown failures, but
 * cancellation is rethrown. The only shared state is the client and the base URL, which is
 * normalized once at construction.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Both providers default to returning null. They are called again for every request, so a token
 * that changes between calls is picked up on the next request.
 */
internal class KtorServerTripRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerTripRemoteDataSource {
    // Trimming spaces and trailing slashes lets each path be appended with a single slash. For
    // example, "  base//  " becomes "base". A blank base URL stays blank, so each method returns
    // MissingBaseUrl before any request is made.
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun getPublicTripDetail(
        tripId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<RemoteTrip> {
        // This check runs before the trip ID check, so a missing configuration is reported even
        // when the ID is also blank.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)

        val cleanTripId = tripId.trim()
        // A blank ID (after trimming) fails with a non-retryable RemoteError, and no request is
        // sent.
        if (cleanTripId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    "INVALID_TRIP_ID",
                    "Keliones ID tuscias.",
                    false,
                ),
            )
        }

        return try {
            // The providers are called inside the try, so an exception they throw is mapped like
            // any other request failure.
            val accessToken = accessTokenProvider()
            val authenticatedUserId = userIdProvider()
            // The trimmed ID is percent-encoded before it is placed in the path.
            val response = client.get("$normalizedBaseUrl/v1/feed/trips/${cleanTripId.encodeURLPathPart()}") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = authenticatedUserId,
                )
                applyJsonRequestHeaders()
            }
            // The body is read once as text so it can be tried as an envelope, then as problem
            // details, and then used for a body snippet.
            val rawBody = response.bodyAsText()
            // runCatching keeps a decode failure as a value instead of throwing. The exception
            // message is reused only when the status is a success but the envelope did not decode.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(RemoteTrip.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()
            // For non-success statuses the order is: problem details first, then an error inside
            // the envelope, then a plain HttpStatus failure. The envelope's requestId is still
            // attached to a problem-details error when the same body also decoded as an envelope.
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(response.status.value, envelope?.requestId),
                    )
                }
                if (envelope != null) {
                    val error = envelope.error
                    if (error != null) {
                        return TripForFunApiResult.Failure(
                            error.toClientError(envelope.requestId, response.status.value),
                        )
                    }
                }
                val statusCode = response.status.value
                // 408, 429 ir 5xx laikomos laikinomis klaidomis.
                val retryable = statusCode == 408 || statusCode == 429 || statusCode in 500..599
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode,
                        retryable,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            when {
                // A 2xx response whose body is not a valid envelope becomes a Serialization
                // failure that carries the status and the decode error message.
                envelope == null -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                        envelopeResult.exceptionOrNull()?.message,
                    ),
                )
                // An error inside the envelope wins over data even on a 2xx status. Unlike the
                // non-success path, no status code is passed here.
                envelope.error != null -> TripForFunApiResult.Failure(
                    envelope.error.toClientError(envelope.requestId),
                )
                // When data is present, the warnings and the partial flag are passed through with
                // it. An envelope with neither data nor error ends as EmptyData.
                envelope.data != null -> TripForFunApiResult.Success(
                    envelope.requestId,
                    envelope.data,
                    envelope.warnings,
                    envelope.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancelled: CancellationException) {
            // This catch must come before the Exception catch, because CancellationException is an
            // Exception and would otherwise be turned into a result.
            throw cancelled
        } catch (_: HttpRequestTimeoutException) {
            // Timeouts get their own error type instead of falling into the generic branch.
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            // This case has no status or snippet, because the failure came from outside the
            // runCatching decode.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = error.message,
                ),
            )
        } catch (error: Exception) {
            // If the coroutine was cancelled while a different exception was thrown, this rethrows
            // cancellation instead of returning a failure.
            currentCoroutineContext().ensureActive()
            // Connection failures are recognized only by the text of the message. A null or
            // non-matching message falls through to Unknown.
            if (error.message?.contains("Failed to connect", ignoreCase = true) == true ||
                error.message?.contains("ConnectException", ignoreCase = true) == true
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

    // Works the same way as getPublicTripDetail, but sends a POST with a JSON body to the publish
    // path.
    override suspend fun publishTrip(
        tripId: String,
        request: ServerPublishTripRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerPublishTripResponseDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)

        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    "INVALID_TRIP_ID",
                    "Keliones ID tuscias.",
                    false,
                ),
            )
        }

        return try {
            val accessToken = accessTokenProvider()
            val authenticatedUserId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/trips/${cleanTripId.encodeURLPathPart()}/publish") {
                // clientRequestId is sent both as the request ID and as the idempotency key, so a
                // retry that reuses the same ID repeats the same key. A null value is passed
                // through unchanged.
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    idempotencyKey = clientRequestId,
                    accessToken = accessToken,
                    userId = authenticatedUserId,
                )
                // includeContentType = true matches the setBody call that follows.
                applyJsonRequestHeaders(includeContentType = true)
                // The request DTO is set as the body after the headers, including the content type
                // set just above.
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerPublishTripResponseDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()
            // Non-success statuses are classified in the same precedence as in
            // getPublicTripDetail.
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(response.status.value, envelope?.requestId),
                    )
                }
                if (envelope != null) {
                    val error = envelope.error
                    if (error != null) {
                        return TripForFunApiResult.Failure(
                            error.toClientError(envelope.requestId, response.status.value),
                        )
                    }
                }
                val statusCode = response.status.value
                // 408, 429 ir 5xx laikomos laikinomis klaidomis.
                val retryable = statusCode == 408 || statusCode == 429 || statusCode in 500..599
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode,
                        retryable,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            when {
                // A success status with an undecodable body reports the status, the endpoint label
                // and the decode message.
                envelope == null -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                        envelopeResult.exceptionOrNull()?.message,
                    ),
                )
                envelope.error != null -> TripForFunApiResult.Failure(
                    envelope.error.toClientError(envelope.requestId),
                )
                // The publish response DTO is returned only when both the envelope's error is null
                // and its data is present.
                envelope.data != null -> TripForFunApiResult.Success(
                    envelope.requestId,
                    envelope.data,
                    envelope.warnings,
                    envelope.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown for the same reason as in getPublicTripDetail, so cancellation of the
            // caller is not swallowed.
            throw cancelled
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = error.message,
                ),
            )
        } catch (error: Exception) {
            // Prevents a late cancellation from being reported as a network or unknown failure.
            currentCoroutineContext().ensureActive()
            if (error.message?.contains("Failed to connect", ignoreCase = true) == true ||
                error.message?.contains("ConnectException", ignoreCase = true) == true
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }
}
