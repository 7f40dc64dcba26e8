/*
 * Lists where a plan draft result came from; values are serialized by constant name.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
enum class PlanDraftResultSource {
    SERVER,
    CACHE,
    LOCAL_FALLBACK,
}
