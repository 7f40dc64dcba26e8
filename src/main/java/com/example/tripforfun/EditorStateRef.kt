package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.LambdaIntent

// ─── State accessor ────────────────────────────────────────────────────────

/**
 * Helper that gives access to the pipeline's current and new state via a
 * single [value] property (read = current state, write = update).
 */
internal class EditorStateRef(
    private val ctx: PipelineContext<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction>
) {
    var value: EditorUiState
        get() = ctx.states.value
        set(value) {
            // Retries until the swap succeeds, so the new value replaces whatever state is
            // current; a concurrent update is overwritten, not merged.
            while (!ctx.compareAndSet(ctx.states.value, value)) { /* retry CAS */ }
        }
}
