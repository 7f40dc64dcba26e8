package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

internal class AppShellContainer(
    context: Context,
    private val authRepository: AuthRepository = AuthRepository(),
    private val profileRepository: ProfileRepository = createTripForFunProfileRepository()
) : Container<AppShellUiState, AppShellIntent, AppShellAction> {
    /**
     * The application context is held so the container outlives no Activity.
     */
    private val appContext = context.applicationContext
    private val appLanguageRepository = AppLanguageRepository(appContext)
    private val appUpdatePreferencesRepository = AppUpdatePreferencesRepository(appContext)
    private val appPhotoPreferencesRepository = AppPhotoPreferencesRepository(appContext)

    override val store = store(
        initial = AppShellUiState()
    ) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "AppShellStore"
        }
        // Returning null swallows exceptions thrown in the store, so one failing intent does not
        // stop the store.
        recover { null }
        // These run in sequence. Language is applied first, and checkForUpdate only launches its
        // own job, so the auth observer does not wait for the network check.
        init {
            loadAppLanguage()
            loadUpdatePreferences()
            loadPhotoPreferences()
            observeAuthentication()
        }
        reduce { intent ->
            when (intent) {
                is AppShellIntent.CheckForUpdate -> checkForUpdate()
                is AppShellIntent.SelectUpdateChannel -> {
                    updateChannelPreference(intent.preference)
                }
                is AppShellIntent.SetAutoCheckOnLaunch -> {
                    updateAutoCheckOnLaunch(intent.enabled)
                }
                is AppShellIntent.SetSaveCameraPhotosToGallery -> {
                    updateSaveCameraPhotosToGallery(intent.enabled)
                }
                is AppShellIntent.SelectAppLanguage -> updateAppLanguagePreference(intent.preference)
                is AppShellIntent.StartUpdate -> startUpdate()
                is AppShellIntent.UpdateDisplayNameDraft -> updateState {
                    copy(displayNameDraft = intent.value)
                }
                is AppShellIntent.SaveDisplayName -> saveDisplayName()
                is AppShellIntent.SignOut -> signOut()
            }
        }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadAppLanguage() {
        val preference = withContext(Dispatchers.IO) {
            appLanguageRepository.currentPreference()
        }
        updateState {
            appLanguageLoadedState(preference)
        }
        preference.applyToApp(appContext)
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateAppLanguagePreference(
        preference: AppLanguagePreference
    ) {
        // Saving before the state update and before applyToApp means the UI only shows a language
        // that is already stored.
        withContext(Dispatchers.IO) {
            appLanguageRepository.savePreference(preference)
        }
        updateState {
            appLanguageUpdatedState(preference)
        }
        preference.applyToApp(appContext)
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadUpdatePreferences() {
        // The signing lineage is read before the stored channel so that channel can be coerced to
        // the installed release channel.
        val signingLineage = withContext(Dispatchers.IO) {
            AppSigningIdentity.current(appContext, BuildConfig.DEBUG)
        }
        val (autoCheckEnabled, channelPreference) = withContext(Dispatchers.IO) {
            val rawPreference = appUpdatePreferencesRepository.currentChannelPreference()
            val safePreference = rawPreference.coerceForInstalledChannel(signingLineage.releaseChannel)
            // A stored channel that the installed build can't use is replaced permanently.
            if (safePreference != rawPreference) {
                appUpdatePreferencesRepository.saveChannelPreference(safePreference)
            }
            appUpdatePreferencesRepository.autoCheckOnLaunchEnabled() to safePreference
        }
        updateState {
            updatePreferencesLoadedState(
                signingLineage = signingLineage,
                preference = channelPreference,
                autoCheckEnabled = autoCheckEnabled
            )
        }
        if (autoCheckEnabled) {
            // Passing the values just loaded means the lineage is not read a second time.
            checkForUpdate(knownChannelPreference = channelPreference, knownSigningLineage = signingLineage)
        }
    }

    private fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.observeAuthentication() {
        launch {
            try {
                // collectLatest cancels an onAuthenticated call still running for an older
                // snapshot as soon as a newer one arrives.
                authRepository.accountSnapshotFlow().collectLatest { accountSnapshot ->
                    updateState {
                        accountSnapshotState(accountSnapshot)
                    }
                    if (accountSnapshot.isAuthenticated) {
                        onAuthenticated()
                    }
                }
            } catch (throwable: Exception) {
                updateState {
                    authenticationFailedState()
                }
            }
        }
    }

    /**
     * With no lineage given, it is read on IO inside the launched job, and the check runs with
     * AUTOMATIC as the channel.
     */
    private fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.checkForUpdate(
        knownChannelPreference: UpdateChannelPreference = UpdateChannelPreference.AUTOMATIC,
        knownSigningLineage: AppSigningLineage? = null
    ) {
        launch {
            val signingLineage = knownSigningLineage
                ?: withContext(Dispatchers.IO) {
                    AppSigningIdentity.current(appContext, BuildConfig.DEBUG)
                }
            // This clears the previous update, messages and errors, and sets canSelfUpdate to true
            // before the request. The failure branch sets it back to false.
            updateState {
                copy(
                    isCheckingUpdate = true,
                    isDebugBuild = BuildConfig.DEBUG,
                    hasAcceptedTestSigningInstalled = AppSigningIdentity.hasAcceptedTestSigning,
                    hasKnownOfficialReleaseSigningInstalled = signingLineage.matchesKnownOfficialRelease,
                    installedReleaseChannel = signingLineage.releaseChannel,
                    updateChannelPreference = knownChannelPreference.coerceForInstalledChannel(signingLineage.releaseChannel).takeIf {
                        it != knownChannelPreference
                    } ?: knownChannelPreference,
                    canInstallApk = AppUpdateCompatibility.canInstallUntrustedApps(appContext),
                    appUpdate = null,
                    canSelfUpdate = true,
                    updateStatusMessage = null,
                    errorMessage = null
                )
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    AppUpdateRepository().checkLatest(
                        channelPreference = knownChannelPreference,
                        installedSigningLineage = signingLineage
                    )
                }
            }.onSuccess { update ->
                updateState {
                    copy(
                        isCheckingUpdate = false,
                        appUpdate = update,
                        updateChannelPreference = knownChannelPreference.coerceForInstalledChannel(signingLineage.releaseChannel).takeIf {
                            it != knownChannelPreference
                        } ?: knownChannelPreference,
                        canInstallApk = AppUpdateCompatibility.canInstallUntrustedApps(appContext),
                        updateStatusMessage = CannotReadUpdateServerCodeLabelRes.takeIf { update == null }
                    )
                }
            }.onFailure {
                updateState {
                    copy(
                        isCheckingUpdate = false,
                        updateChannelPreference = knownChannelPreference,
                        canInstallApk = AppUpdateCompatibility.canInstallUntrustedApps(appContext),
                        appUpdate = null,
                        canSelfUpdate = false,
                        updateStatusMessage = UpdateServerNotConfiguredCodeLabelRes
                    )
                }
            }
        }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateChannelPreference(
        preference: UpdateChannelPreference
    ) {
        // RELEASE is only an initial value; withState always overwrites it with the channel from
        // the current state.
        var installedReleaseChannel = ReleaseChannel.RELEASE
        withState {
            installedReleaseChannel = this.installedReleaseChannel
        }
        val safePreference = preference.coerceForInstalledChannel(installedReleaseChannel)
        withContext(Dispatchers.IO) {
            appUpdatePreferencesRepository.saveChannelPreference(safePreference)
        }
        updateState {
            channelPreferenceUpdatedState(safePreference)
        }
        // The new channel is re-checked right away, using the lineage read again in
        // checkForUpdate.
        checkForUpdate(knownChannelPreference = safePreference)
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateAutoCheckOnLaunch(
        enabled: Boolean
    ) {
        withContext(Dispatchers.IO) {
            appUpdatePreferencesRepository.saveAutoCheckOnLaunchEnabled(enabled)
        }
        updateState {
            autoCheckOnLaunchState(enabled)
        }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadPhotoPreferences() {
        val saveToGallery = withContext(Dispatchers.IO) {
            appPhotoPreferencesRepository.saveCameraPhotosToGalleryEnabled()
        }
        updateState {
            photoPreferencesLoadedState(saveToGallery)
        }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateSaveCameraPhotosToGallery(
        enabled: Boolean
    ) {
        withContext(Dispatchers.IO) {
            appPhotoPreferencesRepository.saveCameraPhotosToGalleryEnabled(enabled)
        }
        updateState {
            saveCameraPhotosState(enabled)
        }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.onAuthenticated() {
        val accountSnapshot = withContext(Dispatchers.IO) {
            authRepository.accountSnapshotAfterSessionLoaded()
        }
        updateState {
            accountSnapshotState(accountSnapshot)
        }
        // The snapshot is taken again after the session loads. If it is no longer authenticated,
        // sync and the profile gate are skipped.
        if (!accountSnapshot.isAuthenticated) return
        // Sync is requested before the profile lookup and does not wait on it.
        TripSyncScheduler.requestImmediateSync(appContext)
        loadProfileGate()
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadProfileGate() {
        val needsDisplayName = withContext(Dispatchers.IO) {
            // Sync failures are ignored; a failed lookup means no name prompt.
            runCatching { profileRepository.syncCurrentProfile() }
            // A failed lookup becomes false, so an error never blocks the user behind the name
            // prompt.
            runCatching { profileRepository.needsDisplayName() }.getOrDefault(false)
        }
        updateState {
            profileGateState(needsDisplayName = needsDisplayName)
        }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.startUpdate() {
        var update: AppVersionInfo? = null
        withState {
            update = appUpdate
        }
        // With no update in state, this intent does nothing.
        val currentUpdate = update ?: return
        updateState {
            updateStartingState()
        }
        OtaUpdateInstaller
            .startUpdate(appContext, currentUpdate)
            .onSuccess {
                updateState {
                    updateStartedState()
                }
            }
            .onFailure { throwable ->
                throwable.let { updateStartFailure ->
                    AppNonfatalDiagnosticsReporter.report(
                        context = appContext,
                        eventType = "app_update_start_failed",
                        source = "app_shell",
                        message = "App update start failed.",
                        throwable = updateStartFailure,
                        metadata = mapOf(
                            "versionName" to currentUpdate.versionName,
                            "assetFileName" to currentUpdate.assetFileName.orEmpty()
                        ),
                        "error"
                    )
                }
                updateState {
                    updateStartFailedState()
                }
            }
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.saveDisplayName() {
        // These vars carry values out of the withState lambda.
        var displayName = ""
        var isDisplayNameSaving = false
        withState {
            displayName = displayNameDraft
            isDisplayNameSaving = this.isDisplayNameSaving
        }
        // A blank draft or a save already in progress is ignored, so repeated taps do not send a
        // second request.
        if (displayName.isBlank() || isDisplayNameSaving) return
        updateState {
            displayNameSavingState()
        }
        val result = withContext(Dispatchers.IO) {
            profileRepository.updateDisplayName(displayName)
        }
        // Any Result failure from updateDisplayName goes to the failed state; success and failure
        // both end the saving state.
        result.fold(
            onSuccess = {
                updateState {
                    displayNameSavedState()
                }
            },
            onFailure = {
                updateState {
                    displayNameFailedState()
                }
            }
        )
    }

    private suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.signOut() {
        withContext(Dispatchers.IO) {
            authRepository.signOut()
        }
        // The signed-out state is set only after the repository call returns. An exception from
        // signOut skips it and is handled by recover.
        updateState {
            signedOutState()
        }
    }
}
