// Stand-in for the app's backend places endpoints, run on this machine for tests and the start command: places
// published by signed-in users (POST /v1/places), kept in memory and served back in the places feed
// (GET /v1/feed/places, newest first, filtered) and as detail (GET /v1/feed/places/{placeId}).
package com.example.tripforfun.standin

import com.example.tripforfun.RemoteAuthor
import com.example.tripforfun.ServerFeedPlaceDetailDto
import com.example.tripforfun.ServerFeedPlaceItemDto
import com.example.tripforfun.ServerFeedPlacesPageDto
import com.example.tripforfun.ServerPlaceContributionDto
import com.example.tripforfun.ServerPlaceMediaDto
import com.example.tripforfun.ServerPublishPlaceRequestDto
import com.example.tripforfun.ServerPublishPlaceResponseDto
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class StandInPublishedPlace(val id: String, val author: RemoteAuthor, val request: ServerPublishPlaceRequestDto, val createdAt: Instant) {
    val imageUrls: List<String> get() = (listOfNotNull(request.imageUrl) + request.imageUrls).distinct()
}

/** The places published to this stand-in, oldest first; one lock. */
class StandInPublishedPlaces {
    private val places = mutableListOf<StandInPublishedPlace>()

    fun add(place: StandInPublishedPlace): Unit = synchronized(this) { places += place }

    fun all(): List<StandInPublishedPlace> = synchronized(this) { places.toList() }
}

internal fun StandInRoutes.placesRoutes() {
    val places = StandInPublishedPlaces()

    route("POST", "/v1/places") { call ->
        val account = call.requireUser()
        val request = call.readJson<ServerPublishPlaceRequestDto>()
        if (request.title.isBlank()) throw StandInFailure(400, "VALIDATION_ERROR", "A place needs a title.", mapOf("title" to "blank"))
        val author = call.state.profile(account.id) ?: RemoteAuthor(
            userId = account.id,
            displayName = (account.userMetadata["display_name"] as? JsonPrimitive)?.contentOrNull,
            avatarUrl = (account.userMetadata["avatar_url"] as? JsonPrimitive)?.contentOrNull,
        )
        val place = StandInPublishedPlace(UUID.randomUUID().toString(), author, request, Instant.now())
        places.add(place)
        call.respondEnvelope(ServerPublishPlaceResponseDto(placeId = place.id, version = 1, feedInvalidated = true))
    }

    // ?q in title or description, any ?category, ?bbox=minLon,minLat,maxLon,maxLat; ?limit (1–100, default 50)
    // from the offset in ?cursor.
    route("GET", "/v1/feed/places") { call ->
        val q = call.query["q"]?.trim()?.lowercase().orEmpty()
        val categories = call.queryAll("category").map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        val bbox = call.query["bbox"]?.let { value ->
            value.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 4 }
                ?: throw StandInFailure(400, "VALIDATION_ERROR", "bbox must be minLon,minLat,maxLon,maxLat.", mapOf("bbox" to "invalid"))
        }
        val matching = places.all().filter { place ->
            val request = place.request
            (q.isEmpty() || request.title.lowercase().contains(q) || request.description.orEmpty().lowercase().contains(q)) &&
                (categories.isEmpty() || (request.category ?: request.type).lowercase() in categories) &&
                (bbox == null || request.location.lon in bbox[0]..bbox[2] && request.location.lat in bbox[1]..bbox[3])
        }.sortedByDescending { it.createdAt }
        val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val offset = call.query["cursor"]?.let { it.toIntOrNull() ?: throw StandInFailure(400, "VALIDATION_ERROR", "Bad cursor.", mapOf("cursor" to "invalid")) } ?: 0
        call.respondEnvelope(
            ServerFeedPlacesPageDto(
                items = matching.drop(offset).take(limit).map { it.toItem() },
                nextCursor = (offset + limit).takeIf { it < matching.size }?.toString(),
                feedVersion = places.all().size.toString(),
            ),
        )
    }

    route("GET", "/v1/feed/places/{placeId}") { call ->
        val place = places.all().firstOrNull { it.id == call.pathParams.getValue("placeId") }
            ?: throw StandInFailure(404, "PLACE_NOT_FOUND", "No such place.")
        val item = place.toItem()
        val request = place.request
        call.respondEnvelope(
            ServerFeedPlaceDetailDto(
                placeId = item.placeId, title = item.title, description = item.description, category = item.category,
                type = item.type, location = item.location, coverPhotoUri = item.coverPhotoUri, photoCount = item.photoCount,
                contributionCount = item.contributionCount, uniqueContributorCount = item.uniqueContributorCount,
                galleryPreview = item.galleryPreview, gallery = item.galleryPreview, author = item.author,
                createdAt = item.createdAt, updatedAt = item.updatedAt,
                contributions = listOf(
                    ServerPlaceContributionDto(
                        contributionId = place.id, sourceType = "place", author = place.author, title = request.title,
                        description = request.description, type = request.type, location = request.location,
                        imageUrl = place.imageUrls.firstOrNull(), contributedAt = item.createdAt, createdAt = item.createdAt,
                    ),
                ),
            ),
        )
    }
}

private fun StandInPublishedPlace.toItem(): ServerFeedPlaceItemDto = ServerFeedPlaceItemDto(
    placeId = id,
    title = request.title,
    description = request.description,
    category = request.category ?: request.type,
    type = request.type,
    location = request.location,
    coverPhotoUri = imageUrls.firstOrNull(),
    photoCount = imageUrls.size,
    contributionCount = 1,
    uniqueContributorCount = 1,
    galleryPreview = imageUrls.mapIndexed { index, url ->
        ServerPlaceMediaDto(mediaId = "$id-$index", url = url, mediaType = "image", author = author, createdAt = createdAt.toString())
    },
    author = author,
    createdAt = createdAt.toString(),
    updatedAt = createdAt.toString(),
)
