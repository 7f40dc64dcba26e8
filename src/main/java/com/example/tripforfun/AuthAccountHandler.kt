package com.example.tripforfun

import android.content.Context
import pro.respawn.flowmvi.api.PipelineContext

// Updates the shell state for an account change; signed-in accounts also trigger an immediate sync and the profile gate.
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
    // Sync and gate run after the state update, signed-in only.
    if (authenticated) {
        TripSyncScheduler.requestImmediateSync(appContext)
        with(container) { context.loadProfileGate() }
    }
}
