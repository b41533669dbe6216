/*
 * Drives MainActivity under Robolectric through its tabs and back presses, and checks which
 * fragment is visible after each step. It also checks how the starting tab is chosen from the
 * EXTRA_TAB intent extra versus saved state. shown() calls single() on the visible fragments, so
 * any point where two fragments are visible, or none, fails the test.
 */
package com.dortelin.app

import android.os.Bundle
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.ui.focus.FocusFragment
import com.dortelin.app.ui.projects.ProjectsFragment
import com.dortelin.app.ui.settings.SettingsFragment
import com.dortelin.app.ui.stats.StatsFragment
import com.dortelin.app.ui.tasks.TasksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1: start, the five tabs, back to Focus then exit, EXTRA_TAB and a saved tab. */
class MainActivityTest : AppTest() {

    private fun MainActivity.shown() = supportFragmentManager.fragments.single { it.isVisible }

    @Test
    fun startsOnFocusSwitchesTabsAndBacksOutThroughFocus() {
        val activity = launch().get()
        assertTrue(activity.shown() is FocusFragment)
        val expected = listOf(TasksFragment::class, ProjectsFragment::class, StatsFragment::class, SettingsFragment::class)
        expected.forEachIndexed { i, type ->
            activity.tab(i + 1)
            assertEquals(type, activity.shown()::class)
        }
        // The first back press from a non-Focus tab returns to Focus without finishing the
        // activity. Only a second press, made on Focus, finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.shown() is FocusFragment)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun extraTabOpensThatTabAndASavedTabWinsOnRecreation() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_STATS)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        assertTrue(controller.get().shown() is StatsFragment)
        controller.get().tab(MainActivity.TAB_PROJECTS)
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        // The same intent still asks for Stats, so landing on Projects shows that the saved tab
        // wins over EXTRA_TAB on recreation.
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup(state)
        idle()
        assertTrue(again.get().shown() is ProjectsFragment)
    }
}
