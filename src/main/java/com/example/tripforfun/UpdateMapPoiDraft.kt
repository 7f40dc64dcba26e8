package com.example.tripforfun

import pro.respawn.flowmvi.dsl.intent

/**
 * Null clears the draft back to an empty one; hasUnsavedChanges is not touched here.
 */
fun TripEditorViewModel.updateMapPoiDraft(draft: PoiEditorDraft?) = intent {
    val state = EditorStateRef(this)
    state.value = state.value.copy(
        mapPoiDraft = draft ?: PoiEditorDraft(type = "Pramoga"),
    )
}
