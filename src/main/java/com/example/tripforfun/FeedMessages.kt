/*
 * Turns every FeedMessage case into text from the app's string resources, read through the given
 * Context so the result follows that Context's current locale. Most cases map one-to-one to a
 * fixed string. The added-to-plan and added-to-basket cases pass their count into a formatted
 * string. DetailsSent wraps another message: that inner message is first resolved through
 * localized, and its text is inserted into the outer string.
 */
package com.example.tripforfun

import android.content.Context

/**
 * Resolves a localized user-facing string from strings.xml.
 */
internal fun FeedMessage.localized(context: Context): String {
    // The when is returned as a value and has no else branch, so the compiler requires it to cover
    // every FeedMessage case. Adding a new case therefore fails to build until a branch is added
    // here.
    return when (this) {
        FeedMessage.TripLoadFailed -> context.getString(R.string.feed_error_trip_load_failed)
        FeedMessage.TripsLoadFailed -> context.getString(R.string.feed_error_trips_load_failed)
        FeedMessage.PlacesLoadFailed -> context.getString(R.string.feed_error_places_load_failed)
        FeedMessage.TripNotFound -> context.getString(R.string.feed_trip_not_found)

        // In the segment group, SegmentAddedToPlan passes its count as a format argument to
        // getString. Its resource must hold a matching placeholder, or formatting fails at
        // runtime.
        FeedMessage.SegmentMissingRouteGeometry -> context.getString(R.string.feed_error_segment_missing_route)
        FeedMessage.SegmentNotEnoughPoints -> context.getString(R.string.feed_error_segment_not_enough_points)
        FeedMessage.SegmentInvalid -> context.getString(R.string.feed_error_segment_invalid)
        is FeedMessage.SegmentAddedToPlan -> context.getString(R.string.feed_message_segment_added_to_plan, count)
        FeedMessage.SegmentAddFailed -> context.getString(R.string.feed_error_segment_add_failed)

        // The same pattern applies to points of interest: PoiAddedToPlan supplies count to its
        // formatted string, while the failure cases are plain.
        FeedMessage.PoiMissingCoordinate -> context.getString(R.string.feed_error_poi_missing_coordinate)
        is FeedMessage.PoiAddedToPlan -> context.getString(R.string.feed_message_poi_added_to_plan, count)
        FeedMessage.PoiAddFailed -> context.getString(R.string.feed_error_poi_add_failed)

        // RouteAddedToPlan formats its count the same way the segment and POI variants do.
        FeedMessage.RouteMissingGeometry -> context.getString(R.string.feed_error_route_missing_geometry)
        is FeedMessage.RouteAddedToPlan -> context.getString(R.string.feed_message_route_added_to_plan, count)
        FeedMessage.RouteAddFailed -> context.getString(R.string.feed_error_route_add_failed)

        // These post-deletion cases cover a missing login, deleting someone else's post, success
        // and failure, and each takes no arguments.
        FeedMessage.LoginRequiredToDeletePost -> context.getString(R.string.feed_error_login_delete_post)
        FeedMessage.OwnPostDeleteOnly -> context.getString(R.string.feed_error_delete_own_post_only)
        FeedMessage.PostDeleted -> context.getString(R.string.feed_message_post_deleted)
        FeedMessage.PostDeleteFailed -> context.getString(R.string.feed_error_post_delete_failed)

        FeedMessage.LikeUpdateFailed -> context.getString(R.string.feed_error_like_update_failed)
        FeedMessage.SaveUpdateFailed -> context.getString(R.string.feed_error_save_update_failed)
        FeedMessage.RecommendUpdateFailed -> context.getString(R.string.feed_error_recommend_update_failed)
        FeedMessage.VisitUpdateFailed -> context.getString(R.string.feed_error_visit_update_failed)

        FeedMessage.LikesLoadFailed -> context.getString(R.string.feed_error_likes_load_failed)
        FeedMessage.CommentsLoadFailed -> context.getString(R.string.feed_error_comments_load_failed)
        FeedMessage.CommentSubmitFailed -> context.getString(R.string.feed_error_comment_submit_failed)
        FeedMessage.CommentDeleteFailed -> context.getString(R.string.feed_error_comment_delete_failed)
        FeedMessage.CommentEmpty -> context.getString(R.string.feed_error_comment_empty)
        FeedMessage.LoginRequiredToComment -> context.getString(R.string.feed_error_login_comment)

        // The general failures below all use fixed strings with no format arguments.
        FeedMessage.FeedRefreshFailed -> context.getString(R.string.feed_error_refresh_failed)
        FeedMessage.LocationPermissionRequired -> context.getString(R.string.feed_error_location_permission_required)
        FeedMessage.LocationUnavailable -> context.getString(R.string.feed_error_location_unavailable)
        FeedMessage.PlaceOpenFailed -> context.getString(R.string.feed_error_place_open_failed)
        FeedMessage.GalleryMissing -> context.getString(R.string.feed_error_gallery_missing)
        FeedMessage.GalleryOpenFailed -> context.getString(R.string.feed_error_gallery_open_failed)

        is FeedMessage.TripAddedToBasket -> context.getString(R.string.feed_message_trip_added_to_basket, count)
        // TripAddedToBasket above and PlaceAddedToBasket below both insert count into their basket
        // strings.
        FeedMessage.TripAddFailed -> context.getString(R.string.feed_error_trip_add_failed)
        is FeedMessage.PlaceAddedToBasket -> context.getString(R.string.feed_message_place_added_to_basket, count)
        FeedMessage.PlaceAddFailed -> context.getString(R.string.feed_error_place_add_failed)

        // After the place-save results, the final DetailsSent branch resolves its inner message
        // first and uses it as the single format argument.
        FeedMessage.PlaceSaved -> context.getString(R.string.feed_message_place_saved)
        FeedMessage.PlaceSaveFailed -> context.getString(R.string.feed_error_place_save_failed)

        is FeedMessage.DetailsSent -> context.getString(
            R.string.feed_error_details_sent,
            message.localized(context)
        )
    }
}
