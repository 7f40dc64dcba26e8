/*
 * Keeps two encoded route execution sessions in private SharedPreferences, one active and one
 * last. Saving writes the same string to both slots. Clearing moves the active session into the
 * last slot before dropping it. restoreLast copies the last session back into both slots. Writes
 * use apply, which updates memory at once and persists to disk in the background.
 */
package com.example.tripforfun

import android.content.Context

class TripArchitectExecutionPersistence(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "trip_architect_execution",
        Context.MODE_PRIVATE,
    )

    fun load(): RouteExecutionSessionDto? =
        preferences.getString(KEY_ACTIVE_EXECUTION, null)?.let { decodeRouteExecutionSessionFromStorage(it) }

    /**
     * Falls back to the active session when the last slot is empty or decodes to null.
     */
    fun loadLast(): RouteExecutionSessionDto? =
        preferences.getString(KEY_LAST_EXECUTION, null)?.let { decodeRouteExecutionSessionFromStorage(it) }
            ?: load()

    fun save(session: RouteExecutionSessionDto) {
        val encoded = session.encodeForStorage()
        preferences.edit()
            .putString(KEY_ACTIVE_EXECUTION, encoded)
            .putString(KEY_LAST_EXECUTION, encoded)
            .apply()
    }

    fun clear() {
        // Read before editing so that the cleared session survives as the last one; with no active
        // session, the last slot is left as it is.
        val activeExecution = preferences.getString(KEY_ACTIVE_EXECUTION, null)
        preferences.edit()
            .apply {
                if (activeExecution != null) {
                    putString(KEY_LAST_EXECUTION, activeExecution)
                }
            }
            .remove(KEY_ACTIVE_EXECUTION)
            .apply()
    }

    fun replace(active: RouteExecutionSessionDto?, last: RouteExecutionSessionDto?) {
        preferences.edit()
            .apply {
                if (active == null) {
                    remove(KEY_ACTIVE_EXECUTION)
                } else {
                    putString(KEY_ACTIVE_EXECUTION, active.encodeForStorage())
                }
                if (last == null) {
                    remove(KEY_LAST_EXECUTION)
                } else {
                    putString(KEY_LAST_EXECUTION, last.encodeForStorage())
                }
            }
            .apply()
    }

    fun clearAll() {
        preferences.edit()
            .remove(KEY_ACTIVE_EXECUTION)
            .remove(KEY_LAST_EXECUTION)
            .apply()
    }

    fun restoreLast(): RouteExecutionSessionDto? {
        val last = loadLast() ?: return null
        save(last)
        return last
    }

    private companion object {
        const val KEY_ACTIVE_EXECUTION = "active_execution"
        const val KEY_LAST_EXECUTION = "last_execution"
    }
}
