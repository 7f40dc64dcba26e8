/*
 * Map-ready view of an active session: titles, active stage index and route points.
 */
package com.example.tripforfun

data class ActiveRouteExecutionMapSnapshot(
    val title: String,
    val activeStageTitle: String?,
    val plannedRoutePoints: List<GeoPoint>,
    val activeStageIndex: Int,
)
