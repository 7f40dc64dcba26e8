package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class KtorServerFeedRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerFeedRemoteDataSource {
    // Trailing slashes are dropped so "api/" plus "/v1/..." does not produce a double slash.
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun listPublicTrips(
        request: ServerFeedListRequestDto,
    ): TripForFunApiResult<ServerFeedPageDto> {
        // A blank base URL fails before any provider or network call.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val devUserId = userIdProvider()
            val response = client.get {
                url("$normalizedBaseUrl/v1/feed/trips")
                applyTripForFunServerHeaders(
                    clientRequestId = request.clientRequestId,
                    accessToken = accessToken,
                    devUserId = devUserId,
                )
                applyJsonRequestHeaders()
                // Out-of-range limits are clamped: 0 becomes 1, 200 becomes 50.
                parameter("limit", request.limit.coerceIn(1, 50).toString())
                request.cursor?.trim()?.takeIf { it.isNotBlank() }?.let { cursor ->
                    parameter("cursor", cursor)
                }
                // "all" and blank scopes are never sent; "newest" is likewise skipped for sort.
                request.scope?.trim()?.takeIf { it.isNotBlank() && it != "all" }?.let { scope ->
                    parameter("scope", scope)
                }
                request.sort?.trim()?.takeIf { it.isNotBlank() && it != "newest" }?.let { sort ->
                    parameter("sort", sort)
                }
                request.searchQuery?.trim()?.takeIf(String::isNotBlank)?.let { query ->
                    parameter("q", query)
                }
                // Each non-blank tag becomes its own repeated "tag" parameter.
                request.tags.asSequence().map { it.trim() }.filter { it.isNotBlank() }.toList().forEach { tag ->
                    parameter("tag", tag)
                }
                request.minScenicScore?.let { score ->
                    parameter("minScenicScore", score.coerceIn(0.0, 1.0).toString())
                }
                request.bbox?.let { bbox -> parameter("bbox", bbox.toQueryValue()) }
            }
            val rawBody = response.bodyAsText()
            // Decoding runs before the status check because error responses may still carry an
            // envelope with a requestId; the exception is kept for the Serialization message.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(ServerFeedPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                // Error precedence on non-2xx: problem details first, then the envelope's error,
                // then a bare HttpStatus failure.
                decodeProblemDetailsOrNull(rawBody)?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            statusCode = response.status.value,
                            requestId = envelope?.requestId,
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
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = response.status.value,
                        retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                        endpoint = response.endpointLabel(),
                        responseSnippet = rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        responseSnippet = rawBody.toSafeApiBodySnippet(),
                        message = envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }

            envelope.error?.let { error ->
                return TripForFunApiResult.Failure(
                    error.toClientError(requestId = envelope.requestId),
                )
            }

            envelope.data?.let { data ->
                return TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            }

            // A successful status whose envelope has neither error nor data ends here.
            TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        } catch (error: CancellationException) {
            // Cancellation must propagate to the caller; without this clause the generic Exception
            // branch below would turn it into a Failure.
            throw error
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(message = error.message))
        } catch (error: Exception) {
            // Rethrows if the coroutine was cancelled while a different exception was in flight,
            // so cancellation is never reported as an API error.
            coroutineContext.ensureActive()
            val message = error.message.orEmpty()
            // Connection failures are recognised only by message text, so other wording falls
            // through to Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(message = error.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(message = error.message))
            }
        }
    }
}
