// Stand-in server for the app's backend, Supabase Auth and Storage, run on this machine for tests and the start
// command: the routing and the request/answer helpers every area file uses.
package com.example.tripforfun.standin

import com.example.tripforfun.TripForFunApiEnvelope
import com.example.tripforfun.TripForFunApiErrorDetailsDto
import com.example.tripforfun.TripForFunApiErrorDto
import com.example.tripforfun.TripForFunProblemDetailsDto
import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

internal val standInJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** How a route answers a failure: the app's problem document, GoTrue's error body or Storage's. */
enum class StandInErrorStyle { PROBLEM, GOTRUE, STORAGE }

/** Thrown by a handler (or a helper it calls) to answer with an error in its route's style. */
class StandInFailure(
    val status: Int,
    val code: String,
    message: String,
    val fields: Map<String, String> = emptyMap(),
) : RuntimeException(message)

/** One request being answered: its path, query, headers and body, and the ways to answer it. */
class StandInCall internal constructor(
    private val exchange: HttpExchange,
    val server: StandInServer,
    val pathParams: Map<String, String>,
) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = parseQuery(exchange.requestURI)

    /** Every value of a query parameter that may repeat (`?category=a&category=b`), in order. */
    fun queryAll(name: String): List<String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { decode(it.substringBefore('=')) == name }
            .map { decode(it.substringAfter('=', "")) }
    val state: StandInState get() = server.state

    /** The client's X-Request-Id, or a new id: what envelopes and problems answer with. */
    val requestId: String = header("X-Request-Id") ?: UUID.randomUUID().toString()

    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() }

    fun <T> readJson(deserializer: KSerializer<T>): T = try {
        standInJson.decodeFromString(deserializer, body.decodeToString())
    } catch (error: SerializationException) {
        throw StandInFailure(400, "VALIDATION_ERROR", "Request body does not match: ${error.message}")
    } catch (error: IllegalArgumentException) {
        throw StandInFailure(400, "VALIDATION_ERROR", "Request body does not match: ${error.message}")
    }

    inline fun <reified T> readJson(): T = readJson(serializer<T>())

    fun readJsonObject(): JsonObject = readJson(JsonObject.serializer())

    /** The signed-in account: a live session's `Authorization: Bearer` token, else a known `X-User-Id`. */
    fun signedInUser(): StandInAccount? {
        val bearer = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
        if (bearer != null) return state.sessionForAccessToken(bearer)?.let { state.accountById(it.userId) }
        return header("X-User-Id")?.let { state.accountById(it) }
    }

    fun requireUser(): StandInAccount =
        signedInUser() ?: throw StandInFailure(401, "UNAUTHORIZED", "Sign-in required.")

    fun respond(status: Int, contentType: String?, bytes: ByteArray) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    fun respondJson(status: Int, json: JsonElement, contentType: String = "application/json") =
        respond(status, "$contentType; charset=utf-8", json.toString().encodeToByteArray())

    fun <T> respondJson(status: Int, serializer: KSerializer<T>, value: T) =
        respond(status, "application/json; charset=utf-8", standInJson.encodeToString(serializer, value).encodeToByteArray())

    /** `TripForFunApiEnvelope(requestId, data)`. */
    fun <T> respondEnvelope(serializer: KSerializer<T>, data: T, status: Int = 200, warnings: List<String> = emptyList()) =
        respondJson(status, TripForFunApiEnvelope.serializer(serializer), TripForFunApiEnvelope(requestId, data, warnings))

    inline fun <reified T> respondEnvelope(data: T, status: Int = 200) = respondEnvelope(serializer<T>(), data, status)

    /** An envelope whose `error` is set (`TripForFunApiErrorDto`). */
    fun respondEnvelopeError(status: Int, code: String, message: String, fields: Map<String, String> = emptyMap()) =
        respondJson(
            status,
            TripForFunApiEnvelope.serializer(JsonElement.serializer()),
            TripForFunApiEnvelope(
                requestId = requestId,
                error = TripForFunApiErrorDto(
                    code = code,
                    message = message,
                    retryable = status == 408 || status == 429 || status >= 500,
                    details = fields.takeIf { it.isNotEmpty() }?.let { TripForFunApiErrorDetailsDto(fields = it) },
                ),
            ),
        )

    /** An RFC-7807 problem document, as the app's `decodeProblemDetailsOrNull` reads it. */
    fun respondProblem(status: Int, code: String, message: String, fields: Map<String, String> = emptyMap()) =
        respond(
            status,
            "application/problem+json; charset=utf-8",
            standInJson.encodeToString(
                TripForFunProblemDetailsDto.serializer(),
                TripForFunProblemDetailsDto(
                    type = "about:blank",
                    title = code,
                    status = status,
                    detail = message,
                    code = code,
                    retryable = status == 408 || status == 429 || status >= 500,
                    requestId = requestId,
                    details = fields.takeIf { it.isNotEmpty() }?.let {
                        standInJson.encodeToJsonElement(TripForFunApiErrorDetailsDto.serializer(), TripForFunApiErrorDetailsDto(fields = it))
                    },
                ),
            ).encodeToByteArray(),
        )

    /** GoTrue's error body, as supabase-kt reads it: `error_code` and `msg`. */
    fun respondGoTrueError(status: Int, errorCode: String, message: String) =
        respondJson(status, buildJsonObject {
            put("code", status)
            put("error_code", errorCode)
            put("msg", message)
        })

    /** Supabase Storage's error body: `statusCode`, `error`, `message`. */
    fun respondStorageError(status: Int, error: String, message: String) =
        respondJson(status, buildJsonObject {
            put("statusCode", status)
            put("error", error)
            put("message", message)
        })

    internal fun respondFailure(style: StandInErrorStyle, failure: StandInFailure) {
        val message = failure.message.orEmpty()
        when (style) {
            StandInErrorStyle.PROBLEM -> respondProblem(failure.status, failure.code, message, failure.fields)
            StandInErrorStyle.GOTRUE -> respondGoTrueError(failure.status, failure.code, message)
            StandInErrorStyle.STORAGE -> respondStorageError(failure.status, failure.code, message)
        }
    }

    private fun parseQuery(uri: URI): Map<String, String> =
        uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            decode(name) to decode(pair.substringAfter('=', ""))
        }
}

