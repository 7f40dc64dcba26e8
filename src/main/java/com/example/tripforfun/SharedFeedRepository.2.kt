package com.example.tripforfun

private const val FEED_COMMENTS_PAGE_SIZE = 20

private const val FEED_REACTION_USERS_PAGE_SIZE = 20

private const val SERVER_FEED_PAGE_SIZE = 50

private const val SERVER_FEED_PLACES_PAGE_SIZE = 100

private const val FEED_VERIFIED_VISIT_EVIDENCE_TYPE = "self_attested_visit_v1"

private const val FEED_RECOMMEND_EVIDENCE_TYPE = "self_attested_recommendation_v1"

/**
 * totalCount is clamped at zero, and users with a blank id are dropped without changing it. For
 * example, -3 becomes 0, and three users with one blank id give two items while totalCount stays
 * 3.
 */
internal fun ServerFeedReactionUsersPageDto.toFeedReactionUsersPage(): FeedReactionUsersPage =
    FeedReactionUsersPage(
        objectType = objectType,
        objectId = objectId,
        reactionType = reactionType,
        totalCount = totalCount.coerceAtLeast(0),
        users = users.mapNotNull { user ->
            val userId = user.userId.trim().ifBlank { return@mapNotNull null }
            // Optional text fields are trimmed, and a blank value becomes null, so consumers only
            // need a null check.
            FeedReactionUserItem(
                userId = userId,
                displayName = user.displayName?.trim()?.takeIf { it.isNotBlank() },
                avatarUrl = user.avatarUrl?.trim()?.takeIf { it.isNotBlank() },
                reactedAt = user.reactedAt?.trim()?.takeIf { it.isNotBlank() },
                evidenceType = user.evidenceType?.trim()?.takeIf { it.isNotBlank() },
            )
        },
    )

/**
 * Comments that fail normalization are dropped from items, so a page can hold fewer entries than
 * the server sent. A blank cursor becomes null.
 */
internal fun ServerFeedCommentsPageDto.toFeedCommentsPage(): FeedCommentsPage =
    FeedCommentsPage(
        objectType = objectType,
        objectId = objectId,
        items = items.mapNotNull { it.toFeedCommentItem() },
        nextCursor = nextCursor?.trim()?.takeIf { it.isNotBlank() },
        social = social,
    )

/**
 * comment can be null even when commentId is present, because the embedded comment is dropped if
 * any of its required ids are blank.
 */
internal fun ServerFeedCommentMutationResponseDto.toFeedCommentMutationResult(): FeedCommentMutationResult =
    FeedCommentMutationResult(
        objectType = objectType,
        objectId = objectId,
        commentId = commentId?.trim()?.takeIf { it.isNotBlank() },
        status = status?.trim()?.takeIf { it.isNotBlank() },
        comment = comment?.toFeedCommentItem(),
        social = social,
    )

/**
 * Returns null when the comment id, object type, object id or author id is blank after trimming.
 */
private fun ServerFeedCommentDto.toFeedCommentItem(): FeedCommentItem? {
    val normalizedCommentId = commentId.trim().takeIf { it.isNotBlank() } ?: return null
    val normalizedObjectType = objectType.trim().takeIf { it.isNotBlank() } ?: return null
    val normalizedObjectId = objectId.trim().takeIf { it.isNotBlank() } ?: return null
    // orEmpty maps a null author id to blank, so a missing author and a blank one are both
    // rejected.
    val normalizedAuthorId = author.userId?.trim().orEmpty().takeIf { it.isNotBlank() } ?: return null
    // The body may be blank; only the identifiers are required.
    val normalizedBody = body.trim()
    // A blank status falls back to "visible", so a comment is never left without a status.
    return FeedCommentItem(
        commentId = normalizedCommentId,
        objectType = normalizedObjectType,
        objectId = normalizedObjectId,
        authorId = normalizedAuthorId,
        authorDisplayName = author.displayName?.trim()?.takeIf { it.isNotBlank() },
        authorAvatarUrl = author.avatarUrl?.trim()?.takeIf { it.isNotBlank() },
        body = normalizedBody,
        status = status.trim().takeIf { it.isNotBlank() } ?: "visible",
        createdAt = createdAt?.trim()?.takeIf { it.isNotBlank() },
        updatedAt = updatedAt?.trim()?.takeIf { it.isNotBlank() },
        deletedAt = deletedAt?.trim()?.takeIf { it.isNotBlank() },
    )
}

/**
 * Only RECOMMENDED, POPULAR and VERIFIED map to a server value. Every other sort returns null.
 */
internal fun PublicPlaceSort.serverFeedSortValue(): String? =
    when (this) {
        PublicPlaceSort.RECOMMENDED -> "recommended"
        PublicPlaceSort.POPULAR -> "popular"
        PublicPlaceSort.VERIFIED -> "verified"
        else -> null
    }
