/*
 * Room entity holding one recorded position of a trip, as latitude, longitude and a timestamp,
 * with isOriginal separating original points from edited ones.
 */
package com.example.tripforfun

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cascade deletion removes a trip's points when its Trip row is deleted, and the index on (tripId,
 * isOriginal) matches the DAO queries that filter on both columns.
 */
@Entity(
    tableName = "track_points",
    foreignKeys = [
        ForeignKey(
            entity = Trip::class,
            parentColumns = ["tripId"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["tripId", "isOriginal"]),
    ]
)
data class TrackPoint(
    @PrimaryKey(autoGenerate = true) val pointId: Long = 0,
    val tripId: String,
    val lat: Double,
    val lon: Double,
    val timestamp: Long,
    val isOriginal: Boolean = false
)