internal fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

/**
 * The route table. A pattern's `{name}` takes one path segment, a last `{name...}` takes the rest; each area file
 * adds its routes through an extension of this class.
 */
class StandInRoutes {
    internal class Route(
        val method: String,
        val segments: List<String>,
        val style: StandInErrorStyle,
        val handler: (StandInCall) -> Unit,
    )

    internal val routes = mutableListOf<Route>()

    fun route(method: String, pattern: String, style: StandInErrorStyle = StandInErrorStyle.PROBLEM, handler: (StandInCall) -> Unit) {
        routes += Route(method.uppercase(), pattern.trim('/').split('/'), style, handler)
    }

    internal fun match(route: Route, path: String): Map<String, String>? {
        val parts = path.trim('/').split('/')
        val params = mutableMapOf<String, String>()
        route.segments.forEachIndexed { index, segment ->
            if (segment.startsWith("{") && segment.endsWith("...}")) {
                if (index >= parts.size) return null
                params[segment.removeSurrounding("{", "...}")] = parts.drop(index).joinToString("/") { decode(it) }
                return params
            }
            val part = parts.getOrNull(index) ?: return null
            if (segment.startsWith("{") && segment.endsWith("}")) {
                params[segment.removeSurrounding("{", "}")] = decode(part)
            } else if (segment != part) {
                return null
            }
        }
        return params.takeIf { parts.size == route.segments.size }
    }
}
