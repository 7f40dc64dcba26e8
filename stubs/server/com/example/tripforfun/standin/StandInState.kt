// Stand-in server for the app's backend, Supabase Auth and Storage, run on this machine for tests and the start
// command: everything it keeps, in memory, behind one lock.
package com.example.tripforfun.standin

import com.example.tripforfun.RemoteAuthor
import com.example.tripforfun.ServerDiagnosticReportRequestDto
import com.example.tripforfun.ServerFeedbackRequestDto
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A sign-in account; `confirmedAt` stays null until its signup code is verified. */
class StandInAccount(
    val id: String,
    val email: String,
    @Volatile var password: String,
    val createdAt: Instant,
) {
    @Volatile var confirmedAt: Instant? = null
    @Volatile var lastSignInAt: Instant? = null
    @Volatile var updatedAt: Instant = createdAt
    val userMetadata: MutableMap<String, JsonElement> = java.util.concurrent.ConcurrentHashMap()
}

class StandInSession(val id: String, val userId: String, val accessToken: String, val refreshToken: String, val expiresAt: Instant)

/** A code the stand-in mailer "sent": `purpose` is `signup` or `recovery`. */
data class StandInEmailCode(val email: String, val purpose: String, val code: String, val sentAt: Instant)

class StandInStoredObject(val id: String, val bucket: String, val path: String, val bytes: ByteArray, val contentType: String, val updatedAt: Instant)

/** A diagnostic report or feedback as received, with the user it came from (if signed in). */
data class StandInReceived<T>(val reportId: String, val userId: String?, val receivedAt: Instant, val request: T)

class StandInState {
    private val lock = Any()
    private val random = SecureRandom()
    private val tokenSecret = ByteArray(32).also { random.nextBytes(it) }
    private val accounts = mutableMapOf<String, StandInAccount>()
    private val sessions = mutableMapOf<String, StandInSession>()
    private val emails = mutableListOf<StandInEmailCode>()
    private val pendingCodes = mutableMapOf<Pair<String, String>, String>()
    private val profiles = mutableMapOf<String, RemoteAuthor>()
    private val objects = mutableMapOf<String, StandInStoredObject>()
    private val reports = mutableListOf<StandInReceived<ServerDiagnosticReportRequestDto>>()
    private val feedback = mutableListOf<StandInReceived<ServerFeedbackRequestDto>>()

    /** Friend requests, friendships and presence (SocialRoutes.kt). */
    val social = StandInSocial()

    /** Published trips, reactions and comments (FeedRoutes.kt). */
    val feed = StandInFeed()

    /** Latest release metadata per channel (ReleaseRoutes.kt). */
    val releases = StandInReleases()

    /** Map tiles asked for (TileRoutes.kt). */
    val tiles = StandInTiles()

    /** When set, finished plan-draft jobs answer without their result, as after it expired (PlanningRoutes.kt). */
    @Volatile var planJobResultsExpired = false

    // --- accounts ---
    fun accountByEmail(email: String): StandInAccount? = synchronized(lock) { accounts.values.firstOrNull { it.email == normalizeEmail(email) } }

    fun accountById(id: String): StandInAccount? = synchronized(lock) { accounts[id] }

    fun accounts(): List<StandInAccount> = synchronized(lock) { accounts.values.toList() }

    fun createAccount(email: String, password: String): StandInAccount = synchronized(lock) {
        StandInAccount(UUID.randomUUID().toString(), normalizeEmail(email), password, Instant.now()).also { accounts[it.id] = it }
    }

    // --- mailed codes ---
    /** Makes a new 6-digit code for [purpose] (replacing the older one), "sends" it by printing it, returns it. */
    fun sendEmailCode(email: String, purpose: String): String = synchronized(lock) {
        val code = (random.nextInt(1_000_000)).toString().padStart(6, '0')
        val address = normalizeEmail(email)
        pendingCodes[address to purpose] = code
        emails += StandInEmailCode(address, purpose, code, Instant.now())
        println("[stand-in mail] to $address: code $code")
        code
    }

    /** True (and the code is used up) when [code] is the live code for this email and purpose. */
    fun consumeEmailCode(email: String, purpose: String, code: String): Boolean = synchronized(lock) {
        val key = normalizeEmail(email) to purpose
        (pendingCodes[key] == code.trim()).also { matches -> if (matches) pendingCodes.remove(key) }
    }

    fun emailsSent(): List<StandInEmailCode> = synchronized(lock) { emails.toList() }

    fun lastEmailCode(email: String): String? = synchronized(lock) { emails.lastOrNull { it.email == normalizeEmail(email) }?.code }

