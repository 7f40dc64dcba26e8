/*
 * Writes a trip from the local database as a GPX file in the app cache, and wraps such a file for
 * sharing. Each export method looks up the trip row, reads its track points and POIs, copies them
 * into a TripInfo, renders it with GPXGenerator.generateGPX and writes the text into the GPX
 * export directory. The two exports differ only in the database queries that supply the points,
 * the file name prefix and the error detail text. Callers first export, then pass the returned
 * File to createShareIntent.
 */
package com.example.tripforfun

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class GPXExporter(private val context: Context) {

    /**
     * Throws tripForFunProblemException with code GPX_EXPORT_TRIP_NOT_FOUND and retryable false
     * when no trip row matches tripId, so no file is written in that case.
     */
    suspend fun exportTrip(tripId: String): File {
        val db = AppDatabase.getInstance(context)
        val tripDao = db.tripDao()
        val trip = tripDao.getTripById(tripId)
            ?: throw tripForFunProblemException(
                code = "GPX_EXPORT_TRIP_NOT_FOUND",
                source = "gpx_export",
                title = "Trip was not found.",
                detail = "The local trip could not be found before exporting the original GPX file.",
                retryable = false,
                details = mapOf("tripId" to tripId)
            )
        // Points and POIs come from the original-or-effective queries here, while exportEditedTrip
        // reads the effective ones.
        val trackPoints = db.getOriginalOrEffectiveTrackPointsForTrip(tripId)
        val pois = db.getOriginalOrEffectivePoisForTrip(tripId)

        // Only latitude, longitude and timestamp of each track point reach the GPX, while each POI
        // field is copied one to one into PoiPoint.
        val tripInfo = TripInfo(
            id = trip.tripId,
            title = trip.title,
            startTime = trip.startTime,
            endTime = trip.endTime,
            status = trip.status,
            trackPoints = trackPoints.map { GeoPoint(it.lat, it.lon, it.timestamp) },
            pois = pois.map {
                PoiPoint(
                    lat = it.lat,
                    lon = it.lon,
                    type = it.type,
                    note = it.note,
                    timestamp = it.timestamp,
                    orderIndex = it.orderIndex,
                    triggerRadiusMeters = it.triggerRadiusMeters,
                    photoUri = it.photoUri,
                    remoteId = it.remoteId,
                    title = it.title,
                    altitudeMeters = it.altitudeMeters
                )
            }
        )

        val gpxXml = GPXGenerator.generateGPX(tripInfo)
        // Anything but letters, digits, '.', '_' and '-' becomes '_', as in MyPlacesRepository's file
        // names. For title "Sea Walk" and tripId "abcdef123456", the name is
        // "trip_RAW_Sea_Walk_abcdef12.gpx". A later export with the same title and id prefix
        // overwrites the earlier file.
        val fileName = "trip_RAW_${trip.title.replace(Regex("[^A-Za-z0-9._-]"), "_")}_${tripId.take(8)}.gpx"
        // mkdirs creates the export directory when it is missing, and its result is ignored.
        // writeText then replaces any existing file with the same name and encodes the text as
        // UTF-8, matching the XML declaration.
        val gpxFile = File(AppCachePolicy.gpxExportDir(context.cacheDir).apply { mkdirs() }, fileName)
        gpxFile.writeText(gpxXml)

        return gpxFile
    }

    suspend fun exportEditedTrip(tripId: String): File {
        val db = AppDatabase.getInstance(context)
        val tripDao = db.tripDao()
        val trip = tripDao.getTripById(tripId)
            ?: throw tripForFunProblemException(
                code = "GPX_EXPORT_TRIP_NOT_FOUND",
                source = "gpx_export",
                title = "Trip was not found.",
                detail = "The local trip could not be found before exporting the edited GPX file.",
                retryable = false,
                details = mapOf("tripId" to tripId)
            )
        val trackPoints = db.getEffectiveTrackPointsForTrip(tripId)
        val pois = db.getEffectivePoisForTrip(tripId)

        val tripInfo = TripInfo(
            id = trip.tripId,
            title = trip.title,
            startTime = trip.startTime,
            endTime = trip.endTime,
            status = trip.status,
            trackPoints = trackPoints.map { GeoPoint(it.lat, it.lon, it.timestamp) },
            pois = pois.map {
                PoiPoint(
                    lat = it.lat,
                    lon = it.lon,
                    type = it.type,
                    note = it.note,
                    timestamp = it.timestamp,
                    orderIndex = it.orderIndex,
                    triggerRadiusMeters = it.triggerRadiusMeters,
                    photoUri = it.photoUri,
                    remoteId = it.remoteId,
                    title = it.title,
                    altitudeMeters = it.altitudeMeters
                )
            }
        )

        val gpxXml = GPXGenerator.generateGPX(tripInfo)
        // The title is sanitized the same way as in the raw export, but the EDIT prefix keeps an
        // edited export from overwriting the raw file of the same trip.
        val fileName = "trip_EDIT_${trip.title.replace(Regex("[^A-Za-z0-9._-]"), "_")}_${tripId.take(8)}.gpx"
        val gpxFile = File(AppCachePolicy.gpxExportDir(context.cacheDir).apply { mkdirs() }, fileName)
        gpxFile.writeText(gpxXml)

        return gpxFile
    }

    fun createShareIntent(gpxFile: File): Intent {
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for the packageName.fileprovider authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            gpxFile
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/gpx+xml"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI, and without it the
            // receiver cannot read the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
