/*
 * Chooses between the sign-in flow and the signed-in app from the stored token, and hosts the
 * signed-in navigation graph. Once signed in, it refreshes the current user, asks for notification
 * permission and may start OnlineService. It also feeds realtime events to LoggedInEventCollector,
 * passing along the snackbar, the permission gate and the nav controller. Actions that need camera
 * and microphone go through requestPerms, which parks the action in pending until the system
 * dialog answers. A call in any phase other than Idle replaces the whole scaffold, tabs switch
 * through go, and detail routes carry ids and URL-encoded names as path segments.
 */
package com.elromex.machtlove.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elromex.machtlove.call.CallController
import com.elromex.machtlove.call.CallScreen
import com.elromex.machtlove.call.OnlineService
import com.elromex.machtlove.call.Phase
import com.elromex.machtlove.data.Realtime
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.ui.auth.AuthScreen
import com.elromex.machtlove.ui.chat.ChatScreen
import com.elromex.machtlove.ui.chat.ConversationsScreen
import com.elromex.machtlove.ui.common.UpdateChecker
import com.elromex.machtlove.ui.explore.CreatorScreen
import com.elromex.machtlove.ui.explore.ExploreScreen
import com.elromex.machtlove.ui.live.LiveReportScreen
import com.elromex.machtlove.ui.live.LiveScreen
import com.elromex.machtlove.ui.live.LivesScreen
import com.elromex.machtlove.ui.profile.HistoryScreen
import com.elromex.machtlove.ui.profile.KycScreen
import com.elromex.machtlove.ui.profile.MediaScreen
import com.elromex.machtlove.ui.profile.ProfileScreen
import com.elromex.machtlove.ui.profile.RankingScreen
import com.elromex.machtlove.ui.profile.TasksScreen
import com.elromex.machtlove.ui.wallet.WalletScreen
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Each entry is route, label and icon; the route must equal a composable route below, because the
 * bottom bar appears only when the current route matches one of these.
 */
private val TABS = listOf(
    Triple("explore", "Explorar", Icons.Filled.Explore),
    Triple("lives", "Lives", Icons.Filled.LiveTv),
    Triple("chats", "Mensagens", Icons.AutoMirrored.Filled.Chat),
    Triple("wallet", "Carteira", Icons.Filled.AccountBalanceWallet),
    Triple("profile", "Perfil", Icons.Filled.Person)
)

@Composable
fun AppRoot() {
    // A change in the token flow recomposes here, so a null token drops LoggedIn and everything it
    // remembered, including its nav controller.
    val token by Store.tokenFlow.collectAsState()
    // UpdateChecker is composed in both branches, signed in or not.
    UpdateChecker()
    if (token == null) AuthScreen() else LoggedIn()
}

