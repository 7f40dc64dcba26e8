/*
 * Sends each route execution call as a JSON POST to the configured base URL plus a fixed path, and
 * decodes the reply into a TripForFunApiResult. The four public methods differ only in path and
 * request type, and all delegate to the private post helper. For a non-success status, a
 * problem-details body is preferred, then an envelope error, then a plain status failure. For a
 * success status, the shared envelope's error or data decides the result. Transport and decoding
 * exceptions become typed failures, while cancellation is rethrown.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Ktor HTTP adapter: one POST path for all route execution calls, each decoding the shared
 * [RouteExecutionSessionDto] envelope.
 */
class KtorRouteExecutionRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
) : RouteExecutionRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun start(
        request: StartRouteExecutionRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto> = post(PATH_START_EXECUTION, request)

    override suspend fun updateStage(
        request: UpdateStageProgressRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto> = post(PATH_UPDATE_STAGE_PROGRESS, request)

    override suspend fun continueFromCurrentLocation(
        request: ContinueFromCurrentLocationRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto> = post(PATH_CONTINUE_FROM_CURRENT_LOCATION, request)

    override suspend fun applyScheduleRepair(
        request: ApplyScheduleRepairRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto> = post(PATH_APPLY_SCHEDULE_REPAIR, request)

    // Inline with a reified type so setBody keeps the concrete request type for serialization.
    private suspend inline fun <reified TRequest> post(
        path: String,
        request: TRequest,
    ): TripForFunApiResult<RouteExecutionSessionDto> {
        // A blank base URL fails before any request is built or the token provider is called.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        return try {
            val response =
                client.post(normalizedBaseUrl + path) {
                    // The token provider is invoked on every call, and it may return null.
                    applyTripForFunServerHeaders(accessToken = accessTokenProvider())
                    applyJsonRequestHeaders(true)
                    setBody(request)
                }
            val rawBody = response.bodyAsText()
            // Decoding is wrapped rather than allowed to throw, because error responses may not be
            // envelopes; the captured failure feeds causeMessage below.
            val envelopeDecoded =
                runCatching {
                    tripForFunNetworkJson.decodeFromString(
                        TripForFunApiEnvelope.serializer(RouteExecutionSessionDto.serializer()),
                        rawBody,
                    )
                }
            val envelope = envelopeDecoded.getOrNull()
            if (!response.status.isSuccess()) {
                // Problem details win over the envelope, and the envelope's requestId is only a
                // fallback.
                val problem = rawBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope?.requestId,
                        ),
                    )
                }
                if (envelope?.error != null) {
                    return TripForFunApiResult.Failure(
                        envelope.error.toClientError(
                            requestId = envelope.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }
                // Retryability comes from the status alone, e.g. 408, 429 and 503 are retryable,
                // while 404 is not.
                val status = response.status.value
                val retryable =
                    when (status) {
                        HttpStatusCode.RequestTimeout.value -> true
                        HttpStatusCode.TooManyRequests.value -> true
                        in 500..599 -> true
                        else -> false
                    }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = status,
                        retryable = retryable,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            when {
                // Reached only with a success status whose body did not decode as an envelope.
                envelope == null ->
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.Serialization(
                            statusCode = response.status.value,
                            endpoint = response.endpointLabel(),
                            bodySnippet = rawBody.toSafeApiBodySnippet(),
                            causeMessage = envelopeDecoded.exceptionOrNull()?.message,
                        ),
                    )
                // An error inside a success-status envelope still fails, here without a status
                // code.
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
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failure result.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (e: SerializationException) {
            // Catches serialization errors raised by the client itself, outside the wrapped
            // envelope decode.
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = e.message))
        } catch (e: Exception) {
            // If the coroutine was cancelled while the request ran, this throws instead of
            // reporting Unknown.
            coroutineContext.ensureActive()
            // A null message becomes empty, so it matches neither check and yields Unknown.
            val message = e.message ?: ""
            // Connection failures are reported as network unavailability, everything else as unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(e.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(e.message))
            }
        }
    }

    // Each path starts with a slash and is appended directly to the normalized base URL.
    private companion object {
        const val PATH_START_EXECUTION = "/v1/builder/start-execution"
        const val PATH_UPDATE_STAGE_PROGRESS = "/v1/builder/update-stage-progress"
        const val PATH_CONTINUE_FROM_CURRENT_LOCATION = "/v1/builder/continue-from-current-location"
        const val PATH_APPLY_SCHEDULE_REPAIR = "/v1/builder/apply-schedule-repair"
    }
}
