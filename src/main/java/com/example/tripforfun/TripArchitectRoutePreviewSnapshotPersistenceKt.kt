/*
 * Converts a route variant to JSON text and back for snapshot storage. Decoding is lenient:
 * missing fields fall back to defaults and bad points are skipped, and the result is null when
 * malformed JSON fails to parse or fewer than two finite points survive.
 */
@file:JvmName("TripArchitectRoutePreviewSnapshotPersistenceKt")

package com.example.tripforfun

import org.json.JSONArray
import org.json.JSONObject

private const val ROUTE_PREVIEW_SNAPSHOT_VARIANT_ID = "route-preview-active"

internal fun encodeRouteVariant(variant: TripArchitectRouteVariantUi): String =
    JSONObject()
        .put("variantId", variant.variantId)
        .put("label", variant.label)
        .put("strategy", variant.strategy)
        .put("distanceMeters", variant.distanceMeters)
        .put("durationSeconds", variant.durationSeconds)
        .put("source", variant.source)
        .put(
            "points",
            JSONArray().apply {
                variant.points.forEach { point ->
                    put(JSONObject().put("lat", point.lat).put("lon", point.lon))
                }
            },
        )
        .toString()

internal fun decodeRouteVariant(value: String): TripArchitectRouteVariantUi? =
    runCatching {
        val json = JSONObject(value)
        val pointsArray = json.optJSONArray("points") ?: JSONArray()
        val points = buildList {
            for (index in 0 until pointsArray.length()) {
                val pointJson = pointsArray.optJSONObject(index) ?: continue
                // optDouble without a default returns NaN for a missing or non-numeric field, so a
                // point like {"lat": 54.7} gets lon NaN and is dropped by the finiteness check
                // below.
                val point = GeoPoint(
                    lat = pointJson.optDouble("lat"),
                    lon = pointJson.optDouble("lon"),
                )
                if (point.lat.isFinite() && point.lon.isFinite()) add(point)
            }
        }
        if (points.size < 2) {
            null
        } else {
            // Fields absent from the stored JSON take defaults, for example durationSeconds 0 and
            // source local-full-snapshot.
            TripArchitectRouteVariantUi(
                variantId = json.optString("variantId", ROUTE_PREVIEW_SNAPSHOT_VARIANT_ID),
                label = json.optString("label", "Issaugotas marsrutas"),
                strategy = json.optString("strategy"),
                points = points.dedupeAdjacentRoutePoints(),
                distanceMeters = json.optDouble("distanceMeters", 0.0),
                durationSeconds = json.optInt("durationSeconds", 0),
                source = json.optString("source", "local-full-snapshot"),
            )
        }
    }.getOrNull()
