package com.example.tripforfun

import android.content.Context
import pro.respawn.flowmvi.api.PipelineContext

// Updates the shell state for an account change; a newly signed-in user also triggers an immediate sync and the profile gate.
internal suspend fun handleAuthAccount(
    account: AuthAccountSnapshot,
    context: PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>,
    container: AppShellContainer,
    appContext: Context,
) {
    // Initializing snapshots only set the flag, skipping user fields, sync and the profile gate.
    if (account.isInitializing) {
        context.updateState(initializingStateUpdate)
        return
    }
    val authenticated = account.isAuthenticated
    context.updateState(authenticatedStateUpdate(authenticated, account))
    // Sync and gate run after the state update, while the profile check is due: for a newly signed-in
    // user, or again when a newer snapshot cancelled the run before it finished.
    var checkingProfile = false
    context.withState { checkingProfile = isCheckingProfile }
    if (checkingProfile) {
        TripSyncScheduler.requestImmediateSync(appContext)
        with(container) { context.loadProfileGate() }
    }
}
