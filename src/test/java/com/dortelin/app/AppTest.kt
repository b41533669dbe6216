package com.dortelin.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dortelin.app.data.Store
import com.dortelin.app.service.LockOverlay
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Base of the app's tests. Robolectric starts a fresh App (database, prefs) for every test but
 * keeps Kotlin objects loaded, so the in-memory parts that App.onCreate does not reset are cleared
 * here, as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
abstract class AppTest {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun freshProcessState() {
        (field(TimerCore, "roundNotes") as MutableList<*>).clear()
        (field(TimerCore, "listeners") as MutableList<*>).clear()
        Store::class.java.getDeclaredField("earliestCache").apply { isAccessible = true }.setLong(Store, -1L)
        LockOverlay.hide()
    }

    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Runs what is queued on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity started from the launcher intent, resumed and laid out. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().also { idle() }

    /** Taps the bottom-bar tab [index]. */
    fun MainActivity.tab(index: Int) {
        findViewById<ViewGroup>(R.id.navBar).getChildAt(index).performClick()
        idle()
    }

    /** Taps [id] in [root]. */
    fun tap(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }
}
