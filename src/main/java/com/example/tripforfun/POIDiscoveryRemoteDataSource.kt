/*
 * Runs a POI search request and returns a page wrapped in TripForFunApiResult.
 */
package com.example.tripforfun

interface POIDiscoveryRemoteDataSource {
    suspend fun searchPois(request: POIDiscoveryRequestDto): TripForFunApiResult<POIDiscoveryPageDto>
}
