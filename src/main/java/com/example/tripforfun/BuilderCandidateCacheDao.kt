/*
 * Room data-access interface for the builder_candidate_cache table. Candidates are upserted, read
 * back by session and request fingerprint in priority order, and pruned by age or by count. Both
 * pruning queries spare rows marked selected.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface BuilderCandidateCacheDao {
    @Upsert
    suspend fun upsert(candidate: BuilderCandidateCacheEntity)

    @Query("SELECT * FROM builder_candidate_cache WHERE candidateId = :candidateId LIMIT 1")
    suspend fun getCandidateById(candidateId: String): BuilderCandidateCacheEntity?

    @Query(
        """
        SELECT * FROM builder_candidate_cache
        WHERE sessionId = :sessionId AND requestFingerprint = :requestFingerprint
        ORDER BY priorityRank ASC, updatedAt DESC
        """
    )
    /**
     * Rows with the lowest priorityRank come first, and ties go to the most recently updated row.
     */
    suspend fun getCandidatesForRequest(
        sessionId: String,
        requestFingerprint: String
    ): List<BuilderCandidateCacheEntity>

    @Query("DELETE FROM builder_candidate_cache WHERE sessionId = :sessionId AND requestFingerprint = :requestFingerprint")
    suspend fun deleteCandidatesForRequest(
        sessionId: String,
        requestFingerprint: String
    )

    @Query("DELETE FROM builder_candidate_cache WHERE candidateId = :candidateId")
    suspend fun deleteCandidateById(candidateId: String)

    /**
     * Returns the number of deleted rows, and selected rows are kept however old they are.
     */
    @Query("DELETE FROM builder_candidate_cache WHERE updatedAt < :cutoffUpdatedAt AND selected = 0")
    suspend fun deleteCandidatesOlderThan(cutoffUpdatedAt: Long): Int

    @Query(
        """
        DELETE FROM builder_candidate_cache
        WHERE candidateId IN (
            SELECT candidateId FROM builder_candidate_cache
            WHERE selected = 0
            ORDER BY updatedAt ASC
            LIMIT :limit
        )
        """
    )
    /**
     * Deletes up to limit unselected rows, oldest updatedAt first, and returns how many were
     * removed; with limit 10 and only 4 unselected rows, 4 are deleted.
     */
    suspend fun deleteOldestCandidates(limit: Int): Int

    @Query("SELECT COUNT(*) FROM builder_candidate_cache")
    suspend fun countCandidates(): Int

    /**
     * COALESCE makes an empty table report 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(payloadByteCount), 0) FROM builder_candidate_cache")
    suspend fun payloadBytes(): Long

    @Query("SELECT * FROM builder_candidate_cache WHERE selected = 1 ORDER BY updatedAt DESC")
    suspend fun getSelectedCandidateSnapshots(): List<BuilderCandidateCacheEntity>
}
