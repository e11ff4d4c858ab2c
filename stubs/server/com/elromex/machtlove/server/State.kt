// Stand-in for the app's backend, which can't be had here: the in-memory records, the seed
// (seed.json on the class path), money movements (ledger) and the views in the app's own shapes.
package com.elromex.machtlove.server

import com.elromex.machtlove.data.AppVersion
import com.elromex.machtlove.data.ClientLevel
import com.elromex.machtlove.data.Creator
import com.elromex.machtlove.data.CreatorInfo
import com.elromex.machtlove.data.Gift
import com.elromex.machtlove.data.LevelInfo
import com.elromex.machtlove.data.LevelsInfo
import com.elromex.machtlove.data.Me
import com.elromex.machtlove.data.NextClientLevel
import com.elromex.machtlove.data.Package
import com.elromex.machtlove.data.Photo
import com.elromex.machtlove.data.User
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val withdrawalMinCents: Int, val freeCalls: Int, val freeCallSeconds: Int, val freeCallCents: Int,
    val orderMinutes: Int, val affiliatePercent: Double, val affiliateMonths: Int, val maxPhotos: Int,
    val maxVideoBytes: Int, val newCreatorDays: Int, val ringSeconds: Int,
    val pixReceiver: String, val merchantName: String, val merchantCity: String,
)
@Serializable class SeedKyc(val fullName: String, val cpf: String, val pixKey: String)
@Serializable class SeedManaged(val username: String, val percent: Double)
@Serializable
class SeedUser(
    val username: String, val displayName: String, val email: String, val birthDate: String,
    val role: String = "client", val bio: String = "", val gender: String? = null,
    val category: String = "mulher", val priceAudio: Int = 0, val priceVideo: Int = 0, val available: Boolean = false,
    val xp: Int = 0, val createdDaysAgo: Int = 0, val earningsCents: Int = 0, val coins: Int = 0,
    val kyc: SeedKyc? = null, val manages: List<SeedManaged> = emptyList(), val follows: List<String> = emptyList(),
)
@Serializable class SeedClientLevel(val level: Int, val name: String, val minXp: Int, val bonusPercent: Double, val rewardCoins: Int)
@Serializable class SeedTask(val id: Int, val period: String, val metric: String, val title: String, val goal: Int, val rewardCents: Int, val xp: Int)
@Serializable class SeedGiftSent(val from: String, val to: String, val giftId: Int)
@Serializable
class Seed(
    val settings: Settings, val version: AppVersion, val packages: List<Package>, val gifts: List<Gift>,
    val levels: LevelsInfo, val clientLevels: List<SeedClientLevel>, val tasks: List<SeedTask>,
    val rankingPrizes: Map<String, List<Int>>, val users: List<SeedUser>, val giftsSent: List<SeedGiftSent> = emptyList(),
)

/** Password of every seeded account. */
const val SEED_PASSWORD = "senha123"

internal fun loadSeed(): Seed {
    val text = StubServer::class.java.classLoader.getResourceAsStream("seed.json")?.use { it.readBytes().decodeToString() }
        ?: error("seed.json not on the class path")
    return J.decodeFromString(Seed.serializer(), text)
}

class CreatorProfile(var category: String, var priceAudio: Int, var priceVideo: Int, var available: Boolean) {
    var managerId: Int? = null
    var managerPercent: Double = 0.0
}

class KycData(val fullName: String, val cpf: String, val pixKey: String, val doc: String, val selfie: String)

class Account(
    val id: Int, var username: String, var displayName: String, var email: String, var passwordHash: String,
    val birthDate: LocalDate, var role: String, val createdAt: Instant,
) {
    var bio = ""
    var gender: String? = null
    var avatarUrl: String? = null
    var coverUrl: String? = null
    var videoUrl: String? = null
    var coins = 0
    var earningsCents = 0
    var kycStatus = "none"
    var kycNote: String? = null
    var kyc: KycData? = null
    var creator: CreatorProfile? = null
    var referredBy: String? = null
    var referrerId: Int? = null
    var referredAt: Instant? = null
    /** Client XP: coins spent on calls and gifts. */
    var clientXp = 0
    /** Creator XP from tasks (and the seed); earnings add R$ 1 = 1 XP on top. */
    var taskXp = 0
    var earnedXpCents = 0
    var freeCalls = 0
    var lastSeenAt: Instant? = null
    val photos = mutableListOf<Photo>()
    val following = linkedSetOf<Int>()
    var deleted = false
}

