/*
 * Declares the suspending server calls for publishing a trip and fetching a trip's public detail,
 * each returning a TripForFunApiResult.
 */
package com.example.tripforfun

interface ServerTripRemoteDataSource {
    suspend fun publishTrip(
        tripId: String,
        request: ServerPublishTripRequestDto,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerPublishTripResponseDto>

    suspend fun getPublicTripDetail(
        tripId: String,
        clientRequestId: String? = null
    ): TripForFunApiResult<RemoteTrip>
}
