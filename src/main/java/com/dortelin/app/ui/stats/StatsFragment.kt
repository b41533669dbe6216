/*
 * Renders the statistics screen: today's goal ring and counters, a 7-day bar trend, an 84-day
 * heatmap, three distribution cards and a two-row totals summary, all read from Store on each
 * refresh. onViewCreated binds the views, gives each card its title and mode, builds the static
 * heatmap legend, then calls reload. reload is the single refresh path and runs the render steps
 * in a fixed order. onResume and onHiddenChanged call it again so the screen shows fresh data
 * whenever it becomes visible.
 */
package com.dortelin.app.ui.stats

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.roundBg
import com.dortelin.app.widget.BarChartView
import com.dortelin.app.widget.HeatmapView
import com.dortelin.app.widget.RingView

/**
 * 统计页。
 *
 * 每个可视化由独立的私有 render* 函数渲染，数据由 Store 提供，View 仅负责展示。
 *
 * 模块：每日目标进度 / 日趋势 / 12 周热力图 / 分布卡 / 数据摘要。
 */
class StatsFragment : Fragment(R.layout.fragment_stats) {

    // 进度环 & 目标文案
    private lateinit var todayRing: RingView
    /**
     * These lateinit views are assigned only in onViewCreated, so reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvGoalPct: TextView
    private lateinit var tvGoalHint: TextView
    private lateinit var tvTodayMinutes: TextView
    private lateinit var tvTodayPomo: TextView
    private lateinit var tvTodayDone: TextView
    private lateinit var tvStreak: TextView

    // 日趋势
    private lateinit var barChart: BarChartView
    private lateinit var tvTrendTotal: TextView

    // 热力图
    private lateinit var heatmap: HeatmapView
    private lateinit var tvHeatHint: TextView
    private lateinit var heatLegend: LinearLayout

    // 分布卡（项目 / 类型 / 任务）
    private lateinit var cardProject: PeriodDistributionCard
    private lateinit var cardType: PeriodDistributionCard
    private lateinit var cardTask: PeriodDistributionCard

    // 摘要
    private lateinit var summaryGrid: LinearLayout

    /** 日趋势展示的天数 */
    private val trendDays = 7

    /**
     * Cards get their title and mode here, before reload calls their refresh, so the first refresh
     * already uses the configured mode.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        todayRing = view.findViewById(R.id.todayRing)
        tvGoalPct = view.findViewById(R.id.tvGoalPct)
        tvGoalHint = view.findViewById(R.id.tvGoalHint)
        tvTodayMinutes = view.findViewById(R.id.tvTodayMinutes)
        tvTodayPomo = view.findViewById(R.id.tvTodayPomo)
        tvTodayDone = view.findViewById(R.id.tvTodayDone)
        tvStreak = view.findViewById(R.id.tvStreak)

        barChart = view.findViewById(R.id.barChart)
        tvTrendTotal = view.findViewById(R.id.tvTrendTotal)

        heatmap = view.findViewById(R.id.heatmap)
        tvHeatHint = view.findViewById(R.id.tvHeatHint)
        heatLegend = view.findViewById(R.id.heatLegend)

        cardProject = view.findViewById(R.id.cardProject)
        cardType = view.findViewById(R.id.cardType)
        cardTask = view.findViewById(R.id.cardTask)
        cardProject.cardTitle = getString(R.string.distribution_title)
        cardProject.mode = PeriodDistributionCard.Mode.PROJECT
        cardType.cardTitle = getString(R.string.type_distribution_title)
        cardType.mode = PeriodDistributionCard.Mode.TYPE
        cardTask.cardTitle = getString(R.string.task_distribution_title)
        cardTask.mode = PeriodDistributionCard.Mode.TASK
        summaryGrid = view.findViewById(R.id.summaryGrid)

        // The legend does not depend on data, so it is built once here rather than on every
        // reload.
        buildHeatLegend()
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads data on every resume so changes made elsewhere show up; the view check skips
        // the call when there is no view.
        if (view != null) reload()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide fragment transactions trigger this callback rather than onResume, so a
        // fragment that becomes visible again is refreshed here.
        if (!hidden && view != null) reload()
    }

    /** 重新读取数据并刷新全部可视化模块。 */
    fun reload() {
        // reload is public and may be called while the view is gone or the fragment is detached;
        // returning early avoids touching unbound views or calling requireContext without a
        // context.
        if (view == null || !isAdded) return
        renderToday()
        renderTrend()
        renderHeatmap()
        cardProject.refresh()
        cardType.refresh()
        cardTask.refresh()
        renderSummary()
    }

    // ---------- 今日每日目标进度 ----------

