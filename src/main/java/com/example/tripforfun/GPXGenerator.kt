package com.example.tripforfun

import kotlinx.datetime.Instant

object GPXGenerator {

    /**
     * Generiert eine GPX-Datei als String.
     *
     * Format:
     * ```xml
     * <?xml version="1.0" encoding="UTF-8"?>
     * <gpx version="1.1" creator="TripForFun"
     *   xmlns="http://www.topografix.com/GPX/1/1"
     *   xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
     *   xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd">
     *   <metadata>
     *     <name>Trip Name</name>
     *     <time>2026-04-27T10:00:00Z</time>
     *   </metadata>
     *   <wpt lat="54.32" lon="10.14">
     *     <name>POI Name</name>
     *     <desc>[PHOTO] Note</desc>
     *     <time>2026-04-27T10:00:30Z</time>
     *     <type>PHOTO</type>
     *   </wpt>
     *   <trk>
     *     <name>Trip Name</name>
     *     <trkseg>
     *       <trkpt lat="54.32" lon="10.14">
     *         <time>2026-04-27T10:05:00Z</time>
     *       </trkpt>
     *     </trkseg>
     *   </trk>
     * </gpx>
     * ```
     */
    fun generateGPX(trip: TripInfo): String {
        // Every text field goes through escapeXml. Coordinates, altitude and timestamps are
        // written unescaped as Kotlin number strings.
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<gpx version="1.1" creator="TripForFun"""")
        sb.appendLine("""  xmlns="http://www.topografix.com/GPX/1/1"""")
        sb.appendLine("""  xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"""")
        sb.appendLine("""  xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd">""")

        // ── Metadata ──
        sb.appendLine("  <metadata>")
        sb.appendLine("    <name>${escapeXml(trip.title)}</name>")
        sb.appendLine("    <time>${formatTimestamp(trip.startTime)}</time>")
        sb.appendLine("  </metadata>")

        // ── Waypoints (POIs) ──
        for (poi in trip.pois) {
            sb.appendLine("  <wpt lat=\"${poi.lat}\" lon=\"${poi.lon}\">")
            // A null or blank title falls back to the type, so title "" with type "PHOTO" gives
            // the name PHOTO.
            val name = poi.title?.takeIf { it.isNotBlank() } ?: poi.type
            // A blank note repeats the type, giving "[PHOTO] PHOTO".
            val desc = "[${poi.type}] ${poi.note.ifBlank { poi.type }}"
            sb.appendLine("    <name>${escapeXml(name)}</name>")
            sb.appendLine("    <desc>${escapeXml(desc)}</desc>")
            if (poi.altitudeMeters != null) {
                sb.appendLine("    <ele>${poi.altitudeMeters}</ele>")
            }
            sb.appendLine("    <time>${formatTimestamp(poi.timestamp)}</time>")
            sb.appendLine("    <type>${escapeXml(poi.type)}</type>")
            sb.appendLine("  </wpt>")
        }

        // ── Track <trk> ──
        if (trip.trackPoints.isNotEmpty()) {
            sb.appendLine("  <trk>")
            sb.appendLine("    <name>${escapeXml(trip.title)}</name>")
            sb.appendLine("    <trkseg>")
            for (pt in trip.trackPoints) {
                sb.appendLine("      <trkpt lat=\"${pt.lat}\" lon=\"${pt.lon}\">")
                sb.appendLine("        <time>${formatTimestamp(pt.timestamp)}</time>")
                sb.appendLine("      </trkpt>")
            }
            sb.appendLine("    </trkseg>")
            sb.appendLine("  </trk>")
        }

        sb.appendLine("</gpx>")
        return sb.toString()
    }

    /** Escaped XML-Spezialzeichen. */
    private fun escapeXml(text: String): String {
        // & is replaced first. Otherwise the entities added by later replacements would be escaped
        // again, turning "<" into "&amp;lt;".
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /** Formatiert Epoch Millis als ISO 8601 UTC String. */
    private fun formatTimestamp(millis: Long): String {
        // 0 gives "1970-01-01T00:00:00Z" and 1500 gives "1970-01-01T00:00:01.500Z".
        return Instant.fromEpochMilliseconds(millis).toString()
    }

}
