/*
 * Persists the language choice as the enum constant's name in private SharedPreferences and turns
 * the stored string, possibly null, back into a preference through fromStoredValue.
 */
package com.example.tripforfun

import android.content.Context

class AppLanguageRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "trip_app_language",
        Context.MODE_PRIVATE
    )

    fun currentPreference(): AppLanguagePreference {
        return AppLanguagePreference.fromStoredValue(prefs.getString("language", null))
    }

    fun savePreference(preference: AppLanguagePreference) {
        // apply() writes to disk asynchronously, but the in-memory value is updated at once.
        prefs.edit().putString("language", preference.name).apply()
    }
}
