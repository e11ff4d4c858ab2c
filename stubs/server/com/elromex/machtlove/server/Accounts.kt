// Stand-in for the app's backend, which can't be had here: accounts and sign-in, profile and
// uploads (served back under /files/), creators listing and follow, reports, KYC, creator
// apply/prices/availability, referral/affiliate, managed creators and the app update file.
package com.elromex.machtlove.server

import com.elromex.machtlove.data.Affiliate
import com.elromex.machtlove.data.ManagedCreator
import com.elromex.machtlove.data.Ok
import com.elromex.machtlove.data.Photo
import com.elromex.machtlove.data.Session
import java.time.LocalDate
import java.time.Period
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val CATEGORIES = listOf("mulher", "homem", "trans")

/** CPF check digits (11 digits, not all equal, both verifier digits right). */
fun validCpf(raw: String): Boolean {
    val d = raw.filter(Char::isDigit).map { it - '0' }
    if (d.size != 11 || d.all { it == d[0] }) return false
    fun check(n: Int) = (d.take(n).mapIndexed { i, v -> v * (n + 1 - i) }.sum() * 10 % 11) % 10
    return check(9) == d[9] && check(10) == d[10]
}

internal fun StubServer.affiliateCode(a: Account) = a.username.uppercase()

internal fun StubServer.requireCreator(a: Account) = a.creator ?: fail(403, "not_creator")

/** Checks the prices against the creator's level (min per kind, level's maxPrice). */
internal fun StubServer.checkPrices(a: Account, audio: Int?, video: Int?) {
    val max = creatorLevel(creatorXp(a)).maxPrice
    if (audio != null && audio !in seed.levels.minAudio..max) fail(400, "price_out_of_range")
    if (video != null && video !in seed.levels.minVideo..max) fail(400, "price_out_of_range")
}

/** Stores an uploaded file and returns its URL path (/files/<name>). */
internal fun StubServer.storeFile(prefix: String, part: FormPart, contentType: String): String {
    val ext = when (contentType) { "image/png" -> "png"; "image/webp" -> "webp"; "video/mp4" -> "mp4"; else -> "jpg" }
    val name = "$prefix-${nextId("file")}.$ext"
    files[name] = StoredFile(contentType, part.bytes)
    return "/files/$name"
}

private fun StubServer.dropFile(url: String?) { url?.removePrefix("/files/")?.let { files.remove(it) } }

private fun Ctx.image(name: String = "file"): Pair<FormPart, String> {
    val p = parts()[name]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "missing_file")
    val type = p.contentType?.substringBefore(';')?.trim()?.lowercase() ?: "application/octet-stream"
    if (type !in listOf("image/jpeg", "image/jpg", "image/png", "image/webp")) fail(400, "invalid_image")
    return p to (if (type == "image/jpg") "image/jpeg" else type)
}

