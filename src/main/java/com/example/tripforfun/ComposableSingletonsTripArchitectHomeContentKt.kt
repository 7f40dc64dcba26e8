/*
 * Keeps composable slot lambdas as fields of a singleton object, so each one is built once and
 * every caller gets the same instance. Each private lambda is exposed through an internal alias;
 * icon slots center an icon in a Box, while text slots take a RowScope or ColumnScope receiver.
 */
package com.example.tripforfun

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable slots used by the trip architect home content.
object ComposableSingletonsTripArchitectHomeContentKt {
    /**
     * Center alignment keeps the icon centered in whatever size the caller's slot gives it; the
     * other three icon lambdas use the same wrapping.
     */
    private val builderIconLambda = @Composable {
        Box(contentAlignment = Alignment.Center) { BuilderIcon() }
    }
    internal val lambda1: @Composable () -> Unit = builderIconLambda

    private val criteriaIconLambda = @Composable {
        Box(contentAlignment = Alignment.Center) { CriteriaIcon() }
    }
    internal val lambda3: @Composable () -> Unit = criteriaIconLambda

    // Single-line label for the map button.
    private val architectMapLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.architect_map),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
    /**
     * Because of the RowScope receiver, this can only be passed where Row-scoped content is
     * expected.
     */
    internal val lambda2: @Composable (RowScope.() -> Unit) = architectMapLabel

    /**
     * Both Texts go into the caller's column, so their call order sets the vertical order: title
     * first, then the smaller 13 sp subtitle.
     */
    private val loadingSuggestionsLabel: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.architect_loading_suggestions),
            color = ArchitectColors.TextPrimary,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = stringResource(R.string.architect_collecting_places_zone),
            color = ArchitectColors.TextSecondary,
            fontSize = 13.sp
        )
    }
    internal val lambda6: @Composable (ColumnScope.() -> Unit) = loadingSuggestionsLabel

    private val draftIconLambda = @Composable {
        Box(contentAlignment = Alignment.Center) { DraftIcon() }
    }
    internal val lambda4: @Composable () -> Unit = draftIconLambda

    private val walkIconLambda = @Composable {
        Box(contentAlignment = Alignment.Center) { WalkIcon() }
    }
    internal val lambda5: @Composable () -> Unit = walkIconLambda
}
