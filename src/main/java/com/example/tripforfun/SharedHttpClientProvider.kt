package com.example.tripforfun

import io.ktor.client.HttpClient

/**
 * Singleton-провайдер общего [HttpClient], создаваемого лениво при первом обращении.
 */
object SharedHttpClientProvider {
    /**
     * lazy is synchronized by default, so concurrent first access still creates only one client.
     */
    val client: HttpClient by lazy { SharedHttpClientFactory.create() }
}
