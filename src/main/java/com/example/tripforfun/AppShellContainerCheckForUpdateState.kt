/*
 * Folds one update-check outcome into a state copy, keeping the fetched info, the coerced
 * preference and the installed channel.
 */
package com.example.tripforfun

internal fun AppShellUiState.applyUpdateCheck(
    signingLineage: AppSigningLineage,
    updateResult: Result<AppVersionInfo?>,
    safePreference: UpdateChannelPreference,
): AppShellUiState {
    val releaseChannel = signingLineage.releaseChannel
    return copy(
        updateInfo = updateResult.getOrNull(),
        updateChannelPreference = safePreference,
        installedReleaseChannel = releaseChannel,
        updateError =
            if (updateResult.isFailure && safePreference != UpdateChannelPreference.AUTOMATIC) {
                AppShellMessage.UpdateCheckFailed
            } else {
                null
            },
    )
}
