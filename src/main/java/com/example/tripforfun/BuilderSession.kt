/*
 * Immutable session record: origin defaults to BLANK and draftStatus to DRAFT, while
 * currentRequest and selectedCandidateId default to null.
 */
package com.example.tripforfun

data class BuilderSession(
    val sessionId: String,
    val ownerUserId: String?,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val originType: BuilderOriginType = BuilderOriginType.BLANK,
    val currentRequest: PlannerRequest? = null,
    val selectedCandidateId: String? = null,
    val draftStatus: BuilderDraftStatus = BuilderDraftStatus.DRAFT
)
