package com.example.tripforfun

/**
 * Only createPlanDraft must be implemented; the job methods fail unless overridden.
 */
interface PlanDraftRemoteDataSource {
    suspend fun createPlanDraft(
        request: PlanDraftRequestDto
    ): TripForFunApiResult<PlanDraftResponseDto>

    /**
     * Submits an async plan-draft job. By default this reports the endpoint as unsupported.
     */
    suspend fun submitPlanDraftJob(
        request: PlanDraftRequestDto
    ): TripForFunApiResult<PlanDraftJobStatusDto> {
        // Reported as a Failure, not thrown, so callers handle unsupported async like any other
        // client error.
        return TripForFunApiResult.Failure(
            TripForFunApiClientError.Unknown(
                message = "Async plan-draft job endpoint is not implemented by this data source."
            )
        )
    }

    /**
     * Polls an async plan-draft job. By default this reports the endpoint as unsupported.
     */
    suspend fun getPlanDraftJob(
        jobId: String,
        clientRequestId: String
    ): TripForFunApiResult<PlanDraftJobStatusDto> {
        return TripForFunApiResult.Failure(
            TripForFunApiClientError.Unknown(
                message = "Async plan-draft job polling endpoint is not implemented by this data source."
            )
        )
    }
}
