/*
 * Turns trip summaries and server place records into PublicPlaceFeedItem values for a public
 * places feed, and adds feed filters and conversion into a trip basket item. Trip summaries become
 * one item per valid preview POI, are deduplicated and come out newest first. Server list and
 * detail records map one to one, return null for a missing or out-of-range location or a blank
 * place id, and fall back through several sources for title, time and image. All paths share
 * inferPublicPlaceCategories and parsePlaceTimestampMillis. Each matches function passes every
 * item when its filter is empty or unknown.
 */
package com.example.tripforfun

import java.time.Instant
import java.util.Locale

/**
 * POIs are sorted by orderIndex before mapping, but the result is re-sorted by createdAtMillis;
 * the sort is stable, so items with equal times keep trip and POI order.
 */
fun List<RemoteTripSummary>.toPublicPlaceFeedItems(): List<PublicPlaceFeedItem> {
    return flatMap { summary ->
        summary.previewPois
            .sortedBy { it.orderIndex }
            .filter { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
            .map { poi ->
                val fullText = listOfNotNull(poi.title, poi.note, poi.type).joinToString(" ")
                // Category text joins title, note and type with spaces; the result is never empty,
                // so the first() calls below cannot throw.
                val inferredCategories = inferPublicPlaceCategories(fullText)
                val rawTitle = poi.title?.trim()?.takeIf { it.isNotBlank() }
                // Only the first line of the note is used, so a note "Old mill\nOpen weekends"
                // yields "Old mill".
                val noteHeadline = poi.note?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
                val typeHeadline = poi.type?.takeIf { it.isNotBlank() }
                val displayTitle = rawTitle ?: noteHeadline ?: typeHeadline ?: inferredCategories.first().label
                // True only when title and note are blank and a type exists; when all three are
                // missing the category label is used and this stays false.
                val titleIsPlaceType = rawTitle == null && noteHeadline == null && typeHeadline != null
                // A note that equals the chosen title after trimming is dropped, so a one-line
                // note used as the title gives a null description.
                val description = poi.note?.trim()?.takeIf { it.isNotBlank() && it != displayTitle }
                // With no POI id, the id is built from orderIndex, timestamp and coordinates, e.g.
                // trip "t1", order 3, time 0 at 54.7, 25.3 gives "public-place-t1-3-0-54.7-25.3".
                PublicPlaceFeedItem(
                    id = listOf(
                        "public-place",
                        summary.id,
                        poi.id?.takeIf(String::isNotBlank) ?: "${poi.orderIndex}-${poi.timestamp}-${poi.lat}-${poi.lon}"
                    ).joinToString("-"),
                    sourceTripId = summary.id,
                    sourceTripTitle = summary.title,
                    sourcePoiId = poi.id?.takeIf(String::isNotBlank),
                    title = displayTitle,
                    titleIsTypeFallback = titleIsPlaceType,
                    description = description,
                    authorName = summary.username,
                    authorUserId = summary.userId,
                    createdAtMillis = poi.timestamp.takeIf { it > 0L } ?: summary.startTime,
                    lat = poi.lat,
                    lon = poi.lon,
                    imageUrl = poi.imageUrl?.takeIf(String::isNotBlank),
                    primaryCategory = inferredCategories.first(),
                    tags = inferredCategories,
                    savedCount = 0,
                    contributionCount = 0
                )
            }
    }.distinctBy { item ->
        // Same trip, POI, position and title counts as one place
        listOf(
            item.sourceTripId.orEmpty(),
            item.sourcePoiId.orEmpty(),
            item.lat.toString(),
            item.lon.toString(),
            item.title.lowercase(Locale.getDefault())
        ).joinToString("|")
    }.sortedByDescending { it.createdAtMillis }
}

/**
 * Invalid records are dropped first; for a repeated id the first record wins, then items are
 * sorted newest first.
 */
fun List<ServerFeedPlaceItemDto>.toServerPublicPlaceFeedItems(): List<PublicPlaceFeedItem> {
    return mapNotNull { it.toPublicPlaceFeedItem() }
        .distinctBy { it.id }
        .sortedByDescending { it.createdAtMillis }
}

fun ServerFeedPlaceItemDto.toPublicPlaceFeedItem(): PublicPlaceFeedItem? {
    // Latitude must be within -90..90 and longitude within -180..180, bounds included, or no item
    // is made.
    val location = location?.takeIf { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 } ?: return null
    val normalizedPlaceId = placeId.trim().takeIf(String::isNotBlank) ?: return null
    // The trip comes from the first preview media whose source trip has a non-blank id or title.
    val galleryTrip = galleryPreview.firstNotNullOfOrNull { media ->
        media.sourceTrip?.takeIf { !it.tripId.isNullOrBlank() || !it.title.isNullOrBlank() }
    }
    val previewImageUrls = galleryPreview.toPublicPlaceImageUrls()
    // When title, first description line, type and category are all blank, a fixed literal becomes
    // the title.
    val displayTitle = title.trim().takeIf(String::isNotBlank)
        ?: description?.lineSequence()?.firstOrNull()?.trim()?.takeIf(String::isNotBlank)
        ?: type?.trim()?.takeIf(String::isNotBlank)
        ?: category?.trim()?.takeIf(String::isNotBlank)
        ?: "Vieta"
    // Badges and the OSM name are added to the text, so they can also select categories.
    val inferredCategories = inferPublicPlaceCategories(
        listOfNotNull(category, type, displayTitle, description, osmMatch?.name, badges.joinToString(" ")).joinToString(" ")
    )
    // The initializer still reads the DTO's createdAt property; otherwise the newest parseable
    // media time is used, then 0 when nothing parses.
    val createdAt = parsePlaceTimestampMillis(createdAt)
        ?: galleryPreview.mapNotNull { parsePlaceTimestampMillis(it.createdAt ?: it.takenAt) }.maxOrNull()
        ?: 0L

    // The cover photo wins over the first gallery URL; savedCount is copied from social.saveCount.
    return PublicPlaceFeedItem(
        id = normalizedPlaceId,
        sourceTripId = galleryTrip?.tripId?.trim()?.takeIf(String::isNotBlank),
        sourceTripTitle = galleryTrip?.title?.trim()?.takeIf(String::isNotBlank),
        sourcePoiId = galleryPreview.firstNotNullOfOrNull { it.sourcePoiId?.trim()?.takeIf(String::isNotBlank) },
        title = displayTitle,
        description = description?.trim()?.takeIf(String::isNotBlank),
        authorName = author?.displayName?.trim()?.takeIf(String::isNotBlank),
        authorUserId = author?.userId?.trim()?.takeIf(String::isNotBlank),
        createdAtMillis = createdAt,
        lat = location.lat,
        lon = location.lon,
        imageUrl = coverPhotoUri?.trim()?.takeIf(String::isNotBlank) ?: previewImageUrls.firstOrNull(),
        primaryCategory = inferredCategories.first(),
        tags = inferredCategories,
        savedCount = social.saveCount,
        contributionCount = contributionCount,
        social = social,
        photoCount = photoCount,
        uniqueContributorCount = uniqueContributorCount,
        score = score,
        badges = badges.map(String::trim).filter(String::isNotBlank),
        osmMatchLabel = osmMatch?.label?.trim()?.takeIf(String::isNotBlank),
        galleryPreviewUrls = previewImageUrls
    )
}

fun ServerFeedPlaceDetailDto.toPublicPlaceFeedItem(): PublicPlaceFeedItem? {
    // Without a valid place location, the first contribution with an in-range location supplies
    // the coordinates.
    val location = location?.takeIf { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
        ?: contributions.firstNotNullOfOrNull { contribution -> contribution.location?.takeIf { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 } }
        ?: return null
    val normalizedPlaceId = placeId.trim().takeIf(String::isNotBlank) ?: return null
    val mappedContributions = contributions.mapNotNull { it.toPublicPlaceContribution() }
    // Gallery items come before preview items, so they win duplicates; media with neither id nor
    // URL all share the key "" and only the first survives.
    val detailMediaItems = (gallery + galleryPreview).distinctBy { it.mediaId ?: it.url.orEmpty() }
    val mergedGalleryImageUrls = detailMediaItems.toPublicPlaceImageUrls()
    // The primary contribution is the first raw entry, which can differ from the first mapped one
    // when mapping drops an entry.
    val primaryContribution = contributions.firstOrNull()
    // The contribution's source trip is taken even when its fields are blank; those fields then
    // become null in the item.
    val galleryTrip = primaryContribution?.sourceTrip ?: detailMediaItems.firstNotNullOfOrNull { media ->
        media.sourceTrip?.takeIf { !it.tripId.isNullOrBlank() || !it.title.isNullOrBlank() }
    }
    // The first contribution's title comes after the place title and before the description
    // fallback.
    val displayTitle = title.trim().takeIf(String::isNotBlank)
        ?: primaryContribution?.title?.trim()?.takeIf(String::isNotBlank)
        ?: description?.lineSequence()?.firstOrNull()?.trim()?.takeIf(String::isNotBlank)
        ?: type?.trim()?.takeIf(String::isNotBlank)
        ?: category?.trim()?.takeIf(String::isNotBlank)
        ?: "Vieta"
    val displayDescription = description?.trim()?.takeIf(String::isNotBlank)
        ?: primaryContribution?.description?.trim()?.takeIf(String::isNotBlank)
    val inferredCategories = inferPublicPlaceCategories(
        listOfNotNull(
            category,
            type,
            primaryContribution?.type,
            displayTitle,
            displayDescription,
            osmMatch?.name,
            badges.joinToString(" ")
        ).joinToString(" ")
    )
    // Time falls back from the place to the newest contribution time, then to the newest media
    // time, then 0.
    val createdAt = parsePlaceTimestampMillis(createdAt)
        ?: contributions.mapNotNull { parsePlaceTimestampMillis(it.contributedAt ?: it.createdAt) }.maxOrNull()
        ?: detailMediaItems.mapNotNull { parsePlaceTimestampMillis(it.createdAt ?: it.takenAt) }.maxOrNull()
        ?: 0L

    // Counts from the server are used only when positive; photoCount 0 with three distinct URLs
    // gives 3.
    return PublicPlaceFeedItem(
        id = normalizedPlaceId,
        sourceTripId = galleryTrip?.tripId?.trim()?.takeIf(String::isNotBlank),
        sourceTripTitle = galleryTrip?.title?.trim()?.takeIf(String::isNotBlank),
        sourcePoiId = primaryContribution?.sourcePoiId?.trim()?.takeIf(String::isNotBlank)
            ?: detailMediaItems.firstNotNullOfOrNull { it.sourcePoiId?.trim()?.takeIf(String::isNotBlank) },
        title = displayTitle,
        description = displayDescription,
        authorName = author?.displayName?.trim()?.takeIf(String::isNotBlank)
            ?: primaryContribution?.author?.displayName?.trim()?.takeIf(String::isNotBlank),
        authorUserId = author?.userId?.trim()?.takeIf(String::isNotBlank)
            ?: primaryContribution?.author?.userId?.trim()?.takeIf(String::isNotBlank),
        createdAtMillis = createdAt,
        lat = location.lat,
        lon = location.lon,
        imageUrl = coverPhotoUri?.trim()?.takeIf(String::isNotBlank)
            ?: primaryContribution?.imageUrl?.trim()?.takeIf(String::isNotBlank)
            ?: mergedGalleryImageUrls.firstOrNull(),
        primaryCategory = inferredCategories.first(),
        tags = inferredCategories,
        savedCount = social.saveCount,
        contributionCount = contributionCount.takeIf { it > 0 } ?: contributions.size,
        social = social,
        photoCount = photoCount.takeIf { it > 0 } ?: mergedGalleryImageUrls.size,
        uniqueContributorCount = uniqueContributorCount,
        score = score,
        badges = badges.map(String::trim).filter(String::isNotBlank),
        osmMatchLabel = osmMatch?.label?.trim()?.takeIf(String::isNotBlank),
        galleryPreviewUrls = mergedGalleryImageUrls,
        contributions = mappedContributions
    )
}

/**
 * A blank query matches every item; otherwise the trimmed, lowercased query must appear in
 * searchableText.
 */
fun PublicPlaceFeedItem.matchesSearch(query: String): Boolean {
    val normalizedQuery = query.trim().lowercase(Locale.getDefault())
    if (normalizedQuery.isBlank()) return true
    return searchableText.contains(normalizedQuery)
}

/**
 * An empty selection matches all; primaryCategory is checked before the tags.
 */
fun PublicPlaceFeedItem.matchesCategories(selected: Set<PublicPlaceCategory>): Boolean {
    if (selected.isEmpty()) return true
    if (primaryCategory in selected) return true
    return tags.any { it in selected }
}

/**
 * Items pass when the filter has no limit or the distance is unknown; the limit itself is
 * included.
 */
fun PublicPlaceFeedItem.matchesDistance(filter: PublicPlaceDistanceFilter): Boolean {
    val maxDistanceMeters = filter.maxMeters ?: return true
    val distance = distanceMetersFromUser ?: return true
    return distance <= maxDistanceMeters
}

/**
 * The basket item is a single point with zero length, and sourcePoiIds falls back to the feed item
 * id, so it always has exactly one entry.
 */
fun PublicPlaceFeedItem.toBasketItem(
    savedAt: Long,
    itemId: String = "feed-place-$id"
): TripBasketItem {
    val point = GeoPoint(lat, lon, createdAtMillis)
    return TripBasketItem(
        itemId = itemId,
        sourceType = TripBasketSourceType.POI,
        sourceTripId = sourceTripId,
        sourcePoiIds = listOfNotNull(sourcePoiId ?: id),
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
            title = title,
            subtitle = locationLabel,
            coverPhotoUri = displayImageUrl,
            tags = tags.map { it.label } + if (hasOsmMatch) listOf(OSM_MATCH_LABEL) else emptyList()
        ),
        savedAt = savedAt
    )
}

/**
 * URLs are trimmed, blank ones dropped and repeats removed, keeping first order.
 */
private fun List<ServerPlaceMediaDto>.toPublicPlaceImageUrls(): List<String> =
    mapNotNull { it.url?.trim()?.takeIf(String::isNotBlank) }.distinct()

private fun ServerPlaceContributionDto.toPublicPlaceContribution(): PublicPlaceContribution? {
    // Without an id, non-blank fields are joined with "|", e.g. trip "t1" and title "Mill" give
    // "t1|Mill".
    val contributionId = contributionId?.trim()?.takeIf(String::isNotBlank)
        ?: listOfNotNull(
            sourceTrip?.tripId?.trim()?.takeIf(String::isNotBlank),
            sourcePoiId?.trim()?.takeIf(String::isNotBlank),
            imageUrl?.trim()?.takeIf(String::isNotBlank),
            title?.trim()?.takeIf(String::isNotBlank),
            contributedAt?.trim()?.takeIf(String::isNotBlank),
            createdAt?.trim()?.takeIf(String::isNotBlank)
        ).joinToString(prefix = "", separator = "|")
    // All fields blank makes an empty id, and the contribution is skipped.
    if (contributionId.isBlank()) return null
    return PublicPlaceContribution(
        id = contributionId,
        sourceType = sourceType?.trim()?.takeIf(String::isNotBlank),
        sourceTripId = sourceTrip?.tripId?.trim()?.takeIf(String::isNotBlank),
        sourceTripTitle = sourceTrip?.title?.trim()?.takeIf(String::isNotBlank),
        authorName = author?.displayName?.trim()?.takeIf(String::isNotBlank),
        authorUserId = author?.userId?.trim()?.takeIf(String::isNotBlank),
        title = title?.trim()?.takeIf(String::isNotBlank),
        description = description?.trim()?.takeIf(String::isNotBlank),
        imageUrl = imageUrl?.trim()?.takeIf(String::isNotBlank),
        contributedAtMillis = parsePlaceTimestampMillis(contributedAt ?: createdAt) ?: 0L
    )
}

/**
 * Text that Instant.parse rejects, like null or blank input, yields null rather than throwing.
 */
private fun parsePlaceTimestampMillis(value: String?): Long? {
    val normalized = value?.trim()?.takeIf(String::isNotBlank) ?: return null
    return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
}

private val OSM_MATCH_BADGE = "osm_match"
/**
 * Added to basket tags when the place has an OSM match.
 */
const val OSM_MATCH_LABEL = "OSM"

/**
 * Every category except OTHER is tested against the text, in enum order, so the first match
 * becomes the primary category; OTHER appears only when nothing matches.
 */
private fun inferPublicPlaceCategories(text: String): List<PublicPlaceCategory> {
    val categories = PublicPlaceCategory.entries
        .filter { it != PublicPlaceCategory.OTHER && it.matches(text) }
    return categories.ifEmpty { listOf(PublicPlaceCategory.OTHER) }
}

/**
 * Passes the value straight to formatUserDistance.
 */
internal fun formatPlaceDistance(distanceMeters: Double): String = formatUserDistance(distanceMeters)
