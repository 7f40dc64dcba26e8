package com.example.tripforfun

/** Paso 1 — marca la hoja de comentarios como cargando más y limpia el mensaje anterior. */
internal class LoadMoreCommentsSetLoading {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // Stays null when no sheet is open, so nothing is marked loading.
        val updated = state.commentsSheet?.copy(isLoadingMore = true, errorMessage = null)

        return state.copy(commentsSheet = updated)
    }
}
