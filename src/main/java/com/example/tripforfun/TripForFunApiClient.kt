/*
 * Turns TripForFun HTTP responses into typed results and errors, and maps trips and feed items
 * between app models and server DTOs. safeApiEnvelopeCall reads the response body once. It decodes
 * the body as a JSON envelope and, for non-2xx statuses, first as a problem-details document. The
 * outcome is a TripForFunApiResult whose failures carry a TripForFunApiClientError. toKotlinResult
 * wraps that error in TripForFunApiException, and tripForFunApiClientErrorOrNull recovers it from
 * any cause chain, so the error can feed user text, stable diagnostic codes and a size-capped
 * metadata map. The other functions add request headers, build publish and unpublish requests and
 * feed summaries, and fall back from validated route geometry to raw points.
 */
package com.example.tripforfun

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.serializer
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Walks the throwable and then each cause in turn, and returns the clientError of the first
 * TripForFunApiException it meets. It returns null when no link in the chain is one, so an error
 * wrapped by toKotlinResult can still be found after other layers have wrapped it again.
 */
fun Throwable.tripForFunApiClientErrorOrNull(): TripForFunApiClientError? {
    return generateSequence(this) { throwable -> throwable.cause }
        .filterIsInstance<TripForFunApiException>()
        .firstOrNull()
        ?.clientError
}

/**
 * Builds the user-facing text. Only HttpStatus, RemoteError and Serialization add details, such as
 * the endpoint, a redacted body snippet, field messages or a reason; every other variant maps to
 * fixed text.
 */
fun TripForFunApiClientError.toDisplayMessage(): String {
    return when (this) {
        TripForFunApiClientError.MissingBaseUrl -> "TripForFun serverio URL nesukonfiguruotas."
        TripForFunApiClientError.RequestTimeout -> "TripForFun serveris neatsake laiku."
        is TripForFunApiClientError.NetworkUnavailable ->
            "Nepavyko prisijungti prie TripForFun serverio. Patikrink interneta arba ar VPS veikia."
        is TripForFunApiClientError.HttpStatus -> buildString {
            append("TripForFun serveris grazino HTTP ")
            append(statusCode)
            append(".")
            appendApiDebugSuffix(endpoint = endpoint, bodySnippet = bodySnippet)
        }
        is TripForFunApiClientError.RemoteError -> buildString {
            // A blank server message is replaced by generic text that names the error code, so the
            // text is never empty.
            append(message.ifBlank { "TripForFun serverio klaida: $code." })
            fields.toApiFieldDebugText()?.let { fieldText ->
                append(" Fields: ")
                append(fieldText)
                append(".")
            }
            reason?.takeIf { it.isNotBlank() }?.let { apiReason ->
                append(" Reason: ")
                append(apiReason)
                append(".")
            }
        }
        TripForFunApiClientError.EmptyData -> "TripForFun serveris grazino tuscia atsakyma."
        is TripForFunApiClientError.Serialization -> buildString {
            append("TripForFun serverio atsakymo formatas neatitiko app kontrakto.")
            appendApiDebugSuffix(endpoint = endpoint, bodySnippet = bodySnippet, causeMessage = causeMessage)
        }
        is TripForFunApiClientError.Unknown -> message?.takeIf { it.isNotBlank() } ?: "Nezinoma TripForFun serverio klaida."
    }
}

/**
 * Returns a fixed name for each variant, so log keys don't depend on class names and stay the same
 * when the types are renamed.
 */
fun TripForFunApiClientError.diagnosticKind(): String {
    return when (this) {
        TripForFunApiClientError.MissingBaseUrl -> "MissingBaseUrl"
        TripForFunApiClientError.RequestTimeout -> "RequestTimeout"
        is TripForFunApiClientError.NetworkUnavailable -> "NetworkUnavailable"
        is TripForFunApiClientError.HttpStatus -> "HttpStatus"
        is TripForFunApiClientError.RemoteError -> "RemoteError"
        TripForFunApiClientError.EmptyData -> "EmptyData"
        is TripForFunApiClientError.Serialization -> "Serialization"
        is TripForFunApiClientError.Unknown -> "Unknown"
    }
}

