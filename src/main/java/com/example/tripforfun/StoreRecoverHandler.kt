/*
 * Turns an exception from the store pipeline into a state change; the exception's type is never
 * inspected.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

/** Shows the error state and swallows the exception. */
internal class StoreRecoverHandler :
    suspend (
        PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>,
        Exception,
    ) -> Exception? {
    override suspend fun invoke(
        context: PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>,
        e: Exception,
    ): Exception? {
        // Ends any running download or name save and sets StateError.
        context.updateState(StoreStateErrorLambda())
        return null
    }
}
