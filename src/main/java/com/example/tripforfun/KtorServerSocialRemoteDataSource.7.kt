package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val userIdProvider: suspend () -> String?,
    private val normalizedBaseUrl: String,
) : ServerSocialRemoteDataSource {

    override suspend fun cancelFriendRequest(
        requestId: String,
        clientRequestId: String,
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        // A blank base URL fails before the token and user providers are called.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        // A request id that is blank after trimming is rejected before any token lookup or network
        // call.
        val safeRequestId = requestId.trim().takeIf { it.isNotBlank() } ?: return invalidFriendRequestId()
        return runCatching {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            // The id is path-encoded, so characters such as '/' cannot change which endpoint is
            // hit.
            val httpResponse = client.delete("$normalizedBaseUrl/v1/social/friend-requests/${safeRequestId.encodeURLPathPart()}") {
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
            }
            val raw = httpResponse.bodyAsText()
            // Decoding has its own runCatching so that a body that won't parse still reaches the
            // status checks below. The decode exception is kept for the Serialization error.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()),
                    raw,
                )
            }
            val envelope = envelopeResult.getOrNull()
            if (!httpResponse.status.isSuccess()) {
                // On a non-success status, a problem-details body takes priority, then an envelope
                // error, then a bare status error.
                decodeProblemDetailsOrNull(raw)?.let { problem ->
                    return@runCatching TripForFunApiResult.Failure(
                        problem.toClientError(
                            httpStatusFallback = httpResponse.status.value,
                            requestId = envelope?.requestId,
                        ),
                    )
                }
                envelope?.error?.let { error ->
                    return@runCatching TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.requestId,
                            httpStatusFallback = httpResponse.status.value,
                        ),
                    )
                }
                // Only 408, 429 and 500–599 are marked retryable. For example, 503 is retryable
                // and 404 is not.
                return@runCatching TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        status = httpResponse.status.value,
                        retryable = httpResponse.status.value == 408 ||
                            httpResponse.status.value == 429 ||
                            httpResponse.status.value in 500..599,
                        endpointLabel = httpResponse.endpointLabel(),
                        bodySnippetForDiagnostics = raw.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return@runCatching TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        status = httpResponse.status.value,
                        endpointLabel = httpResponse.endpointLabel(),
                        bodySnippetForDiagnostics = raw.toSafeApiBodySnippet(),
                        exceptionMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // An envelope error fails the call even when the HTTP status was successful.
            envelope.error?.let { error ->
                return@runCatching TripForFunApiResult.Failure(error.toClientError(envelope.requestId))
            }
            // Success requires non-null data. A valid envelope with no data and no error gives
            // EmptyData.
            envelope.data?.let { data ->
                TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            } ?: TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        }.getOrElse { error ->
            when (error) {
                // Errors and cancellation are rethrown rather than turned into a Failure, so
                // coroutine cancellation still propagates to the caller.
                !is Exception -> throw error
                is CancellationException -> throw error
                is HttpRequestTimeoutException -> TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
                is SerializationException -> TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        exceptionMessage = error.message,
                    ),
                )

                else -> {
                    // This rethrows if the coroutine was cancelled, so a cancellation wrapped in
                    // another exception is not reported as an ordinary failure.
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
    }

}
