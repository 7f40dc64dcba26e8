/*
 * Holds a stored session row with its item and route-snapshot counts.
 */
package com.example.tripforfun

data class BuilderSessionSummaryRecord(
    val session: BuilderSessionEntity,
    val itemCount: Int,
    val routeSnapshotCount: Int
)