    // --- sessions ---
    fun openSession(account: StandInAccount, lifetimeSeconds: Long = SESSION_SECONDS): StandInSession = synchronized(lock) {
        val now = Instant.now()
        val sessionId = UUID.randomUUID().toString()
        val expiresAt = now.plusSeconds(lifetimeSeconds)
        val claims = buildJsonObject {
            put("sub", account.id)
            put("email", account.email)
            put("aud", "authenticated")
            put("role", "authenticated")
            put("session_id", sessionId)
            put("iat", now.epochSecond)
            put("exp", expiresAt.epochSecond)
        }
        StandInSession(sessionId, account.id, signToken(claims.toString()), randomToken(), expiresAt)
            .also { sessions[it.id] = it; account.lastSignInAt = now }
    }

    /** The live session an access token belongs to: a valid signature, not expired, not signed out. */
    fun sessionForAccessToken(token: String): StandInSession? {
        val parts = token.split('.')
        if (parts.size != 3 || signToken(parts[0], parts[1]) != token) return null
        val claims = runCatching { standInJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }
            .getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (Instant.ofEpochSecond(exp) <= Instant.now()) return null
        val sessionId = claims["session_id"]?.jsonPrimitive?.content ?: return null
        return synchronized(lock) { sessions[sessionId]?.takeIf { it.accessToken == token } }
    }

    /** Swaps a refresh token for a new session of the same account; the old session ends. */
    fun refreshSession(refreshToken: String): StandInSession? = synchronized(lock) {
        val old = sessions.values.firstOrNull { it.refreshToken == refreshToken } ?: return null
        sessions.remove(old.id)
        accounts[old.userId]?.let { openSession(it) }
    }

    fun closeSessions(userId: String, keepSessionId: String? = null, onlySessionId: String? = null) = synchronized(lock) {
        sessions.values.removeAll { session ->
            session.userId == userId && session.id != keepSessionId && (onlySessionId == null || session.id == onlySessionId)
        }
    }

    fun liveSessions(): List<StandInSession> = synchronized(lock) { sessions.values.toList() }

    // --- profiles ---
    fun profile(userId: String): RemoteAuthor? = synchronized(lock) { profiles[userId] }

    fun putProfile(profile: RemoteAuthor) = synchronized(lock) { profiles[profile.userId.orEmpty()] = profile }

    // --- storage ---
    fun storedObject(bucket: String, path: String): StandInStoredObject? = synchronized(lock) { objects["$bucket/$path"] }

    fun storedObjects(): List<StandInStoredObject> = synchronized(lock) { objects.values.toList() }

    /** Stores the object; false (nothing stored) when it exists and [replace] is off, or is missing and [create] is off. */
    fun putObject(bucket: String, path: String, bytes: ByteArray, contentType: String, create: Boolean, replace: Boolean): StandInStoredObject? =
        synchronized(lock) {
            val existing = objects["$bucket/$path"]
            if ((existing != null && !replace) || (existing == null && !create)) return null
            StandInStoredObject(existing?.id ?: UUID.randomUUID().toString(), bucket, path, bytes, contentType, Instant.now())
                .also { objects["$bucket/$path"] = it }
        }

    // --- diagnostics and feedback ---
    /** Keeps a report once per client report id; a repeat gives back the first one, marked `duplicate`. */
    fun receiveReport(request: ServerDiagnosticReportRequestDto, userId: String?): Pair<StandInReceived<*>, Boolean> =
        synchronized(lock) { receiveOnce(reports, request, userId) { it.clientReportId } }

    fun receiveFeedback(request: ServerFeedbackRequestDto, userId: String?): Pair<StandInReceived<*>, Boolean> =
        synchronized(lock) { receiveOnce(feedback, request, userId) { it.clientReportId } }

    private fun <T> receiveOnce(list: MutableList<StandInReceived<T>>, request: T, userId: String?, key: (T) -> String): Pair<StandInReceived<T>, Boolean> {
        list.firstOrNull { key(it.request) == key(request) }?.let { return it to true }
        return StandInReceived(UUID.randomUUID().toString(), userId, Instant.now(), request).also { list += it } to false
    }

    fun diagnosticReports(): List<StandInReceived<ServerDiagnosticReportRequestDto>> = synchronized(lock) { reports.toList() }

    fun feedbackReports(): List<StandInReceived<ServerFeedbackRequestDto>> = synchronized(lock) { feedback.toList() }

    private fun signToken(payloadJson: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        return signToken(header, encoder.encodeToString(payloadJson.toByteArray()))
    }

    private fun signToken(header: String, payload: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenSecret, "HmacSHA256")) }
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        return "$header.$payload.$signature"
    }

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    companion object {
        const val SESSION_SECONDS = 3600L

        fun normalizeEmail(email: String): String = email.trim().lowercase()
    }
}
