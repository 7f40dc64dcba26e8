/*
 * Each create call builds a separate client, so callers that want one shared instance must keep it
 * themselves. Outgoing requests get JSON Accept and Content-Type headers, bodies are encoded and
 * decoded with tripForFunNetworkJson, and header logging masks any name isSensitiveHttpHeader
 * flags.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

/**
 * Собирает общий Ktor [HttpClient]: таймауты, логирование заголовков с маскировкой
 * секретных значений и JSON через [tripForFunNetworkJson].
 */
object SharedHttpClientFactory {
    fun create(): HttpClient = HttpClient {
        install(HttpTimeout) {
            // Request and socket limits are 125,000 ms, just over two minutes, and connect is
            // 15,000 ms.
            requestTimeoutMillis = DEFAULT_REQUEST_TIMEOUT_MS
            connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MS
            socketTimeoutMillis = DEFAULT_SOCKET_TIMEOUT_MS
        }
        install(Logging) {
            level = LogLevel.HEADERS
            // Matching ignores case, so "AUTHORIZATION" and "X-Api-Key" are both masked.
            sanitizeHeader { header -> isSensitiveHttpHeader(header) }
        }
        install(ContentNegotiation) {
            json(tripForFunNetworkJson)
        }
        defaultRequest {
            headers.append(HttpHeaders.Accept, TRIPFORFUN_API_ACCEPT)
            headers.append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        }
    }
}
