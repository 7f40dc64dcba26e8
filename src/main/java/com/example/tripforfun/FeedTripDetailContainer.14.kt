package com.example.tripforfun

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class FeedTripDetailContainer(
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? = null,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {
    private val lastDiagnosticAtByKey = mutableMapOf<String, Long>()

    // Sends each distinct failure (surface, error class, message, operation) at most once every
    // ten minutes unless forced; the report itself runs on the IO dispatcher.
    private fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.reportFeedTripDetailFailure(
        surface: FeedTripDetailDiagnosticsSurface,
        throwable: Throwable? = null,
        metadata: Map<String, String> = emptyMap(),
        forceSend: Boolean = false,
    ) {
        // Without a data source, nothing is recorded in the throttle map either.
        val dataSource = diagnosticsDataSource ?: return
        val now = System.currentTimeMillis()
        val problem = throwable?.tripForFunDiagnosticProblemOrNull()
        val typedError = throwable?.tripForFunApiClientErrorOrNull()
        // Precedence: the problem code, then the typed error kind, then the exception class name.
        // "Unknown" is used only when there is no throwable.
        val errorClass = problem?.code ?: typedError?.let(TripForFunApiClientError::diagnosticKind) ?: throwable?.javaClass?.simpleName ?: "Unknown"
        val errorMessage = problem?.safeSummary()?.take(180) ?: typedError?.safeDiagnosticSummary()?.take(180) ?: throwable?.safeTripForFunDiagnosticSummary()?.take(180).orEmpty()
        // Messages are cut to 180 characters, so failures that differ only after that point share
        // one key.
        val key = listOf(surface.category, errorClass, errorMessage, metadata["operation"].orEmpty()).joinToString("|")
        // An unseen key falls back to 0, so its first occurrence always passes the window check.
        val lastDiagnosticAt = lastDiagnosticAtByKey[key] ?: 0L
        // 600_000 ms is ten minutes, so a repeat after nine minutes is dropped.
        if (!forceSend && now - lastDiagnosticAt < 600_000L) {
            return
        }
        // The timestamp is stored before the send is launched, so a failed send still suppresses
        // repeats of that key for the next ten minutes. A forced send also restarts the window.
        lastDiagnosticAtByKey[key] = now
        launch(Dispatchers.IO) {
            runCatching {
                dataSource.sendClientDiagnostic(
                    ClientDiagnosticReportRequest(
                        category = surface.category,
                        severity = ClientDiagnosticSeverity.Error,
                        surface = ClientDiagnosticSurface.Feed,
                        errorClass = errorClass,
                        safeMessage = errorMessage.ifBlank { METADATA_UNKNOWN },
                        clientTag = surface.clientTag,
                        metadata = metadata + mapOf(
                            "flow" to "feed_trip_detail",
                            "occurredAtEpochMs" to now.toString(),
                        ),
                    ),
                )
            }.onFailure { reportError ->
                if (reportError is CancellationException) throw reportError
                Log.w(
                    TAG,
                    buildString {
                        append("Could not persist trusted Feed trip detail diagnostic category=")
                        append(surface.category)
                        append(" errorClass=")
                        append(errorClass)
                        reportError.safeTripForFunDiagnosticSummary()?.let { safeReportError ->
                            append(" reportError=")
                            append(safeReportError)
                        }
                        append('.')
                    },
                )
            }
        }
    }
}
