package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.url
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
    baseUrl: String,
) : ServerSocialRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    // Looks up the relationship with a target user: checks the base URL and the target id,
    // sends an authorised GET request and maps the response or any failure onto a
    // TripForFunApiResult.
    override suspend fun getRelationship(
        targetUserId: String,
        clientRequestId: String,
    ): TripForFunApiResult<ServerFriendRelationshipDto> {
        // A base URL that was blank or only slashes fails here, before any request is sent.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val cleanTargetUserId = targetUserId.trim()
        if (cleanTargetUserId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_RELATIONSHIP_USER",
                    message = "Draugo profilio user id tuscias.",
                    retryable = false,
                ),
            )
        }

        return try {
            val accessToken = accessTokenProvider()
            val currentUserId = userIdProvider()
            val response = client.get {
                // The id is path-encoded so that a "/" inside it cannot change the route.
                url(
                    "$normalizedBaseUrl/v1/social/relationships/${
                        cleanTargetUserId.encodeURLPathPart()
                    }",
                )
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    accessToken = accessToken,
                    userId = currentUserId,
                )
                applyJsonRequestHeaders()
            }
            val rawBody = response.bodyAsText()
            // The body is decoded before the status check so that error responses can still supply
            // a requestId and an error object; a failed decode is kept for its message rather than
            // thrown.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFriendRelationshipDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                // Problem details take precedence over an envelope error, which in turn takes
                // precedence over the bare status.
                decodeProblemDetailsOrNull(rawBody)?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            response.status.value,
                            envelope?.requestId,
                        ),
                    )
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(
                            requestId = envelope.requestId,
                            statusCode = response.status.value,
                        ),
                    )
                }
                // Only 408, 429 and 5xx count as retryable; a 404, for example, does not.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 ||
                            response.status.value == 429 ||
                            response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        serverBodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        serverBodySnippet = rawBody.toSafeApiBodySnippet(),
                        technicalMessage = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // An envelope error fails the call even when the HTTP status is 2xx.
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(
                    envelope.error.toClientError(envelope.requestId),
                )
            }
            // A successful envelope with null data is reported as EmptyData, not Success.
            val data = envelope.data
                ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is never reported as a
            // failure result.
            throw error
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    technicalMessage = error.message,
                ),
            )
        } catch (error: Exception) {
            // Rethrows if the coroutine was cancelled even though the caught exception is not a
            // CancellationException.
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            // Connection failures are recognised only by the exception message text.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.NetworkUnavailable(
                        technicalMessage = error.message,
                    ),
                )
            } else {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.Unknown(
                        technicalMessage = error.message,
                    ),
                )
            }
        }
    }
}
