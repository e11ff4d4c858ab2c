/*
 * Shows the messaging screens: a list of conversations and a single chat thread. Both load their
 * data once from Api.service and then listen to Realtime.events, refetching the list or appending
 * to the thread whenever an RtEvent.Message arrives. ConversationsScreen passes the chosen user's
 * id and display name to onOpen, and ChatScreen uses that id to fetch, filter, mark read and send.
 * Each screen keeps its state in remembered MutableState, so it resets when the composable leaves
 * composition.
 */
package com.elromex.machtlove.ui.chat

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Conversation
import com.elromex.machtlove.data.Media
import com.elromex.machtlove.data.Message
import com.elromex.machtlove.data.MessageBody
import com.elromex.machtlove.data.Realtime
import com.elromex.machtlove.data.RtEvent
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.common.EmptyState
import com.elromex.machtlove.ui.common.ScreenTitle
import com.elromex.machtlove.ui.common.readableMessage
import com.elromex.machtlove.ui.common.toast
import com.elromex.machtlove.ui.theme.Bg
import com.elromex.machtlove.ui.theme.Cream
import com.elromex.machtlove.ui.theme.Gold
import com.elromex.machtlove.ui.theme.GoldDeep
import com.elromex.machtlove.ui.theme.Muted
import com.elromex.machtlove.ui.theme.Panel2
import kotlinx.coroutines.launch

/* ============== Liste des conversations ============== */
@Composable
fun ConversationsScreen(onOpen: (Int, String) -> Unit) {
    // A null value means "still loading" and drives the spinner branch below, while an empty list
    // means the server returned no conversations.
    val convos = remember { mutableStateOf<List<Conversation>?>(null) }

    LaunchedEffect(Unit) {
        // If the request fails, the Elvis operator keeps the current value, so a failed first load
        // leaves the spinner showing until a later refresh succeeds.
        convos.value = runCatching { Api.service.conversations() }.getOrNull() ?: convos.value
        // Se met à jour dès qu'un message arrive
        Realtime.events.collect { ev ->
            if (ev is RtEvent.Message) {
                // The whole list is refetched on every incoming message, whichever conversation it
                // belongs to, so unread counts and last messages come from the server rather than
                // being patched locally.
                convos.value = runCatching { Api.service.conversations() }.getOrNull() ?: convos.value
            }
        }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item { ScreenTitle("Messages") }
        val list = convos.value
        when {
            list == null -> item {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(60.dp)); CircularProgressIndicator(color = Gold)
                }
            }
            list.isEmpty() -> item {
                EmptyState(Icons.AutoMirrored.Outlined.Chat, "Pas encore de conversation",
                    "Quand tu t'intéresses à quelqu'un ou lui plaît, tu pourras papoter.")
            }
            else -> items(list, key = { it.user.id }) { c ->
                val name = c.user.firstName ?: c.user.pseudo
                Row(Modifier.fillMaxWidth().clickable { onOpen(c.user.id, name) }.padding(16.dp, 10.dp)) {
                    Avatar(name, c.user.photo, size = 56.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // The unread flag only changes emphasis: an extra-bold name and a
                        // highlighted, semi-bold preview line.
                        val unread = c.unreadCount > 0
                        Text(name, color = Cream,
                            fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Bold)
                        Text(c.lastMessage, color = if (unread) Cream else Muted,
                            fontWeight = if (unread) FontWeight.SemiBold else null,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                    }
                    if (c.unreadCount > 0) {
                        // Badge du nombre de messages non lus
                        Box(
                            Modifier.size(22.dp).clip(CircleShape).background(Gold),
                            contentAlignment = Alignment.Center
                        ) {
                            // Counts above nine are capped for the small badge, so 12 shows "9+"
                            // and 3 shows "3".
                            Text(if (c.unreadCount > 9) "9+" else "${c.unreadCount}",
                                color = Bg, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    } else {
                        // When nothing is unread, the slot shows the current user's own photo from
                        // Store.meValue() instead of a count.
                        AsyncImage(
                            model = Media.url(Store.meValue()?.photo),
                            contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(22.dp).clip(CircleShape)
                        )
                    }
                }
            }
        }
    }
}

/* ============== Conversation ============== */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(userId: Int, name: String, onBack: () -> Unit) {
    // The thread is held only in memory: the initial fetch, realtime messages and sent messages
    // are all appended to this one list.
    val msgs = remember { mutableStateOf<List<Message>>(emptyList()) }
    val text = remember { mutableStateOf("") }
    val me = Store.me.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val showToast = toast()

    // Keyed on userId, so opening another conversation cancels the old collector and reloads from
    // scratch.
    LaunchedEffect(userId) {
        // A failed fetch yields an empty thread instead of an error, and realtime messages still
        // append afterwards.
        msgs.value = runCatching { Api.service.messages(userId) }.getOrDefault(emptyList())
        Realtime.events.collect { ev ->
            if (ev is RtEvent.Message) {
                val m = ev.item
                // Only messages sent to or from this user belong in the thread, and every other
                // event is ignored.
                if (m.senderId == userId || m.recipientId == userId) {
                    msgs.value = msgs.value + m
                    // markRead runs in a child coroutine so the collect loop is not blocked, and
                    // any failure is swallowed.
                    launch { runCatching { Api.service.markRead(userId) } }
                }
            }
        }
    }

    // Keyed on the list size, so any append, whether received or sent, scrolls to the newest
    // message at index size - 1.
    LaunchedEffect(msgs.value.size) {
        if (msgs.value.isNotEmpty()) listState.animateScrollToItem(msgs.value.size - 1)
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        TopAppBar(
            title = { Text(name) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = Gold) }
            }
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState, contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(msgs.value, key = { it.id }) { m ->
                val already = (me.value?.id ?: -1) == m.senderId
                // Messages from the current user are aligned right and drawn in GoldDeep, while
                // all others are aligned left on Panel2.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (already) Arrangement.End else Arrangement.Start) {
                    Box(
                        Modifier.fillMaxWidth(0.75f).clip(RoundedCornerShape(18.dp))
                            .background(if (already) GoldDeep else Panel2).padding(horizontal = 14.dp, vertical = 9.dp)
                    ) { Text(m.text, color = if (already) Bg else Cream) }
                }
            }
        }
        Row(Modifier.navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it.take(1000) },
                maxLines = 4, placeholder = { Text("Écrire un message…") },
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = {
                    val t = text.value.trim(); text.value = ""
                    scope.launch {
                        // On success, the message returned by the server is appended to the list,
                        // which also triggers the scroll effect.
                        runCatching { Api.service.sendMessage(userId, MessageBody(t)) }
                            .onSuccess { msgs.value = msgs.value + it }
                            .onFailure { e ->
                                text.value = t
                                showToast(e.readableMessage())
                            }
                    }
                },
                enabled = text.value.isNotBlank()
            ) {
                Icon(Icons.AutoMirrored.Rounded.Send, null, tint = Gold)
            }
        }
    }
}
