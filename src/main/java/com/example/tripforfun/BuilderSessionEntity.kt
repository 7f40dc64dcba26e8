/*
 * Room row for one builder session, keyed by sessionId. The isArchived flag and updatedAt decide
 * which session the DAO reports as the latest active one, and a new session's draftStatus defaults
 * to DRAFT.
 */
package com.example.tripforfun

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "builder_sessions")
data class BuilderSessionEntity(
    @PrimaryKey val sessionId: String,
    val ownerUserId: String? = null,
    val title: String,
    val originType: String = "BLANK",
    val draftStatus: String = "DRAFT",
    val selectedCandidateId: String? = null,
    val selectedCandidateVersion: Int? = null,
    val currentRequestJson: String? = null,
    val lastRequestFingerprint: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val isArchived: Boolean = false
)
