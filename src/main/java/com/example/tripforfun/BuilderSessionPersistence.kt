/*
 * Maps stored session rows to domain sessions, substituting defaults when stored enum names match
 * no constant, and provides per-mode default titles and a hex hash fingerprint.
 */
package com.example.tripforfun

fun BuilderSessionEntity.toDomain(): BuilderSession {
    return BuilderSession(
        sessionId = sessionId,
        ownerUserId = ownerUserId,
        title = title,
        createdAt = createdAt,
        updatedAt = updatedAt,
        originType = originType.toEnumOrDefault(BuilderOriginType.BLANK),
        currentRequest = plannerRequestFromStorageJson(currentRequestJson),
        selectedCandidateId = selectedCandidateId,
        draftStatus = draftStatus.toEnumOrDefault(BuilderDraftStatus.DRAFT)
    )
}

internal fun defaultSessionTitle(mode: PlannerMode): String {
    return when (mode) {
        PlannerMode.DRIVE_WALK -> "Drive+Walk planas"
        PlannerMode.WALK_ONLY -> "Walk planas"
        PlannerMode.OVERNIGHT_FIRST -> "Nakvynes planas"
    }
}

private inline fun <reified T : Enum<T>> String.toEnumOrDefault(default: T): T {
    // Matching is exact and case-sensitive; unlike valueOf, an unknown name returns the default
    // instead of throwing.
    return enumValues<T>().firstOrNull { it.name == this } ?: default
}

internal fun String.stableFingerprint(): String {
    // This is a 32-bit hash, so different strings can collide; negative hashes print as unsigned
    // hex.
    return Integer.toHexString(hashCode())
}
