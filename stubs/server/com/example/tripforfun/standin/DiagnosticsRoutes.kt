// Stand-in for the app's backend diagnostics endpoints (POST /v1/diagnostics/reports, POST /v1/feedback), run on this
// machine for tests and the start command: keeps each report once per clientReportId, readable through StandInState.
package com.example.tripforfun.standin

import com.example.tripforfun.ServerDiagnosticReportRequestDto
import com.example.tripforfun.ServerDiagnosticReportResponseDto
import com.example.tripforfun.ServerFeedbackRequestDto

internal fun StandInRoutes.diagnosticsRoutes() {
    route("POST", "/v1/diagnostics/reports") { call ->
        val (received, duplicate) = call.state.receiveReport(call.readJson<ServerDiagnosticReportRequestDto>(), call.signedInUser()?.id)
        call.respondEnvelope(ServerDiagnosticReportResponseDto(received.reportId, duplicate, received.receivedAt.toString()))
    }

    route("POST", "/v1/feedback") { call ->
        val (received, duplicate) = call.state.receiveFeedback(call.readJson<ServerFeedbackRequestDto>(), call.signedInUser()?.id)
        call.respondEnvelope(ServerDiagnosticReportResponseDto(received.reportId, duplicate, received.receivedAt.toString()))
    }
}
