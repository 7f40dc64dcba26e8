/*
 * Builds diagnostic problem records for TripForFun failures and renders them as either a short
 * summary line or a flat, bounded string map. The factory functions normalize the code before a
 * record exists, and the exception factory wraps that record so it can travel through throws. The
 * Throwable extensions walk the cause chain to find the first record, either carried directly or
 * derived from an API client error. The client-error mapping gives each error variant a fixed
 * code, source and title. It copies only non-blank optional values into details.
 */
package com.example.tripforfun

data class TripForFunDiagnosticProblem(
    val type: String,
    val title: String,
    val status: Int? = null,
    val detail: String,
    val code: String,
    val requestId: String? = null,
    val retryable: Boolean = false,
    val source: String,
    val details: Map<String, String> = emptyMap()
) {
    /**
     * Only the normalized code, status and non-blank request id go into the summary; title, detail
     * and details are never included. For example, code "http 503" with status 503 gives
     * "TripForFun problem: HTTP_503 status=503".
     */
    fun safeSummary(): String = buildString {
        append("TripForFun problem: ")
        append(code.normalizedProblemCode())
        status?.let { append(" status=").append(it) }
        requestId?.takeIf { it.isNotBlank() }?.let { append(" requestId=").append(it) }
    }

    /**
     * Every free-text value is cut to a fixed length, and details are sorted by key, so the same
     * problem always yields the same bounded map.
     */
    fun toDiagnosticMetadata(): Map<String, String> = buildMap {
        put("problemSource", source.take(80))
        put("problemType", type.take(180))
        put("problemCode", code.normalizedProblemCode())
        status?.let { put("problemStatus", it.toString()) }
        requestId?.trim()?.takeIf { it.isNotBlank() }?.let { put("problemRequestId", it.take(96)) }
        put("problemRetryable", retryable.toString())
        // Lists every non-blank key, even one whose value is blank, as a comma-joined string
        // capped at 180 characters. The entry is left out entirely when no key qualifies.
        details.keys
            .filter { it.isNotBlank() }
            .sorted()
            .takeIf { keys -> keys.isNotEmpty() }
            ?.joinToString(",")
            ?.take(180)
            ?.let { put("problemDetailKeys", it) }
        // Only the first 12 entries in key order with both key and value non-blank are copied.
        // Keys are sanitized, so two keys that sanitize to the same text collide, and the later
        // one in sort order replaces the earlier.
        details
            .entries
            .asSequence()
            .filter { (key, value) -> key.isNotBlank() && value.isNotBlank() }
            .sortedBy { it.key }
            .take(12)
            .forEach { (key, value) ->
                put("problemDetail.${key.toMetadataKey()}", value.take(180))
            }
    }
}


/**
 * The code is normalized here, so every record built through this function holds a normalized
 * code. The default type normalizes the raw code itself and therefore matches.
 */
fun tripForFunProblem(
    code: String,
    source: String,
    title: String,
    detail: String,
    retryable: Boolean = false,
    status: Int? = null,
    type: String = defaultTripForFunProblemType(code),
    requestId: String? = null,
    details: Map<String, String> = emptyMap(),
): TripForFunDiagnosticProblem =
    TripForFunDiagnosticProblem(
        type = type,
        title = title,
        status = status,
        detail = detail,
        code = code.normalizedProblemCode(),
        requestId = requestId,
        retryable = retryable,
        source = source,
        details = details,
    )

/**
 * Builds the record through tripForFunProblem so the same normalization applies, and keeps the
 * given cause for chained lookup.
 */
fun tripForFunProblemException(
    code: String,
    source: String,
    title: String,
    detail: String,
    retryable: Boolean = false,
    status: Int? = null,
    type: String = defaultTripForFunProblemType(code),
    requestId: String? = null,
    details: Map<String, String> = emptyMap(),
    cause: Throwable? = null,
): TripForFunProblemException =
    TripForFunProblemException(
        problem = tripForFunProblem(
            code = code,
            source = source,
            title = title,
            detail = detail,
            retryable = retryable,
            status = status,
            type = type,
            requestId = requestId,
            details = details,
        ),
        cause = cause,
    )

/**
 * Walks from this throwable through each cause until the chain ends, and returns the first match.
 * An outer TripForFunProblemException therefore wins over an API exception nested inside it.
 */
fun Throwable.tripForFunDiagnosticProblemOrNull(): TripForFunDiagnosticProblem? =
    generateSequence(this) { it.cause }
        .mapNotNull { throwable ->
            when (throwable) {
                is TripForFunProblemException -> throwable.problem
                is TripForFunApiException -> throwable.clientError.toDiagnosticProblem()
                else -> null
            }
        }
        .firstOrNull()

/**
 * Client-error metadata is added second, so any key it shares with the problem metadata overwrites
 * the problem's value.
 */
fun Throwable.toTripForFunDiagnosticMetadata(): Map<String, String> = buildMap {
    tripForFunDiagnosticProblemOrNull()?.let { problem ->
        putAll(problem.toDiagnosticMetadata())
    }

    tripForFunApiClientErrorOrNull()?.let { clientError ->
        putAll(clientError.toDiagnosticMetadata())
    }
}

/**
 * Falls back, in order, to a non-blank fallback, the non-blank simple class name, and finally a
 * fixed text.
 */
fun Throwable.safeTripForFunDiagnosticSummary(fallback: String? = null): String {
    tripForFunDiagnosticProblemOrNull()
        ?.safeSummary()
        ?.let { return it }

    return fallback
        ?.takeIf { value -> value.isNotBlank() }
        ?: this::class.simpleName?.takeIf { value -> value.isNotBlank() }
        ?: "Unknown error"
}

