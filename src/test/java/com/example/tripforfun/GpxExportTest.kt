/*
 * Checks the text returned by GPXGenerator.generateGPX by parsing it with a namespace-aware DOM
 * parser. It reads back the version, the namespace, the trip name, the order and times of the
 * track points, and the waypoint made from the POI.
 */
package com.example.tripforfun

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpxExportTest {

    @Test
    fun recordedTripBecomesGpx11WithItsPointsInOrder() {
        // The title contains & and <, so the document parses and returns the title unchanged only
        // if the generator escapes them.
        val trip = TripInfo(
            id = "t1", title = "Coast & <Hills>", startTime = 1_000L, endTime = 9_000L, status = "COMPLETED",
            trackPoints = listOf(GeoPoint(54.1, 10.1, 1_000L), GeoPoint(54.2, 10.2, 2_500L), GeoPoint(54.3, 10.3, 4_000L)),
            pois = listOf(PoiPoint(54.2, 10.2, type = "PHOTO", note = "", title = " ")),
        )
        // Namespace awareness must be on, or namespaceURI on the root element would be null.
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(ByteArrayInputStream(GPXGenerator.generateGPX(trip).toByteArray()))

        val gpx = doc.documentElement
        assertEquals("1.1", gpx.getAttribute("version"))
        assertEquals("http://www.topografix.com/GPX/1/1", gpx.namespaceURI)
        assertEquals("Coast & <Hills>", doc.getElementsByTagName("name").item(0).textContent)
        val points = doc.getElementsByTagName("trkpt")
        assertEquals(listOf("54.1", "54.2", "54.3"), (0 until points.length).map { (points.item(it) as org.w3c.dom.Element).getAttribute("lat") })
        // The second point's 2_500 ms timestamp comes out as a UTC ISO-8601 time with
        // milliseconds, 2.5 s after the epoch.
        assertEquals("1970-01-01T00:00:02.500Z", (points.item(1) as org.w3c.dom.Element).getElementsByTagName("time").item(0).textContent)
        val waypoint = doc.getElementsByTagName("wpt").item(0) as org.w3c.dom.Element
        // The POI's title is blank and its note empty. The waypoint name falls back to the type,
        // and the desc is the bracketed type followed by that name.
        assertEquals("PHOTO", waypoint.getElementsByTagName("name").item(0).textContent)
        assertEquals("[PHOTO] PHOTO", waypoint.getElementsByTagName("desc").item(0).textContent)
    }
}
