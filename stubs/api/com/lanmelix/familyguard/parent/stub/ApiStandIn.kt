// Stand-in for the parent API server, which cannot be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver, on 127.0.0.1 only, serving just the routes that the app calls. Its state
// lives in memory, loaded at start from a seed JSON file (stubs/seed.json by default), where a
// string that begins with "today", "today-N" or "today+N" starts with that date (yyyy-MM-dd).
// Replies are the app's envelopes: errors that the app reads from an envelope come with status 200,
// as the app reads envelopes only from successful replies; a missing, unknown or expired bearer
// token gives 401.
package com.lanmelix.familyguard.parent.stub

import com.lanmelix.familyguard.parent.net.AccessCodeRedeemRequest
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.AppRuleOverride
import com.lanmelix.familyguard.parent.net.AppRuleUpsert
import com.lanmelix.familyguard.parent.net.Child
import com.lanmelix.familyguard.parent.net.ChildLocation
import com.lanmelix.familyguard.parent.net.CommandRequest
import com.lanmelix.familyguard.parent.net.CreateGeofenceRequest
import com.lanmelix.familyguard.parent.net.CreatePairingCodeRequest
import com.lanmelix.familyguard.parent.net.Device
import com.lanmelix.familyguard.parent.net.ExtraTimeGrant
import com.lanmelix.familyguard.parent.net.ExtraTimeRequest
import com.lanmelix.familyguard.parent.net.ExtraTimeResponse
import com.lanmelix.familyguard.parent.net.FcmRegisterRequest
import com.lanmelix.familyguard.parent.net.Geofence
import com.lanmelix.familyguard.parent.net.GeofenceEvent
import com.lanmelix.familyguard.parent.net.LoginRequest
import com.lanmelix.familyguard.parent.net.PairingCodeView
import com.lanmelix.familyguard.parent.net.PlayPurchaseRequest
import com.lanmelix.familyguard.parent.net.RefreshRequest
import com.lanmelix.familyguard.parent.net.TokenPair
import com.lanmelix.familyguard.parent.net.UserSummary
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

/** The parent account of the seed: it logs in with its password or its access code. */
data class Account(val id: String, val email: String, val name: String?, val password: String, val accessCode: String)

/** Seconds of use of one app by one child on one day. */
data class UsageRecord(val childId: String, val packageName: String, val appName: String?, val date: String, val totalSeconds: Long)

data class Seed(
    val account: Account,
    val children: List<Child>,
    val devices: List<Device>,
    val rules: List<AppRule>,
    val usage: List<UsageRecord>,
    val appInfo: Map<String, Map<String, Any?>>,
    val locations: List<ChildLocation>,
    val geofences: List<Geofence>,
    val geofenceEvents: List<GeofenceEvent>,
    val extraTimeRequests: List<ExtraTimeRequest>,
)

class ApiStandIn(seedFile: File, port: Int, private val accessTtl: Duration) {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val json = moshi.adapter(Any::class.java).serializeNulls()
    private val seed = moshi.adapter(Seed::class.java).fromJsonValue(relativeDates(json.fromJson(seedFile.readText())))!!

    // What the app changes or sends, and the children and locations, open to whoever runs the stand-in.
    val children = seed.children.toMutableList()
    val locations = seed.locations.toMutableList()
    val devices = seed.devices.toMutableList()
    val rules = seed.rules.toMutableList()
    val extraTimeRequests = seed.extraTimeRequests.toMutableList()
    val geofences = seed.geofences.toMutableList()
    val pairingCodes = mutableListOf<PairingCodeView>()
    val redeemedDevices = mutableListOf<AccessCodeRedeemRequest>()
    val fcmTokens = mutableListOf<FcmRegisterRequest>()
    val playPurchases = mutableListOf<PlayPurchaseRequest>()

    private val accessTokens = mutableMapOf<String, Instant>()
    private val refreshTokens = mutableSetOf<String>()
    private val commandReplies = mutableMapOf<String, Any?>()
    private val random = SecureRandom()

    private class Call(val params: List<String>, val query: Map<String, String>, val body: String, val exchange: HttpExchange)

