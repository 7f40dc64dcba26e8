/*
 * Fetches one page of points of interest over HTTP and returns every outcome as a
 * TripForFunApiResult instead of throwing, except coroutine cancellation. The single method builds
 * a GET query from the request DTO and reads the body as text once. It tries to decode that body
 * as an envelope before checking the status, so the same envelope can give a request id for error
 * mapping or the data for success. Non-success statuses are mapped in order: problem details, then
 * envelope error, then a plain HTTP status error. Exceptions are sorted into timeout,
 * serialization, network or unknown failures.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceIn
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Ktor-backed implementation of the backend POI discovery contract.
 */
class KtorPOIDiscoveryRemoteDataSource(
    private val client: io.ktor.client.HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null }
) : POIDiscoveryRemoteDataSource {
    // Trailing slashes are stripped so the appended path has exactly one separator; for example "
    // host/api/ " becomes "host/api".
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun searchPois(
        request: POIDiscoveryRequestDto
    ): TripForFunApiResult<POIDiscoveryPageDto> {
        // A blank base URL fails at once, before the token provider or the network is touched.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val response = client.get {
                url("$normalizedBaseUrl/v1/discovery/pois")
                applyTripForFunServerHeaders(
                    requestId = request.clientRequestId,
                    accessToken = accessToken
                )
                applyJsonRequestHeaders()
                request.center?.let { center ->
                    parameter("lat", center.lat.toString())
                    parameter("lon", center.lon.toString())
                    // The radius is only sent together with a center and is clamped to 1..50,000,
                    // so 0 is sent as 1 and 80,000 as 50,000.
                    parameter("radiusMeters", request.radiusMeters.coerceIn(1, 50_000).toString())
                }
                request.bbox?.let { box ->
                    parameter("bbox", box.toQueryValue())
                }
                // Categories are trimmed, lowercased, stripped of blanks and deduplicated, and
                // each is sent as a repeated category parameter; [" Food", "food", ""] sends a
                // single "food", and an empty result sends "all".
                request.categories
                    .map { it.trim().lowercase() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .ifEmpty { listOf("all") }
                    .forEach { category ->
                        parameter("category", category)
                    }
                // The limit is clamped to 1..200, so 500 is sent as 200 and 0 as 1.
                parameter("limit", request.limit.coerceIn(1, 200).toString())
                request.locale.trim().takeIf { it.isNotBlank() }?.let { locale ->
                    parameter("locale", locale)
                }
            }
            val rawBody = response.bodyAsText()
            // A decode failure is kept rather than thrown, so an error body that is not an
            // envelope still reaches the status checks below; its message is reused if a
            // successful response fails to decode.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(POIDiscoveryPageDto.serializer()),
                    rawBody
                )
            }
            val envelope = envelopeResult.getOrNull()

            if (!response.status.isSuccess()) {
                // Handle RFC7807-like and classic envelope errors before falling back to a safe HTTP error.
                val problemError = rawBody.decodeProblemDetailsOrNull()?.toClientError(
                    fallbackStatusCode = response.status.value,
                    fallbackRequestId = envelope?.requestId
                )
                if (problemError != null) {
                    return TripForFunApiResult.Failure(problemError)
                }

                envelope?.error?.let { apiError ->
                    return TripForFunApiResult.Failure(
                        apiError.toClientError(
                            requestId = envelope.requestId,
                            statusCode = response.status.value
                        )
                    )
                }

                // 408, 429 and any 5xx are marked retryable; for example 503 is retryable and 404
                // is not.
                val statusCode = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = statusCode,
                        retryable = statusCode == 408 || statusCode == 429 || statusCode in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet()
                    )
                )
            }

            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        statusCode = response.status.value,
                        endpoint = response.endpointLabel(),
                        bodySnippet = rawBody.toSafeApiBodySnippet(),
                        causeMessage = envelopeResult.exceptionOrNull()?.message
                    )
                )
            }

            // A success status whose envelope carries an error still fails, and here no status
            // code is passed to the mapping.
            envelope.error?.let { apiError ->
                return TripForFunApiResult.Failure(
                    apiError.toClientError(requestId = envelope.requestId)
                )
            }

            // An envelope with neither an error nor data yields EmptyData.
            val page = envelope.data ?: return TripForFunApiResult.Failure(
                TripForFunApiClientError.EmptyData
            )
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = page,
                warnings = envelope.warnings,
                partial = envelope.partial
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that cancelling the caller's coroutine is not reported
            // as a failure result.
            throw error
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: kotlinx.serialization.SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = error.message)
            )
        } catch (error: Exception) {
            // ensureActive throws if the coroutine has been cancelled, so a cancellation wrapped
            // in another exception is not turned into Unknown or NetworkUnavailable.
            coroutineContext.ensureActive()
            val detail = error.message.orEmpty()
            // Connection failures are recognised only by text in the exception message, so a
            // failure whose message lacks these words falls through to Unknown.
            if (detail.contains("Failed to connect", ignoreCase = true) ||
                detail.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.NetworkUnavailable(message = error.message)
                )
            } else {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.Unknown(message = error.message)
                )
            }
        }
    }
}