internal fun StubServer.accountRoutes() {
    route("POST", "/auth/register", auth = false) {
        val username = str("username")?.trim()?.lowercase().orEmpty()
        val displayName = str("displayName")?.trim().orEmpty()
        val email = str("email")?.trim()?.lowercase().orEmpty()
        val password = str("password").orEmpty()
        val birth = str("birthDate")?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
        if (!Regex("[a-z0-9_.]{3,20}").matches(username) || displayName.isEmpty() || displayName.length > 40 ||
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) || password.length < 6 || birth == null) fail(400, "invalid_input")
        if (Period.between(birth, LocalDate.now(ZONE)).years < 18) fail(403, "underage")
        if (server.users.values.any { !it.deleted && (it.username == username || it.email == email) }) fail(409, "already_exists")
        val a = Account(server.nextId("user"), username, displayName, email, hash(password), birth, "client", now())
        a.freeCalls = server.settings.freeCalls
        server.users[a.id] = a
        enc(Session(server.newToken(a), server.userView(a)))
    }
    route("POST", "/auth/login", auth = false) {
        val login = (str("login") ?: str("email") ?: str("username"))?.trim()?.lowercase().orEmpty()
        val a = server.users.values.firstOrNull { !it.deleted && (it.email == login || it.username == login) }
        if (a == null || a.passwordHash != hash(str("password").orEmpty())) fail(401, "invalid_credentials")
        enc(Session(server.newToken(a), server.userView(a)))
    }

    route("GET", "/me") { enc(server.meView(me)) }
    route("PATCH", "/me") {
        val a = me
        str("displayName")?.trim()?.let { if (it.isEmpty() || it.length > 40) fail(400, "invalid_input"); a.displayName = it }
        str("bio")?.let { if (it.length > 500) fail(400, "invalid_input"); a.bio = it.trim() }
        if ("gender" in obj) a.gender = str("gender")?.trim()?.ifEmpty { null }
        enc(server.userView(a))
    }
    route("POST", "/me/password") {
        // 403, not 401: a wrong current password must not end the session.
        if (me.passwordHash != hash(str("currentPassword").orEmpty())) fail(403, "invalid_credentials")
        val next = str("newPassword").orEmpty()
        if (next.length < 6) fail(400, "invalid_input")
        me.passwordHash = hash(next)
        enc(Ok())
    }
    route("POST", "/me/delete") {
        val a = me
        if (a.passwordHash != hash(str("password").orEmpty())) fail(403, "invalid_credentials")
        server.deleteAccount(a)
        enc(Ok())
    }
    route("POST", "/me/avatar") {
        val (p, type) = image()
        server.dropFile(me.avatarUrl)
        me.avatarUrl = server.storeFile("avatar-${me.id}", p, type)
        enc(server.userView(me))
    }
    route("POST", "/me/cover") {
        val (p, type) = image()
        server.dropFile(me.coverUrl)
        me.coverUrl = server.storeFile("cover-${me.id}", p, type)
        enc(server.userView(me))
    }
    route("GET", "/me/photos") { enc(me.photos.toList()) }
    route("POST", "/me/photos") {
        if (me.photos.size >= server.settings.maxPhotos) fail(409, "photo_limit")
        val (p, type) = image()
        me.photos += Photo(server.nextId("photo"), server.storeFile("photo-${me.id}", p, type))
        enc(me.photos.toList())
    }
    route("DELETE", "/me/photos/{id}") {
        val photo = me.photos.firstOrNull { it.id == id() } ?: fail(404, "not_found")
        me.photos.remove(photo); server.dropFile(photo.url)
        enc(me.photos.toList())
    }
    route("POST", "/me/video") {
        val p = parts()["file"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "missing_file")
        if (p.contentType?.substringBefore(';')?.trim()?.lowercase() != "video/mp4") fail(400, "invalid_video")
        if (p.bytes.size > server.settings.maxVideoBytes) fail(413, "video_too_big")
        server.dropFile(me.videoUrl)
        me.videoUrl = server.storeFile("video-${me.id}", p, "video/mp4")
        enc(server.userView(me))
    }
    route("DELETE", "/me/video") { server.dropFile(me.videoUrl); me.videoUrl = null; enc(Ok()) }
    route("POST", "/me/referral") {
        val code = str("code")?.trim()?.uppercase().orEmpty()
        if (code.isEmpty()) fail(400, "invalid_input")
        if (me.referredBy != null) fail(409, "referral_already_set")
        val owner = server.users.values.firstOrNull { !it.deleted && server.affiliateCode(it) == code } ?: fail(404, "referral_not_found")
        if (owner.id == me.id) fail(400, "referral_invalid")
        me.referredBy = code; me.referrerId = owner.id; me.referredAt = now()
        buildJsonObject { put("ok", true); put("code", code) }
    }

    route("GET", "/creators") {
        val cat = q("category")?.takeIf { it.isNotBlank() }
        val text = q("q")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        var list = server.users.values.filter { it.creator != null && !it.deleted && it.id != me.id }
            .filter { cat == null || it.creator!!.category == cat }
            .filter { q("onlyNew") != "true" || server.isNew(it) }
            .filter { q("following") != "true" || it.id in me.following }
            .filter { q("online") != "true" || server.isOnline(it.id) }
            .filter { text == null || text in it.username.lowercase() || text in it.displayName.lowercase() }
            .map { server.creatorView(it, me) }
        list = when (q("sort") ?: "relevance") {
            "new" -> list.sortedByDescending { c -> server.users.getValue(c.id).createdAt }
            "popular" -> list.sortedByDescending { it.followers }
            "cheap" -> list.sortedBy { it.priceVideo }
            "expensive" -> list.sortedByDescending { it.priceVideo }
            // live first, then available, then online, then the most followed
            else -> list.sortedWith(compareByDescending<com.elromex.machtlove.data.Creator> { it.liveId != null }
                .thenByDescending { it.available }.thenByDescending { it.online }.thenByDescending { it.followers })
        }
        enc(list.take(q("limit")?.toIntOrNull() ?: 50))
    }
    route("GET", "/creators/{id}") {
        val a = server.users[id()]?.takeIf { it.creator != null && !it.deleted } ?: fail(404, "not_found")
        enc(server.creatorView(a, me))
    }
    route("POST", "/creators/{id}/follow") {
        val a = server.users[id()]?.takeIf { it.creator != null && !it.deleted } ?: fail(404, "not_found")
        if (a.id == me.id) fail(400, "invalid_input")
        if (me.following.add(a.id)) {
            server.stat(a.id, "new_followers", 1)
            server.activeLive(a.id)?.let { it.newFollowers++ }
        }
        buildJsonObject { put("following", true); put("followers", server.followers(a.id)) }
    }
    route("DELETE", "/creators/{id}/follow") {
        val a = server.users[id()] ?: fail(404, "not_found")
        me.following.remove(a.id)
        buildJsonObject { put("following", false); put("followers", server.followers(a.id)) }
    }

    route("POST", "/reports") {
        val target = int("targetId")?.let { server.users[it] }?.takeIf { !it.deleted } ?: fail(404, "not_found")
        val reason = str("reason")?.trim().orEmpty()
        if (reason.length < 3 || target.id == me.id) fail(400, "invalid_input")
        if (server.reports.any { it.reporterId == me.id && it.targetId == target.id }) fail(409, "duplicate_request")
        val r = ReportRec(server.nextId("report"), me.id, target.id, reason, now())
        server.reports += r
        buildJsonObject { put("ok", true); put("id", r.id) }
    }

    route("POST", "/kyc") {
        val a = me
        if (a.kycStatus == "pending") fail(409, "kyc_pending")
        if (a.kycStatus == "approved") fail(409, "kyc_approved")
        val parts = parts()
        fun text(n: String) = parts[n]?.bytes?.decodeToString()?.trim().orEmpty()
        val fullName = text("fullName")
        val cpf = text("cpf").filter(Char::isDigit)
        val pixKey = text("pixKey")
        if (fullName.split(Regex("\\s+")).count { it.length >= 2 } < 2) fail(400, "invalid_full_name")
        if (!validCpf(cpf)) fail(400, "invalid_cpf")
        if (server.users.values.any { it.id != a.id && !it.deleted && it.kyc?.cpf == cpf }) fail(409, "cpf_in_use")
        if (pixKey.length < 5) fail(400, "invalid_pix_key")
        val doc = parts["doc"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "missing_file")
        val selfie = parts["selfie"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "missing_file")
        a.kyc = KycData(fullName, cpf, pixKey,
            server.storeFile("kyc-doc-${a.id}", doc, doc.contentType ?: "image/jpeg"),
            server.storeFile("kyc-selfie-${a.id}", selfie, selfie.contentType ?: "image/jpeg"))
        a.kycStatus = "pending"; a.kycNote = null
        buildJsonObject { put("status", "pending") }
    }

    route("POST", "/creator/apply") {
        if (me.creator != null) fail(409, "already_creator")
        val category = str("category")?.takeIf { it in CATEGORIES } ?: fail(400, "invalid_input")
        val video = int("priceVideo") ?: fail(400, "invalid_input")
        val audio = int("priceAudio") ?: fail(400, "invalid_input")
        server.checkPrices(me, audio, video)
        me.creator = CreatorProfile(category, audio, video, false)
        me.role = "creator"
        buildJsonObject { put("ok", true); put("role", "creator") }
    }
    route("PATCH", "/creator/prices") {
        val p = server.requireCreator(me)
        val audio = int("priceAudio"); val video = int("priceVideo")
        server.checkPrices(me, audio, video)
        audio?.let { p.priceAudio = it }; video?.let { p.priceVideo = it }
        buildJsonObject { put("priceAudio", p.priceAudio); put("priceVideo", p.priceVideo) }
    }
    route("PATCH", "/creator/availability") {
        val p = server.requireCreator(me)
        p.available = bool("available") ?: fail(400, "invalid_input")
        buildJsonObject { put("available", p.available) }
    }

    route("GET", "/affiliate") {
        val s = server.settings
        enc(Affiliate(server.affiliateCode(me), s.affiliatePercent, s.affiliateMonths,
            server.users.values.count { it.referrerId == me.id },
            server.ledger.filter { it.userId == me.id && it.kind == "affiliate_commission" }.sumOf { it.delta }))
    }
    route("GET", "/manager/creators") {
        enc(server.users.values.filter { !it.deleted && it.creator?.managerId == me.id }.map { c ->
            ManagedCreator(c.id, c.username, c.displayName, c.creator!!.managerPercent, server.isOnline(c.id),
                server.ledger.filter { it.userId == me.id && it.kind == "manager_commission" && it.sourceId == c.id }.sumOf { it.delta })
        })
    }

    route("GET", "/files/{name}", auth = false) {
        val f = server.files[params.getValue("name")] ?: fail(404, "not_found")
        Raw(f.contentType, f.bytes)
    }
    route("GET", "/download/version.json", auth = false) { enc(server.version) }
    route("GET", "/download/{name}", auth = false) {
        val f = server.downloads[params.getValue("name")] ?: fail(404, "not_found")
        Raw(f.contentType, f.bytes)
    }
}

/** Deleting an account: sessions end (open sockets close with 4001), calls and lives end. */
internal fun StubServer.deleteAccount(a: Account) {
    a.deleted = true
    a.creator?.available = false
    tokens.entries.removeAll { it.value == a.id }
    activeCall(a.id)?.let { endCall(it, if (it.clientId == a.id) "hangup_client" else "hangup_creator") }
    activeLive(a.id)?.let { endLive(it) }
    closeSockets(a.id)
}
