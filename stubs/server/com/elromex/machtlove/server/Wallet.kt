// Stand-in for the app's backend, which can't be had here: wallet and ledger, packages, gifts,
// payment methods, orders (a billing stand-in: Pix orders stay "pending" until test code calls
// payOrder; an order past expiresAt reads "canceled"), withdrawals, gift sending, and the back-office
// steps only test code takes (payOrder, payWithdrawal, rejectWithdrawal, approveKyc, rejectKyc).
package com.elromex.machtlove.server

import com.elromex.machtlove.data.Gift
import com.elromex.machtlove.data.GiftLog
import com.elromex.machtlove.data.GiftResult
import com.elromex.machtlove.data.LedgerEntry
import com.elromex.machtlove.data.LiveCard
import com.elromex.machtlove.data.Order
import com.elromex.machtlove.data.PaymentMethods
import com.elromex.machtlove.data.Wallet
import com.elromex.machtlove.data.Withdrawal
import com.elromex.machtlove.data.Withdrawals
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun emv(id: String, v: String) = id + "%02d".format(v.length) + v

private fun crc16(s: String): String {
    var crc = 0xFFFF
    for (b in s.toByteArray()) {
        crc = crc xor ((b.toInt() and 0xFF) shl 8)
        repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
    }
    return "%04X".format(crc and 0xFFFF)
}

/** A Pix "copia e cola" (EMV BR Code with its CRC) for the amount. */
internal fun StubServer.pixCode(cents: Int, txid: String): String {
    val s = settings
    val p = emv("00", "01") + emv("26", emv("00", "br.gov.bcb.pix") + emv("01", s.pixReceiver)) + emv("52", "0000") +
        emv("53", "986") + emv("54", "%d.%02d".format(cents / 100, cents % 100)) + emv("58", "BR") +
        emv("59", s.merchantName.take(25)) + emv("60", s.merchantCity.take(15)) + emv("62", emv("05", txid)) + "6304"
    return p + crc16(p)
}

internal fun StubServer.orderView(o: OrderRec): Order {
    if (o.status == "pending" && now().isAfter(o.expiresAt)) o.status = "canceled"
    return Order(o.id, o.coins, o.priceCents, o.status, o.pixCode, iso(o.expiresAt), o.method, "mock")
}

internal fun StubServer.withdrawalView(w: WithdrawalRec) = Withdrawal(w.id, w.amountCents, w.pixKey, w.status, w.note, iso(w.createdAt))

/** Sends a gift: coins leave the sender, the creator earns, ledgers, call/live tallies, room packets. */
internal fun StubServer.sendGift(from: Account, to: Account, gift: Gift, call: CallRec?, live: LiveRec?, card: LiveCard?, requestId: String?): GiftRec {
    if (from.coins < gift.coins) fail(402, "insufficient_balance")
    val cents = gift.coins * seed.levels.centsPerCoin
    spend(from, gift.coins, "gift_sent", null)
    earn(to, cents, gift.coins, "gift_received", null)
    stat(to.id, "gifts_received", 1)
    val rec = GiftRec(nextId("gift"), from.id, to.id, gift, cents, call?.id, live?.id, card?.id, requestId, now())
    giftLog += rec
    val packet = buildJsonObject {
        put("id", rec.id); put("gift", enc(gift)); putUser("from", from); put("action", card?.action)
    }
    if (call != null) {
        call.gifts++; call.giftCoins += gift.coins; call.giftCents += cents; call.giftEmojis += gift.emoji
        publish("call-${call.id}", "gift", packet)
        push(to.id, "gift") { put("callId", call.id); packet.forEach { (k, v) -> put(k, v) } }
    }
    if (live != null) {
        live.gifts++; live.giftCoins += gift.coins; live.earnedCents += cents
        if (card != null) live.cardGifts++
        live.gifters.merge(from.id, gift.coins, Int::plus)
        publish("live-${live.id}", "gift", packet)
    }
    return rec
}

/** Back office (test code only): the gateway confirmed the order; coins, level bonus and affiliate commission. */
fun StubServer.payOrder(id: Int): Order = synchronized(lock) {
    val o = orders[id] ?: error("no order $id")
    if (o.status == "pending") {
        o.status = "paid"
        val a = users.getValue(o.userId)
        post(a, "coins", o.coins, "purchase")
        val bonus = (o.coins * clientLevelOf(a.clientXp).bonusPercent / 100).toInt()
        if (bonus > 0) post(a, "coins", bonus, "purchase_bonus")
        val ref = a.referrerId?.let { users[it] }
        if (ref != null && !ref.deleted && a.referredAt!!.plus(settings.affiliateMonths * 30L, ChronoUnit.DAYS).isAfter(now())) {
            val c = (o.priceCents * settings.affiliatePercent / 100).toInt()
            if (c > 0) post(ref, "cents", c, "affiliate_commission", sourceId = a.id)
        }
    }
    orderView(o)
}

/** Back office (test code only): the withdrawal was paid out. */
fun StubServer.payWithdrawal(id: Int) = synchronized(lock) {
    val w = withdrawals.getValue(id)
    if (w.status == "requested") {
        w.status = "paid"
        push(w.userId, "withdrawal") { put("id", w.id); put("status", "paid"); put("amountCents", w.amountCents) }
    }
}

