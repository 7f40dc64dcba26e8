/*
 * Exception that carries a TripForFunApiClientError and uses the error's display message as its
 * own message.
 */
package com.example.tripforfun

internal class TripForFunApiException(
    val clientError: TripForFunApiClientError,
) : Exception(clientError.toDisplayMessage())
