/*
 * Draws the full-screen comments and likes panels shown over feed content, the like control and a
 * one-line message line. Each panel only reads its sheet state and reports taps and edits through
 * callbacks, so loading, paging, sending and deleting happen in the caller, which must pass the
 * updated sheet back in. Messages are localized with the composition's Context. Test tags on the
 * panels, rows and buttons give each element a stable id, built from its comment or user id where
 * there is one.
 */
package com.example.tripforfun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * The comments and likes panels the feed and the feed trip detail show over their content, and the one-line message
 * they show for their ShowToast actions.
 */

/** A trip's comments: newest first, delete for the viewer's own, more on demand, and a field to write one. */
/** The trip's like control: a tap likes or unlikes, a long press lists who liked the trip. */
@Composable
internal fun RowScope.FeedLikeControl(social: FeedSocialDto, enabled: Boolean, onClick: () -> Unit, onLongPress: () -> Unit, modifier: Modifier) {
    // The label switches to the unlike string when the viewer already liked the trip, with the
    // like count as its argument; the press handler is chained before the padding, so the padded
    // area is part of the control.
    Text(
        stringResource(if (social.likedByCurrentUser) R.string.feed_unlike_count else R.string.feed_like_count, social.likeCount.toString()),
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.align(Alignment.CenterVertically).feedHeartPress(enabled, onClick, onLongPress).padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

@Composable
internal fun FeedCommentsPanel(
    sheet: FeedCommentsSheetState,
    currentUserId: String?,
    onDraftChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDelete: (String) -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // localized() takes a Context, so the composition's one is read here for the error line.
    val context = LocalContext.current
    // fillMaxSize lets the panel cover whatever content it is placed over.
    Surface(modifier = Modifier.fillMaxSize().testTag("comments-panel")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the row's spare width so the close button stays at
                // the row's end.
                Text(
                    text = stringResource(R.string.feed_comments_title) + " · " + sheet.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("comments-close")) { Text("✕") }
            }
            // The count comes from displayCommentCount rather than the size of the loaded list.
            Text(stringResource(R.string.feed_comments_count, sheet.displayCommentCount.toString()))
            sheet.errorMessage?.let { Text(it.localized(context), color = MaterialTheme.colorScheme.error) }
            // The spinner shows above the list while loading, and the empty text below waits until
            // loading ends, so a list that has not loaded yet is not shown as empty.
            if (sheet.isLoading) CircularProgressIndicator()
            // weight(1f) lets the list take the space between the heading and the draft field, so
            // the field and send button stay visible while it scrolls.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (!sheet.isLoading && sheet.comments.isEmpty()) {
                    item { Text(stringResource(R.string.feed_comments_empty)) }
                }
                // Keying rows by commentId keeps each row's identity when applyMoreCommentsResult
                // appends a page, which it has already deduplicated by that id.
                items(sheet.comments, key = { it.commentId }) { comment ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("comment-${comment.commentId}")) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                comment.authorDisplayName ?: stringResource(R.string.feed_author_traveler),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(comment.body)
                        }
                        // Delete is offered only where the author id equals currentUserId, and it
                        // is disabled while that comment id is in deletingCommentIds, so one
                        // comment cannot be deleted twice at once.
                        if (comment.authorUserId == currentUserId) {
                            TextButton(
                                onClick = { onDelete(comment.commentId) },
                                enabled = comment.commentId !in sheet.deletingCommentIds,
                                modifier = Modifier.testTag("comment-delete-${comment.commentId}"),
                            ) { Text(stringResource(R.string.feed_comment_delete)) }
                        }
                    }
                }
                // The button appears only while the sheet holds a non-blank cursor;
                // applyMoreCommentsResult replaces it with each page's cursor, and a failed load
                // keeps the old cursor, so the button can be tapped again.
                if (!sheet.nextCursor.isNullOrBlank()) {
                    item {
                        TextButton(onClick = onLoadMore, enabled = !sheet.isLoadingMore) {
                            Text(stringResource(R.string.feed_load_more_comments))
                        }
                    }
                }
            }
            OutlinedTextField(
                value = sheet.draft,
                onValueChange = onDraftChange,
                label = { Text(stringResource(R.string.feed_comment_field_label)) },
                modifier = Modifier.fillMaxWidth().testTag("comment-field"),
            )
            // Send is disabled only while submitting; a blank draft still calls onSubmit, so any
            // check on the draft is up to the caller.
            Button(onClick = onSubmit, enabled = !sheet.isSubmitting, modifier = Modifier.testTag("comment-send")) {
                Text(stringResource(R.string.feed_comment_send))
            }
        }
    }
}

/** Who liked a trip. */
@Composable
internal fun FeedLikesPanel(sheet: FeedReactionUsersSheetState, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Surface(modifier = Modifier.fillMaxSize().testTag("likes-panel")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title shows the sheet's totalCount, which is a separate field from the list
                // of users shown.
                Text(
                    text = stringResource(R.string.feed_likes_title) + " (${sheet.totalCount}) · " + sheet.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("likes-close")) { Text("✕") }
            }
            sheet.errorMessage?.let { Text(it.localized(context), color = MaterialTheme.colorScheme.error) }
            if (sheet.isLoading) CircularProgressIndicator()
            // The empty text appears only once loading has finished with no users.
            if (!sheet.isLoading && sheet.users.isEmpty()) Text(stringResource(R.string.feed_likes_empty))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by userId; a user without a display name is shown with the
                // generic traveler label.
                items(sheet.users, key = { it.userId }) { user ->
                    Text(
                        user.displayName ?: stringResource(R.string.feed_author_traveler),
                        modifier = Modifier.testTag("liker-${user.userId}"),
                    )
                }
            }
        }
    }
}

/** The last message a screen was asked to show, until the next one. */
@Composable
internal fun FeedMessageLine(message: FeedMessage?) {
    val context = LocalContext.current
    // A null message draws nothing, so the line takes no space.
    message?.let {
        Text(
            text = it.localized(context),
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("feed-message"),
        )
    }
}
