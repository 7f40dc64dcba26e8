/*
 * Hands the state's update info, which may be null, to a callback.
 */
package com.example.tripforfun

internal fun updateInfoCapture(
    onInfo: (AppVersionInfo?) -> Unit,
): suspend (AppShellUiState) -> Unit =
    {
        onInfo(it.updateInfo)
    }
