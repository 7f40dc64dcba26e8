/*
 * Turns a saved place into a single-point basket item for trip building or into a request that
 * publishes it to a server. A publishedTripId that starts with the place prefix marks a standalone
 * published place, and the basket conversion strips that prefix so the remaining id can serve as
 * the source point id.
 */
package com.example.tripforfun

const val PUBLISHED_PLACE_PREFIX = "place:"

/**
 * True only when publishedTripId is set and starts with the prefix; a null id gives false.
 */
fun MyPlaceEntity.isPublishedStandalonePlace(): Boolean =
    publishedTripId?.startsWith(PUBLISHED_PLACE_PREFIX) == true

fun MyPlaceEntity.toBasketItem(
    savedAt: Long,
    itemId: String = "my-place-$placeId"
): TripBasketItem {
    // One point serves as start, end, center and sample, so distance is zero.
    val point = GeoPoint(
        lat = lat,
        lon = lon,
        timestamp = createdAt
    )

    // The source id prefers sourcePoiId, then the published id without its prefix, then placeId;
    // for example, "place:42" with no sourcePoiId gives "42".
    return TripBasketItem(
        itemId = itemId,
        sourceType = TripBasketSourceType.POI,
        sourceTripId = sourceTripId,
        sourcePoiIds = listOf(
            sourcePoiId
                ?: publishedTripId?.removePrefix(PUBLISHED_PLACE_PREFIX)
                ?: placeId
        ),
        displayMode = DisplayMode.POI_ONLY,
        geometrySummary = GeometrySummary(
            start = point,
            end = point,
            center = point,
            samplePoints = listOf(point),
            pointCount = 1,
            distanceMeters = 0.0
        ),
        metadataSummary = BuilderMetadataSummary(
            title = title ?: type,
            subtitle = type,
            coverPhotoUri = photoUri,
            tags = listOf(type)
        ),
        savedAt = savedAt
    )
}

internal fun MyPlaceEntity.toServerPublishPlaceRequest(
    imageUrls: List<String>
): ServerPublishPlaceRequestDto {
    // Falls back to the first note line, then the type, when no title is set
    val cleanTitle = title?.trim()?.takeIf { it.isNotEmpty() }
        ?: note.lineSequence().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        ?: type.trim().takeIf { it.isNotEmpty() }
        ?: "Vieta"
    val cleanType = type.trim().takeIf { it.isNotEmpty() } ?: "place"
    // The note is dropped when it is blank or equals the title, as happens when the title was
    // taken from a one-line note.
    val cleanNote = note.trim().takeUnless { it.isBlank() || it == cleanTitle }

    return ServerPublishPlaceRequestDto(
        title = cleanTitle,
        description = cleanNote,
        category = cleanType,
        type = cleanType,
        location = GeoPoint(
            lat = lat,
            lon = lon,
            timestamp = createdAt
        ),
        imageUrl = imageUrls.firstOrNull(),
        imageUrls = imageUrls
    )
}