class LedgerRec(val id: Int, val userId: Int, val currency: String, val delta: Int, val kind: String, val note: String?, val at: Instant, val sourceId: Int? = null)
class StatRec(val userId: Int, val metric: String, val amount: Int, val at: Instant)
class OrderRec(val id: Int, val userId: Int, val packageId: Int, val coins: Int, val priceCents: Int, val method: String, var status: String, val pixCode: String, val expiresAt: Instant, val createdAt: Instant)
class WithdrawalRec(val id: Int, val userId: Int, val amountCents: Int, val pixKey: String, var status: String, var note: String?, val createdAt: Instant)
class MessageRec(val id: Int, val fromId: Int, val toId: Int, val body: String, val at: Instant, var read: Boolean = false)
class ReportRec(val id: Int, val reporterId: Int, val targetId: Int, val reason: String, val at: Instant)
class GiftRec(val id: Int, val fromId: Int, val toId: Int, val gift: Gift, val cents: Int, val callId: Int?, val liveId: Int?, val cardId: Int?, val requestId: String?, val at: Instant)
class StoredFile(val contentType: String, val bytes: ByteArray)

internal val ZONE: ZoneId = ZoneId.of("America/Sao_Paulo")
internal fun now(): Instant = Instant.now()
internal fun iso(t: Instant?): String? = t?.truncatedTo(ChronoUnit.SECONDS)?.toString()

internal fun hash(pw: String): String =
    MessageDigest.getInstance("SHA-256").digest("machtlove:$pw".toByteArray()).joinToString("") { "%02x".format(it) }

// ---- money ----

/** Moves [delta] of "coins" or "cents" (earnings) on the account and writes the ledger line. */
internal fun StubServer.post(a: Account, currency: String, delta: Int, kind: String, note: String? = null, sourceId: Int? = null) {
    if (currency == "coins") a.coins += delta else a.earningsCents += delta
    ledger += LedgerRec(nextId("ledger"), a.id, currency, delta, kind, note, now(), sourceId)
}

internal fun StubServer.stat(userId: Int, metric: String, amount: Int) {
    if (amount != 0) stats += StatRec(userId, metric, amount, now())
}

/** A client spends coins on a call minute or a gift: ledger, client XP and level rewards. */
internal fun StubServer.spend(a: Account, coins: Int, kind: String, note: String?) {
    post(a, "coins", -coins, kind, note)
    val before = clientLevelOf(a.clientXp)
    a.clientXp += coins
    seed.clientLevels.filter { it.level > before.level && it.minXp <= a.clientXp }
        .forEach { if (it.rewardCoins > 0) post(a, "coins", it.rewardCoins, "level_reward") }
}

/** A creator earns [cents] (for [coins] received): ledger, XP, ranking points, task metrics, manager commission. */
internal fun StubServer.earn(c: Account, cents: Int, coins: Int, kind: String, note: String?) {
    post(c, "cents", cents, kind, note)
    c.earnedXpCents += cents
    stat(c.id, "earned_cents", cents)
    stat(c.id, "coins_received", coins)
    val p = c.creator ?: return
    val manager = p.managerId?.let { users[it] } ?: return
    val commission = (cents * p.managerPercent / 100).toInt()
    if (commission > 0 && !manager.deleted) post(manager, "cents", commission, "manager_commission", sourceId = c.id)
}

// ---- levels ----

internal fun StubServer.creatorXp(a: Account) = a.earnedXpCents / 100 + a.taskXp
internal fun StubServer.creatorLevel(xp: Int): LevelInfo = seed.levels.levels.last { it.minXp <= xp }
internal fun StubServer.nextCreatorLevel(xp: Int): LevelInfo? = seed.levels.levels.firstOrNull { it.minXp > xp }
internal fun StubServer.clientLevelOf(xp: Int): SeedClientLevel = seed.clientLevels.last { it.minXp <= xp }

internal fun StubServer.clientLevel(a: Account): ClientLevel {
    val l = clientLevelOf(a.clientXp)
    val n = seed.clientLevels.firstOrNull { it.minXp > a.clientXp }
    return ClientLevel(l.level, l.name, a.clientXp, l.minXp, l.bonusPercent, n?.let { NextClientLevel(it.level, it.name, it.minXp, it.bonusPercent, it.rewardCoins) })
}

