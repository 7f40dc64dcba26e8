/*
 * Declares suspending calls that send a diagnostic report or feedback, each returning a
 * result-wrapped report response.
 */
package com.example.tripforfun

interface ServerDiagnosticsRemoteDataSource {
    suspend fun submitDiagnosticReport(
        request: ServerDiagnosticReportRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerDiagnosticReportResponseDto>

    /**
     * Feedback shares the diagnostic report response type and the optional clientRequestId.
     */
    suspend fun submitFeedback(
        request: ServerFeedbackRequestDto,
        clientRequestId: String? = null,
    ): TripForFunApiResult<ServerDiagnosticReportResponseDto>
}
