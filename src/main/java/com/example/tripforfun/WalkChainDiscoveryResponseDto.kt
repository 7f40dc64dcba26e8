/*
 * Serializable discovery response that wraps a walk chain together with an optional source string.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class WalkChainDiscoveryResponseDto(
    val walkChain: WalkChain,
    val source: String = ""
)
