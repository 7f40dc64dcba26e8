// Stand-in server for the app's backend, Supabase Auth and Storage, run on this machine for tests: a JUnit4 rule that
// starts a fresh StandInServer per test and points the app at it through the tripforfun.apiBaseUrl system property
// (and the Android Auto map tiles through tripforfun.androidAutoTileUrlTemplate).
package com.example.tripforfun.standin

import com.example.tripforfun.TripForFunRuntimeConfig
import org.junit.rules.ExternalResource

class StandInServerRule : ExternalResource() {
    private var current: StandInServer? = null

    val server: StandInServer get() = current ?: error("The stand-in server runs only inside a test")

    val baseUrl: String get() = server.baseUrl

    override fun before() {
        current = StandInServer().start()
        System.setProperty(TripForFunRuntimeConfig.API_BASE_URL_PROPERTY, server.baseUrl)
        System.setProperty(TripForFunRuntimeConfig.ANDROID_AUTO_TILE_URL_TEMPLATE_PROPERTY, "${server.baseUrl}/tiles")
    }

    override fun after() {
        System.clearProperty(TripForFunRuntimeConfig.API_BASE_URL_PROPERTY)
        System.clearProperty(TripForFunRuntimeConfig.ANDROID_AUTO_TILE_URL_TEMPLATE_PROPERTY)
        current?.close()
        current = null
    }
}
