// Stand-in for the OSRM match service (GET /match/v1/{profile}/{coordinates}), run on this machine for tests and the
// start command. It answers from the points it gets, in OSRM's JSON shape: each point is pulled onto the straight
// line between the anchor points around it (every fourth point, plus the last), which smooths GPS wobble the way a
// match onto a straight road would; `tracepoints` give each input point's matched place and how far it moved.
package com.example.tripforfun.standin

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val ANCHOR_EVERY = 4
private const val METERS_PER_DEGREE = 111_320.0

internal fun StandInRoutes.osrmRoutes() {
    route("GET", "/match/v1/{profile}/{coordinates...}") { call ->
        val points = runCatching { parseOsrmCoordinates(call.pathParams.getValue("coordinates")) }.getOrNull()
        if (points == null || points.size < 2) {
            call.respondJson(400, buildJsonObject {
                put("code", "InvalidInput")
                put("message", "At least two valid coordinates are required.")
            })
            return@route
        }
        val matched = snapToAnchorLines(points)
        val offsets = points.indices.map { distanceMeters(points[it], matched[it]) }
        val geometry = matched.fold(mutableListOf<Pair<Double, Double>>()) { acc, point ->
            if (acc.lastOrNull() != point) acc += point
            acc
        }
        call.respondJson(200, buildJsonObject {
            put("code", "Ok")
            putJsonArray("matchings") {
                add(buildJsonObject {
                    // The further points had to move, the less sure the match.
                    put("confidence", 1.0 / (1.0 + offsets.average() / 25.0))
                    put("distance", geometry.zipWithNext { a, b -> distanceMeters(a, b) }.sum())
                    putJsonObject("geometry") {
                        put("type", "LineString")
                        putJsonArray("coordinates") {
                            geometry.forEach { (lat, lon) -> addJsonArray { add(round6(lon)); add(round6(lat)) } }
                        }
                    }
                })
            }
            put("tracepoints", JsonArray(matched.mapIndexed { index, (lat, lon) ->
                buildJsonObject {
                    put("location", buildJsonArray { add(round6(lon)); add(round6(lat)) })
                    put("waypoint_index", index)
                    put("matchings_index", 0)
                    put("alternatives_count", 0)
                    put("distance", offsets[index])
                    put("name", JsonPrimitive(""))
                }
            }))
        })
    }
}

/** `polyline6(...)` (lat/lon scaled by 1e6) or OSRM's plain `lon,lat;lon,lat`; points as (lat, lon). */
private fun parseOsrmCoordinates(text: String): List<Pair<Double, Double>> =
    if (text.startsWith("polyline6(") && text.endsWith(")")) {
        decodePolyline6(text.removePrefix("polyline6(").removeSuffix(")"))
    } else {
        text.split(';').map { pair -> pair.split(',').let { it[1].toDouble() to it[0].toDouble() } }
    }

private fun decodePolyline6(encoded: String): List<Pair<Double, Double>> {
    val points = mutableListOf<Pair<Double, Double>>()
    var index = 0
    var lat = 0
    var lon = 0
    fun next(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val chunk = encoded[index++].code - 63
            result = result or ((chunk and 0x1F) shl shift)
            shift += 5
            if (chunk < 0x20) break
        }
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    while (index < encoded.length) {
        lat += next()
        lon += next()
        points += lat / 1e6 to lon / 1e6
    }
    return points
}

/** Each point projected onto the segment between the anchors before and after it; anchors stay where they are. */
private fun snapToAnchorLines(points: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    val anchors = (points.indices step ANCHOR_EVERY).toList().let { if (it.last() == points.lastIndex) it else it + points.lastIndex }
    return points.indices.map { index ->
        val after = anchors.first { it >= index }
        if (after == index) return@map points[index]
        val before = anchors.last { it < index }
        projectOntoSegment(points[index], points[before], points[after])
    }
}

private fun projectOntoSegment(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Pair<Double, Double> {
    val scale = cos(a.first * PI / 180.0)
    val (ax, ay) = a.second * scale to a.first
    val (dx, dy) = (b.second * scale - ax) to (b.first - ay)
    val lengthSquared = dx * dx + dy * dy
    if (lengthSquared == 0.0) return a
    val t = (((p.second * scale - ax) * dx + (p.first - ay) * dy) / lengthSquared).coerceIn(0.0, 1.0)
    return (ay + t * dy) to ((ax + t * dx) / scale)
}

private fun distanceMeters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val dx = (b.second - a.second) * cos((a.first + b.first) / 2 * PI / 180.0)
    val dy = b.first - a.first
    return sqrt(dx * dx + dy * dy) * METERS_PER_DEGREE
}

private fun round6(value: Double): Double = Math.round(value * 1e6) / 1e6
