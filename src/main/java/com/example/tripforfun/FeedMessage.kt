/*
 * Lists every outcome the feed can report as one sealed type: cases without a payload are data
 * objects, and cases that carry a count or an inner message are data classes.
 */
package com.example.tripforfun

/**
 * Being sealed, all cases sit in this package and module, so a when over FeedMessage can be
 * exhaustive without an else, and adding a case breaks such a when until it is handled.
 */
sealed interface FeedMessage {
    data object FeedRefreshFailed : FeedMessage
    data object GalleryMissing : FeedMessage
    data object GalleryOpenFailed : FeedMessage
    data object TripNotFound : FeedMessage
    data object LoginRequiredToDeletePost : FeedMessage
    data object OwnPostDeleteOnly : FeedMessage
    data object PostDeleted : FeedMessage
    data object PostDeleteFailed : FeedMessage
    data object PlaceSaveFailed : FeedMessage
    data object PlaceSaved : FeedMessage
    data object PlaceOpenFailed : FeedMessage
    data object LocationPermissionRequired : FeedMessage
    data object LocationUnavailable : FeedMessage
    data object PoiAddFailed : FeedMessage
    /**
     * Equality goes by count, and the count is stored as given, with no check for zero or negative
     * values.
     */
    data class PoiAddedToPlan(val count: Int) : FeedMessage
    data object PoiMissingCoordinate : FeedMessage
    data object TripsLoadFailed : FeedMessage
    data object TripAddFailed : FeedMessage
    data class TripAddedToBasket(val count: Int) : FeedMessage
    data object PlacesLoadFailed : FeedMessage
    data object PlaceAddFailed : FeedMessage
    data class PlaceAddedToBasket(val count: Int) : FeedMessage
    data object SegmentInvalid : FeedMessage
    data object SegmentNotEnoughPoints : FeedMessage
    data object SegmentMissingRouteGeometry : FeedMessage
    data object SegmentAddFailed : FeedMessage
    data class SegmentAddedToPlan(val count: Int) : FeedMessage
    data object RouteAddFailed : FeedMessage
    data class RouteAddedToPlan(val count: Int) : FeedMessage
    data object RouteMissingGeometry : FeedMessage
    data object TripLoadFailed : FeedMessage
    data object LoginRequiredToComment : FeedMessage
    data object CommentSubmitFailed : FeedMessage
    data object CommentEmpty : FeedMessage
    data object CommentDeleteFailed : FeedMessage
    data object CommentsLoadFailed : FeedMessage
    data object LikeUpdateFailed : FeedMessage
    data object LikesLoadFailed : FeedMessage
    data object SaveUpdateFailed : FeedMessage
    data object RecommendUpdateFailed : FeedMessage
    data object VisitUpdateFailed : FeedMessage
    /**
     * Any case may be wrapped here, even another DetailsSent, so readers unwrap it to reach the
     * underlying outcome.
     */
    data class DetailsSent(val message: FeedMessage) : FeedMessage
}