@Composable
private fun LoggedIn() {
    val nav = rememberNavController()
    val call by CallController.ui.collectAsState()
    val snack = remember { SnackbarHostState() }
    val ctx = LocalContext.current
    // Only one action can wait at a time; a second request made before the dialog returns replaces
    // the first.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }

    // The action runs only if every requested permission came back granted; pending is cleared
    // either way so a later result cannot run an old action.
    val permsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) pending?.invoke()
        pending = null
    }

    // Pede câmera e microfone antes de executar a ação; se já concedidas, executa direto.
    val requestPerms: (() -> Unit) -> Unit = remember(ctx, permsLauncher) {
        { action ->
            val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            val granted = needed.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
            // When both permissions are already held, the action runs at once and the launcher is
            // never shown.
            if (granted) action() else { pending = action; permsLauncher.launch(needed) }
        }
    }

    // Permissão de notificações — Android 13+.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* concedida ou não */ }

    // Keyed on Unit, so it runs once each time LoggedIn enters composition, not on recompositions.
    LaunchedEffect(Unit) {
        val me = Store.refreshMe()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        // Modo de Modelo ao abrir o app (se a KYC já estiver aprovada).
        if (me != null && me.creator?.available == true && me.kycStatus == "approved" && !OnlineService.running) {
            // Starts only when the user loaded, creator.available is true, KYC is approved and the
            // service is not already running; a null creator fails the == true check.
            OnlineService.start(ctx)
        }
    }

    LaunchedEffect(Unit) {
        // Collection lasts as long as LoggedIn stays composed and is cancelled with it.
        Realtime.events.collect(LoggedInEventCollector(snack, requestPerms, nav))
    }

    // During a call only CallScreen is composed; its callback navigates to the wallet route.
    if (call.phase != Phase.Idle) {
        CallScreen { nav.navigate("wallet") }
        return
    }

    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern, such as "creator/{id}", not the filled path, so only the plain
    // tab routes in TABS match; null before the first entry hides the bar.
    val route = backStack?.destination?.route

    Scaffold(
        bottomBar = {
            if (TABS.any { it.first == route }) {
                NavigationBar {
                    TABS.forEach { (r, label, icon) ->
                        NavigationBarItem(
                            selected = route == r,
                            onClick = { nav.go(r) },
                            icon = { Icon(icon, label) },
                            label = { Text(label) }
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // explore is also the destination that go pops back to when switching tabs.
            NavHost(nav, startDestination = "explore") {
                composable("explore") {
                    // Random calls are gated on camera and microphone, and opening a creator
                    // pushes creator/{id} on top of this tab.
                    ExploreScreen(
                        onOpen = { id -> nav.navigate("creator/$id") },
                        onRandom = { kind -> requestPerms { CallController.random(kind) } }
                    )
                }
                composable("lives") {
                    LivesScreen(
                        onLive = { id -> requestPerms { nav.navigate("live/$id") } },
                        onGoLive = { requestPerms { nav.navigate("golive") } }
                    )
                }
                // The name is encoded so a slash or space cannot break the chat/{id}/{name}
                // pattern; for example "Ana/Bia" becomes "Ana%2FBia".
                composable("chats") { ConversationsScreen { id, name -> nav.navigate("chat/$id/${enc(name)}") } }
                composable("wallet") { WalletScreen() }
                // The lambdas are positional: KYC, going live (permission-gated), tasks, ranking,
                // history and media.
                composable("profile") { ProfileScreen({ nav.navigate("kyc") }, { requestPerms { nav.navigate("golive") } }, { nav.navigate("tasks") }, { nav.navigate("ranking") }, { nav.navigate("history") }, { nav.navigate("media") }) }
                composable("tasks") { TasksScreen { nav.popBackStack() } }
                composable("ranking") { RankingScreen({ nav.popBackStack() }, { id -> nav.navigate("creator/$id") }) }
                composable("history") { HistoryScreen { nav.popBackStack() } }
                composable("media") { MediaScreen { nav.popBackStack() } }
                composable("kyc") { KycScreen { nav.popBackStack() } }

                // The id segment is read as a string and converted with toInt, matching the
                // numeric ids written by the navigate calls.
                composable("creator/{id}") { e ->
                    val id = e.arguments!!.getString("id")!!.toInt()
                    CreatorScreen(id, { nav.popBackStack() },
                        onCall = { c, kind -> requestPerms { CallController.call(c.id, kind, c.displayName, c.avatarUrl) } },
                        onChat = { cid, cname -> nav.navigate("chat/$cid/${enc(cname)}") },
                        onLive = { liveId -> requestPerms { nav.navigate("live/$liveId") } })
                }
                composable("chat/{id}/{name}") { e ->
                    val id = e.arguments!!.getString("id")!!.toInt()
                    // Decoding reverses enc, so a blank name comes back as a single space.
                    val name = URLDecoder.decode(e.arguments!!.getString("name")!!, "UTF-8")
                    ChatScreen(id, name) { nav.popBackStack() }
                }
                composable("live/{id}") { e ->
                    val id = e.arguments!!.getString("id")!!.toInt()
                    // The last callback leaves the live screen first and then switches to the
                    // wallet tab.
                    LiveScreen(liveId = id, title = "", onBack = { nav.popBackStack() }, { nav.popBackStack(); nav.go("wallet") })
                }
                // A null liveId starts a broadcast; when it ends, the report replaces golive on
                // the back stack (popUpTo inclusive), so back from the report does not return to
                // the broadcast screen.
                composable("golive") { LiveScreen(liveId = null, title = "Ao vivo agora", { nav.popBackStack() }) { liveId -> nav.navigate("livereport/$liveId") { popUpTo("golive") { inclusive = true } } } }
                composable("livereport/{id}") { e ->
                    val id = e.arguments!!.getString("id")!!.toInt()
                    LiveReportScreen(id) { nav.popBackStack() }
                }
            }
        }
    }
}

// Nome vazio vira " " para não deixar o segmento da rota em branco.
private fun enc(s: String): String = URLEncoder.encode(s.ifBlank { " " }, "UTF-8")

// Navegação entre abas, preservando e restaurando o estado de cada uma.
private fun NavHostController.go(route: String) {
    // For example, with creator/5 open above explore, tapping wallet saves and pops that stack;
    // tapping explore later restores creator/5.
    navigate(route) {
        // Popping to the start destination keeps at most one tab stacked above explore, and
        // saveState keeps the popped entries so they can be restored.
        popUpTo(graph.startDestinationId) { saveState = true }
        // Reselecting the tab already on top reuses it instead of pushing a duplicate.
        launchSingleTop = true
        // Brings back whatever state was saved when the user last left this tab.
        restoreState = true
    }
}
