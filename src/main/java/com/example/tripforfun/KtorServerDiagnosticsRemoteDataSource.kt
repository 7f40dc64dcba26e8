/*
 * Posts diagnostic reports and user feedback to a server as JSON through a Ktor HttpClient and
 * turns each reply into a TripForFunApiResult. Both methods take the same path: reject a blank
 * base URL, ask the suspend providers for a token and user id, post with server and JSON headers,
 * read the body as text, try to parse it as an envelope, then classify the outcome. Non-success
 * statuses prefer a problem-details body, then an envelope error, then a plain HTTP status
 * failure. Thrown exceptions become typed failures, except cancellation, which is rethrown.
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

/**
 * Both providers default to returning null. They are called again on every request rather than
 * cached, so a refreshed token is picked up on the next call.
 */
class KtorServerDiagnosticsRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null }
) : ServerDiagnosticsRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    // The caller's clientRequestId is sent as the request id, and request.clientReportId is sent
    // as the idempotency key.
    override suspend fun submitDiagnosticReport(
        request: ServerDiagnosticReportRequestDto,
        clientRequestId: String?
    ): TripForFunApiResult<ServerDiagnosticReportResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            // The providers are called inside the try, so anything they throw is mapped by the
            // catch blocks below. Cancellation is the exception.
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/diagnostics/reports") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    idempotencyKey = request.clientReportId,
                    accessToken = accessToken,
                    userId = userId
                )
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }
            // The body is read once as text because the same string feeds the envelope parse, the
            // problem-details parse and the error snippets.
            val rawBody = response.bodyAsText()
            // runCatching keeps a malformed body from throwing here. The captured exception is
            // kept for causeMessage when a success status comes with an unparseable body.
            val parsedEnvelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerDiagnosticReportResponseDto.serializer()),
                    rawBody
                )
            }
            // The envelope is parsed even for error statuses so that its requestId can serve as a
            // fallback for problem details.
            val parsedEnvelope = parsedEnvelopeResult.getOrNull()
            // Precedence for error statuses: problem details first, then an envelope error, and a
            // bare HTTP status failure only when neither decodes.
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = parsedEnvelope?.requestId
                        )
                    )
                }
                parsedEnvelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = parsedEnvelope.requestId,
                            statusCode = response.status.value
                        )
                    )
                }
                // Retryable is derived from the status alone: 408, 429 or any 5xx such as 503
                // gives true, while 404 or 400 gives false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet()
                    )
                )
            }
            // A success status whose body did not parse as an envelope is a Serialization failure
            // carrying the status, endpoint, body snippet and parse message.
            val envelope = parsedEnvelope ?: return TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    statusCode = response.status.value,
                    endpoint = response.endpointLabel(),
                    bodySnippet = rawBody.toSafeApiBodySnippet(),
                    causeMessage = parsedEnvelopeResult.exceptionOrNull()?.message
                )
            )
            // An envelope error wins even if data is also present, and unlike the error-status
            // branch it is mapped without a statusCode. An envelope with neither error nor data
            // yields EmptyData.
            when {
                envelope.error != null -> {
                    TripForFunApiResult.Failure(
                        envelope.error.toClientError(
                            requestId = envelope.requestId
                        )
                    )
                }
                envelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = envelope.requestId,
                        data = envelope.data,
                        warnings = envelope.warnings,
                        partial = envelope.partial
                    )
                }
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. Without this the broad Exception
            // catch below would turn it into a Failure.
            throw throwable
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (throwable: SerializationException) {
            // The envelope decode is wrapped in runCatching, so this branch only sees
            // serialization errors raised elsewhere in the try, and the failure has no status or
            // endpoint.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = throwable.message)
            )
        } catch (throwable: Exception) {
            // ensureActive throws if the coroutine was cancelled, so an exception raised while
            // cancelling propagates instead of being reported as a failure.
            currentCoroutineContext().ensureActive()
            val message = throwable.message.orEmpty()
            when {
                // Classification is by message text: "Failed to connect to host" gives
                // NetworkUnavailable. A null message becomes "" and falls through to Unknown.
                message.contains("Failed to connect", ignoreCase = true) ||
                    message.contains("ConnectException", ignoreCase = true) ->
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.NetworkUnavailable(throwable.message)
                    )
                else -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Unknown(throwable.message)
                )
            }
        }
    }

    // Runs the same pipeline as submitDiagnosticReport, but posts a ServerFeedbackRequestDto to
    // /v1/feedback and decodes the reply with the same response type. The two bodies differ only
    // in URL and request type, so any change to classification must be made in both.
    override suspend fun submitFeedback(
        request: ServerFeedbackRequestDto,
        clientRequestId: String?
    ): TripForFunApiResult<ServerDiagnosticReportResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/feedback") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    idempotencyKey = request.clientReportId,
                    accessToken = accessToken,
                    userId = userId
                )
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            val parsedEnvelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerDiagnosticReportResponseDto.serializer()),
                    rawBody
                )
            }
            val parsedEnvelope = parsedEnvelopeResult.getOrNull()
            // Same precedence as the diagnostic path: problem details, then envelope error, then
            // HTTP status with retryable true for 408, 429 and 5xx.
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = parsedEnvelope?.requestId
                        )
                    )
                }
                parsedEnvelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = parsedEnvelope.requestId,
                            statusCode = response.status.value
                        )
                    )
                }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet()
                    )
                )
            }
            // A 2xx reply with an unparseable body becomes a Serialization failure, not a Success.
            val envelope = parsedEnvelope ?: return TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    statusCode = response.status.value,
                    endpoint = response.endpointLabel(),
                    bodySnippet = rawBody.toSafeApiBodySnippet(),
                    causeMessage = parsedEnvelopeResult.exceptionOrNull()?.message
                )
            )
            // Error beats data, and neither gives EmptyData. Warnings and the partial flag pass
            // through only on Success.
            when {
                envelope.error != null -> {
                    TripForFunApiResult.Failure(
                        envelope.error.toClientError(
                            requestId = envelope.requestId
                        )
                    )
                }
                envelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = envelope.requestId,
                        data = envelope.data,
                        warnings = envelope.warnings,
                        partial = envelope.partial
                    )
                }
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (throwable: CancellationException) {
            // Rethrown so cancellation propagates past the generic Exception handler.
            throw throwable
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (throwable: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = throwable.message)
            )
        } catch (throwable: Exception) {
            // This re-checks cancellation before an exception is classified as a network or
            // unknown failure.
            currentCoroutineContext().ensureActive()
            val message = throwable.message.orEmpty()
            when {
                // Only messages containing "Failed to connect" or "ConnectException", in any case,
                // count as NetworkUnavailable. Every other message is Unknown.
                message.contains("Failed to connect", ignoreCase = true) ||
                    message.contains("ConnectException", ignoreCase = true) ->
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.NetworkUnavailable(throwable.message)
                    )
                else -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Unknown(throwable.message)
                )
            }
        }
    }
}
