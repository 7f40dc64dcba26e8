/*
 * Query result row that embeds a basket item's columns alongside its placement in a session.
 */
package com.example.tripforfun

data class BuilderSessionBasketItemRecord(
    @androidx.room.Embedded
    val item: BuilderBasketItemEntity,
    val positionIndex: Int,
    val isLocked: Boolean,
    val usageMode: String,
    val addedFrom: String
)
