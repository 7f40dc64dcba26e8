/*
 * Suspending contract that syncs a profile with an optional client request id and returns the
 * response wrapped in a TripForFunApiResult.
 */
package com.example.tripforfun

interface ServerProfileRemoteDataSource {
    suspend fun syncProfile(
        request: ServerSyncProfileRequestDto,
        clientRequestId: String? = null
    ): TripForFunApiResult<ServerSyncProfileResponseDto>
}