// ---- presence ----

internal fun StubServer.activeCall(userId: Int): CallRec? = calls.values.firstOrNull { it.status != "ended" && (it.clientId == userId || it.creatorId == userId) }
internal fun StubServer.activeLive(userId: Int): LiveRec? = lives.values.firstOrNull { it.endedAt == null && it.creatorId == userId }
internal fun StubServer.followers(userId: Int) = users.values.count { !it.deleted && userId in it.following }

/** Can take a call now: connected, availability on, not in a call, not live. */
internal fun StubServer.available(a: Account) =
    a.creator?.available == true && !a.deleted && isOnline(a.id) && activeCall(a.id) == null && activeLive(a.id) == null

// ---- views in the app's shapes ----

internal fun StubServer.userView(a: Account) = User(a.id, a.username, a.displayName, a.bio, a.avatarUrl, "BR", a.role, a.email)

internal fun StubServer.creatorInfo(a: Account): CreatorInfo? {
    val p = a.creator ?: return null
    val lv = creatorLevel(creatorXp(a))
    val l = seed.levels
    return CreatorInfo(p.category, p.priceAudio, p.priceVideo, p.available, lv.level, lv.name, lv.maxPrice, l.minAudio, l.minVideo, l.centsPerCoin, p.managerPercent)
}

internal fun StubServer.meView(a: Account) = Me(
    id = a.id, username = a.username, displayName = a.displayName, bio = a.bio, avatarUrl = a.avatarUrl, role = a.role,
    email = a.email, gender = a.gender, coins = a.coins, earningsCents = a.earningsCents, kycStatus = a.kycStatus,
    kycNote = a.kycNote, creator = creatorInfo(a), coverUrl = a.coverUrl, videoUrl = a.videoUrl,
    followers = followers(a.id), following = a.following.size, referredBy = a.referredBy, clientLevel = clientLevel(a),
    freeCalls = a.freeCalls, freeCallSeconds = settings.freeCallSeconds,
)

internal fun StubServer.isNew(a: Account) = a.createdAt.isAfter(now().minus(settings.newCreatorDays.toLong(), ChronoUnit.DAYS))

internal fun StubServer.creatorView(a: Account, viewer: Account?): Creator {
    val p = a.creator!!
    return Creator(
        id = a.id, username = a.username, displayName = a.displayName, bio = a.bio, avatarUrl = a.avatarUrl,
        category = p.category, priceAudio = p.priceAudio, priceVideo = p.priceVideo, online = isOnline(a.id),
        available = available(a), busy = activeCall(a.id) != null, liveId = activeLive(a.id)?.id,
        followers = followers(a.id), following = viewer != null && a.id in viewer.following,
        lastSeenAt = iso(a.lastSeenAt), isNew = isNew(a), coverUrl = a.coverUrl, videoUrl = a.videoUrl, photos = a.photos.toList(),
    )
}

// ---- seed ----

internal fun StubServer.seedState() {
    val byName = mutableMapOf<String, Account>()
    for (u in seed.users) {
        val a = Account(nextId("user"), u.username, u.displayName, u.email, hash(SEED_PASSWORD), LocalDate.parse(u.birthDate), u.role,
            now().minus(u.createdDaysAgo.toLong(), ChronoUnit.DAYS))
        a.bio = u.bio; a.gender = u.gender; a.taskXp = u.xp
        if (u.role == "creator") a.creator = CreatorProfile(u.category, u.priceAudio, u.priceVideo, u.available)
        u.kyc?.let { a.kyc = KycData(it.fullName, it.cpf.filter(Char::isDigit), it.pixKey, "", ""); a.kycStatus = "approved" }
        users[a.id] = a; byName[a.username] = a
        if (u.coins > 0) post(a, "coins", u.coins, "admin_adjust")
        if (u.earningsCents > 0) post(a, "cents", u.earningsCents, "admin_adjust")
    }
    for (u in seed.users) {
        val a = byName.getValue(u.username)
        u.follows.forEach { a.following += byName.getValue(it).id }
        u.manages.forEach { m -> byName.getValue(m.username).creator?.apply { managerId = a.id; managerPercent = m.percent } }
    }
    for (g in seed.giftsSent) {
        sendGift(byName.getValue(g.from), byName.getValue(g.to), seed.gifts.first { it.id == g.giftId }, null, null, null, null)
    }
}
