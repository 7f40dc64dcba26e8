/*
 * Holds the network settings the client factory reads: the JSON format, the header names masked in
 * logs, the timeouts and the Accept value.
 */
@file:JvmName("SharedHttpClientProviderKt")

package com.example.tripforfun

import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json

/**
 * Decoding is lenient: unknown keys are skipped, and invalid values such as a null for a non-null
 * property with a default fall back to that default. encodeDefaults writes default-valued
 * properties into request bodies too.
 */
val tripForFunNetworkJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    encodeDefaults = true
}

private val sensitiveHttpHeaderNames = setOf(
    HttpHeaders.Authorization.lowercase(),
    HttpHeaders.Cookie.lowercase(),
    HttpHeaders.SetCookie.lowercase(),
    "apikey",
    // Заголовки с API-ключами тоже секретные: HEADERS-level логирование не должно их светить.
    "x-api-key",
    "x-supabase-api-key",
)

/**
 * Both sides are lowercase, so "Cookie" and "COOKIE" both match.
 */
fun isSensitiveHttpHeader(header: String): Boolean = header.lowercase() in sensitiveHttpHeaderNames

internal const val DEFAULT_REQUEST_TIMEOUT_MS: Long = 125_000
internal const val DEFAULT_SOCKET_TIMEOUT_MS: Long = 125_000
internal const val DEFAULT_CONNECT_TIMEOUT_MS: Long = 15_000

internal const val TRIPFORFUN_API_ACCEPT: String = "application/json, application/problem+json"
