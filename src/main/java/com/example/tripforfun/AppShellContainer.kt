/*
 * Keeps app-wide shell state in a FlowMVI store, covering the UI language, update channel and
 * auto-check, the camera-photo preference, the account and profile gate, and starting updates. On
 * init it loads each preference from its repository on Dispatchers.IO, writes it into state, and
 * then starts a long-lived collector of account snapshots. Intents are routed to handleIntent,
 * which calls the suspend extensions defined here. The preference setters save to their repository
 * on IO first and only then reduce state, so state follows what was stored. Update checks and the
 * auth collector run as separate coroutines launched in the store's pipeline scope.
 */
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

/**
 * The repositories can be passed in; when they are not, the defaults build real instances.
 */
internal class AppShellContainer(
    context: Context,
    private val authRepository: AuthRepository = AuthRepository(),
    private val profileRepository: ProfileRepository = createTripForFunProfileRepository()
) : Container<AppShellUiState, AppShellIntent, AppShellAction> {
    /**
     * Only the application-level context is kept and shared by all repositories, so the container
     * does not hold on to the caller's possibly shorter-lived context.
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
        // Returning null treats every pipeline exception as handled, so the store keeps running. A
        // failing save or call therefore leaves state at whatever was last set.
        recover { null }
        // These run one after another, so authentication is observed only after all three
        // preference loads finish. The update check started inside loadUpdatePreferences is
        // launched, not awaited.
        init {
            loadAppLanguage()
            loadUpdatePreferences()
            loadPhotoPreferences()
            observeAuthentication()
        }
        // The declared AppShellIntent set is handled by handleIntent (AppShellIntentHandler.kt).
        reduce { intent -> handleIntent(this, intent, consume = true) }
    }

    /**
     * The stored preference is read off the main thread, put into state, and then applied to the
     * app context so the UI language matches the state.
     */
    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadAppLanguage() {
        val preference = withContext(Dispatchers.IO) {
            appLanguageRepository.currentPreference()
        }
        updateState {
            withAppLanguage(preference)
        }
        preference.applyToApp(appContext)
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateAppLanguagePreference(
        preference: AppLanguagePreference
    ) {
        withContext(Dispatchers.IO) {
            appLanguageRepository.savePreference(preference)
        }
        updateState(appLanguagePreferenceReducer(preference))
        preference.applyToApp(appContext)
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadUpdatePreferences() {
        // The signing lineage is resolved first because its release channel decides which stored
        // channel preference is allowed.
        val signingLineage = withContext(Dispatchers.IO) {
            AppSigningIdentity.current(appContext, BuildConfig.DEBUG)
        }
        val (autoCheckEnabled, channelPreference) = withContext(Dispatchers.IO) {
            val rawPreference = appUpdatePreferencesRepository.currentChannelPreference()
            // For example, a stored channel that the installed release channel does not permit is
            // coerced to one it does, and the write below makes that coercion stick for later
            // launches.
            val safePreference = rawPreference.coerceForInstalledChannel(signingLineage.releaseChannel)
            // A stored channel that the installed build can't use is replaced permanently.
            if (safePreference != rawPreference) {
                appUpdatePreferencesRepository.saveChannelPreference(safePreference)
            }
            appUpdatePreferencesRepository.autoCheckOnLaunchEnabled() to safePreference
        }
        updateState {
            withUpdatePreferences(
                signingLineage = signingLineage,
                channelPreference = channelPreference,
                autoCheckEnabled = autoCheckEnabled
            )
        }
        // The check gets the values just loaded, so it does not have to read them back from state.
        if (autoCheckEnabled) {
            checkForUpdate(knownChannelPreference = channelPreference, knownSigningLineage = signingLineage)
        }
    }

    /**
     * collectLatest cancels an unfinished handleAuthAccount call when a newer snapshot arrives. If
     * the flow throws, state is cleared and collection is not restarted.
     */
    private fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.observeAuthentication() {
        launch {
            try {
                authRepository.accountSnapshotFlow().collectLatest { accountSnapshot ->
                    handleAuthAccount(accountSnapshot, this@observeAuthentication, this@AppShellContainer, appContext)
                }
            } catch (throwable: Exception) {
                updateState(clearedStateUpdate)
            }
        }
    }

    /**
     * Fire-and-forget: callers return right away. The defaults, AUTOMATIC and no lineage, are used
     * when the caller has neither value at hand.
     */
    private fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.checkForUpdate(
        knownChannelPreference: UpdateChannelPreference = UpdateChannelPreference.AUTOMATIC,
        knownSigningLineage: AppSigningLineage? = null
    ) {
        launch {
            runUpdateCheck(
                knownSigningLineage = knownSigningLineage,
                preference = knownChannelPreference,
                appContext = appContext
            )
        }
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateChannelPreference(
        preference: UpdateChannelPreference
    ) {
        // RELEASE is the fallback if the state reader never invokes its callback.
        var installedReleaseChannel = ReleaseChannel.RELEASE
        withState(installedReleaseChannelReader { installedReleaseChannel = it })
        val safePreference = preference.coerceForInstalledChannel(installedReleaseChannel)
        withContext(Dispatchers.IO) {
            appUpdatePreferencesRepository.saveChannelPreference(safePreference)
        }
        updateState(channelPreferenceReducer(safePreference))
        // Changing the channel triggers an immediate check with the coerced preference. No lineage
        // is passed here.
        checkForUpdate(knownChannelPreference = safePreference)
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateAutoCheckOnLaunch(
        enabled: Boolean
    ) {
        withContext(Dispatchers.IO) {
            appUpdatePreferencesRepository.saveAutoCheckOnLaunchEnabled(enabled)
        }
        updateState(autoCheckOnLaunchReducer(enabled))
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadPhotoPreferences() {
        val saveToGallery = withContext(Dispatchers.IO) {
            appPhotoPreferencesRepository.saveCameraPhotosToGalleryEnabled()
        }
        updateState {
            withPhotoPreferences(saveToGallery)
        }
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.updateSaveCameraPhotosToGallery(
        enabled: Boolean
    ) {
        withContext(Dispatchers.IO) {
            appPhotoPreferencesRepository.saveCameraPhotosToGalleryEnabled(enabled)
        }
        updateState(saveCameraPhotosReducer(enabled))
    }

    /**
     * State takes the snapshot even when it is not authenticated. Only an authenticated account
     * goes on to request a sync and load the profile gate.
     */
    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.onAuthenticated() {
        val accountSnapshot = withContext(Dispatchers.IO) {
            authRepository.accountSnapshotAfterSessionLoaded()
        }
        updateState(accountStateUpdate(accountSnapshot))
        if (!accountSnapshot.isAuthenticated) return
        TripSyncScheduler.requestImmediateSync(appContext)
        loadProfileGate()
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.loadProfileGate() {
        // The profile is synced before the name check so the check sees fresh data.
        val needsDisplayName = withContext(Dispatchers.IO) {
            // Sync failures are ignored; a failed lookup means no name prompt.
            runCatching { profileRepository.syncCurrentProfile() }
            runCatching { profileRepository.needsDisplayName() }.getOrDefault(false)
        }
        updateState {
            withProfileGate(needsName = needsDisplayName)
        }
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.startUpdate() {
        // The pending update is copied out of state. With none present, nothing changes.
        var update: AppVersionInfo? = null
        withState(updateInfoCapture { update = it })
        val currentUpdate = update ?: return
        // The starting state is set before the installer runs, and exactly one of the started or
        // failed states replaces it afterwards.
        updateState { UpdateStartingState()(this) }
        OtaUpdateInstaller
            .startUpdate(appContext, currentUpdate)
            .onSuccess {
                updateState { UpdateStartedState()(this) }
            }
            .onFailure { throwable ->
                throwable.let { updateStartFailure ->
                    AppNonfatalDiagnosticsReporter.report(
                        context = appContext,
                        category = "app_update_start_failed",
                        screen = "app_shell",
                        message = "App update start failed.",
                        throwable = updateStartFailure,
                        metadata = mapOf(
                            "versionName" to currentUpdate.versionName,
                            "assetFileName" to currentUpdate.assetFileName.orEmpty()
                        ),
                        "error"
                    )
                }
                updateState { UpdateStartFailedState()(this) }
            }
    }

    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.saveDisplayName() {
        var displayName = ""
        var isDisplayNameSaving = false
        withState(displayNameCapture(onName = { displayName = it }, onSaving = { isDisplayNameSaving = it }))
        // A blank name is not saved, and a second call while a save is in flight returns early
        // instead of sending a duplicate request.
        if (displayName.isBlank() || isDisplayNameSaving) return
        updateState(savingStateUpdate)
        val result = withContext(Dispatchers.IO) {
            profileRepository.updateDisplayName(displayName)
        }
        // The repository reports failure as a Result value, so a failed save sets the failure
        // state without throwing into recover.
        result.fold(
            onSuccess = {
                updateState(errorClearedUpdate)
            },
            onFailure = {
                updateState(saveFailedUpdate)
            }
        )
    }

    /**
     * The signed-out state is applied only after the repository call returns. If signOut throws,
     * recover absorbs it and the state stays signed in.
     */
    internal suspend fun PipelineContext<AppShellUiState, AppShellIntent, AppShellAction>.signOut() {
        withContext(Dispatchers.IO) {
            authRepository.signOut()
        }
        updateState(signedOutUpdate)
    }
}
