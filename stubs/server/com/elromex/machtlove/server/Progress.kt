// Stand-in for the app's backend, which can't be had here: creator levels and tasks (progress
// counted from what happened in the current day/week/month, claimed once per period) and rankings
// (points = coins received in calls and gifts in the period; test code closes a period with
// closeRankingPeriod, which pays the prizes and sends rank_bonus).
// Task metrics: call_minutes, gifts_received, lives, earned_cents (money, in cents), new_followers.
package com.elromex.machtlove.server

import com.elromex.machtlove.data.ClaimResult
import com.elromex.machtlove.data.Progress
import com.elromex.machtlove.data.RankEntry
import com.elromex.machtlove.data.Ranking
import com.elromex.machtlove.data.TaskItem
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.put

internal val PERIODS = listOf("daily", "weekly", "monthly")

/** Start and end of the current period (midnight, Monday, the 1st), in São Paulo time. */
internal fun periodBounds(period: String, at: Instant = now()): Pair<Instant, Instant> {
    val day = at.atZone(ZONE).toLocalDate()
    val (from: LocalDate, to: LocalDate) = when (period) {
        "daily" -> day to day.plusDays(1)
        "weekly" -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { it to it.plusWeeks(1) }
        else -> day.withDayOfMonth(1).let { it to it.plusMonths(1) }
    }
    return from.atStartOfDay(ZONE).toInstant() to to.atStartOfDay(ZONE).toInstant()
}

internal fun StubServer.statSum(userId: Int, metric: String, from: Instant) =
    stats.filter { it.userId == userId && it.metric == metric && !it.at.isBefore(from) }.sumOf { it.amount }

private fun StubServer.claimKey(userId: Int, t: SeedTask) = "$userId:${t.id}:${periodBounds(t.period).first}"

private fun StubServer.taskReward(a: Account, t: SeedTask) =
    (t.rewardCents * (1 + creatorLevel(creatorXp(a)).taskBonusPercent / 100)).toInt()

private fun StubServer.taskItem(a: Account, t: SeedTask) = TaskItem(
    t.id, t.period, t.metric, t.title, t.goal, statSum(a.id, t.metric, periodBounds(t.period).first),
    taskReward(a, t), t.xp, claimKey(a.id, t) in claims,
)

/** Points of every creator with points in the period, best first. */
internal fun StubServer.standings(period: String): List<RankEntry> {
    val from = periodBounds(period).first
    return users.values.filter { it.creator != null && !it.deleted }
        .map { it to statSum(it.id, "coins_received", from) }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .mapIndexed { i, (a, p) -> RankEntry(i + 1, a.id, a.displayName, a.username, p, a.avatarUrl) }
}

/** Back office (test code only): closes the current period, paying the prizes to the first places. */
fun StubServer.closeRankingPeriod(period: String) = synchronized(lock) {
    val prizes = seed.rankingPrizes[period].orEmpty()
    standings(period).take(prizes.size).forEach { e ->
        val cents = prizes[e.position - 1]
        post(users.getValue(e.id), "cents", cents, "rank_bonus")
        push(e.id, "rank_bonus") { put("period", period); put("position", e.position); put("cents", cents) }
    }
}

internal fun StubServer.progressRoutes() {
    route("GET", "/creator/progress") {
        server.requireCreator(me)
        val xp = server.creatorXp(me)
        enc(Progress(xp, server.creatorLevel(xp), server.nextCreatorLevel(xp), server.seed.tasks.map { server.taskItem(me, it) }))
    }
    route("POST", "/tasks/{id}/claim") {
        val t = server.seed.tasks.firstOrNull { it.id == id() } ?: fail(404, "task_not_found")
        server.requireCreator(me)
        val item = server.taskItem(me, t)
        if (item.claimed) fail(409, "already_claimed")
        if (item.progress < item.goal) fail(409, "task_incomplete")
        server.claims += server.claimKey(me.id, t)
        server.post(me, "cents", item.rewardCents, "task_bonus")
        me.taskXp += t.xp
        enc(ClaimResult(item.rewardCents, t.xp))
    }
    route("GET", "/rankings") {
        val period = q("period")?.takeIf { it in PERIODS } ?: fail(400, "invalid_input")
        val all = server.standings(period)
        enc(Ranking(period, iso(periodBounds(period).second), server.seed.rankingPrizes[period].orEmpty(), all.take(20), all.firstOrNull { it.id == me.id }))
    }
}
