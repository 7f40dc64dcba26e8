/*
 * Sends signup-code and resend-code requests through a Ktor client and turns each outcome into a
 * TripForFunApiResult value instead of throwing, except on coroutine cancellation. Both methods
 * follow the same path: check the base URL, POST the DTO with shared headers, read the body once
 * as text, try to decode an envelope, then classify by HTTP status, problem details, envelope
 * error and data presence. The only shared state is the normalized base URL, fixed at
 * construction.
 */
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
import kotlinx.serialization.decodeFromString

class KtorServerAuthRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
) : ServerAuthRemoteDataSource {
    /**
     * Whitespace and every trailing slash are stripped, so " base// " becomes "base" and the
     * appended "/v1/..." path gets exactly one separator; a blank result is not rejected here but
     * checked on each call.
     */
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun requestSignupCode(
        request: ServerAuthSignupRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerAuthSignupResponseDto> {
        // Fails fast with MissingBaseUrl and makes no network call.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        return try {
            val response = client.post("$normalizedBaseUrl/v1/auth/signup") {
                applyTripForFunServerHeaders(requestId = clientRequestId)
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }
            // The body is read once as text so it can serve the envelope decode, the
            // problem-details decode and the error snippets.
            val rawBody = response.bodyAsText()
            // runCatching keeps a decode failure as a value, so a non-envelope error body can
            // still reach the problem-details branch, and the captured exception later supplies
            // causeMessage.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerAuthSignupResponseDto>>(rawBody)
            }
            val envelope = envelopeResult.getOrNull()
            // For non-2xx responses the order is problem details first, then an envelope error,
            // then a generic HttpStatus failure.
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    // The envelope's request id is only a fallback and is null when the body was
                    // not a decodable envelope.
                    return TripForFunApiResult.Failure(problem.toClientError(fallbackStatusCode = response.status.value, fallbackRequestId = envelope?.requestId))
                }
                if (envelope?.error != null) {
                    // Unlike the 2xx error branch below, this passes the HTTP status code along
                    // with the request id.
                    return TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId, statusCode = response.status.value))
                }
                // Only 408, 429 and 500 to 599 are marked retryable; for example 503 gives true
                // and 404 gives false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            // A 2xx body that is not a valid envelope becomes a Serialization failure carrying the
            // status, endpoint, body snippet and decode message.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // A 2xx envelope can still carry an error, which wins over any data it also holds.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            }
            // Success keeps the envelope's warnings and partial flag; a 2xx envelope with neither
            // error nor data yields EmptyData.
            val data = envelope.data
            if (data != null) {
                TripForFunApiResult.Success(envelope.requestId, data, envelope.warnings, envelope.partial)
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancelled: CancellationException) {
            // On the JVM kotlinx's CancellationException is this same type, so coroutine
            // cancellation propagates instead of becoming a Failure.
            throw cancelled
        } catch (timeout: HttpRequestTimeoutException) {
            // Timeouts map to RequestTimeout with no status or body, since no response was read.
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            // Catches a SerializationException raised outside the guarded envelope decode, so no
            // status or snippet is available.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = serialization.message,
                ),
            )
        } catch (cause: Exception) {
            // Rethrows if the coroutine was cancelled while the exception was of another type,
            // keeping cancellation from being reported as a network error.
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            // Network loss is detected only by case-insensitive text in the exception message; any
            // other message falls through to Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(cause.message))
            }
        }
    }

    /**
     * Same flow as requestSignupCode with only the endpoint path changed, so any change to the
     * classification must be made in both methods.
     */
    override suspend fun resendSignupCode(
        request: ServerAuthSignupResendRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerAuthSignupResponseDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        return try {
            val response = client.post("$normalizedBaseUrl/v1/auth/signup/resend") {
                applyTripForFunServerHeaders(requestId = clientRequestId)
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }
            // As above, one text read feeds every decode and snippet below.
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerAuthSignupResponseDto>>(rawBody)
            }
            val envelope = envelopeResult.getOrNull()
            // Same ordering for non-2xx responses: problem details, then envelope error, then
            // HttpStatus.
            if (!response.status.isSuccess()) {
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(problem.toClientError(fallbackStatusCode = response.status.value, fallbackRequestId = envelope?.requestId))
                }
                if (envelope?.error != null) {
                    return TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId, statusCode = response.status.value))
                }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            // A successful status with an undecodable body is a Serialization failure, not
            // EmptyData.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            }
            val data = envelope.data
            if (data != null) {
                TripForFunApiResult.Success(envelope.requestId, data, envelope.warnings, envelope.partial)
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown here too, before the broad Exception handler can swallow
            // it.
            throw cancelled
        } catch (timeout: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = serialization.message,
                ),
            )
        } catch (cause: Exception) {
            // Cancellation check before classifying the error message.
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) || message.contains("ConnectException", ignoreCase = true)) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(cause.message))
            }
        }
    }
}
