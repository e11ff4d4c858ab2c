/*
 * Creates three notification channels and posts incoming-call and message notifications through
 * one helper that checks the notification permission. init must run before any other member is
 * used, because it stores the application context that openApp, incomingCall, cancelCall and post
 * read. It also starts a main-thread collector on Realtime.events that turns each "message" event
 * into a notification, but only while the process is below the STARTED state. Call notifications
 * share one fixed id, so a new call replaces the old one and cancelCall can remove it, while
 * message notifications get one id per sender.
 */
package com.elromex.machtlove.call

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.elromex.machtlove.MainActivity
import com.elromex.machtlove.R
import com.elromex.machtlove.data.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Notificações nativas: canais, chamadas recebidas e mensagens.
 */
object Notifier {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Context

    private const val ID_CALL = 1001

    const val CH_CALLS = "calls"
    const val CH_MESSAGES = "messages"
    const val CH_ONLINE = "online"

    fun init(ctx: Context) {
        app = ctx.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java)
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build()
        // The ringtone sound and its ringtone usage are attached when the channel is created;
        // creating a channel again with an existing id does not change its sound.
        nm.createNotificationChannel(
            NotificationChannel(CH_CALLS, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(ringtone, audio)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_MESSAGES, "Mensagens", NotificationManager.IMPORTANCE_HIGH)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ONLINE, "Disponível para chamadas", NotificationManager.IMPORTANCE_LOW)
        )

        // ouve as mensagens em tempo real e notifica quando o app não está em primeiro plano
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            Realtime.events.collect { ev ->
                if (ev.type == "message" && !foreground()) {
                    // The non-null assertions require each "message" event to carry message.fromId
                    // as an int and message.body; a missing key throws inside the collector.
                    val msg = ev.data["message"]!!
                    val from = msg.jsonObject["fromId"]!!.jsonPrimitive.int
                    val body = msg.jsonObject["body"]!!.jsonPrimitive.content
                    val notification = NotificationCompat.Builder(app, CH_MESSAGES)
                        .setSmallIcon(R.drawable.ic_favorite)
                        .setContentTitle("Nova mensagem")
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(openApp())
                    // The id is 2000 plus the sender id, so fromId 7 gives 2007: a newer message
                    // from the same sender replaces the older one, while different senders stack.
                    post(2000 + from, notification)
                }
            }
        }
    }

    /** true se o app está em primeiro plano (aberto na tela). */
    fun foreground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every caller share one PendingIntent;
     * SINGLE_TOP reuses a MainActivity already on top, and NEW_TASK is needed to start it from a
     * non-activity context.
     */
    private fun openApp(): PendingIntent {
        val i = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        return PendingIntent.getActivity(
            app, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Notificação de chamada recebida. */
    fun incomingCall(name: String, kind: String) {
        // One intent serves both as the full-screen intent shown for the ringing call and as the
        // tap action; because the notification is ongoing, it stays until cancelCall.
        val full = openApp()
        val notification = NotificationCompat.Builder(app, CH_CALLS)
            .setSmallIcon(R.drawable.ic_favorite)
            .setContentTitle(if (kind == "video") "Chamada de vídeo" else "Chamada de voz")
            .setContentText("$name está ligando")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
        post(ID_CALL, notification)
    }

    fun cancelCall() {
        NotificationManagerCompat.from(app).cancel(ID_CALL)
    }

    private fun post(id: Int, b: NotificationCompat.Builder) {
        // On API 33 and above the notification is dropped silently without POST_NOTIFICATIONS;
        // below 33 the check result is ignored because that permission is not granted at runtime
        // there.
        if (ContextCompat.checkSelfPermission(
                app, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) return
        NotificationManagerCompat.from(app).notify(id, b.build())
    }
}
