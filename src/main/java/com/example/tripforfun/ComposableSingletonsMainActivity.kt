/*
 * Holds shared composable lambdas for dialog titles and button labels, plus the root content that
 * decides what the app shows. appShellContent gets an AppShellViewModel and subscribes to its
 * state. It then layers the update and update-error dialogs over a `when` that picks one screen:
 * session spinner, auth screen, profile spinner, display-name dialog or the main shell. Each user
 * action is passed back as a call to a view-model method, and the new state drives the next
 * recomposition. themedAppShellContent wraps all of this in MaterialTheme.
 */
package com.example.tripforfun

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.respawn.flowmvi.compose.dsl.subscribe

/**
 * Each lambda is a val of this object, so one instance is created and reused on every
 * recomposition instead of a new lambda per call site.
 */
object `ComposableSingletons$MainActivityShellKt` {

    /**
     * Has a RowScope receiver because it fills the content slot of TextButton, which is a RowScope
     * lambda; used for the postpone button of the update dialog.
     */
    internal val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.update_later))
    }

    /**
     * Takes no receiver, which matches the title slot of AlertDialog.
     */
    internal val updateDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.update_dialog_title))
    }

    /**
     * Button label of the update-error dialog; same RowScope shape as updateLaterLabel.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_close))
    }

    internal val updateErrorTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.update_error_title))
    }

    /**
     * Title of the display-name dialog that cannot be dismissed.
     */
    internal val profileSetupTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.profile_setup_title))
    }

    internal val displayNameFieldLabel: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.auth_field_name))
    }

    /**
     * `remember` keeps one AuthRepository for as long as this composable stays in the composition.
     * viewModel() runs before any CompositionLocalProvider below, so it reads the surrounding
     * LocalViewModelStoreOwner. The factory gets the application context, not the activity
     * context.
     */
    internal val appShellContent: @Composable () -> Unit = {
        val context = LocalContext.current
        val authRepo = remember { AuthRepository() }
        val appShellViewModel: AppShellViewModel = viewModel(
            factory = AppShellViewModel.Factory(context.applicationContext)
        )
        val appShellState by appShellViewModel.subscribe()
        val rootTapDismissModifier = Modifier.fillMaxSize().clearFocusOnTapOutside()

        appShellState.updateInfo?.let { updateInfo ->
            AlertDialog(
                onDismissRequest = {
                    if (!updateInfo.isMandatory) {
                        // A tap outside or the back action only closes the dialog for optional
                        // updates; a mandatory update dialog stays until updateInfo becomes null.
                        appShellViewModel.dismissUpdate()
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { appShellViewModel.startUpdate() },
                        enabled = !appShellState.isDownloadingUpdate
                    ) {
                        // While isDownloadingUpdate is true, the button is disabled and shows the
                        // downloading label, so a second startUpdate cannot be started from here.
                        Text(
                            text = if (appShellState.isDownloadingUpdate) {
                                stringResource(id = R.string.update_downloading)
                            } else {
                                stringResource(id = R.string.update_install)
                            }
                        )
                    }
                },
                dismissButton = {
                    // Mandatory updates cannot be postponed
                    if (!updateInfo.isMandatory) {
                        TextButton(
                            onClick = { appShellViewModel.dismissUpdate() },
                            content = updateLaterLabel
                        )
                    }
                },
                title = updateDialogTitle,
                text = {
                    Column {
                        // The version name is passed as a format argument to the message resource.
                        Text(text = stringResource(id = R.string.update_dialog_message, updateInfo.versionName))
                        // Notes that are empty or contain only whitespace are skipped, and so is
                        // the 8dp spacer, so no gap is left under the message.
                        if (updateInfo.releaseNotes.isNotBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(text = updateInfo.releaseNotes, fontSize = 13.sp)
                        }
                    }
                }
            )
        }

        appShellState.updateError?.let { updateError ->
            AlertDialog(
                onDismissRequest = { appShellViewModel.dismissUpdateError() },
                confirmButton = {
                    TextButton(
                        onClick = { appShellViewModel.dismissUpdateError() },
                        content = closeLabel
                    )
                },
                title = updateErrorTitle,
                text = { Text(text = updateError.localized()) }
            )
        }

        // The screens below take their view models from the signed-in user's store, not the activity's.
        CompositionLocalProvider(LocalViewModelStoreOwner provides appShellViewModel.screenViewModels(appShellState.currentUserId)) {
        // Branches are tested in order and the first true one wins. Example: with
        // isCheckingSession true and isAuthenticated false, the spinner shows, not the auth
        // screen. needsDisplayName only matters once the user is authenticated and
        // isCheckingProfile is false. The update dialogs above sit outside this `when`, so they
        // can appear over any branch.
        when {
            appShellState.isCheckingSession -> {
                Box(modifier = rootTapDismissModifier, contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            !appShellState.isAuthenticated -> {
                Box(modifier = rootTapDismissModifier) {
                    // This nested provider replaces the per-user store for AuthScreen only, so
                    // view models created during sign-in come from authScreenViewModels.
                    CompositionLocalProvider(LocalViewModelStoreOwner provides appShellViewModel.authScreenViewModels) {
                    // A successful sign-in reports back through onAuthenticatedFromAuthScreen.
                    // Language selection goes straight to the view model, so it can be changed
                    // before login.
                    AuthScreen(
                        authRepo,
                        appShellState.appLanguagePreference,
                        appShellViewModel::selectAppLanguage,
                        { appShellViewModel.onAuthenticatedFromAuthScreen() }
                    )
                    }
                }
            }

            appShellState.isCheckingProfile -> {
                Box(modifier = rootTapDismissModifier, contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            appShellState.needsDisplayName -> {
                // The save button is enabled only when the input has a non-whitespace character
                // and no save is running. Example: "  " keeps it disabled, and "Ann" enables it.
                Box(modifier = rootTapDismissModifier) {
                    // The display name must be set before continuing, so the dialog cannot be dismissed
                    AlertDialog(
                        onDismissRequest = {},
                        confirmButton = {
                            Button(
                                onClick = { appShellViewModel.saveDisplayName() },
                                enabled = appShellState.displayNameInput.isNotBlank() &&
                                    !appShellState.isSavingDisplayName
                            ) {
                                // While a save is running, the label reads saving and the button
                                // stays disabled until isSavingDisplayName clears.
                                Text(
                                    text = if (appShellState.isSavingDisplayName) {
                                        stringResource(id = R.string.common_saving)
                                    } else {
                                        stringResource(id = R.string.common_save)
                                    }
                                )
                            }
                        },
                        title = profileSetupTitle,
                        text = {
                            Column {
                                // The field shows displayNameInput from the state. Each edit goes
                                // to updateDisplayNameInput and is only shown once the state emits
                                // it again.
                                OutlinedTextField(
                                    value = appShellState.displayNameInput,
                                    onValueChange = appShellViewModel::updateDisplayNameInput,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = displayNameFieldLabel,
                                    singleLine = true
                                )
                                // The error line and its spacer appear only while displayNameError
                                // is non-null. The error is drawn in the theme's error color.
                                appShellState.displayNameError?.let { displayNameError ->
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(
                                        text = displayNameError.localized(),
                                        color = MaterialTheme.colorScheme.error,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    )
                }
            }

            else -> {
                // The arguments are positional, so their order must match AppMainShell's parameter
                // list. The shared root modifier is passed through so the main shell uses the same
                // full-size modifier as the other branches.
                AppMainShell(
                    appShellState.updateChannelPreference,
                    appShellState.installedReleaseChannel,
                    appShellState.autoUpdateCheckOnLaunchEnabled,
                    appShellState.saveCameraPhotosToGalleryEnabled,
                    appShellState.appLanguagePreference,
                    rootTapDismissModifier,
                    appShellViewModel::selectUpdateChannel,
                    appShellViewModel::setAutoUpdateCheckOnLaunch,
                    appShellViewModel::setSaveCameraPhotosToGallery,
                    appShellViewModel::selectAppLanguage,
                    appShellViewModel::signOut
                )
            }
        }
        }
    }

    /**
     * Entry point that gives appShellContent a MaterialTheme. Theme values it reads, such as
     * MaterialTheme.colorScheme.error, then resolve to this theme.
     */
    internal val themedAppShellContent: @Composable () -> Unit = {
        MaterialTheme(content = appShellContent)
    }
}
