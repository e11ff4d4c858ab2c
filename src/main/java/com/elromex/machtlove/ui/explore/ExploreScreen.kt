/*
 * Shows a scrollable grid of creators with a greeting and coin balance, a random-call card, filter
 * chips and a sort menu. ExploreScreen keeps filter, sort, list, refreshing and error in
 * remembered state holders and passes those holders to loadExplore and refreshExplore. Those
 * functions are started from a polling effect keyed on filter and sort, and from pull-to-refresh.
 * Below the controls, the grid shows an error hint, a spinner, an empty hint, or one CreatorCard
 * per creator, depending on list and error. CreatorCard takes its status badge colour and text
 * from creatorStatus, and RandomCard passes the chosen call type up through onRandom.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.elromex.machtlove.data.Creator
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.common.Coins
import com.elromex.machtlove.ui.common.StatusDot
import com.elromex.machtlove.ui.theme.busy
import com.elromex.machtlove.ui.theme.liveRed
import com.elromex.machtlove.ui.theme.online
import com.elromex.machtlove.ui.theme.pink
import com.elromex.machtlove.ui.theme.violet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pairs are label to value. The value is what loadExplore() inspects, and null means no filter.
 */
private val FILTERS = listOf(
    "Todos" to null, "Mulheres" to "mulher", "Homens" to "homem", "Trans" to "trans",
    "Online" to "online", "Novas" to "new", "Seguindo" to "following",
)

/**
 * Pairs are key to label, the reverse order of FILTERS. The key is what sort holds, and
 * "relevance" matches the initial sort value, so the first entry starts checked.
 */
private val SORTS = listOf(
    "relevance" to "Relevância", "new" to "Novas", "popular" to "Mais seguidas",
    "cheap" to "Menor preço", "expensive" to "Maior preço",
)

/**
 * onOpen receives the tapped creator's id, and onRandom receives "video" or "audio" from
 * RandomCard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreScreen(onOpen: (Int) -> Unit, onRandom: (String) -> Unit) {
    // Filter, sort, list, refreshing and error are each kept as a MutableState object plus a
    // delegate over it. The screen reads plain values, while the load functions receive the
    // holders themselves and can read or set them outside composition.
    val filterState = remember { mutableStateOf<String?>(null) }
    var filter by filterState
    val sortState = remember { mutableStateOf("relevance") }
    var sort by sortState
    // open only controls whether the sort dropdown is expanded. The sort button sets it, and
    // dismissing the menu or picking an entry clears it.
    var open by remember { mutableStateOf(false) }
    val listState = remember { mutableStateOf<List<Creator>?>(null) }
    var list by listState
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    val errorState = remember { mutableStateOf(false) }
    val error by errorState
    // me is collected from Store's flow, so the greeting and balance recompose whenever the
    // profile value changes.
    val me by Store.me.collectAsState()
    val scope = rememberCoroutineScope()

    // Recarrega a lista ao mudar filtro/ordem e depois a cada 15 s.
    LaunchedEffect(filter, sort) {
        // Because the effect is keyed on filter and sort, changing either one cancels this loop,
        // including any pending delay, and starts a fresh loop that loads at once. Leaving the
        // screen cancels it too. For example, picking a sort 10 s into the wait loads immediately
        // rather than 5 s later.
        while (true) {
            loadExplore(filterState, sortState, listState, errorState)
            delay(15000L)
        }
    }

    // The indicator follows refreshingState, which this screen never writes itself; only
    // refreshExplore is handed that holder.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // loadExplore catches its own failures, so refreshing is reset to false even when the
                // request fails.
                refreshExplore(refreshingState, filterState, sortState, listState, errorState)
            }
        },
    ) {
        // Catálogo em grade adaptativa.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cabeçalho (saudação + saldo) ocupando a largura toda.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // With no profile yet, me is null, so the header reads "Olá, " and the
                        // balance shows 0.
                        Text("Olá, ${me?.displayName ?: ""}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text("Quem está online agora", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Coins(me?.coins ?: 0)
                }
            }

            item(span = { GridItemSpan(maxLineSpan) }) { RandomCard(onRandom) }

            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Tapping a chip also clears list, so the old results disappear and the
                        // spinner (or the error hint, if error is set) shows until the restarted
                        // effect fills list again. Changing sort does not clear list, so the
                        // previous results stay visible until they are replaced.
                        FILTERS.forEach { (label, value) ->
                            FilterChip(selected = filter == value, onClick = { filter = value; list = null }, label = { Text(label) })
                        }
                    }
                    Box {
                        IconButton(onClick = { open = true }) {
                            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Classificar")
                        }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            SORTS.forEach { (key, label) ->
                                DropdownMenuItem(
                                    text = { Text(if (sort == key) "✓ $label" else label) },
                                    onClick = { sort = key; open = false },
                                )
                            }
                        }
                    }
                }
            }

            when {
                // error is consulted only while list is null, so whenever list holds data the grid
                // shows it, whatever error says.
                list == null && error ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Hint("Não foi possível carregar. Puxe para atualizar.")
                    }
                list == null -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // The !! is needed because list is a delegated property and cannot be smart-cast;
                // the earlier branches have already taken the null case. Items below are keyed by
                // creator id, and those ids must not repeat within the list, because lazy grid
                // keys have to be unique.
                list!!.isEmpty() ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // An empty result under the "following" filter gets a hint about following
                        // nobody; every other filter gets the generic hint.
                        Hint(if (filter == "following") "Você ainda não segue ninguém." else "Ninguém por aqui agora. Volte daqui a pouco!")
                    }
                else -> items(list!!, key = { it.id }) { c ->
                    CreatorCard(c, { onOpen(c.id) })
                }
            }
        }
    }
}

@Composable
private fun RandomCard(onRandom: (String) -> Unit) {
    // The Surface's rounded shape clips the gradient column inside it, which gives the card its
    // corners, and its transparent colour lets the gradient show through.
    Surface(shape = RoundedCornerShape(20.dp), color = Color.Transparent) {
        Column(Modifier.background(Brush.linearGradient(listOf(pink, violet))).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Shuffle, null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Conversa aleatória", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Text("Ligue para quem estiver livre agora.", color = Color.White.copy(alpha = 0.9f))

            // Chamadas gratuitas de boas-vindas restantes.
            val me by Store.me.collectAsState()
            // free is 0 when me is null, so the welcome banner appears only for a loaded profile
            // with calls left. With freeCalls 2, the banner reads "Você tem 2 chamada(s) grátis…".
            val free = me?.freeCalls ?: 0
            if (free > 0) {
                Spacer(Modifier.size(8.dp))
                Text(
                    "🎁 Você tem $free chamada(s) grátis de ${me?.freeCallSeconds ?: 30} s de boas-vindas!",
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.2f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White, fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.size(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The string passed to onRandom names the call type: "video" from this button,
                // "audio" from the voice button.
                OutlinedButton(onClick = { onRandom("video") }) {
                    Icon(Icons.Default.Videocam, null); Spacer(Modifier.width(4.dp)); Text("Vídeo")
                }
                OutlinedButton(onClick = { onRandom("audio") }) {
                    Icon(Icons.Default.Call, null); Spacer(Modifier.width(4.dp)); Text("Voz")
                }
            }
        }
    }
}

/**
 * Used for the error and empty states in the grid; its 32 dp padding matches the padding of the
 * spinner box.
 */
