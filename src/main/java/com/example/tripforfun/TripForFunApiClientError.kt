/*
 * Models the failures an API client can report as a sealed set of variants, so a `when` over them
 * can be exhaustive. Each variant carries whatever context its failure has.
 */
package com.example.tripforfun

import kotlinx.serialization.json.JsonElement

sealed interface TripForFunApiClientError {
    /**
     * Unlike most variants, this one requires a code, message and retryable flag, while its other
     * context defaults to empty or null.
     */
    data class RemoteError(
        val code: String,
        val message: String,
        val retryable: Boolean,
        val fields: Map<String, String> = emptyMap(),
        val reason: String? = null,
        val type: String? = null,
        val requestId: String? = null,
        val details: JsonElement? = null,
        val statusCode: Int? = null,
    ) : TripForFunApiClientError

    /**
     * Every field is optional, so a parse failure can be reported even with no status or body.
     */
    data class Serialization(
        val statusCode: Int? = null,
        val endpoint: String? = null,
        val bodySnippet: String? = null,
        val causeMessage: String? = null,
    ) : TripForFunApiClientError
    data class NetworkUnavailable(val message: String? = null) : TripForFunApiClientError
    data object RequestTimeout : TripForFunApiClientError
    data class HttpStatus(
        val statusCode: Int,
        val retryable: Boolean,
        val endpoint: String? = null,
        val bodySnippet: String? = null,
    ) : TripForFunApiClientError
    data object EmptyData : TripForFunApiClientError
    data object MissingBaseUrl : TripForFunApiClientError
    data class Unknown(val message: String?) : TripForFunApiClientError
}
