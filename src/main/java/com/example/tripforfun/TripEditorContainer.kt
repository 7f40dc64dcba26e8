/*
 * Holds the trip editor's state store, starting from a default EditorUiState. Intents are lambdas
 * that the store runs against itself. One-off actions such as toasts go to the UI. Any failure
 * inside the store goes to a recovery step, which resets the busy flags and sends a refresh-failed
 * toast.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.LambdaIntent
import pro.respawn.flowmvi.dsl.reduceLambdas
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.recover

class TripEditorContainer : Container<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction> {
    override val store: Store<EditorUiState, LambdaIntent<EditorUiState, TripEditorAction>, TripEditorAction> =
        store(EditorUiState()) {
            configure {
                name = "TripEditorStore"
                // Debug mode follows the build type, so store debugging is off in release builds.
                debuggable = BuildConfig.DEBUG
            }
            recover {
                // Clear the in-progress flags so the editor does not stay stuck after a failure
                updateState {
                    copy(
                        isLoading = false,
                        isSaving = false,
                        isSnappingToRoad = false,
                    )
                }
                // The failure is reported as a one-off action rather than stored in state, so the
                // toast does not show again when state is re-read.
                action(TripEditorAction.ShowToast(TripEditorMessage.RefreshFailed))
                // Returning null from recover marks the exception as handled, so the store keeps
                // running instead of rethrowing it.
                null
            }
            // Each intent is a lambda run against the store, so no central when over intent types
            // is needed.
            reduceLambdas()
        }
}
