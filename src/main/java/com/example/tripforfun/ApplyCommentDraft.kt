/*
 * Stores the typed draft on the comments sheet; with no sheet open, it stays null and the draft is
 * dropped.
 */
package com.example.tripforfun

internal fun applyCommentDraft(state: SharedFeedUiState, intent: SharedFeedIntent.UpdateCommentDraft): SharedFeedUiState =
    state.copy(commentsSheet = state.commentsSheet?.copy(draft = intent.value))