    private class Route(val method: String, pattern: String, val open: Boolean = false, val handle: (Call) -> Any?) {
        val regex = Regex(pattern.replace("{}", "([^/]+)"))
    }

    private val routes = listOf(
        Route("POST", "auth/login", open = true) { login(read(it)) },
        Route("POST", "auth/mobile-access-code/redeem", open = true) { redeem(read(it)) },
        Route("POST", "auth/refresh", open = true) { refresh(read(it)) },
        Route("GET", "children") { data(children) },
        Route("GET", "devices") { data(devices) },
        Route("POST", "devices/{}/commands") { command(it.params[0], it.exchange.requestHeaders.getFirst("Idempotency-Key"), read(it)) },
        Route("GET", "me/extra-time-requests") { data(extraTimeRequests) },
        Route("POST", "me/extra-time-requests/{}/respond") { respond(it.params[0], read(it)) },
        Route("GET", "children/{}/rules") { c -> data(rules.filter { it.childId == c.params[0] }) },
        Route("POST", "children/{}/rules") { createRule(it.params[0], read(it)) },
        Route("PATCH", "children/{}/rules/{}") { updateRule(it.params[0], it.params[1], read(it)) },
        Route("DELETE", "children/{}/rules/{}") { deleteRule(it.params[0], it.params[1]) },
        Route("POST", "children/{}/rules/{}/extra-time") { grantExtraTime(it.params[0], it.params[1], read(it)) },
        Route("GET", "children/{}/usage") { usage(it.params[0], it.query["from"] ?: "", it.query["to"] ?: "~") },
        Route("GET", "children/{}/locations/latest") { c -> data(samples(c.params[0]).lastOrNull()) },
        Route("GET", "children/{}/locations/history") { history(it.params[0], it.query["from"] ?: "", it.query["to"] ?: "~") },
        Route("GET", "children/{}/geofence-events") { c -> geofenceEvents(c.params[0], c.query["limit"]?.toIntOrNull() ?: 50) },
        Route("GET", "geofences") { c -> data(geofences.filter { it.childId == c.query["childId"] }) },
        Route("POST", "geofences") { createGeofence(read(it)) },
        Route("DELETE", "geofences/{}") { c -> if (geofences.removeIf { it.id == c.params[0] }) data(mapOf("deleted" to true)) else error("NOT_FOUND", "Bölge bulunamadı") },
        Route("POST", "pairing-codes") { pairingCode(read(it)) },
        Route("POST", "me/parent-devices/fcm-token") { fcmTokens += read<FcmRegisterRequest>(it); data(mapOf("registered" to true)) },
        Route("POST", "me/subscription/play-purchase") { playPurchases += read<PlayPurchaseRequest>(it); data(mapOf("received" to true)) },
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/v1/") { exchange -> synchronized(this@ApiStandIn) { serve(exchange) } }
    }

