/*
 * Returns a copy of the state with crash-report exporting cleared.
 */
package com.example.tripforfun

internal fun markExportFinished(phone: ProfileUiState): ProfileUiState {
    return phone.copy(
        isExportingCrashReport = false,
    )
}
