/*
 * Summary of one saved session, including whether it has a route snapshot.
 */
package com.example.tripforfun

data class TripArchitectSavedDraftUi(
    val sessionId: String,
    val title: String,
    val updatedAt: Long,
    val itemCount: Int,
    val hasRouteSnapshot: Boolean,
)
