/*
 * Reports how many cache entries a prune deleted and what remains afterwards.
 */
package com.example.tripforfun

data class BuilderCandidateCachePruneResult(
    val expiredDeleted: Int = 0,
    val overflowDeleted: Int = 0,
    val remainingEntries: Int = 0,
    val remainingPayloadBytes: Long = 0,
) {
    /**
     * Sum of expired and overflow deletions.
     */
    val totalDeleted: Int
        get() = expiredDeleted + overflowDeleted
}
