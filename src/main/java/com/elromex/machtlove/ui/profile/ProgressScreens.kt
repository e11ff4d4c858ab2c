/*
 * Compose screens for a creator's level and tasks, the creators' ranking, and the user's call and
 * gift history, each loading its data from Api.service in a LaunchedEffect. Each screen keeps its
 * data in remembered state that starts as null, so it shows "Carregando…" until the first response
 * arrives. Switching a tab only changes the index: the task tabs filter data that is already
 * loaded, the history tabs pick one of two lists loaded together, and only the ranking refetches.
 * LevelCard draws the level header inside TasksScreen. CallRow and GiftRow share HistoryRow's
 * avatar, content and trailing layout.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Call as CallIcon
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Call
import com.elromex.machtlove.data.GiftLog
import com.elromex.machtlove.data.Progress
import com.elromex.machtlove.data.Ranking
import com.elromex.machtlove.data.TaskItem
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.common.CALL_END_LABELS
import com.elromex.machtlove.ui.common.Coins
import com.elromex.machtlove.ui.common.ScreenHeader
import com.elromex.machtlove.ui.common.brl
import com.elromex.machtlove.ui.common.metricValue
import com.elromex.machtlove.ui.common.shortDate
import com.elromex.machtlove.ui.common.toast
import com.elromex.machtlove.ui.theme.gold
import com.elromex.machtlove.ui.theme.online
import com.elromex.machtlove.ui.theme.pink
import com.elromex.machtlove.ui.theme.violet

import kotlinx.coroutines.isActive

/**
 * The first value of each pair is the key that TaskItem.period is compared with. The second is the
 * tab label, and the list order gives the tab index (0 daily, 1 weekly, 2 monthly).
 */
private val PERIODS = listOf("daily" to "Diárias", "weekly" to "Semanais", "monthly" to "Mensais")
/**
 * Same keys as PERIODS with singular labels. The key is sent as the argument to
 * Api.service.rankings.
 */
private val RANKING_PERIODS = listOf("daily" to "Diário", "weekly" to "Semanal", "monthly" to "Mensal")

/**
 * Gradient card showing the level number, name and XP, plus a progress bar towards the next level.
 * Passing null for nextXp means there is no next level, so the bar is replaced by the
 * maximum-level message.
 */
