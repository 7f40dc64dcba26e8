/*
 * Turns trip basket fields into JSON strings for storage and reads them back, using one shared
 * Json setup that ignores unknown keys and writes default values. Each decoder treats null, blank
 * or unparseable text as absent instead of throwing: a list becomes empty, geometry becomes null
 * and metadata becomes a default instance. basketDedupeKey builds a text key for a basket item.
 */
package com.example.tripforfun

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private val tripBasketStorageJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun List<String>.toBasketStringListJson(): String =
    tripBasketStorageJson.encodeToString(ListSerializer(String.serializer()), this)

fun basketStringListFromJson(value: String?): List<String> =
    value?.takeIf { it.isNotBlank() }?.let {
        runCatching { tripBasketStorageJson.decodeFromString(ListSerializer(String.serializer()), it) }
            .getOrDefault(emptyList())
    } ?: emptyList()

fun GeometrySummary?.toBasketGeometryJson(): String? =
    this?.let { tripBasketStorageJson.encodeToString(GeometrySummary.serializer(), it) }

fun basketGeometryFromJson(value: String?): GeometrySummary? =
    value?.takeIf { it.isNotBlank() }?.let {
        runCatching { tripBasketStorageJson.decodeFromString(GeometrySummary.serializer(), it) }.getOrNull()
    }

fun BuilderMetadataSummary.toBasketMetadataJson(): String =
    tripBasketStorageJson.encodeToString(BuilderMetadataSummary.serializer(), this)

fun basketMetadataFromJson(value: String?): BuilderMetadataSummary =
    value?.takeIf { it.isNotBlank() }?.let {
        runCatching { tripBasketStorageJson.decodeFromString(BuilderMetadataSummary.serializer(), it) }
            .getOrDefault(BuilderMetadataSummary())
    } ?: BuilderMetadataSummary()

fun TripBasketItem.basketDedupeKey(): String {
    // Sorting makes POI order irrelevant, so ids ["b","a"] and ["a","b"] both give "a,b".
    val poiKey = sourcePoiIds.sorted().joinToString(",")
    // A null trip or segment id becomes an empty field, keeping the "|" positions fixed.
    return listOf(sourceType.name, sourceTripId.orEmpty(), sourceSegmentId.orEmpty(), poiKey, displayMode.name)
        .joinToString("|")
}
