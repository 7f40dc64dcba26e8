/*
 * Contract for remote route calculation and leg rerouting; both suspend, take an optional client
 * request id and return a TripForFunApiResult.
 */
package com.example.tripforfun

interface RouteCalculationRemoteDataSource {
    suspend fun calculateRoute(
        request: RouteCalculationRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<RouteCalculationResponseDto>

    /**
     * Unless overridden, rerouting fails with MissingBaseUrl without any call.
     */
    suspend fun rerouteLeg(
        request: LegRerouteRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<LegRerouteResponseDto> =
        TripForFunApiResult.Failure(TripForFunApiClientError.MissingBaseUrl)
}
