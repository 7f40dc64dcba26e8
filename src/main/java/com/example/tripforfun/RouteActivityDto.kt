/*
 * Serializable payload in which only pc is required, so decoding fails without it; every other
 * field has a default.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RouteActivityDto(
    val ver: Int = 1,
    val src: String = "recorded",
    val ref: String = "exact2D",
    val pc: Int,
    val acc_m: Int = 50,
    val sp: List<List<Int>> = emptyList()
)
