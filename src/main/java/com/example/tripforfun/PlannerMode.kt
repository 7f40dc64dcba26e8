/*
 * Three planner modes; the enum itself carries no behavior or data.
 */
package com.example.tripforfun

enum class PlannerMode {
    DRIVE_WALK,
    WALK_ONLY,
    OVERNIGHT_FIRST,
}
