/*
 * Picks which release channel updates come from, based on a user preference and the installed
 * channel. AUTOMATIC always follows the installed channel, while a fixed choice is offered only
 * when it matches that channel. A choice that does not match falls back to AUTOMATIC.
 */
package com.example.tripforfun

enum class UpdateChannelPreference {
    AUTOMATIC,
    RELEASE,
    LEGACY_DEBUG;

    fun resolvedChannel(installedChannel: ReleaseChannel): ReleaseChannel =
        when (this) {
            AUTOMATIC -> installedChannel
            RELEASE -> ReleaseChannel.RELEASE
            LEGACY_DEBUG -> ReleaseChannel.LEGACY_DEBUG
        }

    fun isAllowedFor(installedChannel: ReleaseChannel): Boolean =
        when (this) {
            AUTOMATIC -> true
            RELEASE -> installedChannel == ReleaseChannel.RELEASE
            LEGACY_DEBUG -> installedChannel == ReleaseChannel.LEGACY_DEBUG
        }

    /**
     * For example, RELEASE on a LEGACY_DEBUG install becomes AUTOMATIC, which then resolves to
     * LEGACY_DEBUG.
     */
    fun coerceForInstalledChannel(installedChannel: ReleaseChannel): UpdateChannelPreference =
        if (isAllowedFor(installedChannel)) this else AUTOMATIC

    companion object {
        fun availableFor(installedChannel: ReleaseChannel): List<UpdateChannelPreference> =
            entries.filter { preference -> preference.isAllowedFor(installedChannel) }

        /**
         * A stored "PRERELEASE" maps to LEGACY_DEBUG; null or unrecognized names give AUTOMATIC.
         */
        fun fromStoredValue(value: String?): UpdateChannelPreference =
            when (value) {
                "PRERELEASE" -> LEGACY_DEBUG
                else -> entries.firstOrNull { it.name == value } ?: AUTOMATIC
            }
    }
}
