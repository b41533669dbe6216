package com.dortelin.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import com.dortelin.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (README): the App from the manifest starts,
 * MainActivity opens from the launcher intent, each of the five tabs is shown once and a
 * screenshot of it is written to target/screens/. Not a test: run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val nav = activity.findViewById<ViewGroup>(R.id.navBar)
        val out = File("target/screens").apply { mkdirs() }
        for (tab in 0 until nav.childCount) {
            nav.getChildAt(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File(out, "tab$tab.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("tab $tab -> ${File(out, "tab$tab.png").absolutePath}")
        }
    }
}
