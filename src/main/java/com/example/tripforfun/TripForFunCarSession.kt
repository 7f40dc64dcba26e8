package com.example.tripforfun

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/**
 * One Android Auto connection: the car opens on the active-route screen.
 */
class TripForFunCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = TripForFunCarActiveRouteScreen(carContext)
}