/**
 * HttpStatus reuses the status-to-code table, so a plain 503 gives SERVICE_UNAVAILABLE.
 * RemoteError keeps the server's code, trimmed, and a blank code becomes REMOTE_ERROR.
 */
fun TripForFunApiClientError.stableDiagnosticCode(): String {
    return when (this) {
        TripForFunApiClientError.MissingBaseUrl -> "MISSING_BASE_URL"
        TripForFunApiClientError.RequestTimeout -> "REQUEST_TIMEOUT"
        is TripForFunApiClientError.NetworkUnavailable -> "NETWORK_UNAVAILABLE"
        is TripForFunApiClientError.HttpStatus -> statusCode.toDefaultProblemCode()
        is TripForFunApiClientError.RemoteError -> code.trim().ifBlank { "REMOTE_ERROR" }
        TripForFunApiClientError.EmptyData -> "EMPTY_SERVER_RESPONSE"
        is TripForFunApiClientError.Serialization -> "SERVER_RESPONSE_INVALID"
        is TripForFunApiClientError.Unknown -> "UNKNOWN"
    }
}

/**
 * Builds a one-line summary from codes, statuses and the request id only; messages, body snippets
 * and field values are never included. For example, a RemoteError with code " ", status 409 and
 * request id "abc" gives "TripForFun API problem: REMOTE_ERROR status=409 requestId=abc".
 */
fun TripForFunApiClientError.safeDiagnosticSummary(): String {
    return when (this) {
        TripForFunApiClientError.MissingBaseUrl ->
            "TripForFun API config error: MISSING_BASE_URL"
        TripForFunApiClientError.RequestTimeout ->
            "TripForFun API transport error: REQUEST_TIMEOUT"
        is TripForFunApiClientError.NetworkUnavailable ->
            "TripForFun API transport error: NETWORK_UNAVAILABLE"
        is TripForFunApiClientError.HttpStatus ->
            "TripForFun API HTTP error: ${stableDiagnosticCode()} status=$statusCode"
        is TripForFunApiClientError.RemoteError -> buildString {
            append("TripForFun API problem: ")
            append(stableDiagnosticCode())
            statusCode?.let { status -> append(" status=").append(status) }
            // The request id is dropped when blank but, unlike in toDiagnosticMetadata, it is not
            // trimmed here.
            requestId?.takeIf { it.isNotBlank() }?.let { id -> append(" requestId=").append(id) }
        }
        TripForFunApiClientError.EmptyData ->
            "TripForFun API contract error: EMPTY_SERVER_RESPONSE"
        is TripForFunApiClientError.Serialization ->
            "TripForFun API contract error: SERVER_RESPONSE_INVALID"
        is TripForFunApiClientError.Unknown ->
            "TripForFun API error: UNKNOWN"
    }
}

/**
 * Always sets apiErrorKind and apiErrorCode, then adds only the keys the variant has. Free-text
 * values are trimmed, blank ones are skipped, and each is cut to a fixed length (160, 180, 96 or
 * 120 chars), so the map stays small whatever the server sends.
 */
fun TripForFunApiClientError.toDiagnosticMetadata(): Map<String, String> {
    val metadata = mutableMapOf<String, String>()
    metadata["apiErrorKind"] = diagnosticKind()
    metadata["apiErrorCode"] = stableDiagnosticCode()
    when (this) {
        is TripForFunApiClientError.HttpStatus -> {
            metadata["apiHttpStatus"] = statusCode.toString()
            metadata["apiRetryable"] = retryable.toString()
            endpoint?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { metadata["apiEndpoint"] = it.take(160) }
        }
        is TripForFunApiClientError.RemoteError -> {
            statusCode?.let { metadata["apiHttpStatus"] = it.toString() }
            type?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { metadata["apiProblemType"] = it.take(180) }
            requestId?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { metadata["apiRequestId"] = it.take(96) }
            metadata["apiRetryable"] = retryable.toString()
            reason?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { metadata["apiProblemReason"] = it.take(120) }
            // Only the field names go into the map, never the messages. They are sorted so the
            // same error always gives the same string; {"b":..,"a":..} becomes "a,b", capped at
            // 180 chars.
            fields.keys
                .filter { it.isNotBlank() }
                .sorted()
                .let { fieldNames ->
                    if (fieldNames.isNotEmpty()) {
                        metadata["apiProblemFields"] = fieldNames.joinToString(",").take(180)
                    }
                }
        }
        is TripForFunApiClientError.Serialization -> {
            statusCode?.let { metadata["apiHttpStatus"] = it.toString() }
            endpoint?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { metadata["apiEndpoint"] = it.take(160) }
        }
        else -> Unit
    }
    return metadata
}

