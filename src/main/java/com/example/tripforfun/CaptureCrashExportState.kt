/*
 * Copies the state's crash-export flag into a caller-owned boolean reference.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun captureCrashExportState(task: ProfileUiState, alreadyExporting: Ref.BooleanRef) {
    alreadyExporting.element = task.isExportingCrashReport
}
