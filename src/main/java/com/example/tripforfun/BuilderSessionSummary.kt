/*
 * Pairs a domain session with its item count and whether a route snapshot exists.
 */
package com.example.tripforfun

data class BuilderSessionSummary(
    val session: BuilderSession,
    val itemCount: Int,
    val hasRouteSnapshot: Boolean
)
