/*
 * Loads stored update settings into state: the preference as passed, without the coercion
 * runUpdateCheck applies, the launch auto-check flag, and the lineage's channel.
 */
package com.example.tripforfun

internal fun AppShellUiState.withUpdatePreferences(
    signingLineage: AppSigningLineage,
    channelPreference: UpdateChannelPreference,
    autoCheckEnabled: Boolean,
): AppShellUiState {
    val releaseChannel = signingLineage.releaseChannel
    return copy(
        updateChannelPreference = channelPreference,
        installedReleaseChannel = releaseChannel,
        autoUpdateCheckOnLaunchEnabled = autoCheckEnabled,
    )
}
