/*
 * State reducer that clears the feedback-submitting flag and leaves every other field unchanged.
 */
package com.example.tripforfun

class FeedbackSubmittingFinished :
    suspend (ProfileUiState) -> ProfileUiState {

    override suspend fun invoke(state: ProfileUiState): ProfileUiState {
        return state.copy(isSubmittingFeedback = false)
    }
}
