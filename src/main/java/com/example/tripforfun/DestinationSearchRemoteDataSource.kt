/*
 * Suspending remote search contract; results come back wrapped in TripForFunApiResult instead of a
 * bare page.
 */
package com.example.tripforfun

interface DestinationSearchRemoteDataSource {
    suspend fun searchDestinations(request: DestinationSearchRequestDto): TripForFunApiResult<DestinationSearchPageDto>
}
