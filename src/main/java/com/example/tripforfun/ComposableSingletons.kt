/*
 * Holds composable lambdas as fields of a single object, so each one is built once and the same
 * instance is reused by every reader. Labels come from string resources, which are resolved when
 * the lambda is composed.
 */
package com.example.tripforfun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

// Shared, capture-free composable content used by the trip detail screen.
internal object ComposableSingletons {
  /**
   * The tint is read from the current theme's onSurfaceVariant color, so it follows the active
   * color scheme.
   */
  val closeIconOnSurfaceVariant: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.common_close), tint =
        MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * No tint is given, so Icon's default tint applies. The auto-mirrored arrow flips in
   * right-to-left layouts.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack
        ,
        stringResource(R.string.common_back),
    )
  }

  /**
   * The RowScope receiver lets this lambda fill a row-based content slot.
   */
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_retry))
  }

  /**
   * The white tint is fixed and does not follow the theme.
   */
  val closeIconWhite: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close
        ,
        stringResource(R.string.common_close),
        tint = Color.White,
    )
  }

  /**
   * Draws the same white close icon as closeIconWhite, as a separate lambda instance.
   */
  val secondCloseIconWhite: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close
        ,
        stringResource(R.string.common_close),
        tint = Color.White,
    )
  }
}