/**
 * Success keeps only data, and the request id, warnings and partial flag are dropped. Failure
 * wraps the error in TripForFunApiException so callers using Result can get it back with
 * tripForFunApiClientErrorOrNull.
 */
fun <T> TripForFunApiResult<T>.toKotlinResult(): Result<T> {
    return when (this) {
        is TripForFunApiResult.Success -> Result.success(data)
        is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(error))
    }
}

/**
 * Builds a public publish request. The route geometry comes from the trip's own track points, and
 * the POIs, cover photo and route activity come from the remote-trip form produced by
 * toRemoteTrip.
 */
fun TripInfo.toServerPublishTripRequest(
    userId: String,
    stats: TripStatistics,
    username: String? = null,
): ServerPublishTripRequestDto {
    val remoteTrip = toRemoteTrip(userId = userId, stats = stats)
    // A bundle is kept only if validOrNull accepts it. Its exact 2D point count, or 0 when there
    // is no bundle, is then used to check routeActivity, so the activity is checked against the
    // geometry actually sent.
    val routeGeometry = trackPoints.toRouteGeometryBundleDto()?.validOrNull()
    val routePointCount = routeGeometry?.exact2D?.pointCount ?: 0
    // Raw track points are only sent when no valid route geometry could be built.
    val fallbackTrack = if (routeGeometry == null) {
        toPublishFallbackTrackData(trackPoints)
    } else {
        emptyList()
    }
    return ServerPublishTripRequestDto(
        id = id,
        userId = userId,
        title = title,
        startTime = startTime,
        endTime = endTime,
        status = status,
        displayMode = displayMode.name,
        tripType = tripType.name,
        trackData = fallbackTrack,
        routeGeometry = routeGeometry,
        routeActivity = remoteTrip.routeActivity?.validOrNull(routePointCount),
        pois = remoteTrip.pois,
        isPublic = true,
        distanceMeters = stats.totalDistanceMeters,
        durationMillis = stats.durationMillis,
        avgSpeedKmh = stats.averageSpeedKmh,
        username = username?.trim()?.takeIf { it.isNotBlank() },
        coverPhotoUri = remoteTrip.coverPhotoUri,
        null,
    )
}

/**
 * Copies only the points that pass hasValidCoordinates and keeps their timestamps. An empty or
 * all-invalid track gives an empty list.
 */
private fun toPublishFallbackTrackData(points: List<GeoPoint>): List<RemoteTrackPoint> {
    return points
        .filter { point -> point.hasValidCoordinates() }
        .map { point ->
            RemoteTrackPoint(
                lat = point.lat,
                lon = point.lon,
                timestamp = point.timestamp,
            )
        }
}

/**
 * Builds the same request type as publishing, but with isPublic false, status "draft" and no raw
 * track. It throws a problem exception when the remote id is null or blank, because the server
 * request needs an id.
 */