/**
 * Every branch sets source to "tripforfun-api". Only the HttpStatus and RemoteError branches take
 * retryable from the error; the others fix it.
 */
fun TripForFunApiClientError.toDiagnosticProblem(): TripForFunDiagnosticProblem =
    when (this) {
        TripForFunApiClientError.MissingBaseUrl ->
            tripForFunProblem(
                code = "MISSING_BASE_URL",
                source = "tripforfun-api",
                title = "TripForFun API base URL is missing.",
                detail = "The app has no configured TripForFun API base URL.",
            )

        TripForFunApiClientError.RequestTimeout ->
            tripForFunProblem(
                code = "REQUEST_TIMEOUT",
                source = "tripforfun-api",
                title = "TripForFun API request timed out.",
                detail = "The TripForFun API request did not complete in time.",
                retryable = true,
            )

        is TripForFunApiClientError.NetworkUnavailable ->
            tripForFunProblem(
                code = "NETWORK_UNAVAILABLE",
                source = "tripforfun-api",
                title = "TripForFun API network unavailable.",
                detail = "The app could not connect to the TripForFun API.",
                retryable = true,
                details = buildMap {
                    // With a blank or null message, details stays empty, so no detail keys reach
                    // the metadata.
                    message?.takeIf { value -> value.isNotBlank() }?.let { value -> put("cause", value) }
                },
            )

        is TripForFunApiClientError.HttpStatus ->
            tripForFunProblem(
                code = stableDiagnosticCode(),
                source = "tripforfun-api",
                title = "TripForFun API HTTP error.",
                detail = "The TripForFun API returned a non-success HTTP status.",
                retryable = retryable,
                status = statusCode,
                details = buildMap {
                    endpoint?.takeIf { value -> value.isNotBlank() }?.let { value -> put("endpoint", value) }
                },
            )

        is TripForFunApiClientError.Serialization ->
            tripForFunProblem(
                code = "SERVER_RESPONSE_INVALID",
                source = "tripforfun-api",
                title = "TripForFun API response format is invalid.",
                detail = "The app could not decode the TripForFun API response.",
                retryable = true,
                status = statusCode,
                details = buildMap {
                    // Endpoint and cause are added separately, so either one can appear without
                    // the other.
                    endpoint?.takeIf { value -> value.isNotBlank() }?.let { value -> put("endpoint", value) }
                    causeMessage?.takeIf { value -> value.isNotBlank() }?.let { value -> put("cause", value) }
                },
            )

        // Marked retryable even though the response was well formed and carried no data.
        TripForFunApiClientError.EmptyData ->
            tripForFunProblem(
                code = "EMPTY_SERVER_RESPONSE",
                source = "tripforfun-api",
                title = "TripForFun API response data is empty.",
                detail = "The TripForFun API returned a success envelope without data.",
                retryable = true,
            )

        is TripForFunApiClientError.RemoteError ->
            tripForFunProblem(
                code = stableDiagnosticCode(),
                source = "tripforfun-api",
                title = code.ifBlank { "Remote error" },
                detail = message.ifBlank { "The TripForFun API returned a Problem Details error." },
                retryable = retryable,
                status = statusCode,
                type = type?.takeIf { value -> value.isNotBlank() } ?: defaultTripForFunProblemType(code),
                requestId = requestId,
                details = buildMap {
                    // Blank titles and details fall back to fixed texts, and a blank type falls
                    // back to the type derived from the code.
                    reason?.takeIf { value -> value.isNotBlank() }?.let { value -> put("reason", value) }
                    // Only the field names are recorded, sorted and comma-joined; field values are
                    // not carried into the problem.
                    fields.keys
                        .filter { key -> key.isNotBlank() }
                        .sorted()
                        .takeIf { keys -> keys.isNotEmpty() }
                        ?.let { keys -> put("fields", keys.joinToString(",")) }
                },
            )

        is TripForFunApiClientError.Unknown ->
            tripForFunProblem(
                code = "UNKNOWN",
                source = "tripforfun-api",
                title = "Unknown TripForFun API error.",
                detail = "The app hit an unknown TripForFun API error.",
                retryable = true,
                details = buildMap {
                    message?.takeIf { value -> value.isNotBlank() }?.let { value -> put("cause", value) }
                },
            )
    }

/**
 * Derived from the normalized code. For example, "empty server response" becomes
 * "EMPTY_SERVER_RESPONSE", then the slug "empty-server-response", appended to the base.
 */
fun defaultTripForFunProblemType(code: String): String =
    "$APP_PROBLEM_TYPE_BASE${code.toProblemSlug()}"

private fun String.toProblemSlug(): String =
    normalizedProblemCode().lowercase().replace('_', '-')

/**
 * Uppercasing before the replacement keeps letters intact, while any run of other characters
 * becomes one underscore. For example, " http-503 error " gives "HTTP_503_ERROR". Input made only
 * of symbols, such as "--", trims to empty and yields "UNKNOWN".
 */
internal fun String.normalizedProblemCode(): String =
    this
        .trim()
        .uppercase()
        .replace(Regex("[^A-Z0-9]+"), "_")
        .trim('_')
        .ifBlank { "UNKNOWN" }

/**
 * Unlike the code normalizer, this keeps letter case and maps each character on its own. For
 * example, "user id!" becomes "user_id_", then "user_id". The cut to 48 happens after trimming, so
 * a result can still end with an underscore.
 */
internal fun String.toMetadataKey(): String =
    trim()
        .map { char -> if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9') char else '_' }
        .joinToString(separator = "")
        .trim('_')
        .take(48)
        .ifBlank { "value" }

/**
 * Ends with a slash so the slug is appended directly to form the type.
 */
private const val APP_PROBLEM_TYPE_BASE = "https://app.journeys.example/problems/"
