package com.example.tripforfun

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class TripForFunCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; release builds use the allowlist.
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Release builds let only hosts listed in the allowlist array bind.
            HostValidator.Builder(this)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    /**
     * Returns a new session instance on every call.
     */
    override fun onCreateSession(): Session = TripForFunCarSession()
}