/** Back office (test code only): the withdrawal was refused; the amount goes back to the earnings. */
fun StubServer.rejectWithdrawal(id: Int, note: String? = null) = synchronized(lock) {
    val w = withdrawals.getValue(id)
    if (w.status == "requested") {
        w.status = "rejected"; w.note = note
        post(users.getValue(w.userId), "cents", w.amountCents, "withdrawal_reverted")
        push(w.userId, "withdrawal") { put("id", w.id); put("status", "rejected"); put("amountCents", w.amountCents) }
    }
}

/** Back office (test code only): the KYC was checked and approved. */
fun StubServer.approveKyc(userId: Int) = synchronized(lock) {
    val a = users.getValue(userId)
    a.kycStatus = "approved"; a.kycNote = null
    push(userId, "kyc") { put("status", "approved") }
}

/** Back office (test code only): the KYC was refused, with the reason shown to the user. */
fun StubServer.rejectKyc(userId: Int, note: String) = synchronized(lock) {
    val a = users.getValue(userId)
    a.kycStatus = "rejected"; a.kycNote = note
    push(userId, "kyc") { put("status", "rejected"); put("note", note) }
}

internal fun StubServer.walletRoutes() {
    route("GET", "/wallet") {
        enc(Wallet(me.coins, me.earningsCents, server.ledger.filter { it.userId == me.id }.asReversed().take(100).map {
            LedgerEntry(it.id, it.currency, it.delta, it.kind, it.note, iso(it.at)!!)
        }))
    }
    route("GET", "/packages") { enc(server.seed.packages) }
    route("GET", "/gifts") { enc(server.seed.gifts) }
    route("GET", "/levels") { enc(server.seed.levels) }
    route("GET", "/payment-methods") { enc(server.paymentMethods) }

    route("POST", "/orders") {
        val p = int("packageId")?.let { id -> server.seed.packages.firstOrNull { it.id == id } } ?: fail(404, "not_found")
        when (str("method") ?: "pix") {
            "pix" -> {}
            "card" -> fail(503, "card_unavailable")
            else -> fail(400, "invalid_input")
        }
        val id = server.nextId("order")
        val at = now()
        val o = OrderRec(id, me.id, p.id, p.coins, p.priceCents, "pix", "pending",
            server.pixCode(p.priceCents, "ML%08d".format(id)), at.plus(server.settings.orderMinutes.toLong(), ChronoUnit.MINUTES), at)
        server.orders[id] = o
        enc(server.orderView(o))
    }
    route("GET", "/orders/{id}") {
        val o = server.orders[id()]?.takeIf { it.userId == me.id } ?: fail(404, "not_found")
        enc(server.orderView(o))
    }

    route("GET", "/withdrawals") {
        enc(Withdrawals(server.settings.withdrawalMinCents,
            server.withdrawals.values.filter { it.userId == me.id }.reversed().map { server.withdrawalView(it) }))
    }
    route("POST", "/withdrawals") {
        val amount = int("amountCents") ?: fail(400, "invalid_input")
        val kyc = me.kyc?.takeIf { me.kycStatus == "approved" } ?: fail(403, "kyc_required")
        if (server.withdrawals.values.any { it.userId == me.id && it.status == "requested" }) fail(409, "withdrawal_open")
        if (amount < server.settings.withdrawalMinCents) fail(400, "below_minimum")
        if (amount > me.earningsCents) fail(402, "insufficient_balance")
        val w = WithdrawalRec(server.nextId("withdrawal"), me.id, amount, kyc.pixKey, "requested", null, now())
        server.withdrawals[w.id] = w
        server.post(me, "cents", -amount, "withdrawal")
        enc(server.withdrawalView(w))
    }

    route("POST", "/gifts/send") {
        val rid = str("requestId")
        rid?.let { r -> server.giftLog.firstOrNull { it.fromId == me.id && it.requestId == r } }
            ?.let { return@route enc(GiftResult(it.id, me.coins)) }
        var to = int("toUserId")?.let { server.users[it] }
        val call = int("callId")?.takeIf { it > 0 }?.let { cid ->
            val c = server.calls[cid] ?: fail(404, "not_found")
            if (c.status != "active" || c.clientId != me.id) fail(409, "call_not_active")
            c
        }
        val live = int("liveId")?.takeIf { it > 0 }?.let { lid ->
            server.lives[lid]?.takeIf { it.endedAt == null } ?: fail(404, "live_not_found")
        }
        call?.let { to = server.users[it.creatorId] }
        live?.let { to = server.users[it.creatorId] }
        val card = int("cardId")?.takeIf { it > 0 }?.let { cid -> live?.cards?.firstOrNull { it.id == cid } ?: fail(404, "card_not_found") }
        val gift = card?.gift ?: int("giftId")?.let { gid -> server.seed.gifts.firstOrNull { it.id == gid } } ?: fail(404, "gift_not_found")
        val target = to?.takeIf { !it.deleted } ?: fail(404, "not_found")
        if (target.creator == null || target.id == me.id) fail(400, "invalid_input")
        val rec = server.sendGift(me, target, gift, call, live, card, rid)
        enc(GiftResult(rec.id, me.coins))
    }
    route("GET", "/me/gifts") {
        enc(server.giftLog.filter { it.fromId == me.id || it.toId == me.id }.asReversed().map { g ->
            val received = g.toId == me.id
            val other = server.users[if (received) g.fromId else g.toId]
            GiftLog(g.id, received, g.gift.name, g.gift.emoji, g.gift.coins, if (received) g.cents else null,
                other?.displayName.orEmpty(), other?.avatarUrl, iso(g.at)!!)
        })
    }
}
