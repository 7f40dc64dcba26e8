/*
 * Reads and changes builder session rows in Room through suspend calls. Lists are ordered by
 * updatedAt descending, so each update that stamps updatedAt moves that session to the front.
 * Archiving only toggles isArchived; deleteById is the only call that removes a row.
 * getLatestActiveSession and the summaries see unarchived sessions only.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BuilderSessionDao {
    @Query("SELECT * FROM builder_sessions WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getSessionById(sessionId: String): BuilderSessionEntity?

    @Query("SELECT * FROM builder_sessions ORDER BY updatedAt DESC")
    suspend fun getAllSessions(): List<BuilderSessionEntity>

    /**
     * Returns null when no sessions exist or every session is archived.
     */
    @Query("SELECT * FROM builder_sessions WHERE isArchived = 0 ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getLatestActiveSession(): BuilderSessionEntity?

    @Query(
        """
        SELECT s.sessionId, s.title, s.draftStatus, s.selectedCandidateId, s.updatedAt,
               COUNT(CASE WHEN i.isRemoved = 0 THEN 1 END) AS itemCount
        FROM builder_sessions s
        LEFT JOIN builder_basket_items i ON i.sessionId = s.sessionId
        WHERE s.isArchived = 0
        GROUP BY s.sessionId
        ORDER BY s.updatedAt DESC
        LIMIT :limit
        """
    )
    /**
     * LEFT JOIN keeps sessions that have no items, and the CASE yields null for removed rows,
     * which COUNT skips. A session with three linked rows, one of them removed, gets itemCount 2,
     * and one with no rows gets 0.
     */
    suspend fun getRecentSessionSummaries(limit: Int): List<BuilderSessionSummaryRecord>

    /**
     * Counts sessions whose draftStatus is READY_TO_PUBLISH. Saving a plan archives it, so archived sessions count too.
     */
    @Query("SELECT COUNT(*) FROM builder_sessions WHERE draftStatus = 'READY_TO_PUBLISH'")
    suspend fun countSavedPlans(): Int

    @Query("SELECT COUNT(*) FROM builder_sessions")
    suspend fun countAll(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: BuilderSessionEntity)

    @Query(
        """
        UPDATE builder_sessions
        SET selectedCandidateId = :candidateId,
            selectedCandidateVersion = :candidateVersion,
            draftStatus = :draftStatus,
            updatedAt = :updatedAt,
            isArchived = 0
        WHERE sessionId = :sessionId
        """
    )
    /**
     * Also clears isArchived, so choosing a candidate brings an archived session back into the
     * active lists.
     */
    suspend fun updateSelectedCandidate(
        sessionId: String,
        candidateId: String?,
        candidateVersion: Int?,
        draftStatus: String,
        updatedAt: Long
    )

    @Query("UPDATE builder_sessions SET isArchived = 0, updatedAt = :updatedAt WHERE sessionId = :sessionId")
    suspend fun markActive(sessionId: String, updatedAt: Long)

    /**
     * Returns the number of rows changed, which is 0 when no session has this id.
     */
    @Query("UPDATE builder_sessions SET isArchived = 1, updatedAt = :updatedAt WHERE sessionId = :sessionId")
    suspend fun archiveSession(sessionId: String, updatedAt: Long): Int

    @Query("UPDATE builder_sessions SET isArchived = 1, draftStatus = :draftStatus, updatedAt = :updatedAt WHERE sessionId = :sessionId")
    suspend fun archiveSessionWithStatus(sessionId: String, draftStatus: String, updatedAt: Long): Int

    /**
     * Used with markActive, this leaves the given session as the only unarchived one. Sessions
     * that were already archived keep their updatedAt.
     */
    @Query("UPDATE builder_sessions SET isArchived = 1, updatedAt = :updatedAt WHERE sessionId != :sessionId AND isArchived = 0")
    suspend fun archiveActiveSessionsExcept(sessionId: String, updatedAt: Long)

    @Query("DELETE FROM builder_sessions WHERE sessionId = :sessionId")
    suspend fun deleteById(sessionId: String)
}
