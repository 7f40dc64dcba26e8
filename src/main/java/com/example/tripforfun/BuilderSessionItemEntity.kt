/*
 * Room link table that places basket items into sessions, with one row per session and item pair.
 * Each row records the item's position, lock, usage mode and source. Deleting either the session
 * or the basket item removes the row through the cascading foreign keys.
 */
package com.example.tripforfun

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The unique (sessionId, positionIndex) index means no two items in one session can share a
 * position at any moment.
 */
@Entity(
    tableName = "builder_basket_items",
    primaryKeys = ["sessionId", "itemId"],
    foreignKeys = [
        ForeignKey(
            entity = BuilderSessionEntity::class,
            parentColumns = ["sessionId"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = BuilderBasketItemEntity::class,
            parentColumns = ["itemId"],
            childColumns = ["itemId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["sessionId", "positionIndex"], unique = true),
        Index(value = ["sessionId", "itemId"], unique = true),
        Index(value = ["itemId"])
    ]
)
data class BuilderSessionItemEntity(
    val sessionId: String,
    val itemId: String,
    val positionIndex: Int,
    val isLocked: Boolean = false,
    val usageMode: String = "TRACK_AND_POI",
    val addedFrom: String = BuilderSessionItemAddedFrom.MANUAL.value
)
