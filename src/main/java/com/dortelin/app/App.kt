/*
 * Runs one-time process setup when the application starts: Dates, Prefs and Store are initialised,
 * repeating tasks are rolled, notification channels are created, the saved theme is applied and
 * TimerCore is started, in that order.
 */
package com.dortelin.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.dortelin.app.data.Store
import com.dortelin.app.service.Notif
import com.dortelin.app.service.TimerCore
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Dates.attach(resources)
        Prefs.init(this)
        Store.init(this)
        runCatching { Store.rollRepeatingTasks() }   // a failure here must not stop app startup
        Notif.createChannels(this)
        applyTheme()
        TimerCore.init(this)
    }

    fun applyTheme() {
        AppCompatDelegate.setDefaultNightMode(
            when (Prefs.themeMode) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
