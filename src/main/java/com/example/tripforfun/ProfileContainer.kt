/*
 * Drives the profile screen through a FlowMVI store that starts with a default ProfileUiState,
 * runs one refresh, and then starts an account snapshot collector in the store's scope. Incoming
 * intents go to IntentHandler, and errors thrown in the pipeline go to recoverRefreshFailure. The
 * suspend extensions on the pipeline context share one pattern. Each reads a busy flag from state
 * into a Ref.BooleanRef and returns early if the flag is set. It then marks the state busy, does
 * its blocking work on Dispatchers.IO, writes the outcome back with updateState, and emits
 * ProfileAction toasts or a share chooser.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Every collaborator has a default, so tests can inject fakes. The default diagnostics source is
 * built from the authRepo parameter, so an injected auth repository is shared with it. When that
 * source is null, feedback submission is refused with ServerUrlMissing.
 */
class ProfileContainer(
    context: Context,
    internal val authRepo:                AuthRepository = AuthRepository(),
    internal val profileRepo:             ProfileRepository = createTripForFunProfileRepository(),
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? =
        createTripForFunServerDiagnosticsDataSource(authRepo),
    internal val storageRepository:       StorageRepository = StorageRepository(),
    internal val userDataSyncLocalRepository: UserDataSyncLocalRepository =
        UserDataSyncLocalRepository(context.applicationContext),
    internal val localUserDataOwnerGuard: LocalUserDataOwnerGuard =
        LocalUserDataOwnerGuard(context.applicationContext),
) : Container<ProfileUiState, ProfileIntent, ProfileAction> {

    /**
     * Only the application context is kept, so the container does not hold a shorter-lived context
     * such as an Activity. Sync scheduling and crash export both use it.
     */
    private val appContext = context.applicationContext

    /**
     * Debug tooling for the store is enabled only when BuildConfig.DEBUG is true.
     */
    override val store: Store<ProfileUiState, ProfileIntent, ProfileAction> = store(initial = ProfileUiState()) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "ProfileStore"
        }

        recover { error ->
            recoverRefreshFailure(error)
        }

        // refresh() suspends here, so the account snapshot collector is launched only after the
        // first refresh has finished.
        init {
            refresh()
            launch {
                // The collector gets both the container and the init pipeline context. It is
                // invoked with the coroutine scope opened by launch, so it runs alongside the
                // store instead of blocking init.
                AccountSnapshotCollector(this@ProfileContainer, this@init)(this)
            }
        }

        // A new IntentHandler is created for every intent and given the current pipeline context.
        reduce { intent ->
            IntentHandler(container = this@ProfileContainer)(this, intent)
        }
    }

    /**
     * The refreshing mark is applied first so the UI can show progress. The next state is then
     * computed off the main thread and merged by returnNextState. accountSnapshot defaults to null
     * and is passed unchanged to buildNextState.
     */
    internal suspend fun PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>.refresh(
        accountSnapshot: AuthAccountSnapshot? = null,
    ) {
        updateState {
            markRefreshing(this)
        }
        // No state update is held open during this IO work, so other intents can change state in
        // between. returnNextState receives both that current state and the computed result.
        val nextState = withContext(Dispatchers.IO) {
            buildNextState(accountSnapshot)
        }
        updateState {
            returnNextState(this, nextState)
        }
    }

    internal suspend fun PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>.syncNow() {
        // withState cannot return a value, so the reader writes the in-progress flag into this
        // Ref. A second sync request while one is running does nothing.
        val alreadySyncing = Ref.BooleanRef()
        withState {
            SyncingReader(alreadySyncing)(this)
        }
        if (alreadySyncing.element) return

        updateState { SyncStartedUpdate()(this) }
        val result = withContext(Dispatchers.IO) {
            // runCatching turns every exception thrown in this block into a failed Result,
            // including the two problem exceptions raised here. The failure branch below handles
            // them.
            runCatching {
                authRepo.awaitSessionLoaded()
                val userId = authRepo.getCurrentUserId()
                // A null or blank user id raises USER_SYNC_AUTH_REQUIRED, which the failure branch
                // maps to the LoginAgain toast.
                if (userId.isNullOrBlank()) {
                    throw tripForFunProblemException(
                        code = "USER_SYNC_AUTH_REQUIRED",
                        source = "user_sync",
                        title = "Authentication is required.",
                        detail = "The user must be signed in before private user data can be synchronized.",
                        retryable = false,
                    )
                }

                val syncResult = userDataSyncLocalRepository.syncPendingUserData(true)
                // Even one retryable failure requests an immediate background sync, and the call
                // still fails below. For example, retryableFailures = 2 schedules the sync and
                // produces an exception with retryable = true.
                if (syncResult.retryableFailures > 0) {
                    TripSyncScheduler.requestImmediateSync(appContext)
                }
                if (syncResult.hasFailures) {
                    throw tripForFunProblemException(
                        code = syncResult.summary.status.lastErrorCode ?: "USER_SYNC_FAILED",
                        source = "user_sync",
                        title = "Private user data sync failed.",
                        detail = syncResult.summary.status.lastErrorMessage
                            ?: "Private user data could not be synchronized with the server.",
                        retryable = syncResult.retryableFailures > 0,
                    )
                }
                syncResult.summary
            }
        }

        result.onFailure { error ->
            val code = error.tripForFunDiagnosticProblemOrNull()?.code
            // After a failure, the local status and the owner-access check are re-read, so the
            // state shows what is stored now rather than what existed before the attempt.
            val summary = withContext(Dispatchers.IO) {
                userDataSyncLocalRepository.refreshLocalStatus()
            }
            val access = withContext(Dispatchers.IO) {
                localUserDataOwnerGuard.evaluate(authRepo.getCurrentUserId())
            }
            updateState { SyncFailureUpdate(summary, code, access)(this) }
            // Only two problem codes get specific messages; every other error, including
            // exceptions without a diagnostic problem, shows SyncFailed.
            val message = when (code) {
                "USER_SYNC_AUTH_REQUIRED" -> ProfileMessage.LoginAgain
                "USER_SYNC_LOCAL_OWNER_MISMATCH" -> ProfileMessage.SyncBlockedForAccount
                else -> ProfileMessage.SyncFailed
            }
            action(ProfileAction.ShowToast(message))
        }.onSuccess { summary ->
            val access = withContext(Dispatchers.IO) {
                localUserDataOwnerGuard.evaluate(authRepo.getCurrentUserId())
            }
            updateState { SyncSuccessUpdate(Result.success(summary), access)(this) }
            // An up-to-date summary shows SyncUpToDate; otherwise the toast reports that pending
            // data was handled.
            val message = if (summary.isUpToDate) {
                ProfileMessage.SyncUpToDate
            } else {
                ProfileMessage.SyncPrepared
            }
            action(ProfileAction.ShowToast(message))
        }
    }

    internal suspend fun PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>.uploadAvatar(
        localPhotoPath: String
    ) {
        // Same re-entry guard as syncNow: if an upload is already marked in state, the call
        // returns without changes.
        val alreadyUploading = Ref.BooleanRef()
        withState {
            captureUploadingState(this, alreadyUploading)
        }
        if (alreadyUploading.element) return

        // The uploading mark is set before the user check. A missing user is reported through
        // endAvatarUploadLoginAgain().
        updateState { markAvatarUploading(this) }
        val userId = authRepo.getCurrentUserId()
        if (userId.isNullOrBlank()) {
            updateState { endAvatarUploadLoginAgain(this) }
            return
        }

        // The container itself is passed so the upload helper can reach its repositories.
        val uploadResult = withContext(Dispatchers.IO) {
            uploadAvatarPhoto(this@ProfileContainer, localPhotoPath, userId)
        }

        uploadResult.onFailure {
            updateState { showUploadFailure(this, uploadResult) }
        }.onSuccess { remoteUrl ->
            val cacheBustedUrl = if (remoteUrl.contains("?")) {
                "$remoteUrl&_t=${System.currentTimeMillis()}"
            } else {
                "$remoteUrl?_t=${System.currentTimeMillis()}"
            }
            // The remote URL gets a millisecond timestamp parameter so image loaders treat it as a
            // new address. It is joined with & when a query already exists, so a.jpg?s=2 becomes
            // a.jpg?s=2&_t=…, and with ? otherwise.
            updateState { showAvatarUrl(this, cacheBustedUrl) }
        }
    }

    internal suspend fun PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>.exportLatestCrashReport() {
        val alreadyExporting = Ref.BooleanRef()
        withState {
            captureCrashExportState(this, alreadyExporting)
        }
        if (alreadyExporting.element) return

        updateState { markExportStarted(this) }
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // A null share intent means no local crash report exists. It is turned into
                // CRASH_REPORT_MISSING so the failure branch can tell it apart from other errors.
                AppCrashReporter.createLatestCrashShareIntent(appContext)
                    ?: throw tripForFunProblemException(
                        code = "CRASH_REPORT_MISSING",
                        source = "profile",
                        title = "Crash report is missing.",
                        detail = "The user requested crash report export, but no local crash report was available.",
                        retryable = false,
                    )
            }
        }
        // The export flag is cleared before branching, so success and failure both leave the state
        // idle.
        updateState { markExportFinished(this) }
        if (result.isSuccess) {
            action(ProfileAction.LaunchShareChooser(result.getOrThrow(), ProfileMessage.CrashReportShareTitle))
        } else {
            val message = if (result.exceptionOrNull()?.tripForFunDiagnosticProblemOrNull()?.code == "CRASH_REPORT_MISSING") {
                ProfileMessage.CrashReportMissing
            } else {
                ProfileMessage.CrashReportExportFailed
            }
            action(ProfileAction.ShowToast(message))
        }
    }

    internal suspend fun PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>.submitFeedback(
        message: String
    ) {
        val alreadySubmitting = Ref.BooleanRef()
        withState {
            SubmittingReader(alreadySubmitting)(this)
        }
        if (alreadySubmitting.element) return
        // Input is trimmed before the length check, so "  ok " becomes "ok" (length 2) and gets
        // FeedbackTooShort. These checks happen before the submitting mark, so a rejected message
        // never changes state.
        val cleanMessage = message.trim()
        if (cleanMessage.length < 3) {
            action(ProfileAction.ShowToast(ProfileMessage.FeedbackTooShort))
            return
        }
        // The property is copied into a local val so Kotlin can smart-cast it to non-null after
        // the check.
        val dataSource = diagnosticsDataSource
        if (dataSource == null) {
            action(ProfileAction.ShowToast(ProfileMessage.ServerUrlMissing))
            return
        }

        updateState { FeedbackSubmittingStarted()(this) }
        val result = withContext(Dispatchers.IO) {
            authRepo.awaitSessionLoaded()
            // The report id combines the current time with a random UUID. The message is cut to at
            // most 4,000 characters, and the breadcrumb records the manual submit from the profile
            // screen.
            val feedback = ServerFeedbackRequestDto(
                clientReportId = "android-feedback-12-${System.currentTimeMillis()}-${UUID.randomUUID()}",
                message = cleanMessage.take(4_000),
                category = "profile_feedback",
                createdAt = diagnosticsNow(),
                app = currentDiagnosticAppInfo(),
                device = currentDiagnosticDeviceInfo(),
                screen = "profile",
                breadcrumbs = listOf(
                    ServerDiagnosticBreadcrumbDto(
                        at = diagnosticsNow(),
                        name = "manual_feedback_submit",
                        screen = "profile",
                    )
                ),
            )
            // A separate random UUID is sent as the request id, distinct from the report id inside
            // the body.
            dataSource.submitFeedback(
                request = feedback,
                clientRequestId = UUID.randomUUID().toString(),
            )
        }
        // The submitting flag is cleared before the toast is chosen. The when must cover every
        // TripForFunApiResult subtype for this expression to compile.
        updateState { FeedbackSubmittingFinished()(this) }
        when (result) {
            is TripForFunApiResult.Success ->
                action(ProfileAction.ShowToast(ProfileMessage.FeedbackSent))
            is TripForFunApiResult.Failure ->
                action(ProfileAction.ShowToast(ProfileMessage.FeedbackSubmitFailed))
        }
    }
}
