/*
 * Copies the state with the crash-report exporting flag set.
 */
package com.example.tripforfun

internal fun markExportStarted(task: ProfileUiState): ProfileUiState {
    return task.copy(
        isExportingCrashReport = true,
    )
}
