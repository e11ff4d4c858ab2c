/*
 * Sets up the process-wide singletons once at app start, then ties the realtime connection to both
 * process visibility and login state: lifecycle callbacks start or release it on foreground and
 * background changes, and a token watcher starts it on a login that happens while the app is
 * visible.
 */
package com.elromex.machtlove

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.elromex.machtlove.call.CallController
import com.elromex.machtlove.call.GiftSound
import com.elromex.machtlove.call.Notifier
import com.elromex.machtlove.data.Realtime
import com.elromex.machtlove.data.Store
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// 初始化全局单例，并按进程前后台与登录状态管理实时连接
class MachtLoveApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Notifier.init(this)
        CallController.init(this)
        GiftSound.init(this)
        // 进程回到前台且已登录时连上；进程进入后台时释放
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Starts only when a token exists, so a logged-out user returning to the foreground
            // stays disconnected.
            override fun onStart(owner: LifecycleOwner) { if (Store.token != null) Realtime.start() }
            // Releases on every background transition, whether or not the user is logged in.
            override fun onStop(owner: LifecycleOwner) { Realtime.release() }
        })
        // 登录（token 由空变为非空）且在前台时连上
        MainScope().launch {
            // The flag starts from the current token so that the first emission for an already
            // logged-in user is not mistaken for a login.
            var was = Store.token != null
            Store.tokenFlow.collect { t ->
                if (t != null && !was && Notifier.foreground()) Realtime.start()
                was = t != null
            }
        }
    }
}
