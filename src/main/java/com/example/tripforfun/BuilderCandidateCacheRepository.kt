/*
 * Caches candidate plans per session and request fingerprint through a DAO, and prunes that cache
 * by age, row count and payload size. Replacing deletes the request's rows, upserts each candidate
 * stamped with one shared time, then reads them back. Pruning runs age, then count, then payload
 * trimming, and reports totals read afterwards.
 */
package com.example.tripforfun

import android.content.Context

class BuilderCandidateCacheRepository(
    private val dao: BuilderCandidateCacheDao,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    constructor(context: Context) : this(
        dao = AppDatabase.getInstance(context.applicationContext).builderCandidateCacheDao()
    )

    suspend fun getCandidatesForRequest(
        sessionId: String,
        requestFingerprint: String
    ): List<CandidatePlan> {
        return dao.getCandidatesForRequest(sessionId, requestFingerprint)
            .mapNotNull { entity -> entity.toDomainOrNull() }
    }

    suspend fun replaceCandidatesForRequest(
        sessionId: String,
        requestFingerprint: String,
        candidates: List<CandidatePlan>
    ): List<CandidatePlan> {
        val now = nowProvider()
        dao.deleteCandidatesForRequest(sessionId, requestFingerprint)
        candidates.forEach { candidate ->
            dao.upsert(candidate.toEntity(sessionId, requestFingerprint, now))
        }
        // Returns the re-read rows, not the input, so candidates that fail conversion are absent.
        return getCandidatesForRequest(sessionId, requestFingerprint)
    }

    suspend fun pruneExpiredAndOverflow(
        ttlMillis: Long,
        maxEntries: Int,
        maxPayloadBytes: Long
    ): BuilderCandidateCachePruneResult {
        // With now 10000 and ttlMillis 3000, rows older than 7000 are deleted.
        val expiredDeleted = dao.deleteCandidatesOlderThan(nowProvider() - ttlMillis)
        var overflowDeleted = 0

        // A negative limit counts as zero; 120 rows with maxEntries 100 deletes the 20 oldest.
        val entriesOverflow = dao.countCandidates() - maxEntries.coerceAtLeast(0)
        if (entriesOverflow > 0) {
            overflowDeleted += dao.deleteOldestCandidates(entriesOverflow)
        }

        var payloadBytes = dao.payloadBytes()
        // A zero or negative limit becomes 1 byte; the loop still ends after 32 rounds, at most
        // 256 rows.
        val safeMaxPayloadBytes = maxPayloadBytes.coerceAtLeast(1L)
        var guard = 0
        // Trim the oldest entries in small batches until the payload fits, with a bounded number of rounds.
        while (payloadBytes > safeMaxPayloadBytes && guard < 32) {
            val deleted = dao.deleteOldestCandidates(8)
            // Stops once nothing can be deleted, such as an empty table whose payload is still
            // over the limit.
            if (deleted <= 0) {
                break
            }
            overflowDeleted += deleted
            payloadBytes = dao.payloadBytes()
            guard += 1
        }

        return BuilderCandidateCachePruneResult(
            expiredDeleted = expiredDeleted,
            overflowDeleted = overflowDeleted,
            remainingEntries = dao.countCandidates(),
            remainingPayloadBytes = dao.payloadBytes()
        )
    }
}
