/*
 * Carries a trip id and a user id, serialized under the snake_case keys trip_id and user_id.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteTripLikeMutation(
    @SerialName("trip_id") val tripId: String,
    @SerialName("user_id") val userId: String
)
