package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
    private val savedPlaceRepository: SavedPlaceRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource?
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    internal var allTrips: List<RemoteTripSummary> = emptyList()
    internal var allPlaces: List<PublicPlaceFeedItem> = emptyList()
    private val lastFeedDiagnosticAtByKey = mutableMapOf<String, Long>()

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.onRemoteFeedChanged(
        trips: List<RemoteTripSummary>
    ) {
        val current = snapshot() ?: SharedFeedUiState()
        // Remote feed changes apply only in the ALL scope; other scopes keep their existing trips.
        if (current.audienceScope != FeedAudienceScope.ALL) return
        allTrips = trips
        val placesResult = withContext(Dispatchers.IO) {
            feedRepository.getRemotePlaces()
        }
        placesResult.onFailure { error ->
            reportFeedFailure(
                surface = FeedDiagnosticsSurface.PlacesList,
                throwable = error,
                metadata = mapOf("operation" to "remote_feed_changed")
            )
        }
        // On failure the previous places stay in place rather than being cleared.
        if (placesResult.isSuccess) {
            allPlaces = withContext(Dispatchers.Default) {
                remoteFeedChangedPlaces(placesResult)
            }
        }
        val savedPlaceIds = withContext(Dispatchers.IO) { savedPlaceRepository.getSavedPlaceIds() }
        val derived = deriveRenderLists(current)
        updateState {
            remoteFeedChangedUpdate(
                derived = derived,
                trips = trips,
                placesResult = placesResult,
                savedPlaceIds = savedPlaceIds
            )
        }
    }

    private fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.reportFeedFailure(
        surface: FeedDiagnosticsSurface,
        throwable: Throwable?,
        metadata: Map<String, String> = emptyMap(),
        bypassThrottle: Boolean = false
    ) {
        // Without a data source nothing is reported and the throttle map stays unchanged.
        val source = diagnosticsDataSource ?: return
        val now = System.currentTimeMillis()
        val diagnosticProblem = throwable?.tripForFunDiagnosticProblemOrNull()
        val apiClientError = throwable?.tripForFunApiClientErrorOrNull()
        // Kind falls back from the problem code to the API client kind, then the exception class
        // name, then "Unknown" when there is no throwable.
        val kind = diagnosticProblem?.code
            ?: apiClientError?.diagnosticKind()
            ?: throwable?.javaClass?.simpleName
            ?: "Unknown"
        // Summaries are capped at 180 characters; an empty string means no summary was available.
        val diagnosticSummary = diagnosticProblem?.safeSummary()?.take(180)
            ?: apiClientError?.safeDiagnosticSummary()?.take(180)
            ?: throwable?.let { error -> safeTripForFunDiagnosticSummary(error)?.take(180) }
            ?: ""
        // Reports are throttled per category, kind, summary and operation, so a different summary
        // or operation gets its own window.
        val key = listOf(
            surface.category,
            kind,
            diagnosticSummary,
            metadata["operation"].orEmpty()
        ).joinToString("|")
        val lastReportedAt = lastFeedDiagnosticAtByKey[key] ?: 0L
        // The first report for a key always passes because a missing timestamp reads as 0; later
        // ones within the throttle window are dropped unless bypassThrottle is set.
        if (!bypassThrottle && now - lastReportedAt < CLIENT_FEED_DIAGNOSTIC_THROTTLE_MILLIS) return
        // The timestamp is stored before the send, so a failed send still suppresses repeats for
        // the full window.
        lastFeedDiagnosticAtByKey[key] = now

        launch(Dispatchers.IO) {
            // A failed send is only logged and never reaches the pipeline.
            runCatching {
                source.reportDiagnostic(
                    diagnostic = FeedDiagnosticReport(
                        createdAtEpochMillis = now,
                        platform = FeedDiagnosticPlatform.Android,
                        surface = surface,
                        error = FeedDiagnosticError(
                            kind = kind,
                            code = kind.take(120),
                            safeSummary = diagnosticSummary,
                            isRetryable = throwable is GuestTripSharingApiError.OfflineOrNetwork
                        ),
                        feed = FeedDiagnosticContext(
                            scope = FeedAudienceScope.ALL,
                            placeTab = RemotePlaceFeedTab.Top,
                            selectedLanguageKey = null,
                            languageProficiency = null,
                            onboarding = FeedDiagnosticOnboardingContext(
                                hasSeenTripsOnboarding = false,
                                hasSeenPlacesOnboarding = false,
                                hasCompletedOnboardingLastUpdatedEpochMillis = null,
                                selectedLanguageKey = currentLanguageKey?.name,
                                selectedLanguageProficiency = currentLanguageProficiency?.name
                            )
                        ),
                        fetch = FeedDiagnosticFetchContext(
                            tripsState = FeedDiagnosticTripsState.Unknown,
                            placesState = FeedDiagnosticPlacesState.Unknown,
                            tripResultCount = allTrips.size,
                            placeResultCount = allPlaces.size,
                            page = null,
                            pageSize = null,
                            languageKeys = emptyList(),
                            hasNextPlace = null,
                            nextPlaceCursor = null,
                            nextPlaceOffset = null
                        ),
                        metadata = metadata
                    ),
                    baseUrl = BuildConfig.REMOTE_TRIP_SHARE_BASE_URL,
                    appVersion = BuildConfig.VERSION_NAME
                )
            }.onFailure { error ->
                logHandledException("SharedFeedDiagnostics", error)
            }
        }
    }

    private companion object {
        /**
         * 10 * 60 * 1,000 = 600,000 ms, ten minutes.
         */
        const val CLIENT_FEED_DIAGNOSTIC_THROTTLE_MILLIS = 10 * 60 * 1_000L
    }
}
