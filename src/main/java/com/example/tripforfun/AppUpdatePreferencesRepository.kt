/*
 * Reads and writes the auto-check-on-launch flag and the update channel choice in one private
 * SharedPreferences file opened from the application context; each save is written with apply,
 * which returns before the write reaches disk.
 */
package com.example.tripforfun

import android.content.Context

class AppUpdatePreferencesRepository(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(APP_UPDATE_PREFS, Context.MODE_PRIVATE)

    /**
     * Returns true when the flag has never been saved.
     */
    fun autoCheckOnLaunchEnabled(): Boolean = prefs.getBoolean(
        APP_UPDATE_AUTO_CHECK_KEY,
        true
    )

    fun saveAutoCheckOnLaunchEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(APP_UPDATE_AUTO_CHECK_KEY, enabled).apply()
    }

    fun currentChannelPreference(): UpdateChannelPreference {
        // Passes null to fromStoredValue when no channel was ever saved.
        val stored = prefs.getString(APP_UPDATE_CHANNEL_KEY, null)
        return UpdateChannelPreference.fromStoredValue(stored)
    }

    fun saveChannelPreference(preference: UpdateChannelPreference) {
        prefs.edit().putString(APP_UPDATE_CHANNEL_KEY, preference.name).apply()
    }
}