@Composable
fun LevelCard(
    title: String,
    levelName: String,
    level: Int,
    xp: Int,
    fromXp: Int,
    nextXp: Int?,
    nextName: String?,
    perks: String,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(violet, pink)))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                Text("$level", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Nível $level · $levelName",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                Text("$xp XP", color = Color.White.copy(alpha = 0.9f))
            }
        }
        if (nextXp != null) {
            // The bar shows how far the XP has moved through the current level's range. For
            // example, xp 150, fromXp 100 and nextXp 300 gives 50/200 = 0.25. coerceAtLeast(1)
            // keeps the divisor positive when both bounds are equal, and coerceIn keeps the bar
            // between empty and full if xp falls outside the range.
            val fraction = ((xp - fromXp).toFloat() / (nextXp - fromXp).coerceAtLeast(1)).coerceIn(0f, 1f)
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                color = gold,
                trackColor = Color.White.copy(alpha = 0.25f),
                drawStopIndicator = {},
            )
            // The remaining XP is nextXp minus the current total (300 - 150 = 150 in the example
            // above). A missing nextName leaves the level name blank.
            Text(
                "Faltam ${nextXp - xp} XP para o nível ${nextName ?: ""}",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "Nível máximo alcançado 👑",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            perks,
            color = Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ---------------------------------------------------------------------------
//  Tarefas e nível da criadora
// ---------------------------------------------------------------------------

@Composable
fun TasksScreen(onBack: () -> Unit) {
    // Null means not loaded yet. The same holder is passed to tasksScreenLoad and
    // tasksScreenItemContent, so whatever they write here recomposes this screen.
    val progress = remember { mutableStateOf<Progress?>(null) }
    var periodIndex by remember { mutableIntStateOf(0) }
    // Passed to tasksScreenItemContent along with the task rows. It is nullable, and only the
    // rows' code gives its value a meaning.
    val claiming = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val show = toast()

    suspend fun load() {
        runCatching { Api.service.progress() }
            .onSuccess { progress.value = it }
            .onFailure { show(it.friendly()) }
    }
    // Keyed on Unit, so the load runs once when the screen enters composition and is not repeated
    // on recomposition or tab switches.
    LaunchedEffect(Unit) { tasksScreenLoad(progress, show) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Níveis e tarefas", onBack)
        val p = progress.value
        if (p == null) {
            Text("Carregando…", Modifier.padding(24.dp))
            // Leaves the Column early, so only the header and the loading text are drawn until
            // progress arrives.
            return@Column
        }
        val cur = p.level
        // toInt drops any fraction of the percentage. A bonus of zero or less adds nothing to the
        // perks line.
        val bonusFmt = if (cur.taskBonusPercent > 0) {
            " · +${cur.taskBonusPercent.toInt()}% nos bônus"
        } else {
            ""
        }
        val next = p.next
        // Without a next level this is empty, so the perks text stops after the current level's
        // terms. Otherwise a line break is added and the next level's price cap and bonus follow.
        val nextFmt = next?.let {
            "\nNo nível ${it.name}: até ${it.maxPrice} moedas/min e +${it.taskBonusPercent.toInt()}% nos bônus"
        }.orEmpty()
        // Only tasks whose period key matches the selected tab are listed. Switching tabs
        // re-filters the loaded data without a new request.
        val available = p.tasks.filter { it.period == PERIODS[periodIndex].first }

        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                LevelCard(
                    title = "Seu nível de criadora",
                    levelName = cur.name,
                    level = cur.level,
                    xp = p.xp,
                    fromXp = cur.minXp,
                    nextXp = next?.minXp,
                    nextName = next?.name,
                    perks = "Preço máximo: ${cur.maxPrice} moedas/min$bonusFmt$nextFmt",
                )
            }
            item { Spacer(Modifier.height(4.dp)) }
            item {
                PrimaryTabRow(selectedTabIndex = periodIndex) {
                    // The pending count below runs over all tasks rather than the filtered list,
                    // so each tab shows its own badge whichever tab is selected.
                    PERIODS.forEachIndexed { index, (key, label) ->
                        // Completed tasks of this period that were not claimed yet
                        val pending = p.tasks.count { t ->
                            t.period == key && !t.claimed && t.progress >= t.goal
                        }
                        Tab(
                            selected = periodIndex == index,
                            onClick = { periodIndex = index },
                            text = { Text(if (pending > 0) "$label ($pending)" else label) },
                        )
                    }
                }
            }
            // The empty-period message is added as its own item, but the task rows and the reset
            // hint below are still emitted after it.
            if (available.isEmpty()) {
                item {
                    Text(
                        "Nenhuma tarefa desse período por enquanto.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 24.dp),
                    )
                }
            }
            tasksScreenItemContent(available, scope, show, claiming, progress)
            item {
                // Index 2, the monthly tab, falls into the else branch. The hint follows the
                // selected tab, not the period of any single task.
                val hint = when (periodIndex) {
                    0 -> "As tarefas diárias reiniciam à meia-noite."
                    1 -> "As semanais reiniciam toda segunda-feira."
                    else -> "As mensais reiniciam no dia 1."
                }
                Text(
                    "$hint O bônus cai nos seus ganhos e pode ser sacado.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
internal fun TaskCard(item: TaskItem, busy: Boolean, onClaim: () -> Unit) {
    // Uses the same rule as the pending badge in TasksScreen: a task counts as complete once
    // progress reaches or passes the goal.
    val completed = item.progress >= item.goal
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = FontWeight.SemiBold)
                Text(
                    "Bônus ${brl(item.rewardCents)} · ${item.xp} XP",
                    color = online,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Claiming is possible only when the task is complete, not yet claimed, and no claim
            // is running for it (busy).
            Button(
                onClick = onClaim,
                enabled = completed && !item.claimed && !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = pink),
            ) {
                // claimed is checked first because a claimed task is also complete and would
                // otherwise show "Resgatar" again.
                Text(
                    when {
                        item.claimed -> "Resgatado ✓"
                        completed -> "Resgatar"
                        else -> "Em andamento"
                    },
                )
            }
        }
        // The fill is progress divided by goal; for example 3 of 5 gives 0.6. The colour switches
        // to online once the task is complete.
        LinearProgressIndicator(
            progress = { item.progress.toFloat() / item.goal },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = if (completed) online else pink,
            drawStopIndicator = {},
        )
        // metricValue formats both numbers with the task's metric, so progress and goal always
        // appear in the same units.
        Text(
            "${metricValue(item.metric, item.progress)} de ${metricValue(item.metric, item.goal)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ---------------------------------------------------------------------------
//  Ranking de criadoras
// ---------------------------------------------------------------------------

@Composable
fun RankingScreen(onBack: () -> Unit, onOpen: (Int) -> Unit) {
    // The ranking opens on index 1, the weekly period, while TasksScreen opens on daily.
    var periodIndex by remember { mutableIntStateOf(1) }
    val ranking = remember { mutableStateOf<Ranking?>(null) }
    val show = toast()

    // Keyed on the tab index, so switching tabs cancels the previous request before this one
    // starts, and an older response cannot overwrite the newer period. Clearing first brings back
    // the loading text while the new period loads. A failed request leaves null and shows a toast
    // (a cancelled one does not).
    LaunchedEffect(periodIndex) {
        ranking.value = null
        ranking.value = runCatching { Api.service.rankings(RANKING_PERIODS[periodIndex].first) }
            .onFailure { if (isActive) show(it.friendly()) }.getOrNull()
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Ranking das criadoras", onBack)
        PrimaryTabRow(selectedTabIndex = periodIndex) {
            RANKING_PERIODS.forEachIndexed { index, (_, label) ->
                Tab(selected = periodIndex == index, onClick = { periodIndex = index }, text = { Text(label) })
            }
        }
        val data = ranking.value
        if (data == null) {
            Text("Carregando…", Modifier.padding(24.dp))
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three podium cards take prizes by index 0 to 2. A prize missing from
                        // the response is shown as brl(0) rather than leaving the card blank.
                        listOf("🥇", "🥈", "🥉").forEachIndexed { index, medal ->
                            Column(
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(MaterialTheme.colorScheme.surface)
                                    .padding(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(medal, fontSize = 26.sp)
                                Text(
                                    brl(data.prizes.getOrElse(index) { 0 }),
                                    color = online,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(6.dp)) }
                // The summary line appears only when the response includes a me entry; otherwise
                // the list goes straight to the top entries.
                data.me?.let { me ->
                    item {
                        Text(
                            "Você está em ${me.position}º lugar com ${me.points} pontos",
                            color = pink,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                if (data.top.isEmpty()) {
                    item {
                        Text(
                            "Sem pontos registrados nesse período ainda.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 24.dp),
                        )
                    }
                }
                // Rows are keyed by creator id, so items keep their identity across
                // recompositions.
                items(data.top, key = { it.id }) { r ->
                    val prizeCents = data.prizes.getOrNull(r.position - 1)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onOpen(r.id) }
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("${r.position}º", fontWeight = FontWeight.Black, modifier = Modifier.width(34.dp))
                        Avatar(r.avatarUrl, r.displayName, 42.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(r.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Text(
                                "${r.points} pontos",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (prizeCents != null) {
                            Text(brl(prizeCents), color = online, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Histórico (chamadas e presentes)
// ---------------------------------------------------------------------------

@Composable
fun HistoryScreen(onBack: () -> Unit) {
    // Index 0 shows calls and 1 shows gifts. Both lists are loaded once, and switching tabs reads
    // the state that is already held.
    var tab by remember { mutableIntStateOf(0) }
    val calls = remember { mutableStateOf<List<Call>?>(null) }
    val gifts = remember { mutableStateOf<List<GiftLog>?>(null) }

    // The two requests run one after the other, so the gifts tab keeps showing the loading text
    // until the calls request has finished. A failed request is turned into an empty list, so the
    // user sees the "nothing yet" message instead of an error.
    LaunchedEffect(Unit) {
        calls.value = runCatching { Api.service.calls() }.getOrDefault(emptyList())
        gifts.value = runCatching { Api.service.myGifts() }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Meu histórico", onBack)
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Chamadas") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Presentes") })
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each list has three states: null means still loading, empty shows the no-history
            // text, and otherwise there is one row per entry keyed by id.
            if (tab == 0) {
                val list = calls.value
                when {
                    list == null -> item { Text("Carregando…") }
                    list.isEmpty() -> item { Text("Você ainda não fez chamadas.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    else -> items(list, key = { it.id }) { c -> CallRow(c) }
                }
            } else {
                val list = gifts.value
                when {
                    list == null -> item { Text("Carregando…") }
                    list.isEmpty() -> item { Text("Você ainda não enviou nem recebeu presentes.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    else -> items(list, key = { it.id }) { g -> GiftRow(g) }
                }
            }
        }
    }
}

/**
 * Shared row layout: avatar, then the content column weighted to take the remaining width, then
 * the trailing column right-aligned at its natural width.
 */
@Composable
private fun HistoryRow(
    avatar: String?,
    name: String,
    content: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatar, name, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { content() }
        Column(horizontalAlignment = Alignment.End) { trailing() }
    }
}

/**
 * The other party's name falls back to an empty string for both the avatar and the title.
 */
@Composable
internal fun CallRow(call: Call) {
    HistoryRow(
        call.otherAvatarUrl,
        call.otherName ?: "",
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the kind "video" gets the camera icon; any other value gets the phone icon.
                Icon(
                    if (call.kind == "video") Icons.Default.Videocam else Icons.Default.CallIcon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(4.dp))
                Text(call.otherName ?: "", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(
                "${shortDate(call.createdAt)} · ${CALL_END_LABELS[call.endReason] ?: call.status}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        },
        trailing = {
            Text("${call.minutes} min", fontWeight = FontWeight.SemiBold)
            if (call.earnedCents != null) {
                Text("+${brl(call.earnedCents)}", color = online, style = MaterialTheme.typography.bodySmall)
            } else {
                Coins(call.coinsSpent)
            }
        },
    )
}

/**
 * The direction word and trailing amount depend on received. Received gifts read "De" and sent
 * ones "Para", followed by the other party's name and the date.
 */
@Composable
internal fun GiftRow(log: GiftLog) {
    HistoryRow(
        log.otherAvatarUrl,
        log.otherName,
        content = {
            Text("${log.emoji} ${log.name}", fontWeight = FontWeight.SemiBold)
            Text(
                "${if (log.received) "De" else "Para"} ${log.otherName} · ${shortDate(log.createdAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailing = {
            if (log.received && log.cents != null) {
                Text("+${brl(log.cents)}", color = online, fontWeight = FontWeight.SemiBold)
            } else {
                Coins(log.coins)
            }
        },
    )
}
