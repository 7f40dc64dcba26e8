/*
 * Saves a partial candidate set through the repository, which also selects its first candidate,
 * then hands the saved result to the callback.
 */
package com.example.tripforfun

private suspend fun savePartialCandidates(
    repository: TripArchitectPlanningRepository,
    sessionId: String,
    partial: GeneratedTripArchitectCandidates,
    onPartialResult: suspend (TripArchitectPlanningResult) -> Unit,
) {
    onPartialResult(repository.saveGeneratedCandidates(sessionId, partial))
}