    private fun renderToday() {
        // The same goal in minutes feeds Store.todayStat, the goal hint text and the streak text,
        // so all three agree.
        val goal = Prefs.dailyGoalMinutes
        val t = Store.todayStat(goal)
        todayRing.progress = t.goalProgress
        // 达标后进度环使用休息色，否则使用品牌色
        todayRing.ringColor = col(if (t.goalProgress >= 1f) R.color.rest else R.color.brand)
        tvGoalPct.text = "${t.goalPercent}%"
        tvGoalHint.text = getString(R.string.goal_short, goal)

        tvTodayMinutes.text = getString(R.string.stat_today_minutes, t.minutes)
        tvTodayPomo.text = t.pomodoros.toString()
        tvTodayDone.text = t.doneTasks.toString()

        // Both the streak count and the goal are formatted into the streak text.
        val streak = Store.streak()
        tvStreak.text = getString(R.string.stat_streak, streak, goal)
    }

    // ---------- 日趋势 ----------

    private fun renderTrend() {
        // Subtracting trendDays - 1 makes today the last day: with 7 days, the start is 6 days
        // back, covering days -6 through 0.
        val start = Dates.addDays(Dates.todayStart(), -(trendDays - 1))
        val points = Store.dailySeries(start, trendDays)
        barChart.labelStep = 0
        barChart.setData(points)
        // The sum is in minutes; zero or less shows the no-data text instead of a duration.
        val total = points.sumOf { it.minutes }
        tvTrendTotal.text = if (total <= 0) {
            getString(R.string.no_data)
        } else {
            // The minutes are multiplied by 60 because Dates.duration is also given seconds in
            // renderSummary; for example, 90 minutes becomes 5400.
            getString(R.string.trend_total, Dates.duration(total * 60))
        }
    }

    // ---------- 12 周热力图 ----------

    private fun renderHeatmap() {
        val weeks = 12
        // 12 weeks give 84 days; the start is 83 days back so the window ends today.
        val start = Dates.addDays(Dates.todayStart(), -(weeks * 7 - 1))
        val points = Store.dailySeries(start, weeks * 7)
        heatmap.setData(points)
        // Only days with a positive minute total count as active.
        val activeDays = points.count { it.minutes > 0 }
        tvHeatHint.text = getString(R.string.heat_hint, activeDays)
    }

    /** 热力图图例：较少 → 更多，依次为 heat0..heat4 五档颜色。 */
    private fun buildHeatLegend() {
        val ctx = requireContext()
        // Clearing first means a repeated call does not duplicate the swatches.
        heatLegend.removeAllViews()
        heatLegend.addView(label(getString(R.string.heat_less)))
        val levels = listOf(
            R.color.heat0, R.color.heat1, R.color.heat2, R.color.heat3, R.color.heat4
        )
        // One 11dp swatch per level, with 3dp on each side, placed between the less and more
        // labels.
        for (cr in levels) {
            val v = View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(dpi(11f), dpi(11f)).apply {
                    marginStart = dpi(3f); marginEnd = dpi(3f)
                }
                background = ctx.roundBg(ctx.col(cr), 3f)
            }
            heatLegend.addView(v)
        }
        heatLegend.addView(label(getString(R.string.heat_more)))
    }

    /**
     * Small tertiary-colored caption used at both ends of the legend.
     */
    private fun label(text: String) = TextView(requireContext()).apply {
        this.text = text
        textSize = 10f
        setTextColor(col(R.color.text_tertiary))
        gravity = Gravity.CENTER_VERTICAL
    }

    // ---------- 数据摘要 ----------

    private fun renderSummary() {
        // Rows are rebuilt on every reload, so the old ones must be removed first or they would
        // pile up.
        summaryGrid.removeAllViews()
        val tot = Store.totals()
        // 一行：总专注时长 | 总完成番茄数
        summaryGrid.addView(
            statPair(
                getString(R.string.total_focus), Dates.duration(tot.seconds),
                getString(R.string.total_pomo), tot.pomodoros.toString()
            )
        )
        // 一行：总完成任务数 | 连续天数
        summaryGrid.addView(
            statPair(
                getString(R.string.total_done_tasks), tot.doneTasks.toString(),
                getString(R.string.streak_days), getString(R.string.streak_value, tot.streak)
            )
        )
    }

    /**
     * Builds one summary row of two key/value cells.
     */
    private fun statPair(k1: String, v1: String, k2: String, v2: String): LinearLayout =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 makes the two cells split the row equally.
            addView(cell(k1, v1), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The second cell gets a 12dp start margin as the gap between the cells.
            addView(
                cell(k2, v2),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dpi(12f) }
            )
            // Each row fills the grid width.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpi(10f) }
        }

    /**
     * Builds a rounded tile with the value in bold 17sp on top and the key in 11sp tertiary color
     * below it.
     */
    private fun cell(key: String, value: String): LinearLayout {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.roundBg(ctx.col(R.color.surface_alt), 12f)
            setPadding(dpi(12f), dpi(10f), dpi(12f), dpi(10f))
            addView(TextView(ctx).apply {
                text = value; textSize = 17f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(ctx.col(R.color.title))
            })
            addView(TextView(ctx).apply {
                text = key; textSize = 11f
                setTextColor(ctx.col(R.color.text_tertiary))
                setPadding(0, dpi(2f), 0, 0)
            })
        }
    }
}
