package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class PlanDraftJobErrorDto(
    val code: String,
    val message: String,
)
