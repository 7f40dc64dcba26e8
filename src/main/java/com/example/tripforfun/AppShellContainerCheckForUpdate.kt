/*
 * Runs one update check in the shell store: it finds the signing lineage, narrows the channel
 * preference to the installed channel, fetches on the IO dispatcher, reports any failure, then
 * folds the result into state.
 */
package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.runUpdateCheck(
    knownSigningLineage: AppSigningLineage?,
    preference: UpdateChannelPreference,
    appContext: Context,
) {
    // A lineage passed in is reused, and only a null one is loaded on the IO dispatcher.
    val signingLineage = knownSigningLineage ?: withContext(Dispatchers.IO) {
        loadSigningLineage(appContext)
    }
    // Both the fetch and the stored state use this coerced preference, not the raw one.
    val safePreference = preference.coerceForInstalledChannel(signingLineage.releaseChannel)
    val updateResult = withContext(Dispatchers.IO) {
        fetchUpdateResult(
            appContext = appContext,
            safePreference = safePreference,
            signingLineage = signingLineage,
        )
    }
    // A failed Result is sent as a warning diagnostic, and the state update below still runs.
    updateResult.exceptionOrNull()?.let { error ->
        AppNonfatalDiagnosticsReporter.report(
            context = appContext,
            category = "app_update_check_failed",
            screen = "app_shell",
            message = "App update check failed.",
            throwable = error,
            metadata = mapOf(
                "updateChannelPreference" to safePreference.name,
                "installedReleaseChannel" to signingLineage.releaseChannel.name,
            ),
            severity = "warning",
        )
    }
    updateState {
        applyUpdateCheck(signingLineage, updateResult, safePreference)
    }
}
