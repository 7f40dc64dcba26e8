// Stand-in for the app's backend place endpoints (POST /v1/places, /v1/feed/places...), run on this machine for tests
// and the start command: the places clients publish, listed and detailed back with their social counts.
package com.example.tripforfun.standin

import com.example.tripforfun.ServerFeedPlaceDetailDto
import com.example.tripforfun.ServerFeedPlaceItemDto
import com.example.tripforfun.ServerFeedPlacesPageDto
import com.example.tripforfun.ServerPlaceContributionDto
import com.example.tripforfun.ServerPlaceMediaDto
import com.example.tripforfun.ServerPublishPlaceRequestDto
import com.example.tripforfun.ServerPublishPlaceResponseDto
import java.time.Instant
import java.util.UUID

/** A place as a user published it. */
class StandInPlace(val id: String, val authorId: String, val request: ServerPublishPlaceRequestDto, val createdAt: Instant)

/** Published places, newest last; one lock. */
class StandInPlaces {
    private val lock = Any()
    private val places = LinkedHashMap<String, StandInPlace>()

    fun place(placeId: String): StandInPlace? = synchronized(lock) { places[placeId] }

    fun places(): List<StandInPlace> = synchronized(lock) { places.values.toList() }

    fun publish(authorId: String, request: ServerPublishPlaceRequestDto): StandInPlace = synchronized(lock) {
        StandInPlace(UUID.randomUUID().toString(), authorId, request, Instant.now()).also { places[it.id] = it }
    }
}

internal fun StandInRoutes.placesRoutes() {
    route("POST", "/v1/places") { call ->
        val me = call.requireUser()
        val request = call.readJson<ServerPublishPlaceRequestDto>()
        if (request.title.isBlank()) throw StandInFailure(400, "VALIDATION_ERROR", "A place needs a title.", mapOf("title" to "required"))
        if (request.location.lat !in -90.0..90.0 || request.location.lon !in -180.0..180.0) {
            throw StandInFailure(400, "VALIDATION_ERROR", "The location is out of range.", mapOf("location" to "invalid"))
        }
        val place = call.state.places.publish(me.id, request)
        call.respondEnvelope(ServerPublishPlaceResponseDto(placeId = place.id, version = 1, feedInvalidated = true), status = 201)
    }

    // Newest first; q matches title, description and type, category and bbox narrow the list.
    route("GET", "/v1/feed/places") { call ->
        val limit = call.query["limit"]?.let { it.toIntOrNull()?.takeIf { value -> value in 1..100 } ?: throw StandInFailure(400, "VALIDATION_ERROR", "limit must be 1-100.", mapOf("limit" to "out_of_range")) } ?: 50
        val terms = call.query["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val categories = call.queryValues("category").map { it.lowercase() }.filter { it.isNotBlank() }
        val bbox = call.query["bbox"]?.let { value ->
            value.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 4 }
                ?: throw StandInFailure(400, "VALIDATION_ERROR", "bbox must be minLon,minLat,maxLon,maxLat.", mapOf("bbox" to "invalid"))
        }
        val places = call.state.places.places().sortedByDescending { it.createdAt }
            .filter { place ->
                val text = listOfNotNull(place.request.title, place.request.description, place.request.type, place.request.category).joinToString(" ").lowercase()
                terms.all { it in text }
            }
            .filter { categories.isEmpty() || (it.request.category ?: it.request.type).lowercase() in categories }
            .filter { bbox == null || (it.request.location.lon in bbox[0]..bbox[2] && it.request.location.lat in bbox[1]..bbox[3]) }
        val offset = call.query["cursor"]?.let { it.toIntOrNull() ?: throw StandInFailure(400, "VALIDATION_ERROR", "Bad cursor.", mapOf("cursor" to "invalid")) } ?: 0
        val viewerId = call.signedInUser()?.id
        call.respondEnvelope(
            ServerFeedPlacesPageDto(
                items = places.drop(offset).take(limit).map { call.placeItem(it, viewerId) },
                nextCursor = (offset + limit).takeIf { it < places.size }?.toString(),
            ),
        )
    }

    route("GET", "/v1/feed/places/{placeId}") { call ->
        val place = call.state.places.place(call.pathParams.getValue("placeId")) ?: throw StandInFailure(404, "PLACE_NOT_FOUND", "No such place.")
        val item = call.placeItem(place, call.signedInUser()?.id)
        val request = place.request
        call.respondEnvelope(
            ServerFeedPlaceDetailDto(
                placeId = item.placeId,
                title = item.title,
                description = item.description,
                category = item.category,
                type = item.type,
                location = item.location,
                coverPhotoUri = item.coverPhotoUri,
                photoCount = item.photoCount,
                contributionCount = item.contributionCount,
                uniqueContributorCount = item.uniqueContributorCount,
                social = item.social,
                galleryPreview = item.galleryPreview,
                gallery = item.galleryPreview,
                contributions = listOf(
                    ServerPlaceContributionDto(
                        contributionId = place.id,
                        sourceType = "place",
                        author = item.author,
                        title = request.title,
                        description = request.description,
                        type = request.type,
                        location = request.location,
                        imageUrl = item.coverPhotoUri,
                        contributedAt = place.createdAt.toString(),
                        createdAt = place.createdAt.toString(),
                    ),
                ),
                author = item.author,
                createdAt = item.createdAt,
                updatedAt = item.updatedAt,
            ),
        )
    }
}

private fun StandInCall.placeItem(place: StandInPlace, viewerId: String?): ServerFeedPlaceItemDto {
    val request = place.request
    val author = authorOf(place.authorId)
    val photos = (listOfNotNull(request.imageUrl) + request.imageUrls).filter { it.isNotBlank() }.distinct()
    return ServerFeedPlaceItemDto(
        placeId = place.id,
        title = request.title,
        description = request.description,
        category = request.category,
        type = request.type,
        location = request.location,
        coverPhotoUri = photos.firstOrNull(),
        photoCount = photos.size,
        contributionCount = 1,
        uniqueContributorCount = 1,
        social = state.feed.social("place", place.id, viewerId),
        galleryPreview = photos.mapIndexed { index, url ->
            ServerPlaceMediaDto(mediaId = "${place.id}-$index", url = url, mediaType = "image", author = author, createdAt = place.createdAt.toString())
        },
        author = author,
        createdAt = place.createdAt.toString(),
        updatedAt = place.createdAt.toString(),
    )
}
