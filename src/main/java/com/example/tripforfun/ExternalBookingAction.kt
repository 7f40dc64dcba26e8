/*
 * Serializable booking option from an outside provider; deeplink, price and availability hints may
 * be null.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ExternalBookingAction(
    val provider: String,
    val title: String,
    val webUrl: String,
    val deeplinkUrl: String? = null,
    val priceHint: String? = null,
    val availabilityHint: String? = null
)
