package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException

class KtorServerSocialRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerSocialRemoteDataSource {
    private val normalizedBaseUrl = baseUrl.trim().trim('/')

    override suspend fun searchUsers(
        query: String,
        limit: Int,
        cursor: String?,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerSocialUserSearchPageDto> {
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        val cleanQuery = query.trim()
        // The length is checked after trimming, and the request is never sent.
        if (cleanQuery.length < 2) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_SOCIAL_USER_SEARCH",
                    message = "Draugu paieskai reikia bent 2 simboliu.",
                    retryable = false,
                ),
            )
        }
        return try {
            val response = client.get("$normalizedBaseUrl/v1/social/users") {
                applyTripForFunServerHeaders(
                    clientRequestId = clientRequestId,
                    accessToken = accessTokenProvider(),
                    authenticatedUserId = userIdProvider(),
                )
                applyJsonRequestHeaders()
                parameter("q", cleanQuery)
                // Clamped, so 0 becomes 1 and 200 becomes 50.
                parameter("limit", limit.coerceIn(1, 50).toString())
                // A blank cursor is treated as no cursor.
                cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
            }
            val rawBody = response.bodyAsText()
            // The envelope is parsed before the status check so that error responses can still
            // supply a requestId. The parse failure is kept for the Serialization detail.
            val parsedEnvelope = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerSocialUserSearchPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = parsedEnvelope.getOrNull()
            val code = response.status.value
            // For non-2xx responses, problem details take precedence, then an envelope error, then
            // a plain status error.
            if (!response.status.isSuccess()) {
                val problem = decodeProblemDetailsOrNull(rawBody)
                if (problem != null) {
                    return TripForFunApiResult.Failure(
                        problem.toClientError(httpStatus = code, requestId = envelope?.requestId),
                    )
                }
                if (envelope?.error != null) {
                    return TripForFunApiResult.Failure(
                        envelope.error.toClientError(requestId = envelope.requestId, httpStatus = code),
                    )
                }
                // Only 408, 429 and 5xx are marked retryable.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        code = code,
                        retryable = code == 408 || code == 429 || code in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        httpStatus = code,
                        endpoint = response.endpointLabel(),
                        body = rawBody.toSafeApiBodySnippet(),
                        detail = parsedEnvelope.exceptionOrNull()?.message,
                    ),
                )
            }
            if (envelope.error != null) {
                return TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            }
            // A 2xx response with neither error nor data is a failure.
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate, or the generic Exception branch below would turn it
            // into a failure result. On the JVM this is the same type coroutines throw.
            throw cancelled
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(detail = error.message))
        } catch (error: Exception) {
            // Rethrows if the coroutine was cancelled while a different exception was being
            // thrown, so cancellation is never reported as Unknown.
            currentCoroutineContext().ensureActive()
            val message = error.message.orEmpty()
            // Connection failures are recognised only by the exception's message text.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }

}
