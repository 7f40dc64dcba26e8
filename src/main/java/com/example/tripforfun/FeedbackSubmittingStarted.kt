/*
 * State reducer that sets the feedback-submitting flag and clears any earlier error message.
 */
package com.example.tripforfun

class FeedbackSubmittingStarted :
    suspend (ProfileUiState) -> ProfileUiState {

    override suspend fun invoke(state: ProfileUiState): ProfileUiState {
        return state.copy(isSubmittingFeedback = true, errorMessage = null)
    }
}
