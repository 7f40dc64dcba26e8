/*
 * Sends plan-draft requests to a remote server through a Ktor HttpClient and turns every outcome
 * into a TripForFunApiResult instead of throwing. All three methods follow the same pipeline:
 * reject a blank base URL, fetch an access token, send the request with server and JSON headers,
 * read the body as text, try to decode it as an envelope, and map the result. A non-2xx status
 * becomes a failure built from problem details, then an envelope error, then the bare status.
 * Exceptions other than coroutine cancellation become typed client errors. The only shared state
 * is the normalized base URL and the token provider, both fixed at construction.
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

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * The token provider is called once per request, inside the try block, so a token fetched for one
 * call is never reused by the next, and an exception thrown while fetching it becomes a failure
 * result rather than escaping.
 */
class KtorPlanDraftRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
) : PlanDraftRemoteDataSource {
    // Surrounding whitespace and every trailing slash are removed, so "  host/api//  " becomes
    // "host/api" and appending "/v1/..." never yields a double slash. A value made only of spaces
    // or slashes normalizes to blank.
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    // The clientRequestId serves as both the request id and the idempotency key, so resending the
    // same request object sends the same key.
    override suspend fun createPlanDraft(request: PlanDraftRequestDto): TripForFunApiResult<PlanDraftResponseDto> {
        // Checked before any network work, so a misconfigured base URL fails immediately with
        // MissingBaseUrl and the token provider is never called.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val response = client.post("$normalizedBaseUrl/v1/builder/plan-draft") {
                applyTripForFunServerHeaders(
                    requestId = request.clientRequestId,
                    idempotencyKey = request.clientRequestId,
                    accessToken = accessToken,
                )
                applyJsonRequestHeaders(true)
                setBody(request)
            }
            // The body is read once as text so the same string can feed the problem-details
            // decode, the envelope decode and the body snippet in error results.
            val rawBody = response.bodyAsText()
            // The envelope is decoded even for error statuses, because its requestId is used as a
            // fallback when building error results. Decode failures are held in the Result rather
            // than thrown, so they only matter on the success path.
            val envelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(PlanDraftResponseDto.serializer()),
                    rawBody,
                )
            }
            // Failure sources are tried in order: problem details win, then an error object inside
            // the envelope, then a plain HttpStatus error. For example, a 404 whose body is an
            // envelope with an error but not problem details returns that envelope error with
            // status 404.
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope.getOrNull()?.requestId,
                        ),
                    )
                }
                envelope.getOrNull()?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(envelope.getOrNull()?.requestId, response.status.value),
                    )
                }
                // Retryable covers request timeout, rate limiting and all server errors: 503 and
                // 429 give true, while 400 and 404 give false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            // Reached only for 2xx responses. If the envelope did not decode, the lambda's return
            // exits the whole function with a Serialization failure that carries the status,
            // endpoint and body snippet.
            val decoded = envelope.getOrElse { cause ->
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = cause.message,
                    ),
                )
            }
            when {
                // An error in the envelope takes precedence over data, so a 2xx envelope holding
                // both still yields a failure. One with neither yields EmptyData.
                decoded.error != null -> TripForFunApiResult.Failure(
                    decoded.error.toClientError(decoded.requestId),
                )
                decoded.data != null -> TripForFunApiResult.Success(
                    requestId = decoded.requestId,
                    data = decoded.data,
                    warnings = decoded.warnings,
                    partial = decoded.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cause: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's cancellation still propagates
            // instead of being reported as a failure result.
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            // Covers serialization errors raised outside the guarded envelope decode, and so
            // carries no status or body snippet.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = cause.message),
            )
        } catch (cause: Exception) {
            // If the coroutine was cancelled while a different exception was thrown, this throws
            // CancellationException instead of reporting a network or unknown error.
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            // Classification rests only on the exception message text: a message containing
            // "failed to connect" in any case maps to NetworkUnavailable, and an empty or null
            // message falls through to Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(cause.message))
            }
        }
    }

    // Same pipeline as createPlanDraft aimed at the jobs endpoint, returning the job status that
    // getPlanDraftJob later polls by job id.
    override suspend fun submitPlanDraftJob(request: PlanDraftRequestDto): TripForFunApiResult<PlanDraftJobStatusDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val response = client.post("$normalizedBaseUrl/v1/builder/plan-draft-jobs") {
                applyTripForFunServerHeaders(
                    requestId = request.clientRequestId,
                    idempotencyKey = request.clientRequestId,
                    accessToken = accessToken,
                )
                applyJsonRequestHeaders(true)
                setBody(request)
            }
            val rawBody = response.bodyAsText()
            val envelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(PlanDraftJobStatusDto.serializer()),
                    rawBody,
                )
            }
            // Same failure order as createPlanDraft: problem details, then the envelope error,
            // then the bare status.
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope.getOrNull()?.requestId,
                        ),
                    )
                }
                envelope.getOrNull()?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(envelope.getOrNull()?.requestId, response.status.value),
                    )
                }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            val decoded = envelope.getOrElse { cause ->
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = cause.message,
                    ),
                )
            }
            when {
                decoded.error != null -> TripForFunApiResult.Failure(
                    decoded.error.toClientError(decoded.requestId),
                )
                decoded.data != null -> TripForFunApiResult.Success(
                    requestId = decoded.requestId,
                    data = decoded.data,
                    warnings = decoded.warnings,
                    partial = decoded.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = cause.message),
            )
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(cause.message))
            }
        }
    }

    // Fetches the current status of a submitted job. The request id comes from the caller because
    // there is no request body to take it from.
    override suspend fun getPlanDraftJob(
        jobId: String,
        clientRequestId: String,
    ): TripForFunApiResult<PlanDraftJobStatusDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            // Percent-encodes the id so it stays a single path segment. An id "a/b" is sent as
            // "a%2Fb" and cannot reach a different route.
            val encodedJobId = jobId.encodeURLPathPart()
            val response = client.get("$normalizedBaseUrl/v1/builder/plan-draft-jobs/$encodedJobId") {
                // A GET sends no idempotency key. The POST methods pass true to
                // applyJsonRequestHeaders, and this bodyless request passes false.
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    idempotencyKey = null,
                    accessToken = accessToken,
                )
                applyJsonRequestHeaders(false)
            }
            val rawBody = response.bodyAsText()
            val envelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(PlanDraftJobStatusDto.serializer()),
                    rawBody,
                )
            }
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope.getOrNull()?.requestId,
                        ),
                    )
                }
                envelope.getOrNull()?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(envelope.getOrNull()?.requestId, response.status.value),
                    )
                }
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            val decoded = envelope.getOrElse { cause ->
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = cause.message,
                    ),
                )
            }
            when {
                decoded.error != null -> TripForFunApiResult.Failure(
                    decoded.error.toClientError(decoded.requestId),
                )
                decoded.data != null -> TripForFunApiResult.Success(
                    requestId = decoded.requestId,
                    data = decoded.data,
                    warnings = decoded.warnings,
                    partial = decoded.partial,
                )
                else -> TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = cause.message),
            )
        } catch (cause: Exception) {
            // Checks for cancellation here too before classifying the exception, as in the POST
            // methods.
            currentCoroutineContext().ensureActive()
            val message = cause.message.orEmpty()
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(cause.message))
            }
        }
    }
}