fun RemoteTrip.toServerUnpublishTripRequest(userId: String): ServerPublishTripRequestDto {
    val tripId = id?.trim()?.takeIf { value -> value.isNotBlank() }
        ?: throw tripForFunProblemException(
            code = "FEED_TRIP_REMOTE_ID_MISSING",
            source = "tripforfun-api",
            title = "Remote trip id is missing.",
            detail = "A remote trip could not be converted into an unpublish request because its id is missing.",
            false,
        )
    val routeGeometryBundle = routeGeometry?.validOrNull()
    val routePointCount = routeGeometryBundle?.exact2D?.pointCount ?: 0
    return ServerPublishTripRequestDto(
        id = tripId,
        userId = userId,
        title = title,
        startTime = startTime,
        endTime = endTime,
        status = "draft",
        displayMode = displayMode,
        tripType = tripType,
        trackData = emptyList(),
        routeGeometry = routeGeometryBundle,
        routeActivity = routeActivity?.validOrNull(routePointCount),
        pois = pois.sortedBy { poi -> poi.orderIndex },
        isPublic = false,
        distanceMeters = distanceMeters,
        durationMillis = durationMillis,
        avgSpeedKmh = avgSpeedKmh,
        username = username?.trim()?.takeIf { value -> value.isNotBlank() }
            ?: author?.displayName?.trim()?.takeIf { value -> value.isNotBlank() },
        coverPhotoUri = coverPhotoUri
            ?.trim()
            ?.takeIf { value -> value.startsWith("http://") || value.startsWith("https://") },
        null,
    )
}

/**
 * Maps each feed item in page order; an empty page gives an empty list.
 */
fun ServerFeedPageDto.toRemoteTripSummaries(): List<RemoteTripSummary> {
    return items.map { item -> item.toRemoteTripSummary() }
}


/**
 * Both route DTO types share one point-extraction path: whole-route geometry first, then the
 * per-leg geometries.
 */
fun RouteCalculationResponseDto.renderableRoutePoints(): List<GeoPoint> =
    geometryRenderableRoutePoints(
        geometry = geometry,
        legs = legs,
    )

fun RouteCalculationVariantDto.renderableRoutePoints(): List<GeoPoint> =
    geometryRenderableRoutePoints(
        geometry = geometry,
        legs = legs,
    )

/**
 * Turns one feed item into a summary. The preview shape exists only when the polyline is non-blank
 * and previewPointCount is above zero; a count of 0 gives no preview at all.
 */
fun ServerFeedTripItemDto.toRemoteTripSummary(): RemoteTripSummary {
    val previewShape = previewPolyline6
        ?.takeIf { polyline -> polyline.isNotBlank() && previewPointCount > 0 }
        ?.let { encodedPolyline ->
            RouteShape2DDto(
                kind = RouteGeometryKind.PREVIEW,
                polyline = encodedPolyline,
                pointCount = previewPointCount,
                simplified = true,
            )
        }
    // Decoding from the validated shape is tried first. If validation fails or that decode gives
    // nothing, the lenient renderable decode runs on the raw shape, and the result is an empty
    // list when neither gives points.
    val previewPoints = (previewShape?.validOrNull()?.decodeRouteShapePoints()
        ?.takeIf { decodedPoints -> decodedPoints.isNotEmpty() }
        ?: previewShape?.decodeRenderableRouteShapePoints(
            expectedKind = RouteGeometryKind.PREVIEW,
        )).orEmpty()
    return RemoteTripSummary(
        id = tripId,
        title = title,
        userId = ownerUserId ?: author?.userId,
        startTime = parseServerTimestampMillis(publishedAt)
            ?: parseServerTimestampMillis(createdAt)
            ?: 0L,
        tripType = tripType,
        distanceMeters = distanceMeters ?: 0.0,
        durationMillis = (durationSeconds ?: 0) * 1000L,
        username = author?.displayName?.trim()?.takeIf { value -> value.isNotBlank() }
            ?: username?.trim()?.takeIf { value -> value.isNotBlank() },
        author = author,
        previewImageUrl = coverPhotoUri,
        trackPreview = previewPoints.map { point -> point.toRemoteTrackPoint() },
        trackPreviewGeometry = previewShape?.validOrNull()
            ?: previewShape?.takeIf { previewPoints.isNotEmpty() },
        createdAt = createdAt ?: publishedAt,
        likeCount = social.likeCount,
        likedByCurrentUser = social.likedByCurrentUser,
        social = social,
        feedRanking = ranking?.toRemoteFeedRanking(),
    )
}

/**
 * Copies every ranking score and the policy data across one to one, with no rescaling.
 */
