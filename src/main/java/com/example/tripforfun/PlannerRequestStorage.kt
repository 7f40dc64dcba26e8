/*
 * Round-trips planner requests through JSON, normalizing on save and load; unreadable input loads
 * as null.
 */
package com.example.tripforfun

import kotlinx.serialization.json.Json

private val plannerRequestStorageJson = Json {
    encodeDefaults = true
    // Extra stored fields are skipped rather than failing the decode.
    ignoreUnknownKeys = true
}

fun PlannerRequest.toStorageJson(): String =
    plannerRequestStorageJson.encodeToString(PlannerRequest.serializer(), normalized())

fun plannerRequestFromStorageJson(value: String?): PlannerRequest? {
    if (value.isNullOrBlank()) return null

    return runCatching {
        plannerRequestStorageJson.decodeFromString(PlannerRequest.serializer(), value).normalized()
    }.getOrNull()
}
