// Stand-in for the app's backend release metadata endpoint (GET /v1/app/releases/android/latest?channel=debug|release),
// run on this machine for tests and the start command: answers the latest release published for that channel
// (StandInState.publishRelease), 404 when there is none.
package com.example.tripforfun.standin

import com.example.tripforfun.AppVersionInfo

/** The latest published release metadata per server channel ("debug", "release"), and the channels asked for. */
class StandInReleases {
    private val latest = mutableMapOf<String, AppVersionInfo>()
    private val asked = mutableListOf<String>()

    fun publish(channel: String, info: AppVersionInfo) = synchronized(latest) { latest[channel] = info }

    /** Answers (and records) one client's question for [channel]'s latest release. */
    fun latest(channel: String): AppVersionInfo? = synchronized(latest) { asked += channel; latest[channel] }

    /** The channels clients asked for, in order, once each answer was chosen. */
    fun askedChannels(): List<String> = synchronized(latest) { asked.toList() }
}

/** Makes [info] the latest release of [channel] ("debug" or "release"), as a release pipeline would. */
fun StandInState.publishRelease(channel: String, info: AppVersionInfo) {
    require(channel in RELEASE_CHANNELS) { "channel must be one of $RELEASE_CHANNELS" }
    releases.publish(channel, info)
}

private val RELEASE_CHANNELS = setOf("debug", "release")

internal fun StandInRoutes.releaseRoutes() {
    route("GET", "/v1/app/releases/android/latest") { call ->
        val channel = call.query["channel"]
        if (channel !in RELEASE_CHANNELS) {
            throw StandInFailure(400, "VALIDATION_ERROR", "channel must be debug or release.", mapOf("channel" to "invalid"))
        }
        val release = call.state.releases.latest(channel!!)
            ?: throw StandInFailure(404, "RELEASE_NOT_FOUND", "No $channel release is published.")
        call.respondEnvelope(release)
    }
}
