package com.example.tripforfun

import android.content.Context

/*
 * TEMPORARY: the smallest forms of what the sync-repos branch brings in (LocalTripData.kt,
 * MyPlacesPersistence.kt, SharedFeedRepository.kt). Delete this file when those are in the build.
 */

suspend fun AppDatabase.getEffectiveTrackPointsForTrip(tripId: String): List<TrackPoint> =
    trackPointDao().getEditedPointsForTrip(tripId).ifEmpty { trackPointDao().getOriginalPointsForTrip(tripId) }

suspend fun AppDatabase.getEffectivePoisForTrip(tripId: String): List<POI> =
    poiDao().getEditedPOIsForTrip(tripId).ifEmpty { poiDao().getOriginalPOIsForTrip(tripId) }

fun MyPlaceEntity.toBasketItem(savedAt: Long, itemId: String = "my-place-$placeId"): TripBasketItem {
    val point = GeoPoint(lat = lat, lon = lon, timestamp = createdAt)
    return TripBasketItem(
        itemId = itemId,
        sourceType = TripBasketSourceType.POI,
        sourceTripId = sourceTripId,
        sourcePoiIds = listOf(sourcePoiId ?: placeId),
        displayMode = DisplayMode.POI_ONLY,
        geometrySummary = GeometrySummary(start = point, end = point, center = point, samplePoints = listOf(point), pointCount = 1, distanceMeters = 0.0),
        metadataSummary = BuilderMetadataSummary(title = title ?: type, subtitle = type, coverPhotoUri = photoUri),
        savedAt = savedAt,
    )
}

class SharedFeedRepository(
    context: Context,
    private val serverFeedDataSource: ServerFeedRemoteDataSource? = createTripForFunServerFeedDataSource(),
) {
    suspend fun getRemoteFeedSummaries(): Result<List<RemoteTripSummary>> {
        val dataSource = serverFeedDataSource
            ?: return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        return when (val page = dataSource.listPublicTrips(ServerFeedListRequestDto(clientRequestId = java.util.UUID.randomUUID().toString(), limit = 50))) {
            is TripForFunApiResult.Success -> Result.success(page.data.toRemoteTripSummaries())
            is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(page.error))
        }
    }
}

// From AppDiagnosticsUploader.kt (also brought in by sync-repos).
fun currentDiagnosticAppInfo(): ServerDiagnosticAppDto =
    ServerDiagnosticAppDto(versionName = BuildConfig.VERSION_NAME, versionCode = BuildConfig.VERSION_CODE, buildType = if (BuildConfig.DEBUG) "debug" else "release")

fun currentDiagnosticDeviceInfo(): ServerDiagnosticDeviceDto =
    ServerDiagnosticDeviceDto(manufacturer = android.os.Build.MANUFACTURER, model = android.os.Build.MODEL, osVersion = android.os.Build.VERSION.SDK_INT.toString())

fun diagnosticsNow(): String = java.time.Instant.now().toString()

fun Map<String, String>.sanitizeDiagnosticMetadata(): Map<String, String> =
    entries.filter { it.key.isNotBlank() }.take(60).associate { (key, value) -> key.take(120) to value.take(600) }
