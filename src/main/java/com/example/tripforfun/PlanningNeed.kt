/*
 * Serializable record of one planning need, where canUseAi is true unless the caller sets it.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class PlanningNeed(
    val needId: String,
    val title: String,
    val description: String,
    val canUseAi: Boolean = true
)
