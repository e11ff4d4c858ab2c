/*
 * Hosts the whole Compose UI in one activity whose window blocks screenshots and screen recording
 * and can show over the lock screen.
 */
package com.elromex.machtlove

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import com.elromex.machtlove.ui.AppRoot
import com.elromex.machtlove.ui.theme.MachtLoveTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 禁止截屏/录屏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE,
        )
        // 锁屏时也能显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Called before setting content, so the UI draws behind the system bars.
        enableEdgeToEdge()
        setContent { App() }
    }
}

/** O app inteiro: o tema e a raiz de navegação. */
@Composable
fun App() {
    MachtLoveTheme { AppRoot() }
}
