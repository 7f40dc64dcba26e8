/*
 * Sends place requests to the TripForFun server over Ktor: publishing a place, listing a feed page
 * and fetching one place's detail. Each call checks the base URL, reads the token and user id
 * providers, then builds and runs one request. The body is read as text and decoded into a
 * TripForFunApiEnvelope before the status is checked. The HTTP status, any problem details, the
 * envelope's error and its data are then mapped onto a TripForFunApiResult. Errors thrown along
 * the way become typed Failure values, while cancellation is thrown again to the caller.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * Holds no mutable state, so one instance can serve parallel calls. The two providers default to
 * returning null, which leaves the auth and user values passed to applyTripForFunServerHeaders
 * null.
 */
class KtorServerPlacesRemoteDataSource(
    private val client: HttpClient,
    baseUrl: String,
    private val accessTokenProvider: suspend () -> String? = { null },
    private val userIdProvider: suspend () -> String? = { null },
) : ServerPlacesRemoteDataSource {
    // Trims whitespace and every trailing slash so the fixed paths such as "/v1/places" join
    // without a double slash. A base ending in "//" loses both slashes. A blank or whitespace-only
    // base becomes empty, and each method then fails fast.
    private val normalizedBaseUrl = baseUrl.trim().trimEnd('/')

    // POSTs the request DTO to /v1/places and returns the server's published-place response on
    // success.
    override suspend fun publishPlace(
        request: ServerPublishPlaceRequestDto,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerPublishPlaceResponseDto> {
        // Returns MissingBaseUrl before any provider or network call, so an unconfigured client
        // never sends a relative URL.
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        return try {
            // Both providers are suspend functions and run on every call, so a refreshed token or
            // a changed user applies to the next request.
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.prepareRequest {
                method = HttpMethod.Post
                url("$normalizedBaseUrl/v1/places")
                // The same clientRequestId is sent as the request id and as the idempotency key,
                // so a retry that reuses the id can be recognised as the same publish. A null id
                // is passed through as null for both.
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    idempotencyKey = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                // Only this POST passes includeContentType = true, since it is the only call here
                // that sends a body.
                applyJsonRequestHeaders(includeContentType = true)
                setBody(request)
            }.execute()

            val rawBody = response.bodyAsText()
            // Decoding sits in runCatching and runs before the status check, so an error response
            // can still supply the envelope's requestId or error. A decode failure is kept for its
            // message instead of being thrown.
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerPublishPlaceResponseDto>>(rawBody)
            }
            val envelope = envelopeResult.getOrNull()
            // A non-2xx status is mapped in a fixed order: problem details first, then an envelope
            // error with the HTTP status attached, and only then a bare HttpStatus error.
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(problem.toClientError(fallbackStatusCode = response.status.value, fallbackRequestId = envelope?.requestId))
                }
                return if (envelope?.error != null) {
                    TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId, statusCode = response.status.value))
                } else {
                    // Marks 408, 429 and any 5xx as retryable, so a 503 gives retryable = true and
                    // a 404 gives false. The endpoint label and a body snippet go along for
                    // diagnostics.
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.HttpStatus(
                            statusCode = response.status.value,
                            retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                            response.endpointLabel(),
                            rawBody.toSafeApiBodySnippet(),
                        ),
                    )
                }
            }

            // Reached only for a 2xx status. A body that did not decode becomes a Serialization
            // failure carrying the status, the endpoint and the decode error's message.
            if (envelope == null) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                        envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            } else if (envelope.error != null) {
                // Unlike the non-2xx branch, no status code is passed here, because the transport
                // itself succeeded and the failure comes only from the envelope.
                TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            } else if (envelope.data != null) {
                TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = envelope.data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            } else {
                // A 2xx envelope with neither error nor data still counts as a failure, so a
                // Success always carries non-null data.
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancellation: CancellationException) {
            // Thrown again so a cancelled coroutine stops here instead of being turned into a
            // Failure by the catch-all below.
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            // Covers serialization errors thrown outside the runCatching block, so no status,
            // endpoint or body is available and only the cause message is kept.
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = serialization.message))
        } catch (exception: Exception) {
            // If the coroutine was cancelled while the exception was in flight, this throws the
            // cancellation instead of returning a result.
            coroutineContext.ensureActive()
            // Connection failures are found by lowercased message text, so "Failed to connect" and
            // "java.net.ConnectException" both match. Any other message, or none, becomes Unknown.
            val message = exception.message?.lowercase().orEmpty()
            if ("failed to connect" in message || "connectexception" in message) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(exception.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(exception.message))
            }
        }
    }

    // GETs one page of feed places, turning the request's filters into query parameters, and
    // decodes it through the same envelope handling as publishPlace.
    override suspend fun listFeedPlaces(
        request: ServerFeedPlacesRequestDto,
    ): TripForFunApiResult<ServerFeedPlacesPageDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.prepareRequest {
                method = HttpMethod.Get
                url("$normalizedBaseUrl/v1/feed/places")
                // No idempotency key is sent here. The request id comes from the DTO itself rather
                // than a separate argument.
                applyTripForFunServerHeaders(
                    requestId = request.clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
                // The limit is clamped to 1..100, so 0 is sent as 1 and 250 as 100.
                parameter("limit", request.limit.coerceIn(1, 100).toString())
                // Cursor and search text are trimmed and left out entirely when blank, so "  "
                // sends no parameter at all rather than an empty one.
                request.cursor?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("cursor", it) }
                request.searchQuery?.trim()?.takeIf { it.isNotBlank() }?.let { parameter("q", it) }
                // Each category is trimmed, blanks are dropped and duplicates removed before being
                // sent as a repeated "category" parameter. The list [" food", "food", ""] yields a
                // single category=food.
                request.categories
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .forEach { parameter("category", it) }
                // The bounding box is sent only when present, in whatever form its toQueryValue
                // produces.
                request.bbox?.let { parameter("bbox", it.toQueryValue()) }
            }.execute()

            // From here on the response is handled exactly as in publishPlace, with only the
            // decoded data type differing.
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerFeedPlacesPageDto>>(rawBody)
            }
            val envelope = envelopeResult.getOrNull()
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(fallbackStatusCode = response.status.value, fallbackRequestId = envelope?.requestId),
                    )
                }
                return if (envelope?.error != null) {
                    TripForFunApiResult.Failure(
                        envelope.error.toClientError(requestId = envelope.requestId, statusCode = response.status.value),
                    )
                } else {
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.HttpStatus(
                            statusCode = response.status.value,
                            retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                            response.endpointLabel(),
                            rawBody.toSafeApiBodySnippet(),
                        ),
                    )
                }
            }

            if (envelope == null) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                        envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            } else if (envelope.error != null) {
                TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            } else if (envelope.data != null) {
                TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = envelope.data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = serialization.message))
        } catch (exception: Exception) {
            coroutineContext.ensureActive()
            val message = exception.message?.lowercase().orEmpty()
            if ("failed to connect" in message || "connectexception" in message) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(exception.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(exception.message))
            }
        }
    }

    // GETs the detail of one feed place by id and decodes it through the same envelope handling.
    override suspend fun getFeedPlaceDetail(
        placeId: String,
        clientRequestId: String?,
    ): TripForFunApiResult<ServerFeedPlaceDetailDto> {
        if (normalizedBaseUrl.isBlank()) return TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
        // Surrounding whitespace is removed before the id is checked and placed in the path.
        val cleanPlaceId = placeId.trim()
        // A blank id fails locally with a non-retryable INVALID_PLACE_ID RemoteError carrying a
        // fixed message, so no request is sent.
        if (cleanPlaceId.isBlank()) {
            return TripForFunApiResult.Failure(
                TripForFunApiClientError.RemoteError(
                    code = "INVALID_PLACE_ID",
                    message = "Vietos ID tuscias.",
                    retryable = false,
                ),
            )
        }
        return try {
            val accessToken = accessTokenProvider()
            val userId = userIdProvider()
            val response = client.prepareRequest {
                method = HttpMethod.Get
                // Encoding the id as a path part keeps characters such as "/" or spaces inside one
                // path segment instead of changing the route.
                url("$normalizedBaseUrl/v1/feed/places/${cleanPlaceId.encodeURLPathPart()}")
                applyTripForFunServerHeaders(
                    requestId = clientRequestId,
                    accessToken = accessToken,
                    userId = userId,
                )
                applyJsonRequestHeaders()
            }.execute()

            // Response mapping matches the other two methods: non-2xx problem details or envelope
            // error first, then decode failure, envelope error, data or EmptyData.
            val rawBody = response.bodyAsText()
            val envelopeResult = runCatching {
                tripForFunNetworkJson.decodeFromString<TripForFunApiEnvelope<ServerFeedPlaceDetailDto>>(rawBody)
            }
            val envelope = envelopeResult.getOrNull()
            if (!response.status.isSuccess()) {
                rawBody.decodeProblemDetailsOrNull()?.let { problem ->
                    return TripForFunApiResult.Failure(
                        problem.toClientError(fallbackStatusCode = response.status.value, fallbackRequestId = envelope?.requestId),
                    )
                }
                return if (envelope?.error != null) {
                    TripForFunApiResult.Failure(
                        envelope.error.toClientError(requestId = envelope.requestId, statusCode = response.status.value),
                    )
                } else {
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.HttpStatus(
                            statusCode = response.status.value,
                            retryable = response.status.value == 408 || response.status.value == 429 || response.status.value in 500..599,
                            response.endpointLabel(),
                            rawBody.toSafeApiBodySnippet(),
                        ),
                    )
                }
            }

            if (envelope == null) {
                TripForFunApiResult.Failure(
                    TripForFunApiClientError.Serialization(
                        response.status.value,
                        response.endpointLabel(),
                        rawBody.toSafeApiBodySnippet(),
                        envelopeResult.exceptionOrNull()?.message,
                    ),
                )
            } else if (envelope.error != null) {
                TripForFunApiResult.Failure(envelope.error.toClientError(requestId = envelope.requestId))
            } else if (envelope.data != null) {
                TripForFunApiResult.Success(
                    requestId = envelope.requestId,
                    data = envelope.data,
                    warnings = envelope.warnings,
                    partial = envelope.partial,
                )
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
        } catch (serialization: SerializationException) {
            TripForFunApiResult.Failure(TripForFunApiClientError.Serialization(causeMessage = serialization.message))
        } catch (exception: Exception) {
            coroutineContext.ensureActive()
            val message = exception.message?.lowercase().orEmpty()
            if ("failed to connect" in message || "connectexception" in message) {
                TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable(exception.message))
            } else {
                TripForFunApiResult.Failure(TripForFunApiClientError.Unknown(exception.message))
            }
        }
    }
}
