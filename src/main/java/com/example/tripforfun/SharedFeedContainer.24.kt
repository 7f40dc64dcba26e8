package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val basketRepository: TripBasketRepository,
    private val likeRepository: FeedLikeRepository,
    private val commentRepository: FeedCommentRepository,
    private val promoImpressionRepository: FeedPromoImpressionRepository,
    private val promoRepository: PromoRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private var allTrips: List<FeedTripItem> = emptyList()

    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()

    /**
     * Bookmarks a public place from the feed directly onto the active trip basket session
     * without leaving the screen.
     *
     * Any failure of the repository call is captured in a [Result] and reported as a toast.
     */
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.savePlaceToBuilder(
        placeId: String,
    ) {
        // An id that is not among the loaded places is ignored without any toast.
        val place = allPlaces.firstOrNull { it.id == placeId } ?: return

        var isAlreadySaving = false
        // A place already in savingPlaceIds is still being saved, so repeated taps return here
        // instead of adding it twice.
        withState { isAlreadySaving = savingPlaceIds.contains(placeId) }
        if (isAlreadySaving) return

        updateState { copy(savingPlaceIds = savingPlaceIds + placeId) }

        // The repository call runs on the IO dispatcher, and any exception it throws becomes a
        // failed Result.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addPublicPlaceToActiveSession(
                    null,
                    place,
                    BuilderSessionItemAddedFrom.FEED,
                )
            }
        }

        // Cleared before the result is handled, so the place can be saved again after either
        // success or failure.
        updateState { copy(savingPlaceIds = savingPlaceIds - placeId) }

        result.fold(
            onSuccess = { session ->
                action(
                    SharedFeedAction.ShowToast(
                        FeedMessage.PlaceAddedToBasket(count = session.items.size),
                    ),
                )
            },
            onFailure = {
                action(SharedFeedAction.ShowToast(FeedMessage.PlaceAddFailed))
            },
        )
    }

}
