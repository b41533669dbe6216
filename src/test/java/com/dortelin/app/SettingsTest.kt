/*
 * Tests the Settings tab by finding rows through their visible text rather than ids. find() walks
 * the view tree depth-first for the first TextView with matching text, and row() takes that
 * TextView's parent as the row. click() idles the main looper after each tap so dialogs, Prefs
 * writes and recreation settle before assertions. Each test then checks Prefs, Store or started
 * intents, plus the row text rendered from them.
 */
package com.dortelin.app

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.dortelin.app.data.Store
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Palette
import com.dortelin.app.util.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 18-23: the Settings tab. */
class SettingsTest : AppTest() {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var list: ViewGroup

    private fun open() {
        controller = launch()
        controller.get().tab(MainActivity.TAB_SETTINGS)
        list = controller.get().supportFragmentManager.findFragmentByTag("tab4")!!.requireView().findViewById(R.id.container)
    }

    /**
     * Returns the first match in tree order, so text shown in two places resolves to the earlier
     * one.
     */
    private fun View.find(text: String): TextView? = when (this) {
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        is TextView -> takeIf { it.text.toString() == text }
        else -> null
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /** The settings row whose title or value is [text]. */
    private fun row(text: String) = list.find(text)!!.parent as ViewGroup

    private fun click(v: View) { v.performClick(); idle() }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /**
     * single() fails unless the dialog holds exactly one EditText.
     */
    private fun Dialog.input() = all(window!!.decorView).filterIsInstance<EditText>().single()

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun Dialog.press(label: String) = click(window!!.decorView.find(label)!!)

    @Test
    fun steppersTogglesAndDailyGoalWriteThePrefs() {
        open()
        // Each stepper gets one tap. The results 30, 4, 20 and 5 are checked both in Prefs and in
        // each row's value text.
        click(row("专注时长").getChildAt(3))
        click(row("短休息时长").getChildAt(1))
        click(row("长休息时长").getChildAt(3))
        click(row("长休息间隔").getChildAt(3))
        assertEquals(listOf(30, 4, 20, 5), listOf(Prefs.focusMinutes, Prefs.shortBreakMinutes, Prefs.longBreakMinutes, Prefs.longBreakEvery))
        assertEquals(listOf("30分钟", "4分钟", "20分钟", "每5轮"),
            listOf("专注时长", "短休息时长", "长休息时长", "长休息间隔").map { (row(it).getChildAt(2) as TextView).text.toString() })
        // Changing the focus length also updates the timer total: 30 × 60 000 = 1 800 000 ms.
        assertEquals(30 * 60_000L, TimerCore.totalMs)

        val toggles = listOf("专注结束后自动开始休息", "休息结束后自动开始专注", "提示音", "振动", "计时时屏幕常亮", "锁屏显示计时")
        toggles.forEach { click(row(it).getChildAt(1) as SwitchCompat) }
        // Each switch is flipped once, so these expected values are the opposite of each toggle's
        // starting value.
        assertEquals(listOf(false, true, false, false, false, false),
            listOf(Prefs.autoStartBreak, Prefs.autoStartFocus, Prefs.soundOn, Prefs.vibrateOn, Prefs.keepScreenOn, Prefs.lockFullscreen))

        click(row("每日专注目标").getChildAt(3))
        assertEquals(135, Prefs.dailyGoalMinutes)
        click(row("每日专注目标").getChildAt(2))
        val goal = dialog()
        // Non-numeric input keeps the dialog open with a single-space error and leaves Prefs at
        // 135. Only a number saves the value and closes the dialog.
        goal.input().setText("九十")
        goal.press("保存")
        assertTrue(goal.isShowing)
        assertEquals(" ", goal.input().error)
        assertEquals(135, Prefs.dailyGoalMinutes)
        goal.input().setText("90")
        goal.press("保存")
        assertFalse(goal.isShowing)
        assertEquals(90, Prefs.dailyGoalMinutes)
        assertEquals("90分钟", (row("每日专注目标").getChildAt(2) as TextView).text)
    }

    @Test
    fun editedProjectTypesRenameAndClearThemOnProjects() {
        val a = Store.addProject("写作", Palette.colorAt(0), type = "学习")
        val b = Store.addProject("游戏", Palette.colorAt(1), type = "娱乐")
        open()
        // The type list row is found by its 、-joined value text. After saving, a project typed 学习
        // becomes 读书, the entry now in that place, and 娱乐 is kept.
        click(row("工作、学习、娱乐、提升"))
        dialog().apply { input().setText("工作,读书,娱乐,提升"); press("保存") }
        assertEquals(listOf("工作", "读书", "娱乐", "提升"), Prefs.projectTypes)
        assertEquals(listOf("读书", "娱乐"), listOf(Store.project(a)!!.type, Store.project(b)!!.type))

        click(row("工作、读书、娱乐、提升"))
        // Blank entries and surrounding spaces are dropped. 娱乐 is no longer listed, so the project
        // using it has its type cleared to "".
        dialog().apply { input().setText("工作, 读书,"); press("保存") }
        assertEquals(listOf("读书", ""), listOf(Store.project(a)!!.type, Store.project(b)!!.type))
        assertTrue(list.find("工作、读书") != null)
    }

    @Test
    fun themeDarkIsStoredAppliedAndRecreatesTheActivity() {
        open()
        val before = controller.get()
        click(row("主题"))
        dialog().press("深色")
        // Theme mode 2 sets MODE_NIGHT_YES. Applying it recreates the activity, so the controller
        // now holds a new instance and the old one is destroyed.
        assertEquals(2, Prefs.themeMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertNotSame(before, controller.get())
        assertTrue(before.isDestroyed)
    }

    @Test
    fun exportWritesAllDataAsJsonToThePickedDocument() {
        val p = Store.addProject("写作", Palette.colorAt(0))
        val t = Store.addTask("初稿", "", p, 1, 25, 0L, 0, 1)
        Store.addSession(t, p, 1_000_000L, 2_500_000L, 1500, true)
        open()
        click(row("导出数据"))
        val activity = shadowOf(controller.get())
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        assertEquals("dortelin-${Dates.dayKey(System.currentTimeMillis())}.json", started.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(app.filesDir, "export.json")
        val uri = Uri.fromFile(out)
        // Returning the picked file URI as the activity result starts the write. The file then
        // parses as JSON with projects, tasks and sessions arrays.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        val json = JSONObject(out.readText())
        assertEquals("写作", json.getJSONArray("projects").getJSONObject(0).getString("name"))
        assertEquals("初稿", json.getJSONArray("tasks").getJSONObject(0).getString("title"))
        assertEquals(1500, json.getJSONArray("sessions").getJSONObject(0).getInt("seconds"))
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun purgeRemovesOrphanSessionsAndClearWipesEverything() {
        val p = Store.addProject("写作", Palette.colorAt(0))
        val t = Store.addTask("初稿", "", p, 1, 25, 0L, 0, 1)
        // Two sessions point at no existing task (task 0 and task 999). Their 600 + 1200 s = 30
        // minutes matches what the purge dialog reports, while t's 1500 s session survives.
        Store.addSession(t, 0, 1_000_000L, 2_500_000L, 1500, true)
        Store.addSession(0, 0, 3_000_000L, 3_600_000L, 600, true)
        Store.addSession(999, 0, 4_000_000L, 5_200_000L, 1200, false)
        open()
        // A current timer task lets the last assertion show that clearing all data also resets
        // TimerCore.taskId to 0.
        TimerCore.setTask(t, p)

        click(row("清理无主记录"))
        dialog().apply {
            assertTrue(texts(window!!.decorView).contains("有2条专注记录不属于任何任务，共30分钟。删除后无法恢复。"))
            press("删除")
        }
        assertEquals(Store.OrphanStat(0, 0), Store.orphanSessions())
        assertEquals(1500, Store.totals().seconds)
        click(row("清理无主记录"))
        dialog().apply { assertTrue(texts(window!!.decorView).contains("没有需要清理的记录")); press("取消") }

        click(row("清空所有数据"))
        dialog().press("删除")
        assertTrue(Store.projects(true).isEmpty() && Store.tasks().isEmpty())
        assertEquals(0, Store.totals().seconds)
        assertEquals(0L, TimerCore.taskId)
    }

    @Test
    fun overlayRowOpensItsSettingAndLockDialogPrefersTheVendorStartupManager() {
        open()
        val activity = shadowOf(controller.get())
        assertTrue(texts(row("悬浮窗权限")).contains("去设置"))
        click(row("悬浮窗权限"))
        activity.nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            assertEquals("package:com.dortelin.app", it.dataString)
        }

        click(row("去开启"))
        dialog().press("去设置")
        // With no vendor startup manager installed, the lock dialog opens this app's details
        // screen. Once such an activity is registered, it is started instead.
        activity.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.dortelin.app", it.dataString)
        }
        val vendor = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(vendor)
        click(row("去开启"))
        dialog().press("去设置")
        assertEquals(vendor, activity.nextStartedActivity.component)

        ShadowSettings.setCanDrawOverlays(true)
        // Permission rows refresh on resume, and after overlays are granted both rows show 已开启.
        controller.pause().resume()
        assertEquals(listOf("悬浮窗权限", "已开启"), texts(row("悬浮窗权限")))
        assertEquals(listOf("锁屏显示权限", "已开启"), texts(row("锁屏显示权限")))
    }
}
