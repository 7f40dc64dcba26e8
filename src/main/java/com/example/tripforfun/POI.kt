package com.example.tripforfun

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row in trip_pois. Leaving poiId at 0 makes Room assign a new id on insert; inserting with
 * an existing id replaces that row.
 */
@Entity(tableName = "trip_pois")
data class POI(
    @PrimaryKey(autoGenerate = true)
    val poiId: Long = 0,          // Auto-generated primary key
    val tripId: String,           // Associates POI with trip
    val lat: Double,
    val lon: Double,
    val type: String,
    val note: String,
    val photoUri: String? = null, // Optional image attached to point
    val timestamp: Long,          // For sorting, record-keeping
    val orderIndex: Int = 0,       // For manual sorting
	    val triggerRadiusMeters: Double = 50.0,  // Per-point trigger radius
	    val isOriginal: Boolean = false   // False = user-added or edited
	    ,
	    // Sync identity
	    val remoteId: String? = null,  // Identifier for backend sync
	    val updatedAt: Long = 0L,      // Epoch millis
	    val title: String? = null,
	    val altitudeMeters: Double? = null
)
