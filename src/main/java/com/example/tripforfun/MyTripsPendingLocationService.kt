package com.example.tripforfun

import android.app.Service
import android.content.Intent
import android.os.IBinder

/*
 * TEMPORARY: the smallest form of LocationService (LocationService.kt, the home tab's job) that My Trips
 * needs: the class its "stop trip" stops. Delete this file when LocationService.kt is in the build.
 */
class LocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
