/*
 * Declares a suspending corridor POI search that returns a wrapped page; the client request ID is
 * optional.
 */
package com.example.tripforfun

interface RouteCorridorPOIDiscoveryRemoteDataSource {
    suspend fun searchPoisAlongRoute(
        request: RouteCorridorPOIDiscoveryRequestDto,
        clientRequestId: String? = null
    ): TripForFunApiResult<POIDiscoveryPageDto>
}
