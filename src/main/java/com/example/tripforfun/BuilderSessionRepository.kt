/*
 * Stores the trip builder's draft sessions through a DAO and returns them as domain objects. A
 * draft is found by an explicit session id, or else by the latest active session, and is then
 * created or overwritten with the normalized request. Selecting a candidate, activating a session
 * and clearing a draft each change the stored row in place. Time and ids come from injectable
 * providers, so tests can fix them.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID

class BuilderSessionRepository(
    private val dao: BuilderSessionDao,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() }
) {
    // Gets the DAO from the shared database through the application context rather than the
    // caller's context.
    constructor(context: Context) : this(
        AppDatabase.getInstance(context.applicationContext).builderSessionDao()
    )

    suspend fun restoreActiveSession(): BuilderSession? =
        dao.getLatestActiveSession()?.toDomain()

    suspend fun recentSessionSummaries(limit: Int = 20): List<BuilderSessionSummary> =
        dao.getRecentSessionSummaries(limit.coerceAtLeast(1)).map { record ->
            BuilderSessionSummary(
                session = record.session.toDomain(),
                itemCount = record.itemCount,
                hasRouteSnapshot = record.routeSnapshotCount > 0
            )
        }

    suspend fun saveRequestDraft(activeSessionId: String?, request: PlannerRequest): BuilderSession {
        val normalizedRequest = request.normalized()
        val requestJson = normalizedRequest.toStorageJson()
        val now = nowProvider()
        // An explicit id wins; if the id is null or matches no row, the latest active session is
        // reused instead of creating a new one.
        val existing = activeSessionId?.let { dao.getSessionById(it) } ?: dao.getLatestActiveSession()
        val session = if (existing == null) {
            BuilderSessionEntity(
                sessionId = idProvider(),
                title = defaultSessionTitle(normalizedRequest.mode),
                currentRequestJson = requestJson,
                lastRequestFingerprint = requestJson.stableFingerprint(),
                createdAt = now,
                updatedAt = now
            )
        } else {
            // Reusing a session resets it to DRAFT, drops the chosen candidate because the request
            // changed, and unarchives it.
            existing.copy(
                draftStatus = "DRAFT",
                selectedCandidateId = null,
                selectedCandidateVersion = null,
                currentRequestJson = requestJson,
                lastRequestFingerprint = requestJson.stableFingerprint(),
                updatedAt = now,
                isArchived = false
            )
        }
        dao.upsert(session)
        return session.toDomain()
    }

    suspend fun selectCandidate(
        sessionId: String,
        candidateId: String?,
        candidateVersion: Int = 1
    ): BuilderSession? {
        val existing = dao.getSessionById(sessionId) ?: return null
        val now = nowProvider()
        // Passing null clears the selection but keeps the current status; the version is stored
        // only with a candidate, so (null, 3) stores a null version.
        val nextStatus = if (candidateId == null) existing.draftStatus else "HAS_CANDIDATES"
        dao.updateSelectedCandidate(
            sessionId = sessionId,
            candidateId = candidateId,
            candidateVersion = candidateId?.let { candidateVersion },
            draftStatus = nextStatus,
            updatedAt = now
        )
        // Re-reads the row so the caller gets the stored values; this returns null if the row is
        // gone.
        return dao.getSessionById(sessionId)?.toDomain()
    }

    suspend fun activateSession(sessionId: String): BuilderSession? {
        val existing = dao.getSessionById(sessionId) ?: return null
        val now = nowProvider()
        // Other active sessions are archived first, then this one is marked active; the result is
        // built from the earlier read, not re-read.
        dao.archiveActiveSessionsExcept(sessionId, now)
        dao.markActive(sessionId, now)
        return existing.copy(
            updatedAt = now,
            isArchived = false
        ).toDomain()
    }

    suspend fun saveActiveDraftAndClear(activeSessionId: String?): Boolean {
        val existing = activeSessionId?.let { dao.getSessionById(it) }
            ?: dao.getLatestActiveSession()
            ?: return false
        val now = nowProvider()
        // Returns true only when the DAO reports at least one changed row.
        return dao.archiveSessionWithStatus(existing.sessionId, "READY_TO_PUBLISH", now) > 0
    }

    suspend fun deleteActiveDraft(activeSessionId: String?): Boolean {
        val existing = activeSessionId?.let { dao.getSessionById(it) }
            ?: dao.getLatestActiveSession()
            ?: return false
        val now = nowProvider()
        // Clearing archives the row with DRAFT status instead of removing it.
        return dao.archiveSessionWithStatus(existing.sessionId, "DRAFT", now) > 0
    }
}
