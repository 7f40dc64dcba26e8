/*
 * Describes an Android Auto raster tile server and turns tile coordinates into request URLs.
 * fromBuildConfig reads the runtime tile template, normalizes it, and falls back to the public
 * OpenStreetMap template when it ends up blank. Whether a configured source is in use then selects
 * the cache namespace and the attribution text, while the user agent is built from build metadata.
 */
package com.example.tripforfun

import java.util.Locale

internal data class AndroidAutoRasterTileSource(
    val urlTemplate: String,
    val cacheNamespace: String,
    val attribution: String,
    val userAgent: String
) {
    /**
     * Replaces every occurrence of each placeholder without checking ranges, so zoom 5, x 16, y 10
     * turns ".../{z}/{x}/{y}.png" into ".../5/16/10.png".
     */
    fun tileUrl(zoom: Int, x: Int, y: Int): String {
        return urlTemplate
            .replace("{z}", zoom.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
    }

    companion object {
        private const val DEFAULT_OSM_TILE_TEMPLATE =
            "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
        private const val DEFAULT_OSM_CACHE_NAMESPACE = "osm-public"

        fun fromBuildConfig(): AndroidAutoRasterTileSource {
            val configuredTemplate = normalizeTemplate(TripForFunRuntimeConfig.androidAutoTileUrlTemplate)
            // A blank result after normalization counts as unconfigured.
            val usesConfiguredSource = configuredTemplate.isNotBlank()
            val template = configuredTemplate.ifBlank { DEFAULT_OSM_TILE_TEMPLATE }
            return AndroidAutoRasterTileSource(
                urlTemplate = template,
                cacheNamespace = cacheNamespaceFor(template, usesConfiguredSource),
                attribution = if (usesConfiguredSource) {
                    "Map data: TripForFun"
                } else {
                    "(c) OpenStreetMap"
                },
                userAgent = "TripForFun/${BuildConfig.VERSION_NAME} AndroidAuto (${BuildConfig.APPLICATION_ID})"
            )
        }

        // Appends the standard tile path when the configured base URL has no {z}/{x}/{y} placeholders.
        private fun normalizeTemplate(rawValue: String): String {
            val trimmed = rawValue.trim().trimEnd('/')
            if (trimmed.isBlank()) return ""
            return if (trimmed.contains("{z}") && trimmed.contains("{x}") && trimmed.contains("{y}")) {
                trimmed
            } else {
                "$trimmed/{z}/{x}/{y}.png"
            }
        }

        private fun cacheNamespaceFor(template: String, configured: Boolean): String {
            if (!configured) return DEFAULT_OSM_CACHE_NAMESPACE
            // Hashing the template gives each distinct template its own namespace, e.g. a hashCode
            // of -1 yields "proxy-ffffffff".
            return "proxy-${Integer.toUnsignedString(template.hashCode(), 16)}"
                .lowercase(Locale.US)
        }
    }
}
