/*
 * Lists the three workspace tabs the planner can switch between.
 */
package com.example.tripforfun

enum class TripArchitectWorkspaceTab {
    EXPLORE,
    PLAN,
    ROUTE
}
