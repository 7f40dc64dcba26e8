/*
 * Passes the state's installed release channel to a callback without changing the state.
 */
package com.example.tripforfun

internal fun installedReleaseChannelReader(
    installedReleaseChannel: (ReleaseChannel) -> Unit,
): suspend (AppShellUiState) -> Unit = { state -> installedReleaseChannel(state.installedReleaseChannel) }