private fun ServerFeedRankingDto.toRemoteFeedRanking(): RemoteFeedRanking {
    return RemoteFeedRanking(
        policyVersion = policyVersion,
        socialScore = socialScore,
        trustScore = trustScore,
        qualityScore = qualityScore,
        freshnessScore = freshnessScore,
        abusePenalty = abusePenalty,
        finalScore = finalScore,
        calculatedAt = calculatedAt,
    )
}

/**
 * Uses the whole-route geometry when it yields any points. The per-leg geometries are used only
 * when it yields none, and each leg uses the same validated-then-lenient decode order.
 */
private fun geometryRenderableRoutePoints(
    geometry: RouteGeometryBundleDto?,
    legs: List<RouteCalculationLegDto>,
): List<GeoPoint> {
    val directGeometryPoints = geometry?.validOrNull()
        ?.exactRoutePoints()
        ?.takeIf { points -> points.isNotEmpty() }
        ?: geometry?.exact2D?.decodeRenderableRouteShapePoints(
            expectedKind = RouteGeometryKind.EXACT,
        ).orEmpty()
    if (directGeometryPoints.isNotEmpty()) return directGeometryPoints
    // Fall back to stitching the per-leg geometries together.
    return dedupeAdjacentApiPoints(
        legs.flatMap { leg ->
            leg.geometry?.validOrNull()
                ?.exactRoutePoints()
                ?.takeIf { points -> points.isNotEmpty() }
                ?: leg.geometry?.exact2D?.decodeRenderableRouteShapePoints(
                    expectedKind = RouteGeometryKind.EXACT,
                ).orEmpty()
        }
    )
}

/**
 * Blank or null input gives null. Text that Instant.parse rejects also gives null instead of
 * throwing, so callers can chain fallbacks with ?:.
 */
private fun parseServerTimestampMillis(value: String?): Long? {
    val clean = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return runCatching { Instant.parse(clean).toEpochMilliseconds() }.getOrNull()
}

/**
 * Removes a point only when it equals the one just before it, so [A, A, B, A] becomes [A, B, A].
 * Points equal to earlier ones that are not adjacent are kept.
 */
private fun dedupeAdjacentApiPoints(points: List<GeoPoint>): List<GeoPoint> {
    return points.fold(emptyList()) { acc, point ->
        if (acc.lastOrNull() == point) acc else acc + point
    }
}

/**
 * Runs the request and turns every non-cancellation outcome into a TripForFunApiResult, so callers
 * never see ordinary exceptions. It is inline and reified so the serializer for T can be resolved
 * at the call site.
 */
