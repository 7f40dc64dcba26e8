/*
 * Calls three user-sync endpoints over HTTP (a manifest read, a push and a paged pull) and turns
 * every outcome into a TripForFunApiResult. Coroutine cancellation is the one case left to
 * propagate. Each method follows the same pipeline: stop early on a blank base URL, resolve the
 * token and user id providers, send the request with shared headers, read the body as text, and
 * decode it into a TripForFunApiEnvelope. Error statuses are mapped through problem details, then
 * an envelope error, then a plain status failure. Success statuses yield an envelope error, data,
 * or EmptyData.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Keeps no mutable state besides the constructor values. Both providers are invoked again on every
 * call and never cached, so a changed token or user id is used by the next request; by default
 * both return null.
 */
internal class KtorUserSyncRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : UserSyncRemoteDataSource {

    // Computed once at construction: surrounding whitespace is removed first, then every trailing
    // slash, so "  base//  " becomes "base" and each endpoint path can be appended after a single
    // slash. A value such as "  /  " reduces to a blank string, which every method reports as
    // MissingBaseUrl.
    private val normalizedBaseUrl: String = baseUrl
        .trim()
        .trimEnd('/')

    // Fetches the sync manifest. Apart from a rethrown cancellation, every outcome comes back as a
    // result value, including transport and decode failures, so callers branch on the result
    // instead of catching.
    override suspend fun manifest(clientRequestId: String?): TripForFunApiResult<UserSyncManifestDto> {
        // Checked before the providers run, so a missing base URL never triggers a token lookup or
        // a network call.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        return try {
            // Providers are suspend functions, so they are resolved before the non-suspending request builder.
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.get("$normalizedBaseUrl/v1/me/sync/manifest") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
            }
            // The body is read once as text so the same string can feed the envelope decode and,
            // on failure, the problem-details parser and the body snippet.
            val responseBody = response.bodyAsText()
            // Decoded before the status is inspected and held as a Result. This lets an error
            // response still lend its requestId to the failure, and keeps a malformed body from
            // throwing out of the try block.
            val envelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    deserializer = TripForFunApiEnvelope.serializer(UserSyncManifestDto.serializer()),
                    string = responseBody,
                )
            }

            // For an error status the cause is picked in a fixed order: a problem-details body
            // wins, then an error object inside the envelope, and the generic HttpStatus failure
            // applies only when neither decodes.
            if (!response.status.isSuccess()) {
                val problem = responseBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope.getOrNull()?.requestId,
                        ),
                    )
                }
                // This path passes the real HTTP status to toClientError, whereas the same
                // conversion on a success status further down passes only the request id.
                envelope.getOrNull()?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.getOrNull()?.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }

                // Retryable is true for 408, 429 and any status in 500..599; for example 503 is
                // retryable, while 400 and 404 are not.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = responseBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            // Reached only on a success status. An undecodable body becomes a Serialization
            // failure that keeps the status, endpoint label and body snippet, and the return
            // inside the lambda leaves manifest at once.
            val responseEnvelope = envelope.getOrElse { decodeError ->
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = responseBody.toSafeApiBodySnippet(),
                        causeMessage = decodeError.message,
                    ),
                )
            }

            when {
                // An envelope error takes precedence even on a 2xx status, so a body that carries
                // both error and data yields Failure.
                responseEnvelope.error != null -> {
                    TripForFunApiResult.Failure(
                        responseEnvelope.error.toClientError(requestId = responseEnvelope.requestId),
                    )
                }

                // The request id, warnings and partial flag are forwarded exactly as the envelope
                // holds them.
                responseEnvelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = responseEnvelope.requestId,
                        data = responseEnvelope.data,
                        warnings = responseEnvelope.warnings,
                        partial = responseEnvelope.partial,
                    )
                }

                else -> {
                    // A well-formed envelope with neither error nor data counts as a failure, not
                    // as an empty success.
                    TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                }
            }
        } catch (cause: CancellationException) {
            // Rethrown before the broad Exception branch so that cancelling the calling coroutine
            // propagates instead of being turned into a Failure.
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            // The envelope decode is already wrapped in runCatching, so this branch only sees a
            // SerializationException raised by another step of the try block, and it records only
            // the cause message.
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = cause.message,
                ),
            )
        } catch (cause: Exception) {
            // If the coroutine was cancelled while some other exception surfaced, this throws
            // CancellationException rather than reporting a network or unknown failure.
            coroutineContext.ensureActive()
            val message = cause.message.orEmpty()
            // Classification goes by message text alone, case-insensitively: a message containing
            // "ConnectException: Connection refused" matches the second phrase and becomes
            // NetworkUnavailable, while "Socket closed" or a null message matches neither and ends
            // as Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(cause.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(cause.message))
            }
        }
    }

    // Posts the request DTO and maps the response exactly as manifest does, with the same order of
    // error checks and the same retryable statuses.
    override suspend fun push(
        request: UserSyncPushRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<UserSyncPushResponseDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        return try {
            // Both providers are awaited before the request builder starts, for the same reason as
            // in manifest.
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.post("$normalizedBaseUrl/v1/me/sync/push") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                // Push is the only one of the three calls that sends a body, so it alone asks for
                // the content-type header before setBody attaches the request.
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            val envelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    deserializer = TripForFunApiEnvelope.serializer(UserSyncPushResponseDto.serializer()),
                    string = responseBody,
                )
            }

            // Same precedence as in manifest: problem details first, then an envelope error, then
            // a generic status failure.
            if (!response.status.isSuccess()) {
                val problem = responseBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope.getOrNull()?.requestId,
                        ),
                    )
                }
                envelope.getOrNull()?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.getOrNull()?.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }

                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = responseBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            // A body that fails to decode on a success status is reported with its status and
            // snippet rather than as an empty result.
            val responseEnvelope = envelope.getOrElse { decodeError ->
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = responseBody.toSafeApiBodySnippet(),
                        causeMessage = decodeError.message,
                    ),
                )
            }

            when {
                // An envelope error outranks data here as well.
                responseEnvelope.error != null -> {
                    TripForFunApiResult.Failure(
                        responseEnvelope.error.toClientError(requestId = responseEnvelope.requestId),
                    )
                }

                responseEnvelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = responseEnvelope.requestId,
                        data = responseEnvelope.data,
                        warnings = responseEnvelope.warnings,
                        partial = responseEnvelope.partial,
                    )
                }

                else -> {
                    TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation must stay ahead of the Exception branch, or a cancelled push would be
            // reported as a failure.
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = cause.message,
                ),
            )
        } catch (cause: Exception) {
            // Turns a late-noticed cancellation into a thrown CancellationException before any
            // failure is built.
            coroutineContext.ensureActive()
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

    // Reads one page of sync data after a revision. Both arguments are clamped before they reach
    // the query string, so out-of-range values are adjusted rather than rejected.
    override suspend fun pull(
        sinceRevision: Long,
        limit: Int,
        clientRequestId: String?,
    ): TripForFunApiResult<UserSyncPullPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }

        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.get("$normalizedBaseUrl/v1/me/sync/pull") {
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
                // Negative revisions are sent as 0: sinceRevision = -5 becomes "0", while 42 stays
                // "42".
                parameter("sinceRevision", sinceRevision.coerceAtLeast(0L).toString())
                // The page size is held to 1..200: 0 becomes 1, 500 becomes 200, and 50 stays 50.
                parameter("limit", limit.coerceIn(1, 200).toString())
            }
            val responseBody = response.bodyAsText()
            val envelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    deserializer = TripForFunApiEnvelope.serializer(UserSyncPullPageDto.serializer()),
                    string = responseBody,
                )
            }

            // Error statuses follow the same three-step mapping as manifest and push.
            if (!response.status.isSuccess()) {
                val problem = responseBody.decodeProblemDetailsOrNull()
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope.getOrNull()?.requestId,
                        ),
                    )
                }
                envelope.getOrNull()?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.getOrNull()?.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }

                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = responseBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            // A success status with an undecodable page body ends here as a Serialization failure.
            val responseEnvelope = envelope.getOrElse { decodeError ->
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = responseBody.toSafeApiBodySnippet(),
                        causeMessage = decodeError.message,
                    ),
                )
            }

            when {
                // As in the other two calls, an envelope error outranks any page data.
                responseEnvelope.error != null -> {
                    TripForFunApiResult.Failure(
                        responseEnvelope.error.toClientError(requestId = responseEnvelope.requestId),
                    )
                }
                responseEnvelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = responseEnvelope.requestId,
                        data = responseEnvelope.data,
                        warnings = responseEnvelope.warnings,
                        partial = responseEnvelope.partial,
                    )
                }
                else -> {
                    // A decodable envelope with no page and no error is reported as EmptyData.
                    TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown rather than wrapped, as in the other two calls.
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (cause: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    causeMessage = cause.message,
                ),
            )
        } catch (cause: Exception) {
            // Checks for cancellation before the exception is classified, as in manifest.
            coroutineContext.ensureActive()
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
