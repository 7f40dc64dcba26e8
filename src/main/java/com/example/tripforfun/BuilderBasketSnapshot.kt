/*
 * Bundles one BuilderSession with its list of basket items as a single value.
 */
package com.example.tripforfun

data class BuilderBasketSnapshot(
    val session: BuilderSession,
    val items: List<TripBasketItem>
)
