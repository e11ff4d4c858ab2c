/*
 * Shows the messaging screens: a list of conversations and a single chat thread. Both load their
 * data once from Api.service and then listen to Realtime.events, refetching the list or appending
 * to the thread whenever an RtEvent of type "message" arrives. ConversationsScreen passes the chosen user's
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import coil3.compose.AsyncImage
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Conversation
import com.elromex.machtlove.data.Message
import com.elromex.machtlove.data.Realtime
import com.elromex.machtlove.data.RtEvent
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.ui.common.Avatar
import com.elromex.machtlove.ui.common.toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import com.elromex.machtlove.ui.theme.Night
import com.elromex.machtlove.ui.theme.Gold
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
        loadConversations(convos)
        Realtime.events.collect(ConversationsEventCollector(convos))
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item(content = ChatScreenSingletons.conversationsTitle)
        val list = convos.value
        when {
            list == null -> item {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(60.dp)); CircularProgressIndicator(color = Gold)
                }
            }
            list.isEmpty() -> item(content = ChatScreenSingletons.noConversationsHint)
            else -> items(list, key = { it.user.id }) { c ->
                val name = c.user.displayName ?: c.user.username ?: ""
                Row(Modifier.fillMaxWidth().clickable(onClick = ConversationOpenAction(onOpen, c)).padding(16.dp, 10.dp)) {
                    Avatar(c.user.avatarUrl, name, size = 56.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // The unread flag only changes emphasis: an extra-bold name and a
                        // highlighted, semi-bold preview line.
                        val unread = c.unread > 0
                        Text(name, color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Bold)
                        Text(c.lastMessage.body, color = if (unread) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (unread) FontWeight.SemiBold else null,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                    }
                    if (c.unread > 0) {
                        // Badge du nombre de messages non lus
                        Box(
                            Modifier.size(22.dp).clip(CircleShape).background(Gold),
                            contentAlignment = Alignment.Center
                        ) {
                            // Counts above nine are capped for the small badge, so 12 shows "9+"
                            // and 3 shows "3".
                            Text(if (c.unread > 9) "9+" else "${c.unread}",
                                color = Night, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    } else {
                        // When nothing is unread, the slot shows the current user's own photo from
                        // Store.me instead of a count.
                        AsyncImage(
                            model = Api.url(Store.me.value?.avatarUrl),
                            contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(22.dp).clip(CircleShape)
                        )
                    }
                }
            }
        }
    }
}

/** The conversations screen's load step; a failed request keeps the current list. */
internal suspend fun loadConversations(list: MutableState<List<Conversation>?>) {
    list.value = runCatching { Api.service.conversations() }.getOrNull() ?: list.value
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
        Realtime.events.collect(ChatScreenMessageCollector(userId, this, msgs))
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
                IconButton(onClick = onBack, content = ChatScreenSingletons.backIcon)
            }
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState, contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val list = msgs.value
            items(list.size, key = { list[it].id }) { ChatScreenItem(list, me)(this, it) }
        }
        Row(Modifier.navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it.take(1000) },
                maxLines = 4, placeholder = ChatScreenSingletons.messagePlaceholder,
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = {
                    val t = text.value.trim(); text.value = ""
                    scope.launch {
                        // On success, the message returned by the server is appended to the list,
                        // which also triggers the scroll effect.
                        ChatSendAction(userId, t, msgs, showToast, text)(this)
                    }
                },
                enabled = text.value.isNotBlank()
            ) {
                ChatScreenSingletons.sendIcon()
            }
        }
    }
}
