/*
 * Declares the suspending remote calls that start and advance a route execution session; each
 * takes its own request DTO and returns the updated session wrapped in a TripForFunApiResult.
 */
package com.example.tripforfun

interface RouteExecutionRemoteDataSource {
    suspend fun start(
        request: StartRouteExecutionRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto>

    suspend fun updateStage(
        request: UpdateStageProgressRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto>

    suspend fun applyScheduleRepair(
        request: ApplyScheduleRepairRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto>

    suspend fun continueFromCurrentLocation(
        request: ContinueFromCurrentLocationRequestDto,
    ): TripForFunApiResult<RouteExecutionSessionDto>
}
