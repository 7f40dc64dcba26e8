/*
 * Pairs delete access, which needs a user id, with permission: own trip and not already deleting.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.deleteConfirmAccess(): Pair<Boolean, Boolean> {
    val canAccessDelete = currentUserId != null
    val canDelete = isOwnTrip && !isDeleting
    return canAccessDelete to canDelete
}
