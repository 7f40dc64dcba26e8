/*
 * Holds one public place as shown in a feed, with display and search values recomputed from the
 * stored fields on every access. Image, location and distance labels fall back from optional
 * fields to ones that are always present.
 */
package com.example.tripforfun

import java.util.Locale

data class PublicPlaceFeedItem(
    val id: String,
    val sourceTripId: String?,
    val sourceTripTitle: String?,
    val sourcePoiId: String?,
    val title: String,
    val titleIsTypeFallback: Boolean = false,
    val description: String?,
    val authorName: String?,
    val authorUserId: String?,
    val createdAtMillis: Long,
    val lat: Double,
    val lon: Double,
    val imageUrl: String?,
    val primaryCategory: PublicPlaceCategory,
    val tags: List<PublicPlaceCategory>,
    val savedCount: Int = 0,
    val collectionCount: Int = 0,
    val social: FeedSocialDto = FeedSocialDto(),
    val distanceMetersFromUser: Double? = null,
    val photoCount: Int = 0,
    val contributionCount: Int = 0,
    val uniqueContributorCount: Int = 0,
    val score: Double? = null,
    val badges: List<String> = emptyList(),
    val osmMatchLabel: String? = null,
    val galleryPreviewUrls: List<String> = emptyList(),
    val contributions: List<PublicPlaceContribution> = emptyList()
) {
    /**
     * Blank URLs count as missing, so an empty imageUrl falls through to the first non-blank
     * gallery preview, or to null if there is none.
     */
    val displayImageUrl: String?
        get() = imageUrl?.takeIf { it.isNotBlank() }
            ?: galleryPreviewUrls.firstOrNull { it.isNotBlank() }

    val hasPhoto: Boolean
        get() = !displayImageUrl.isNullOrBlank()

    /**
     * True when any badge or the match label equals osm_match, ignoring case; a null label never
     * matches.
     */
    val hasOsmMatch: Boolean
        get() = badges.any { it.equals("osm_match", ignoreCase = true) } ||
                osmMatchLabel.equals("osm_match", ignoreCase = true)

    /**
     * A null or blank trip title falls back to the coordinate pair.
     */
    val locationLabel: String
        get() = sourceTripTitle?.takeIf { it.isNotBlank() }
            ?: compactCoordinate()

    val distanceLabel: String?
        get() = distanceMetersFromUser?.let { formatPlaceDistance(it) }

    /**
     * Null fields are dropped before the parts are joined with spaces, and lowercasing uses the
     * device's default locale.
     */
    val searchableText: String
        get() = listOf(
            title,
            description,
            sourceTripTitle,
            authorName,
            primaryCategory.label
        )
            .plus(tags.map { it.label })
            .plus(badges)
            .plus(osmMatchLabel)
            .plus(contributions.mapNotNull { it.sourceTripTitle })
            .plus(contributions.mapNotNull { it.authorName })
            .filterNotNull()
            .joinToString(separator = " ")
            .lowercase(Locale.getDefault())

    /**
     * Locale.US keeps the decimal separator a dot on every device, so lat 48.8566 and lon 2.3522
     * give "48.85660, 2.35220".
     */
    fun compactCoordinate(): String =
        "%.5f, %.5f".format(Locale.US, lat, lon)
}
