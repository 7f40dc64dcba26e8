/*
 * Performs one destination search request over Ktor and turns almost every outcome into a
 * TripForFunApiResult instead of throwing. Cancellation is the exception, and it is passed on. The
 * single method first checks the base URL and fetches an optional access token. It then sends a
 * GET with the query, a clamped limit and an optional locale, and reads the body as text once.
 * That text is decoded as an envelope and, on a non-success status, also as problem details, so
 * error details come from whichever form the server sent.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

/**
 * Destination search lookup adapter over the geocoding places endpoint.
 *
 * The adapter returns [TripForFunApiResult] without collapsing backend error
 * codes, warnings, partial-result flags, or request ids; it remains a thin
 * transport mapping layer.
 */
class KtorDestinationSearchRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
) : DestinationSearchRemoteDataSource {

    // Trailing slashes are dropped so the path join below has a single slash; for example " base//
    // " becomes "base".
    private val normalizedBaseUrl: String = baseUrl.trim().trimEnd('/')

    override suspend fun searchDestinations(
        request: DestinationSearchRequestDto,
    ): TripForFunApiResult<DestinationSearchPageDto> {
        // A blank base URL fails before any token lookup or network call.
        if (normalizedBaseUrl.isBlank()) {
            return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        }
        return try {
            val accessToken = accessTokenProvider()
            val response = client.get("$normalizedBaseUrl/v1/geocoding/places") {
                applyTripForFunServerHeaders(
                    requestId = request.clientRequestId,
                    accessToken = accessToken,
                )
                applyJsonRequestHeaders()
                parameter("q", request.query.trim())
                // The limit is clamped to 1..20, so 0 is sent as 1 and 50 as 20.
                parameter("limit", request.limit.coerceIn(1, 20).toString())
                // The locale parameter is sent only when it is non-blank after trimming.
                request.locale.trim()
                    .takeIf(String::isNotBlank)
                    ?.let { locale -> parameter("locale", locale) }
            }
            val rawBody = response.bodyAsText()
            // Decoding runs before the status check so that an error envelope's request id can
            // still be used on non-success responses; a decode failure is kept rather than thrown.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString(
                    TripForFunApiEnvelope.serializer(DestinationSearchPageDto.serializer()),
                    rawBody,
                )
            }
            val envelope = envelopeResult.getOrNull()

            // On a non-success status, problem details take precedence, then the envelope error,
            // then a generic HTTP status error.
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope?.requestId,
                        ),
                    )
                }
                envelope?.error?.let { error ->
                    return TripForFunApiResult.Failure(
                        error.toClientError(requestId = envelope.requestId, statusCode = response.status.value),
                    )
                }
                // The second argument is true for 429, 408 and any 5xx; for example 503 gives true
                // and 404 gives false.
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.HttpStatus(
                        response.status.value,
                        response.status.value == 429 ||
                            response.status.value == 408 ||
                            response.status.value in 500..599,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                    ),
                )
            }

            // A success status whose body cannot be decoded is reported with the decoder's
            // exception message.
            if (envelope == null) {
                return TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                        envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            }
            // Even with a success status, an error in the envelope wins over any data it carries.
            envelope.error?.let { error ->
                return TripForFunApiResult.Failure(
                    error.toClientError(requestId = envelope.requestId),
                )
            }
            // Success needs non-null data; an envelope with neither data nor error yields
            // EmptyData.
            envelope.data?.let { data ->
                TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            } ?: TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that structured concurrency can still stop the
            // coroutine.
            throw cancelled
        } catch (error: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (error: SerializationException) {
            TripForFunApiResult.Failure(
                TripForFunApiClientError.Serialization(causeMessage = error.message),
            )
        } catch (error: Exception) {
            // Throws if the coroutine was cancelled while this exception was in flight, rather
            // than mapping it to a result.
            coroutineContext.ensureActive()
            val message = error.message.orEmpty()
            // Connection failures are recognised only by message text, so an exception without
            // these phrases falls through to Unknown.
            if (message.contains("Failed to connect", ignoreCase = true) ||
                message.contains("ConnectException", ignoreCase = true)
            ) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.NetworkUnavailable(error.message),
                )
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(error.message))
            }
        }
    }
}
