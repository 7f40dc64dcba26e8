/*
 * Immutable state for the comments sheet of one feed object; it starts with isLoading true and an
 * empty draft.
 */
package com.example.tripforfun

data class FeedCommentsSheetState(
    val objectKey: FeedObjectKey,
    val title: String,
    val comments: List<FeedCommentItem> = emptyList(),
    val nextCursor: String? = null,
    val social: FeedSocialDto = FeedSocialDto(),
    val draft: String = "",
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val isSubmitting: Boolean = false,
    val deletingCommentIds: Set<String> = emptySet(),
    val errorMessage: FeedMessage? = null,
) {
    /**
     * Drafts that are empty or only whitespace can't be sent, and nothing can be sent while a
     * submit is still running.
     */
    val canSubmit: Boolean get() = draft.trim().isNotEmpty() && !isSubmitting
    /**
     * A negative server count is clamped to zero, and the loaded list can raise the total: a count
     * of 3 with 5 comments loaded shows 5.
     */
    val displayCommentCount: Int get() = maxOf(social.commentCount.coerceAtLeast(0), comments.size)
}
