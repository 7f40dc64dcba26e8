/*
 * Deletes this editor's trip locally and returns the repository's sync summary.
 */
package com.example.tripforfun

internal suspend fun TripEditorViewModel.deleteTripLocal(): UserSyncLocalSummary {
    return userDataSyncLocalRepository.deleteTripForPrivateSync(tripId)
}
