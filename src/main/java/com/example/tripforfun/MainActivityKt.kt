/*
 * Maps each AppShellMessage case to its string resource so shell errors appear in the current app
 * language; because it is composable, it can only be called from composition.
 */
package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun AppShellMessage.localized(): String = when (this) {
    AppShellMessage.StateError -> stringResource(R.string.app_shell_error_state)
    AppShellMessage.UpdateCheckFailed -> stringResource(R.string.app_shell_error_update_check_failed)
    AppShellMessage.UpdateStartFailed -> stringResource(R.string.app_shell_error_update_start_failed)
    AppShellMessage.DisplayNameSaveFailed -> stringResource(R.string.app_shell_error_display_name_save_failed)
}
