/*
 * Sends a route-corridor point-of-interest search to the server as a JSON POST and turns the
 * outcome into a TripForFunApiResult; only cancellation is rethrown. The request is clamped and
 * normalized first. The response body is read once as text and decoded into an envelope. A
 * non-success status prefers problem details, then an envelope error, then a generic HTTP status
 * failure. A success status can still fail on an undecodable body, an envelope error or missing
 * data, and exceptions are mapped by type and message.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

class KtorRouteCorridorPOIDiscoveryRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
) : RouteCorridorPOIDiscoveryRemoteDataSource {
    // Trailing slashes are stripped so the endpoint path joins with one slash, e.g. " host/api/ "
    // becomes "host/api".
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    override suspend fun searchPoisAlongRoute(
        request: RouteCorridorPOIDiscoveryRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<POIDiscoveryPageDto> {
        // A blank base URL fails before the token provider or the network is touched.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)

        return try {
            // This runs inside the try, so a throwing token provider becomes a failure result
            // through the generic catch.
            val accessToken = accessTokenProvider()
            // Clamp numeric fields and normalize categories/locale before sending.
            val safeRequest = request.copy(
                corridorWidthMeters = request.corridorWidthMeters.coerceIn(1, 20_000),
                categories = request.categories
                    .map { it.trim().lowercase(Locale.ROOT) }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .ifEmpty { listOf("all") },
                limit = request.limit.coerceIn(1, 200),
                locale = request.locale.trim().ifBlank { "lt" },
            )
            val response = client.post("$normalizedBaseUrl/v1/discovery/corridor-pois") {
                applyTripForFunServerHeaders(requestId = clientRequestId, accessToken = accessToken)
                applyJsonRequestHeaders(includeContentType = true)
                setBody(safeRequest)
            }
            // The body is read once as text because it may be decoded twice: as an envelope and as
            // problem details.
            val bodyText = response.bodyAsText()
            // runCatching keeps a decode failure from aborting the error handling below, and it
            // keeps the exception for the Serialization message.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(POIDiscoveryPageDto.serializer()),
                    bodyText,
                )
            }
            val localJson = envelopeResult.getOrNull()
            if (!response.status.isSuccess()) {
                // Problem details take precedence over an envelope error. The envelope is used
                // here only for its request id.
                bodyText.decodeProblemDetailsOrNull()?.let {
                    return TripForFunApiResult.Failure(it.toClientError(response.status.value, localJson?.requestId))
                }
                localJson?.error?.let {
                    return TripForFunApiResult.Failure(it.toClientError(localJson.requestId, response.status.value))
                }
                val statusCode = response.status.value
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        statusCode = statusCode,
                        retryable = statusCode == 408 || statusCode == 429 || statusCode in 500..599,
                        endpoint = response.endpointLabel(),
                        bodySnippet = bodyText.toSafeApiBodySnippet(),
                    )
                )
            }
            // This is reached only on a success status, so a 2xx body that failed to decode
            // becomes a Serialization failure.
            val envelope = localJson ?: return TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(
                    response.status.value,
                    response.endpointLabel(),
                    bodyText.toSafeApiBodySnippet(),
                    envelopeResult.exceptionOrNull()?.message,
                )
            )
            envelope.error?.let { return TripForFunApiResult.Failure(it.toClientError(envelope.requestId)) }
            // An envelope with neither error nor data is reported as EmptyData.
            val data = envelope.data ?: return TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            TripForFunApiResult.Success(
                requestId = envelope.requestId,
                data = data,
                warnings = envelope.warnings,
                partial = envelope.partial,
            )
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so the coroutine still sees it. The generic Exception catch
            // below would otherwise swallow it.
            throw cancel
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            // No response status or body is available in this branch, so only the exception
            // message is kept.
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = serialization.message))
        } catch (network: Exception) {
            // If the coroutine was cancelled but the failure surfaced as another exception type,
            // this throws cancellation instead of returning a result.
            currentCoroutineContext().ensureActive()
            val message = network.message.orEmpty()
            // Classification relies on message text alone; any other exception becomes Unknown.
            if (
                message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(network.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(network.message))
            }
        }
    }
}
