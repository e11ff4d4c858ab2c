package com.elromex.machtlove

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import android.app.Application
import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.server.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper

/** The stand-in backend of this test JVM; Api.BASE is read once, so every test finds it at one address. */
object Backend {
    private fun create() = StubServer(billingMinuteMillis = 1_500, freeCallSeconds = 6)
    var server = create(); private set
    val url: String = server.start().also { System.setProperty("machtlove.api", it) }

    /** A fresh backend at the same address, so that a retried test finds none of its first run's leftovers. */
    fun renew() { server.shutdown(); server = create().apply { start(url.substringAfterLast(':').toInt()) } }
}

/** Toasts as Robolectric records them, from any thread: the compose test runs effects unconfined, so they resume on OkHttp's threads. */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation protected fun __constructor__(context: Context, looper: Looper?) {}
}

/** A test that runs the app as Android starts it, against the stand-in backend. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val renewOnFailure = object : TestWatcher() { override fun failed(e: Throwable, d: Description) = Backend.renew() }

    companion object {
        /** Runs before the test's Application is created, so the app reads the backend's address. */
        @BeforeClass @JvmStatic fun backend() { Backend.url }
        private var processOf: Application? = null
    }

    /** Starts MainActivity as Android starts the app's process. */
    fun launch(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (processOf == null) Robolectric.setupContentProvider(InitializationProvider::class.java)
        else if (processOf !== app) freshProcess(app)
        processOf = app
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Ends the test's activities and session, so that nothing of them runs into the next test. */
    @After fun finish() {
        scenarios.forEach { runCatching { it.close() } }
        runCatching { Store.logout() }
    }

    /**
     * ProcessLifecycleOwner (and androidx.startup's AppInitializer) outlive Robolectric's Application of one test: attach
     * it to this test's Application, with none of the last test's activities counted, as a new process does.
     */
    private fun freshProcess(app: Application) {
        val p = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (f, v) ->
            p.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(p, v)
        }
        (p.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        p.javaClass.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(p, app)
    }

    /** Signs the app in through its own Api and Store, as the sign-in screen does. */
    fun signIn(login: String, password: String = PASSWORD) = runBlocking {
        Store.login(Api.service.login(mapOf("login" to login, "password" to password)))
    }

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) { shown(text) }

    /** Waits, letting the main looper run, until the condition holds. */
    fun waitFor(timeoutMs: Long = 10_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }
}

const val PASSWORD = "senha123"

/** Another user acting on the backend over plain HTTP, as another phone would. */
class Peer(val token: String) {
    val id: Int get() = get("/me").jsonObject["id"]!!.jsonPrimitive.int

    fun get(path: String) = send(Request.Builder().url(Backend.url + path))
    fun post(path: String, body: JsonObject = JsonObject(emptyMap())) =
        send(Request.Builder().url(Backend.url + path).post(body.toString().toRequestBody(JSON)))

    private fun send(b: Request.Builder): JsonElement =
        http.newCall(b.header("Authorization", "Bearer $token").build()).execute().use {
            val text = it.body.string()
            check(it.isSuccessful) { "${it.code} $text" }
            Api.json.parseToJsonElement(text)
        }

    companion object {
        private val http = OkHttpClient()
        private val JSON = "application/json".toMediaType()

        fun login(login: String, password: String = PASSWORD): Peer = auth("/auth/login", buildJsonObject {
            put("login", login); put("password", password)
        })

        fun signUp(username: String, birthDate: String = "1990-05-10"): Peer = auth("/auth/register", buildJsonObject {
            put("username", username); put("displayName", username.replaceFirstChar { it.uppercase() })
            put("email", "$username@test.example"); put("password", PASSWORD); put("birthDate", birthDate)
        })

        private fun auth(path: String, body: JsonObject): Peer {
            val rq = Request.Builder().url(Backend.url + path).post(body.toString().toRequestBody(JSON)).build()
            http.newCall(rq).execute().use {
                val text = it.body.string()
                check(it.isSuccessful) { "${it.code} $text" }
                return Peer(Api.json.parseToJsonElement(text).jsonObject["token"]!!.jsonPrimitive.content)
            }
        }
    }
}
