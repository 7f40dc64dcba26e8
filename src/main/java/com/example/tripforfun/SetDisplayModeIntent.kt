package com.example.tripforfun

/**
 * Switches the display mode, marks the edit unsaved and rebuilds the live preview.
 */
internal suspend fun TripEditorPipeline.setDisplayModeIntent(mode: DisplayMode) {
    updateEditorState {
        copy(
            displayMode = mode,
            hasUnsavedChanges = true,
        )
    }
    recalcLivePreview()
}