    val port: Int get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/").trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val match = routes.firstNotNullOfOrNull { r ->
            r.regex.matchEntire(path)?.takeIf { r.method == exchange.requestMethod }?.let { r to it.groupValues.drop(1) }
        }
        val (status, reply) = when {
            match == null -> 404 to error("NOT_FOUND", "Böyle bir yol yok")
            !match.first.open && !authorized(exchange) -> 401 to error("UNAUTHORIZED", "Oturum geçersiz")
            else -> runCatching { 200 to match.first.handle(Call(match.second, query, body, exchange)) }
                .getOrElse { if (it is Refused) 401 to error("UNAUTHORIZED", it.message) else 400 to error("BAD_REQUEST", it.message) }
        }
        val bytes = json.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Refused(message: String) : RuntimeException(message)

    private fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        val expiry = accessTokens[token] ?: return false
        if (expiry.isAfter(Instant.now())) return true
        accessTokens.remove(token)
        return false
    }

    private inline fun <reified T> read(call: Call): T = moshi.adapter(T::class.java).fromJson(call.body)!!

    private fun data(value: Any?) = mapOf("data" to value)

    private fun error(code: String, message: String?) = mapOf("error" to mapOf("code" to code, "message" to message))

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun newToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun session(): Map<String, Any?> {
        val account = seed.account
        val access = newToken()
        val refresh = newToken()
        val expiry = now().plus(accessTtl)
        accessTokens[access] = expiry
        refreshTokens += refresh
        val tokens = TokenPair(access, refresh, expiry.toString(), now().plus(Duration.ofDays(30)).toString())
        return data(mapOf("user" to UserSummary(account.id, account.email, account.name, "PARENT"), "tokens" to tokens))
    }

    private fun login(body: LoginRequest) =
        if (body.email.equals(seed.account.email, ignoreCase = true) && body.password == seed.account.password) session()
        else error("INVALID_CREDENTIALS", "E-posta veya şifre hatalı")

    private fun redeem(body: AccessCodeRedeemRequest): Map<String, Any?> {
        if (!body.email.equals(seed.account.email, ignoreCase = true) || body.code != seed.account.accessCode) {
            return error("INVALID_ACCESS_CODE", "Erişim kodu geçersiz")
        }
        redeemedDevices += body
        return session()
    }

    private fun refresh(body: RefreshRequest): Map<String, Any?> {
        if (!refreshTokens.remove(body.refreshToken)) throw Refused("Yenileme anahtarı geçersiz")
        return session()
    }

    private fun command(deviceId: String, key: String?, body: CommandRequest): Any? {
        if (key != null) commandReplies[key]?.let { return it }
        val index = devices.indexOfFirst { it.id == deviceId }
        if (index < 0) return error("NOT_FOUND", "Cihaz bulunamadı")
        val d = devices[index]
        devices[index] = when (body.commandType) {
            "LOCK", "LOCK_DEVICE" -> d.copy(isLocked = true)
            "UNLOCK" -> d.copy(isLocked = false)
            "ENABLE_EDUCATION_MODE" -> d.copy(isEducationMode = true)
            "DISABLE_EDUCATION_MODE" -> d.copy(isEducationMode = false)
            else -> return error("UNKNOWN_COMMAND", body.commandType)
        }
        val reply = data(mapOf("commandId" to UUID.randomUUID().toString(), "status" to "APPLIED"))
        if (key != null) commandReplies[key] = reply
        return reply
    }

    private fun respond(id: String, body: ExtraTimeResponse): Any? {
        val index = extraTimeRequests.indexOfFirst { it.id == id }
        if (index < 0) return error("NOT_FOUND", "İstek bulunamadı")
        extraTimeRequests[index] = extraTimeRequests[index].copy(
            status = body.decision, parentResponseMinutes = body.parentResponseMinutes, respondedAt = now().toString(),
        )
        return data(mapOf("id" to id, "status" to body.decision))
    }

    private fun createRule(childId: String, body: AppRuleUpsert): Any? {
        val packageName = body.packageName?.takeIf { it.isNotBlank() } ?: return error("VALIDATION", "packageName gerekli")
        val rule = AppRule(
            UUID.randomUUID().toString(), childId, packageName, body.appName, body.dailyLimitMinutes,
            body.allowedStartTime, body.allowedEndTime, body.crossesMidnight ?: false, body.weekdaysOnly ?: false,
            body.isBlocked ?: false, body.isEducationAllowed ?: false, 1, now().toString(), emptyList(),
        )
        rules += rule
        return data(rule)
    }

    private fun changeRule(childId: String, ruleId: String, change: (AppRule) -> AppRule): Any? {
        val index = rules.indexOfFirst { it.id == ruleId && it.childId == childId }
        if (index < 0) return error("NOT_FOUND", "Kural bulunamadı")
        rules[index] = change(rules[index]).let { it.copy(version = it.version + 1, updatedAt = now().toString()) }
        return data(rules[index])
    }

    private fun updateRule(childId: String, ruleId: String, body: AppRuleUpsert) = changeRule(childId, ruleId) {
        it.copy(
            appName = body.appName ?: it.appName,
            dailyLimitMinutes = body.dailyLimitMinutes ?: it.dailyLimitMinutes,
            allowedStartTime = body.allowedStartTime ?: it.allowedStartTime,
            allowedEndTime = body.allowedEndTime ?: it.allowedEndTime,
            crossesMidnight = body.crossesMidnight ?: it.crossesMidnight,
            weekdaysOnly = body.weekdaysOnly ?: it.weekdaysOnly,
            isBlocked = body.isBlocked ?: it.isBlocked,
            isEducationAllowed = body.isEducationAllowed ?: it.isEducationAllowed,
        )
    }

    private fun grantExtraTime(childId: String, ruleId: String, body: ExtraTimeGrant) = changeRule(childId, ruleId) {
        val expires = LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()
        it.copy(activeOverrides = it.activeOverrides + AppRuleOverride(UUID.randomUUID().toString(), body.extraMinutes, expires.toString()))
    }

    private fun deleteRule(childId: String, ruleId: String) =
        if (rules.removeIf { it.id == ruleId && it.childId == childId }) data(mapOf("deleted" to true))
        else error("NOT_FOUND", "Kural bulunamadı")

    // Dates compare as yyyy-MM-dd text, so a day's records and samples are those that start with it.
    private fun usage(childId: String, from: String, to: String): Any? {
        val perPackage = seed.usage.filter { it.childId == childId && it.date in from..to }
            .groupBy { it.packageName }
            .map { (pkg, records) ->
                mapOf(
                    "packageName" to pkg,
                    "appName" to records.firstNotNullOfOrNull { it.appName },
                    "totalSeconds" to records.sumOf { it.totalSeconds },
                    "info" to seed.appInfo[pkg],
                )
            }
        val total = perPackage.sumOf { it["totalSeconds"] as Long }
        return data(mapOf("from" to from, "to" to to, "totals" to mapOf("totalSeconds" to total, "perPackage" to perPackage)))
    }

    private fun samples(childId: String) = locations.filter { it.childId == childId }.sortedBy { it.recordedAt }

    private fun history(childId: String, from: String, to: String) = data(
        mapOf(
            "childId" to childId,
            "range" to mapOf("from" to from, "to" to to),
            "samples" to samples(childId).filter { it.recordedAt.take(10) in from..to },
        ),
    )

    private fun geofenceEvents(childId: String, limit: Int) =
        data(mapOf("items" to seed.geofenceEvents.filter { it.childId == childId }.sortedByDescending { it.recordedAt }.take(limit)))

    private fun createGeofence(body: CreateGeofenceRequest): Any? {
        if (children.none { it.id == body.childId }) return error("NOT_FOUND", "Çocuk bulunamadı")
        if (body.name.isBlank() || body.radiusMeters !in 50..20_000) return error("VALIDATION", "Ad ve 50–20000 m yarıçap gerekli")
        val fence = Geofence(
            UUID.randomUUID().toString(), body.childId, body.name, body.centerLatitude, body.centerLongitude,
            body.radiusMeters, true, now().toString(), now().toString(),
        )
        geofences += fence
        return data(fence)
    }

    private fun pairingCode(body: CreatePairingCodeRequest): Any? {
        if (children.none { it.id == body.childId }) return error("CHILD_NOT_FOUND", "Çocuk bulunamadı")
        val code = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        val view = PairingCodeView(UUID.randomUUID().toString(), code, body.childId, now().plus(Duration.ofMinutes(15)).toString(), "ACTIVE")
        pairingCodes += view
        return data(view)
    }

    companion object {
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val TODAY = Regex("^today([+-]\\d+)?")

        private fun relativeDates(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.mapValues { relativeDates(it.value) }
            is List<*> -> value.map(::relativeDates)
            is String -> TODAY.replace(value) { LocalDate.now().plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString() }
            else -> value
        }

        /** Starts the stand-in: port, seed file and access token lifetime from properties or defaults. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = System.getProperty("api.port", "18080").toInt()
            val seed = File(System.getProperty("api.seed", "stubs/seed.json"))
            val ttl = Duration.ofSeconds(System.getProperty("api.tokenTtlSeconds", "900").toLong())
            val api = ApiStandIn(seed, port, ttl).start()
            println("API stand-in on http://127.0.0.1:${api.port}/v1 (seed ${seed.path})")
        }
    }
}
