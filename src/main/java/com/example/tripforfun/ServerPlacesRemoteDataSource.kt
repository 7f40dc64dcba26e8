/*
 * Suspending remote contract for feed places: list pages, fetch one place's detail, publish a
 * place; each returns TripForFunApiResult.
 */
package com.example.tripforfun

interface ServerPlacesRemoteDataSource {
    /**
     * Calling with no argument sends a default-constructed request.
     */
    suspend fun listFeedPlaces(
        request: ServerFeedPlacesRequestDto = ServerFeedPlacesRequestDto(),
    ): TripForFunApiResult<ServerFeedPlacesPageDto>

    suspend fun getFeedPlaceDetail(
        placeId: String,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerFeedPlaceDetailDto>

    /**
     * Unlike the request, clientRequestId may be omitted.
     */
    suspend fun publishPlace(
        request: ServerPublishPlaceRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerPublishPlaceResponseDto>
}
