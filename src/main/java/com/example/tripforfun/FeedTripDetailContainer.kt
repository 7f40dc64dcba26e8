package com.example.tripforfun

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

class FeedTripDetailContainer(
    context: Context,
    private val tripId: String,
    private val authRepository: AuthRepository = AuthRepository(),
    private val serverTripDataSource: ServerTripRemoteDataSource? =
        createTripForFunServerTripDataSource(authRepository),
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val feedRepository: SharedFeedRepository = SharedFeedRepository(
        context = context.applicationContext,
        authRepository = authRepository,
    ),
    private val basketRepository: TripBasketRepository = TripBasketRepository(context.applicationContext),
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? =
        createTripForFunServerDiagnosticsDataSource(authRepository),
    initialSocial: FeedSocialDto? = null,
    initialSegmentSelection: Boolean = false,
) : Container<
    FeedTripDetailUiState,
    FeedTripDetailIntent,
    FeedTripDetailAction,
    > {
    private var pendingInitialSocial: FeedSocialDto? = initialSocial
    private var pendingInitialSegmentSelection: Boolean = initialSegmentSelection
    private val lastDiagnosticAtByKey = mutableMapOf<String, Long>()
    override val store: Store<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        > = store(
        FeedTripDetailUiState(),
    ) {
        configure {
            name = "FeedTripDetailStore"
            debuggable = BuildConfig.DEBUG
        }

        // Any failure ends here and fills every error field with the same message, so the screen
        // shows it wherever an error is displayed; a missing message falls back to per-field text.
        recover { ex ->
            updateState {
                copy(
                    isLoading = false,
                    loadError = ex.message ?: "Could not load this trip.",
                    followActionError = ex.message ?: "Could not update follow.",
                    likeActionError = ex.message ?: "Could not update reaction.",
                    repostActionError = ex.message ?: "Could not update repost.",
                )
            }
            // Returning null swallows the exception, so the store keeps running after a failure.
            null
        }

        init {
            // Both calls suspend in order, so the trip load starts only after the signed-in user
            // is known.
            loadSession()
            loadTrip()
        }

        reduce { intent ->
            when (intent) {
                // A counter rather than a flag, so each click changes state even before the
                // previous request is consumed.
                FeedTripDetailIntent.BackClicked -> updateState {
                    copy(backRequestCount = backRequestCount + 1)
                }

                FeedTripDetailIntent.SegmentSelectionRequested -> updateState {
                    copy(isLoading = true, loadError = null)
                }

                FeedTripDetailIntent.RetryRequested -> loadTrip()
                FeedTripDetailIntent.LoginRequested -> updateState {
                    copy(loginRequestCount = loginRequestCount + 1)
                }

                // Map setup reloads the trip the same way a retry does.
                FeedTripDetailIntent.MapSetupRequested -> loadTrip()
                is FeedTripDetailIntent.AddToBasketClicked -> addTripToBasket(intent)
                FeedTripDetailIntent.AuthorClicked -> updateState {
                    copy(creatorRequestCount = creatorRequestCount + 1)
                }

                FeedTripDetailIntent.FollowToggled -> toggleFollow()
                FeedTripDetailIntent.LikeToggled -> toggleLike()
                FeedTripDetailIntent.RepostToggled -> toggleRepost()
                is FeedTripDetailIntent.CommentSubmitted -> submitComment(intent)
                is FeedTripDetailIntent.OpenPoiPhotoClicked -> openPoiPhoto(intent.photoKey)
                is FeedTripDetailIntent.SelectPoiClicked -> selectPoi(intent.index)
                is FeedTripDetailIntent.FocusPoiRequested -> focusPoi(intent.index)
                FeedTripDetailIntent.ClearSelectedPoiRequested -> updateState {
                    copy(
                        selectedPoiIndex = null,
                        hasManualCameraTarget = false,
                    )
                }

                // Unlike clearing the selection, this keeps the camera on a manual target and
                // collapses the insights panel.
                FeedTripDetailIntent.OpenTripMapRequested -> updateState {
                    copy(
                        selectedPoiIndex = null,
                        hasManualCameraTarget = true,
                        insightsExpanded = false,
                    )
                }

                FeedTripDetailIntent.SegmentNavigationConsumed -> updateState {
                    copy(openSegmentIndex = null, openSegmentLoop = false)
                }

                // Resetting to zero marks every pending back request as handled at once.
                FeedTripDetailIntent.BackNavigationConsumed -> updateState {
                    copy(backRequestCount = 0)
                }

                FeedTripDetailIntent.CreatorRequestConsumed -> updateState {
                    copy(creatorRequestCount = 0)
                }

                FeedTripDetailIntent.LoginRequestConsumed -> updateState {
                    copy(loginRequestCount = 0)
                }
            }
        }
    }

    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.loadSession() {
        val currentUserId = withContext(Dispatchers.IO) {
            // Any failure while waiting for or reading the session is treated as signed out.
            runCatching {
                authRepository.awaitSessionLoaded()
                authRepository.getCurrentUserId()
            }.getOrNull()
        }
        updateState {
            copy(
                isSignedIn = currentUserId != null,
                currentUserId = currentUserId,
            )
        }
    }

    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.selectPoi(index: Int?) {
        updateState {
            // Selecting the already selected index clears it, and a null index clears any
            // selection.
            copy(
                selectedPoiIndex = index.takeUnless { it == selectedPoiIndex },
                hasManualCameraTarget = false,
            )
        }
    }

    // Sets the social data at once, but keeps it pending while the trip is still loading.
    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.applyInitialSocial(social: FeedSocialDto) {
        // Read through withState because state is only reachable inside its block.
        var hasLoadedTrip = false
        withState {
            hasLoadedTrip = !isLoading
        }
        // Held back so it can be applied again once the trip has loaded.
        if (!hasLoadedTrip) {
            pendingInitialSocial = social
        }
        updateState {
            copy(social = social)
        }
    }

    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.focusPoi(index: Int) {
        // Unlike selectPoi this never toggles; focusing the selected index keeps it selected.
        updateState {
            copy(
                selectedPoiIndex = index,
                hasManualCameraTarget = false,
            )
        }
    }

    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.openPoiPhoto(photoKey: String) {
        updateState {
            copy(selectedPoiPhotoKey = photoKey)
        }
    }

    // Returns the current state read through withState; null only if the block did not run.
    private suspend fun PipelineContext<
        FeedTripDetailUiState,
        FeedTripDetailIntent,
        FeedTripDetailAction,
        >.snapshot(): FeedTripDetailUiState? {
        var value: FeedTripDetailUiState? = null
        withState {
            value = this
        }
        return value
    }
}