@Composable
internal fun Hint(text: String) = Text(text, Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * clickable sits on the outer column after clip, so the whole card is tappable and its ripple is
 * clipped to the 18 dp corners.
 */
@Composable
fun CreatorCard(c: Creator, onClick: () -> Unit) {
    val (color, label) = creatorStatus(c)
    Column(
        Modifier.clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).clickable(onClick = onClick)
    ) {
        // Foto com status e preço sobrepostos.
        Box(Modifier.fillMaxWidth().aspectRatio(0.8f)) {
            // The enclosing box is 0.8 times as wide as it is tall, so a 160 dp column gives a 200
            // dp photo. The three overlay gradient colours are spread evenly, so the overlay stays
            // clear down to half height and then darkens to 75% black at the bottom.
            Avatar(c.avatarUrl, c.displayName, 400.dp, Modifier.fillMaxSize(), true)
            // Degradê escuro na base para o texto se destacar.
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.75f)))
            ))

            // The top-left corner holds the status pill and, when isNew is true, a "NOVO" tag
            // beside it.
            Row(Modifier.align(Alignment.TopStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusDot(color, 8.dp); Spacer(Modifier.width(5.dp))
                    Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
                if (c.isNew) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "NOVO",
                        Modifier.clip(RoundedCornerShape(50)).background(violet).padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The name is limited to one line with an ellipsis, so a long name cannot push the
            // price row down. The price shown is priceVideo per minute.
            Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                Text(c.displayName, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("✔ Verificada · ", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelSmall)
                    Coins(c.priceVideo, suffix = "/min")
                }
            }
        }
    }
}

/**
 * Checks run in priority order and the first match wins. A creator with a liveId who is also busy
 * shows "Ao vivo", and one who is online but neither busy nor available shows "Online" in the busy
 * colour. "Offline" appears only when none of the flags apply.
 */
fun creatorStatus(c: Creator): Pair<Color, String> = when {
    c.liveId != null -> liveRed to "Ao vivo"
    c.busy -> busy to "Em chamada"
    c.available -> online to "Disponível"
    c.online -> busy to "Online"     // conectado, mas ainda sem disponibilidade
    else -> Color.Gray to "Offline"
}
