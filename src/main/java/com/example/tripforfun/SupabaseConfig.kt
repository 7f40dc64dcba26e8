package com.example.tripforfun

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage

/**
 * The Supabase client (Auth, Postgrest, Realtime, Storage). Its URL is the app's base-URL setting,
 * TripForFunRuntimeConfig.apiBaseUrl, read when the client is asked for: a new setting gets a new client.
 * Sessions are kept in memory for the process.
 */
object SupabaseConfig {
    private const val ANON_KEY = "tripforfun-anon-key"

    private var current: Pair<String, SupabaseClient>? = null

    val client: SupabaseClient
        @Synchronized get() {
            val url = TripForFunRuntimeConfig.apiBaseUrl
            current?.let { (clientUrl, client) -> if (clientUrl == url) return client }
            return createSupabaseClient(supabaseUrl = url, supabaseKey = ANON_KEY) {
                install(Auth) {
                    sessionManager = MemorySessionManager()
                    codeVerifierCache = MemoryCodeVerifierCache()
                }
                install(Postgrest)
                install(Realtime)
                install(Storage)
            }.also { current = url to it }
        }
}
