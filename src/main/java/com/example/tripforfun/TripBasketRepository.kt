/*
 * Keeps a planning basket of trip items tied to a builder session, storing each item once and
 * linking it to a session at a position. Every change resolves a session (the given id, else the
 * latest active one), writes through the two DAOs, stamps the session with the current time
 * through markActive, and returns a snapshot that re-reads the session's items. The add methods
 * convert their source (local trip, remote trip, segment, POI or place) into a TripBasketItem and
 * pass it to addItemToActiveSession, the only path that can create a new session. Time and ids
 * come from injectable providers.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID

/**
 * The providers default to wall-clock milliseconds and random UUID strings; passing fixed lambdas
 * makes session ids and timestamps predictable, for example in tests.
 */
class TripBasketRepository(
    private val sessionDao: BuilderSessionDao,
    private val basketDao: TripBasketDao,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
) {
    // Both DAOs come from the database instance obtained for the application context; the passed
    // Context is not stored.
    constructor(context: Context) : this(
        sessionDao = AppDatabase.getInstance(context.applicationContext).builderSessionDao(),
        basketDao = AppDatabase.getInstance(context.applicationContext).tripBasketDao(),
    )

    // A null id falls back to the latest active session, and with none the result is an empty
    // list; this read never creates a session.
    suspend fun getItemsForSession(sessionId: String?): List<TripBasketItem> {
        val resolvedSessionId = sessionId
            ?: sessionDao.getLatestActiveSession()?.sessionId
            ?: return emptyList()
        return basketDao.getItemsForSession(resolvedSessionId).map { it.toDomain() }
    }

    // Resolves or creates the session first, stores the item under its dedupe key, then links it
    // to the session; the item row is written before the link that refers to its id.
    suspend fun addItemToActiveSession(
        activeSessionId: String?,
        item: TripBasketItem,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.MANUAL,
    ): BuilderBasketSnapshot {
        val now = nowProvider()
        val session = getOrCreateSession(activeSessionId, now)
        val dedupeKey = item.basketDedupeKey()
        val existing = basketDao.getBasketItemByDedupeKey(dedupeKey)
        // An equivalent stored item keeps its original id.
        val itemId = existing?.itemId ?: item.itemId
        // A savedAt of zero or below counts as unset and becomes now, so a converted item without
        // a save time still gets one.
        val incoming = item.copy(
            itemId = itemId,
            savedAt = item.savedAt.takeIf { it > 0L } ?: now,
        )
        val entity = incoming.toEntity(dedupeKey)
        basketDao.upsertBasketItem(entity)

        // An existing link to the session keeps its position, lock, usage mode and origin.
        val existingJoin = basketDao.getSessionItem(session.sessionId, entity.itemId)
        // A new link goes one past the session's highest position: with positions 0, 1 and 2 the
        // item gets 3, and an empty session (max null, so -1) gives 0. Only a new link takes the
        // caller's usageMode and addedFrom.
        basketDao.upsertSessionItem(
            BuilderSessionItemEntity(
                sessionId = session.sessionId,
                itemId = entity.itemId,
                positionIndex = existingJoin?.positionIndex ?: ((basketDao.getMaxPositionForSession(session.sessionId) ?: -1) + 1),
                isLocked = existingJoin?.isLocked ?: false,
                usageMode = existingJoin?.usageMode ?: incoming.usageMode.name,
                addedFrom = existingJoin?.addedFrom ?: addedFrom.value,
            )
        )
        // The copy sets isArchived to false only in the returned snapshot; markActive receives
        // just the id and the same timestamp, so the stored and returned times match.
        val updatedSession = session.copy(updatedAt = now, isArchived = false)
        sessionDao.markActive(updatedSession.sessionId, updatedSession.updatedAt)
        // Items are read again from storage, so the snapshot holds the whole session after the
        // write, not only the added item.
        return BuilderBasketSnapshot(
            session = updatedSession.toDomain(),
            items = getItemsForSession(session.sessionId),
        )
    }

    // Returns null when neither the given id nor a latest active session resolves; unlike adding,
    // it never creates a session. An id that matches no session falls back to the latest active
    // one.
    suspend fun updateItemUsageMode(
        activeSessionId: String?,
        itemId: String,
        usageMode: BasketItemUsageMode,
    ): BuilderBasketSnapshot? {
        val now = nowProvider()
        val session = activeSessionId?.let { sessionDao.getSessionById(it) } ?: sessionDao.getLatestActiveSession() ?: return null
        basketDao.updateSessionItemUsageMode(session.sessionId, itemId, usageMode.name)
        val updatedSession = session.copy(updatedAt = now, isArchived = false)
        sessionDao.markActive(updatedSession.sessionId, updatedSession.updatedAt)
        return BuilderBasketSnapshot(
            session = updatedSession.toDomain(),
            items = getItemsForSession(session.sessionId),
        )
    }

    // Uses the same session resolution as updateItemUsageMode; the removal is scoped by both
    // session id and item id.
    suspend fun removeItemFromActiveSession(
        activeSessionId: String?,
        itemId: String,
    ): BuilderBasketSnapshot? {
        val now = nowProvider()
        val session = activeSessionId?.let { sessionDao.getSessionById(it) } ?: sessionDao.getLatestActiveSession() ?: return null
        basketDao.removeItemFromSession(session.sessionId, itemId)
        val updatedSession = session.copy(updatedAt = now, isArchived = false)
        sessionDao.markActive(updatedSession.sessionId, updatedSession.updatedAt)
        return BuilderBasketSnapshot(
            session = updatedSession.toDomain(),
            items = getItemsForSession(session.sessionId),
        )
    }

    // A missing trip throws a non-retryable problem carrying the trip id before any session is
    // resolved or created. Points and POIs are loaded through the database's effective-data
    // helpers and handed to the conversion.
    suspend fun addLocalTripToActiveSession(
        activeSessionId: String?,
        db: AppDatabase,
        tripId: String,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.REVIEW,
    ): BuilderBasketSnapshot {
        val trip = db.tripDao().getTripById(tripId)
            ?: throw tripForFunProblemException(
                code = "TRIP_BASKET_LOCAL_TRIP_NOT_FOUND",
                source = "trip_basket",
                title = "Local trip was not found.",
                detail = "The local trip could not be found before adding it to the active planning basket.",
                retryable = false,
                details = mapOf("tripId" to tripId),
            )
        val points = db.getEffectiveTrackPointsForTrip(tripId)
        val pois = db.getEffectivePoisForTrip(tripId)
        return addItemToActiveSession(
            activeSessionId = activeSessionId,
            item = trip.toBasketItem(points, pois, nowProvider()),
            addedFrom = addedFrom,
        )
    }

    // The remote and place adders differ only in the conversion they call; they default to FEED as
    // origin, while local trips and own places default to REVIEW.
    suspend fun addRemoteTripToActiveSession(
        activeSessionId: String?,
        trip: RemoteTripSummary,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.FEED,
    ): BuilderBasketSnapshot = addItemToActiveSession(
        activeSessionId = activeSessionId,
        item = trip.toBasketItem(nowProvider()),
        addedFrom = addedFrom,
    )

    suspend fun addRemoteTripToActiveSession(
        activeSessionId: String?,
        trip: RemoteTrip,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.FEED,
    ): BuilderBasketSnapshot = addItemToActiveSession(
        activeSessionId = activeSessionId,
        item = trip.toBasketItem(nowProvider()),
        addedFrom = addedFrom,
    )

    // startIndex and endIndex are passed unchecked to toSegmentBasketItem, which decides how the
    // range is read.
    suspend fun addRemoteTripSegmentToActiveSession(
        activeSessionId: String?,
        trip: RemoteTrip,
        startIndex: Int,
        endIndex: Int,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.FEED,
    ): BuilderBasketSnapshot = addItemToActiveSession(
        activeSessionId = activeSessionId,
        item = trip.toSegmentBasketItem(startIndex, endIndex, nowProvider()),
        addedFrom = addedFrom,
    )

    suspend fun addRemoteTripPoiToActiveSession(
        activeSessionId: String?,
        trip: RemoteTrip,
        poi: PoiPoint,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.FEED,
    ): BuilderBasketSnapshot = addItemToActiveSession(
        activeSessionId = activeSessionId,
        item = trip.toPoiBasketItem(poi, nowProvider()),
        addedFrom = addedFrom,
    )

    suspend fun addPublicPlaceToActiveSession(
        activeSessionId: String?,
        place: PublicPlaceFeedItem,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.FEED,
    ): BuilderBasketSnapshot = addItemToActiveSession(
        activeSessionId = activeSessionId,
        item = place.toBasketItem(nowProvider()),
        addedFrom = addedFrom,
    )

    suspend fun addMyPlaceToActiveSession(
        activeSessionId: String?,
        place: MyPlaceEntity,
        addedFrom: BuilderSessionItemAddedFrom = BuilderSessionItemAddedFrom.REVIEW,
    ): BuilderBasketSnapshot = addItemToActiveSession(
        activeSessionId = activeSessionId,
        item = place.toBasketItem(nowProvider()),
        addedFrom = addedFrom,
    )

    // Tries the explicit id, then the latest active session, then a new blank draft whose created
    // and updated times are both now. The new session is saved before it is returned, so the item
    // link written next refers to a stored session.
    private suspend fun getOrCreateSession(activeSessionId: String?, now: Long): BuilderSessionEntity {
        val current = activeSessionId?.let { sessionDao.getSessionById(it) }
        if (current != null) return current
        val latest = sessionDao.getLatestActiveSession()
        if (latest != null) return latest
        val created = BuilderSessionEntity(
            sessionId = idProvider(),
            title = "Trip Architect planas",
            originType = "BLANK",
            draftStatus = "DRAFT",
            createdAt = now,
            updatedAt = now,
        )
        sessionDao.upsert(created)
        return created
    }
}