suspend inline fun <reified T> safeApiEnvelopeCall(
    call: suspend () -> HttpResponse,
): TripForFunApiResult<T> {
    return try {
        val response = call()
        // The body is read as text once, so both the envelope and the problem-details decode
        // attempts can reuse it.
        val rawBody = response.bodyAsText()
        // Any decode failure is caught in envelopeResult. The envelope is then null, and the
        // exception message is kept for the Serialization error.
        val envelopeResult = rawBody.runCatching {
            tripForFunNetworkJson.decodeFromString(
                TripForFunApiEnvelope.serializer(serializer<T>()),
                rawBody,
            )
        }
        val envelope = envelopeResult.getOrNull()
        // On a 2xx status, the branches are checked in order: an undecodable body, then an
        // explicit error, then data. An envelope with neither error nor data gives EmptyData.
        if (response.status.isSuccess()) {
            when {
                envelope == null -> {
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.Serialization(
                            statusCode = response.status.value,
                            endpoint = response.endpointLabel(),
                            bodySnippet = rawBody.toSafeApiBodySnippet(),
                            causeMessage = envelopeResult.exceptionOrNull()?.message,
                        )
                    )
                }

                envelope.error != null -> {
                    TripForFunApiResult.Failure(
                        envelope.error.toClientError(requestId = envelope.requestId)
                    )
                }

                envelope.data != null -> {
                    TripForFunApiResult.Success(
                        requestId = envelope.requestId,
                        data = envelope.data,
                        warnings = envelope.warnings,
                        partial = envelope.partial,
                    )
                }

                else -> {
                    TripForFunApiResult.Failure(TripForFunApiClientError.EmptyData)
                }
            }
        } else {
            // Problem details take priority over an envelope error on non-2xx responses. The
            // envelope's request id is still passed as a fallback when the body decoded as both.
            val problemDetails = rawBody.decodeProblemDetailsOrNull()
            when {
                problemDetails != null -> {
                    TripForFunApiResult.Failure(
                        problemDetails.toClientError(
                            fallbackStatusCode = response.status.value,
                            fallbackRequestId = envelope?.requestId,
                        )
                    )
                }

                envelope?.error != null -> {
                    TripForFunApiResult.Failure(
                        envelope.error.toClientError(
                            requestId = envelope.requestId,
                            statusCode = response.status.value,
                        )
                    )
                }

                else -> {
                    // With no structured body, a 408, 429 or any 5xx status is marked retryable.
                    // For example, 503 with an HTML body gives HttpStatus(503, retryable = true),
                    // with the redacted body snippet.
                    TripForFunApiResult.Failure(
                        TripForFunApiClientError.HttpStatus(
                            statusCode = response.status.value,
                            retryable = response.status.value == 408 ||
                                response.status.value == 429 ||
                                response.status.value in 500..599,
                            endpoint = response.endpointLabel(),
                            bodySnippet = rawBody.toSafeApiBodySnippet(),
                        )
                    )
                }
            }
        }
    } catch (throwable: CancellationException) {
        // Rethrown so coroutine cancellation spreads to the caller instead of becoming a Failure.
        throw throwable
    } catch (timeout: HttpRequestTimeoutException) {
        TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout)
    } catch (throwable: SerializationException) {
        TripForFunApiResult.Failure(
            TripForFunApiClientError.Serialization(
                causeMessage = throwable.message,
            )
        )
    } catch (throwable: Exception) {
        // If the coroutine was cancelled while this exception was being raised, ensureActive
        // throws here. That way a cancellation wrapped in another exception is not reported as
        // Unknown.
        coroutineContext.ensureActive()
        TripForFunApiResult.Failure(
            TripForFunApiClientError.Unknown(
                message = throwable.message,
            )
        )
    }
}

/**
 * These header names are written by applyTripForFunServerHeaders.
 */
private const val TRIPFORFUN_REQUEST_ID_HEADER = "X-Request-Id"

private const val TRIPFORFUN_IDEMPOTENCY_HEADER = "X-Idempotency-Key"

private const val TRIPFORFUN_USER_ID_HEADER = "X-User-Id"

/**
 * Each value is trimmed and appended only when non-blank. Because append is used, calling this
 * twice on one builder adds a second value for the same header.
 */
internal fun HttpRequestBuilder.applyTripForFunServerHeaders(
    requestId: String? = null,
    idempotencyKey: String? = null,
    accessToken: String? = null,
    userId: String? = null,
) {
    requestId?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?.let { id -> headers.append(TRIPFORFUN_REQUEST_ID_HEADER, id) }
    idempotencyKey?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?.let { key -> headers.append(TRIPFORFUN_IDEMPOTENCY_HEADER, key) }
    accessToken?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?.let { token -> headers.append(HttpHeaders.Authorization, "Bearer $token") }
    userId?.trim()
        ?.takeIf { value -> value.isNotBlank() }
        ?.let { currentUserId -> headers.append(TRIPFORFUN_USER_ID_HEADER, currentUserId) }
}

internal fun HttpRequestBuilder.applyJsonRequestHeaders(includeContentType: Boolean = false) {
    // application/problem+json is accepted too, so error bodies in problem-details form can come
    // back and be decoded by decodeProblemDetailsOrNull.
    headers.append(HttpHeaders.Accept, "application/json, application/problem+json")
    if (includeContentType) {
        headers.append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
    }
}

/**
 * Builds a label such as "GET /v1/feed?limit=20" from the request that produced this response. The
 * query part and its "?" are left out when the encoded query is blank.
 */
fun HttpResponse.endpointLabel(): String {
    val request = call.request
    val query = request.url.encodedQuery
        .takeIf { value -> value.isNotBlank() }
        ?.let { value -> "?$value" }
        .orEmpty()
    return "${request.method.value} ${request.url.encodedPath}$query"
}

