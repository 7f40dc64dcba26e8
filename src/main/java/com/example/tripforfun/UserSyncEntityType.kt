/*
 * Lists the kinds of user data that sync tracks, and kotlinx.serialization writes each constant as
 * its lowercase snake_case name.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming a constant leaves the serialized form unchanged, but editing a SerialName changes what
 * is written and read.
 */
@Serializable
enum class UserSyncEntityType {
    @SerialName("trip")
    TRIP,

    @SerialName("trip_route_artifact")
    TRIP_ROUTE_ARTIFACT,

    @SerialName("trip_poi")
    TRIP_POI,

    @SerialName("my_place")
    MY_PLACE,

    @SerialName("saved_public_place")
    SAVED_PUBLIC_PLACE,

    @SerialName("media_asset")
    MEDIA_ASSET,

    @SerialName("builder_session")
    BUILDER_SESSION,

    @SerialName("builder_basket_item")
    BUILDER_BASKET_ITEM,

    @SerialName("builder_session_item")
    BUILDER_SESSION_ITEM,

    @SerialName("builder_plan_snapshot")
    BUILDER_PLAN_SNAPSHOT,

    @SerialName("route_execution_state")
    ROUTE_EXECUTION_STATE;
}
