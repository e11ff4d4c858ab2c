/*
 * Foreground service whose lifetime brackets the Realtime connection. onCreate posts an ongoing
 * notification on Notifier's online channel, so Notifier.init should have created that channel
 * first. It then enters the foreground and calls Realtime.start. onDestroy calls Realtime.release,
 * and running tracks the span between the two.
 */
package com.elromex.machtlove.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.elromex.machtlove.R
import com.elromex.machtlove.data.Realtime

/**
 * Serviço de primeiro plano (notificação permanente) que mantém o tempo real
 * conectado para receber chamadas com o app fora da tela.
 */
class OnlineService : Service() {

    override fun onCreate() {
        super.onCreate()
        val notification = NotificationCompat.Builder(this, Notifier.CH_ONLINE)
            .setSmallIcon(R.drawable.ic_favorite)
            .setContentTitle("Você está disponível")
            .setContentText("Recebendo chamadas. Abra o app para ficar indisponível.")
            .setOngoing(true)
            .build()
        // Android 14 and later require a foreground service type; older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // a partir do Android 14 o serviço precisa declarar um tipo
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        // Uses id 1; it must run shortly after startForegroundService, which start uses.
        ServiceCompat.startForeground(this, 1, notification, type)
        Realtime.start()
        running = true
    }

    override fun onDestroy() {
        Realtime.release()
        running = false
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Written only by this service, so it reflects instances in this process.
         */
        var running = false
            private set

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, OnlineService::class.java))
        }

        /**
         * Returns whether a running instance was found to stop.
         */
        fun stop(ctx: Context): Boolean = ctx.stopService(Intent(ctx, OnlineService::class.java))
    }
}
