/*
 * Lists the stages a builder draft can be in.
 */
package com.example.tripforfun

enum class BuilderDraftStatus {
    DRAFT,
    PLANNING,
    HAS_CANDIDATES,
    READY_TO_PUBLISH,
}
