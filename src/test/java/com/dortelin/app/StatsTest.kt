/*
 * Checks the Stats tab against sessions written straight to Store. Each session starts one minute
 * after its day's start so it falls inside the intended day. Switching to Focus and back re-reads
 * Store into the tab. The second test reads each distribution card's donut slices by reflection on
 * the private slices field and steps weeks with the card's navigation buttons.
 */
package com.dortelin.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dortelin.app.data.Store
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.ui.stats.PeriodDistributionCard
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Palette
import com.dortelin.app.util.Prefs
import com.dortelin.app.widget.LabelDonutView
import com.dortelin.app.widget.RingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 16 (Stats page) and 17 (distribution cards). */
class StatsTest : AppTest() {

    private val today = Dates.todayStart()
    private fun day(offset: Int) = Dates.addDays(today, offset) + 60_000

    private fun session(task: Long, start: Long, sec: Int, done: Boolean = true) =
        Store.addSession(task, 0, start, start + sec * 1000L, sec, done)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun todayGoalStreakTrendHeatmapAndSummaryFollowTheSessions() {
        Prefs.dailyGoalMinutes = 60
        val activity = launch().get()
        activity.tab(MainActivity.TAB_STATS)
        val root = activity.supportFragmentManager.findFragmentByTag("tab3")!!.requireView()
        assertEquals(listOf("0%", "暂无数据", "已连续专注0天 · 每日目标60分钟"),
            listOf(root.text(R.id.tvGoalPct), root.text(R.id.tvTrendTotal), root.text(R.id.tvStreak)))

        val p = Store.addProject("写作", Palette.colorAt(5))
        val t1 = Store.addTask("初稿", "", p, 1, 25, 0L, 0, 1)
        val t2 = Store.addTask("校对", "", p, 1, 25, 0L, 0, 1)
        session(t1, day(0), 1500)
        session(t2, day(0) + 60_000, 1200)
        session(t1, day(-1), 600)
        session(t2, day(-3), 300, done = false)
        session(0, day(-20), 900)
        activity.tab(MainActivity.TAB_FOCUS)
        activity.tab(MainActivity.TAB_STATS)

        // Today has 1500 + 1200 = 2700 s, which is 45 minutes against a 60-minute goal, so
        // progress is 0.75. Both sessions are complete, giving two pomodoros.
        assertEquals(0.75f, root.findViewById<RingView>(R.id.todayRing).progress, 0.001f)
        assertEquals(listOf("75%", "45分钟", "2", "2", "已连续专注2天 · 每日目标60分钟"),
            listOf(R.id.tvGoalPct, R.id.tvTodayMinutes, R.id.tvTodayPomo, R.id.tvTodayDone, R.id.tvStreak).map { root.text(it) })
        // The trend total is 2700 + 600 + 300 = 3600 s = 1 hour, without the day −20 session,
        // which still counts as one of the four heatmap days.
        assertEquals("合计1小时", root.text(R.id.tvTrendTotal))
        assertEquals("近12周共专注4天", root.text(R.id.tvHeatHint))
        val legend = root.findViewById<ViewGroup>(R.id.heatLegend)
        // The legend has seven children, of which only the two ends carry text.
        assertEquals(7, legend.childCount)
        assertEquals(listOf("少", "多"), texts(legend))
        // These totals cover every session: 1500+1200+600+300+900 = 4500 s = 1 h 15 min. The
        // pomodoro count of 4 leaves out the one unfinished session.
        assertEquals(listOf("1小时15分钟", "总专注时长", "4", "总番茄数", "2", "完成任务数", "2天", "连续专注"),
            texts(root.findViewById(R.id.summaryGrid)))
    }

    private fun PeriodDistributionCard.donut() = getChildAt(3) as LabelDonutView

    @Suppress("UNCHECKED_CAST")
    private fun PeriodDistributionCard.slices() = LabelDonutView::class.java.getDeclaredField("slices")
        .apply { isAccessible = true }.get(donut()) as List<LabelDonutView.Slice>

    private fun PeriodDistributionCard.nav(i: Int) = (getChildAt(2) as ViewGroup).getChildAt(i)

    @Test
    fun cardsSplitTheWeekByProjectTypeAndTaskAndStepToAnEmptyEarlierWeek() {
        val c1 = Palette.colorAt(5)
        val c2 = Palette.colorAt(6)
        val t1 = Store.addTask("初稿", "", Store.addProject("写作", c1, type = "工作"), 1, 25, 0L, 0, 1)
        val t2 = Store.addTask("单词", "", Store.addProject("英语", c2, type = "学习"), 1, 25, 0L, 0, 1)
        session(t1, day(0), 1800)
        session(t2, day(0), 1200, done = false)
        session(0, day(0), 600)
        val activity = launch().get()
        activity.tab(MainActivity.TAB_STATS)
        val root = activity.supportFragmentManager.findFragmentByTag("tab3")!!.requireView()
        val project = root.findViewById<PeriodDistributionCard>(R.id.cardProject)
        // With no earlier data, the previous button (nav child 0) is disabled. The next button
        // (child 2) is disabled on the current week.
        assertFalse(project.nav(0).isEnabled)

        val inbox = Palette.INBOX
        // The session with no task becomes a catch-all slice coloured Palette.INBOX, and each card
        // gives that slice its own label.
        assertEquals(listOf(LabelDonutView.Slice("写作", 1800, c1), LabelDonutView.Slice("英语", 1200, c2),
            LabelDonutView.Slice("未分类", 600, inbox)), project.slices())
        assertEquals(listOf(LabelDonutView.Slice("工作", 1800, Palette.colorAt(0)), LabelDonutView.Slice("学习", 1200, Palette.colorAt(1)),
            LabelDonutView.Slice("未设置", 600, inbox)), root.findViewById<PeriodDistributionCard>(R.id.cardType).slices())
        val task = root.findViewById<PeriodDistributionCard>(R.id.cardTask)
        assertEquals(listOf(LabelDonutView.Slice("初稿", 1800, c1), LabelDonutView.Slice("单词", 1200, c2),
            LabelDonutView.Slice("未关联任务", 600, inbox)), task.slices())
        // The total of 3600 s is shown as 1h. The largest slice, 初稿, is 1800 / 3600 = 50%.
        assertEquals("1h", task.donut().centerText)
        assertEquals("环形图，共3项，占比最高的是初稿（50%）", task.donut().contentDescription)
        assertFalse(project.nav(2).isEnabled)

        // An old session enables the previous button. The week before this one has no sessions, so
        // its donut is empty, shows 0m and has the no-record description.
        session(0, Dates.addDays(today, -400), 600)
        activity.tab(MainActivity.TAB_FOCUS)
        activity.tab(MainActivity.TAB_STATS)
        assertTrue(project.nav(0).isEnabled)
        project.nav(0).performClick()
        assertEquals(emptyList<LabelDonutView.Slice>(), project.slices())
        assertEquals("0m", project.donut().centerText)
        assertEquals("暂无记录", project.donut().contentDescription)
        assertTrue(project.nav(2).isEnabled)
        project.nav(2).performClick()
        // Stepping forward restores the current week's three slices and disables next again.
        assertEquals(3, project.slices().size)
        assertFalse(project.nav(2).isEnabled)
    }
}