private const val SERVER_DISCOVERY_CATEGORY_ALL = "all"

private const val SERVER_FEED_MAX_LIMIT = 50

private const val SERVER_FEED_PLACES_MAX_LIMIT = 100

private const val SERVER_POI_DEFAULT_RADIUS_METERS = 5_000

private const val SERVER_POI_MAX_RADIUS_METERS = 50_000

private const val SERVER_POI_DEFAULT_CORRIDOR_WIDTH_METERS = 1_000

private const val SERVER_POI_MAX_CORRIDOR_WIDTH_METERS = 20_000

private const val SERVER_POI_MAX_LIMIT = 200

private const val SERVER_ROUTE_COSTING_AUTO = "auto"

private const val SERVER_DESTINATION_SEARCH_DEFAULT_LIMIT = 8

private const val SERVER_DESTINATION_SEARCH_MAX_LIMIT = 20

private const val SERVER_USER_SYNC_MAX_PULL_LIMIT = 200

private const val SERVER_SOCIAL_MAX_LIMIT = 50

// Collapses whitespace and masks bearer tokens and token-like JSON fields.
fun String.toSafeApiBodySnippet(maxChars: Int = 420): String? {
    // Blank input gives null, so callers can omit the Body suffix altogether.
    val clean = trim()
        .takeIf { value -> value.isNotBlank() }
        ?: return null
    // Whitespace is collapsed and secrets are masked before truncating to maxChars. Any text that
    // is cut is already redacted, and the collapse lets more content fit in the limit.
    return clean
        .replace(Regex("\\s+"), " ")
        .replace(
            regex = Regex("Bearer\\s+[A-Za-z0-9._~+/=-]+"),
            replacement = "Bearer <redacted>",
        )
        .replace(
            regex = Regex(
                pattern = "\"(access_token|refresh_token|token|apikey|api_key)\"\\s*:\\s*\"[^\"]+\"",
                option = RegexOption.IGNORE_CASE,
            ),
            replacement = "\"$1\":\"<redacted>\"",
        )
        .take(maxChars)
}

/**
 * Maps an envelope error, taking field messages and the reason from its details when present. The
 * type is not set here, and statusCode stays null for 2xx envelope errors.
 */
fun TripForFunApiErrorDto.toClientError(
    requestId: String? = null,
    statusCode: Int? = null,
): TripForFunApiClientError.RemoteError {
    return TripForFunApiClientError.RemoteError(
        code = code,
        message = message,
        retryable = retryable,
        fields = details?.fields.orEmpty(),
        reason = details?.reason,
        requestId = requestId,
        statusCode = statusCode,
    )
}

/**
 * Returns null both when decoding fails and when the decoded object has none of the identity
 * fields. This keeps an envelope body, or {}, from being taken for a problem document.
 */
fun String.decodeProblemDetailsOrNull(): TripForFunProblemDetailsDto? {
    val element = runCatching {
        tripForFunNetworkJson.decodeFromString(
            TripForFunProblemDetailsDto.serializer(),
            this,
        )
    }.getOrNull()
    return element?.takeIf { value -> value.hasProblemIdentity() }
}

/**
 * True when at least one of type, title, status, detail or code is present and non-blank.
 */
fun TripForFunProblemDetailsDto.hasProblemIdentity(): Boolean {
    return !(
        type.isNullOrBlank() &&
            title.isNullOrBlank() &&
            status == null &&
            detail.isNullOrBlank() &&
            code.isNullOrBlank()
        )
}

