package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, like PlanDraftResultSource.
 */
@Serializable
enum class PlanDraftJobStateDto {
    RUNNING,
    SUCCEEDED,
    FAILED,
}
