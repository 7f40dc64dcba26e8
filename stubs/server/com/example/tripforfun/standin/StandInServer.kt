// Stand-in server for the servers the app talks to and that can't be had here: its own backend (/v1/...), Supabase
// Auth (/auth/v1/...) and Supabase Storage (/storage/v1/...), on 127.0.0.1 at a free port. Run on this machine for
// tests (StandInServerRule) and the start command (main below). It keeps what clients send in memory and answers
// from it.
package com.example.tripforfun.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer(private val port: Int = 0) : AutoCloseable {
    val state = StandInState()
    private val routes = StandInRoutes()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        // One line per area; each area's routes stand in their own file.
        routes.authRoutes()
        routes.signupRoutes()
        routes.profileRoutes()
        routes.storageRoutes()
        routes.diagnosticsRoutes()
        routes.planningRoutes()
        routes.osrmRoutes()
        routes.executionRoutes()
        routes.socialRoutes()
        routes.syncRoutes()
        routes.releaseRoutes()
        routes.feedRoutes()
        routes.placesRoutes()
        routes.tileRoutes()
    }

    /** "http://127.0.0.1:PORT" once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("Stand-in server not started")).address.port

    fun start(): StandInServer {
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "stand-in-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = pool
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath
            val method = exchange.requestMethod.uppercase()
            val candidates = routes.routes.mapNotNull { route -> routes.match(route, path)?.let { route to it } }
            // A path served under another method answers 405, an unknown path 404.
            val matched = candidates.firstOrNull { it.first.method == method } ?: candidates.firstOrNull()
            val route = matched?.first
            val call = StandInCall(exchange, this, matched?.second.orEmpty())
            val style = route?.style ?: when {
                path.startsWith("/auth/") -> StandInErrorStyle.GOTRUE
                path.startsWith("/storage/") -> StandInErrorStyle.STORAGE
                else -> StandInErrorStyle.PROBLEM
            }
            try {
                when {
                    route == null -> throw StandInFailure(404, "NOT_FOUND", "No stand-in route for $method $path")
                    route.method != method -> throw StandInFailure(405, "METHOD_NOT_ALLOWED", "$method not allowed on $path")
                    else -> route.handler(call)
                }
            } catch (failure: StandInFailure) {
                call.respondFailure(style, failure)
            } catch (error: Exception) {
                System.err.println("[stand-in server] $method $path failed: $error")
                runCatching { call.respondFailure(style, StandInFailure(500, "INTERNAL_ERROR", error.toString())) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun lastEmailCode(email: String): String? = state.lastEmailCode(email)

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }
}

/** The start command's entry: `main [port]` runs the stand-in until the process ends. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("[stand-in server] listening on ${server.baseUrl} (backend /v1, Supabase /auth/v1 and /storage/v1, map tiles /tiles)")
    Thread.currentThread().join()
}