fun TripForFunProblemDetailsDto.toClientError(
    fallbackStatusCode: Int,
    fallbackRequestId: String? = null,
): TripForFunApiClientError.RemoteError {
    // The status in the body wins over the HTTP status. The code then falls back to the status
    // table, so {"status":404} with no code gives NOT_FOUND.
    val statusCode = status ?: fallbackStatusCode
    val errorCode = code?.trim()?.takeIf { value -> value.isNotBlank() } ?: statusCode.toDefaultProblemCode()
    // The message falls back in order from detail to title to generic text that names the derived
    // code, so it is never blank.
    val apiMessage = detail?.trim()?.takeIf { value -> value.isNotBlank() }
        ?: title?.trim()?.takeIf { value -> value.isNotBlank() }
        ?: "TripForFun serverio klaida: $errorCode."
    return TripForFunApiClientError.RemoteError(
        code = errorCode,
        message = apiMessage,
        retryable = retryable ?: fallbackStatusCode.isRetryableHttpStatus(),
        fields = details.problemFields(),
        reason = details.problemReason(),
        type = type?.trim()?.takeIf { value -> value.isNotBlank() },
        requestId = requestId?.trim()?.takeIf { value -> value.isNotBlank() }
            ?: fallbackRequestId?.trim()?.takeIf { value -> value.isNotBlank() },
        details = details,
        statusCode = statusCode,
    )
}

/**
 * Branches are tested in order, so 503 gets its own code before the 5xx range. 502 gives
 * INTERNAL_ERROR, and any unlisted status such as 418 gives HTTP_418.
 */
fun Int.toDefaultProblemCode(): String {
    return when (this) {
        400, 422 -> "VALIDATION_ERROR"
        401 -> "UNAUTHORIZED"
        403 -> "FORBIDDEN"
        404 -> "NOT_FOUND"
        408 -> "REQUEST_TIMEOUT"
        409 -> "CONFLICT"
        429 -> "RATE_LIMITED"
        503 -> "SERVICE_UNAVAILABLE"
        in 500..599 -> "INTERNAL_ERROR"
        else -> "HTTP_$this"
    }
}

fun Int.isRetryableHttpStatus(): Boolean {
    return this == 408 || this == 429 || this in 500..599
}

/**
 * Reads details.fields as a map of field name to message. Keys are trimmed and blank keys or
 * values are dropped, so {"email":"required","age":18," ":"x"} gives {email=required, age=18}.
 * Anything other than an object gives an empty map.
 */
fun JsonElement?.problemFields(): Map<String, String> {
    val fieldsObject = (this as? JsonObject)?.get("fields") as? JsonObject ?: return emptyMap()
    return fieldsObject.entries
        .mapNotNull { (field, value) ->
            val cleanField = field.trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val cleanValue = value.problemStringValue()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            cleanField to cleanValue
        }
        .toMap()
}

fun JsonElement?.problemReason(): String? {
    return (this as? JsonObject)
        ?.get("reason")
        ?.problemStringValue()
        ?.takeIf { it.isNotBlank() }
}

/**
 * Strings come back without JSON quotes. A JSON null has no content and renders as "null", which
 * is turned into null; objects and arrays come back as their JSON text.
 */
private fun JsonElement.problemStringValue(): String? {
    (this as? JsonPrimitive)?.contentOrNull?.let { content -> return content }
    return toString().takeIf { value -> value != "null" }
}

/**
 * Drops only the entries where both key and message are blank, labels a blank key "field" and a
 * blank message "invalid", sorts by key, joins with "; " and cuts the text to maxChars. It returns
 * null when nothing is left.
 */
private fun Map<String, String>.toApiFieldDebugText(maxChars: Int = 360): String? {
    val text = entries
        .filterNot { (field, message) -> field.isBlank() && message.isBlank() }
        .sortedBy { (field, _) -> field }
        .joinToString(separator = "; ") { (field, message) ->
            "${field.ifBlank { "field" }}: ${message.ifBlank { "invalid" }}"
        }
        .takeIf { value -> value.isNotBlank() }
        ?: return null
    return text.take(maxChars)
}

/**
 * Appends each part only when it is non-null and non-blank. The body and cause come last,
 * unpunctuated, because they are already free text.
 */
private fun StringBuilder.appendApiDebugSuffix(
    endpoint: String?,
    bodySnippet: String?,
    causeMessage: String? = null,
) {
    endpoint?.takeIf { it.isNotBlank() }?.let { value ->
        append(" Endpoint: ")
        append(value)
        append(".")
    }
    bodySnippet?.takeIf { it.isNotBlank() }?.let { value ->
        append(" Body: ")
        append(value)
    }
    causeMessage?.takeIf { it.isNotBlank() }?.let { value ->
        append(" Cause: ")
        append(value)
    }
}
