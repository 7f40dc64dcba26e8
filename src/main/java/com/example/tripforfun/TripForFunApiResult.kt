/*
 * Outcome of an API call. Success holds the request id, the data, any warnings and a partial flag.
 * Failure holds only a client error and is typed as Nothing, so it fits a result of any data type.
 */
package com.example.tripforfun

sealed interface TripForFunApiResult<out T> {
    data class Success<T>(
        val requestId: String,
        val data: T,
        val warnings: List<String> = emptyList(),
        val partial: Boolean = false,
    ) : TripForFunApiResult<T>

    data class Failure(
        val error: TripForFunApiClientError,
    ) : TripForFunApiResult<Nothing>
}
