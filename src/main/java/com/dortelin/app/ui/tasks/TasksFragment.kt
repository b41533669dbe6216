/*
 * Shows the task list with a collapsible panel of filter chips for project, time window,
 * importance, urgency and status, held in fields seeded from Prefs. Chip clicks, resume, unhide,
 * sheet callbacks, adapter toggles and applyProjectFilter all funnel into reload(). reload() reads
 * projects and tasks from Store, filters them with matches/matchTime and folds repeat series into
 * one row, except under the done status. It then maps tasks to adapter rows, updates the count and
 * empty views, and writes the filters back to Prefs only when they changed. renderFilters rebuilds
 * the chip rows only when a signature of filter values and project data differs from the last
 * build.
 */
package com.dortelin.app.ui.tasks

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.Project
import com.dortelin.app.model.Repeat
import com.dortelin.app.model.SessionSpan
import com.dortelin.app.model.Task
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.util.Dates
import com.dortelin.app.util.FlowLayout
import com.dortelin.app.util.Palette
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.makeChip
import com.dortelin.app.util.visible

/**
 * The view fields below are lateinit and assigned in onViewCreated, so every path that touches
 * them either runs after it or checks view == null first, as reload does.
 */
class TasksFragment : Fragment(R.layout.fragment_tasks) {

    private lateinit var recycler: RecyclerView
    private lateinit var tvCount: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var filterPanel: LinearLayout
    private lateinit var tvFilterSummary: TextView
    private lateinit var btnFilterToggle: ImageView
    private lateinit var adapter: TaskAdapter

    /**
     * 0 means every project; a positive value is a project id. reload resets it to 0 when that id
     * is no longer among Store.projects().
     */
    private var filterProjectId: Long = Prefs.uiFilterProject
    private var timeFilter = Prefs.uiFilterTime      // 0=全部 1=今天 2=明天 3=本周 4=本月 5=随时
    /**
     * -1 means any importance; 0, 1 and 2 are low, mid and high, matching renderFilterSummary and
     * the chip rows.
     */
    private var priorityFilter = Prefs.uiFilterPriority
    private var urgencyFilter = Prefs.uiFilterUrgency
    /**
     * One of the STATUS_* constants; -1 (STATUS_ALL) applies no status filter.
     */
    private var statusFilter = Prefs.uiFilterStatus
    private var filterExpanded = Prefs.uiFilterExpanded
    private var projects: List<Project> = emptyList()
    /**
     * Signature of the chip rows last built; null until the first renderFilters call, which forces
     * the first build.
     */
    private var filterSignature: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        tvCount = view.findViewById(R.id.tvCount)
        tvEmpty = view.findViewById(R.id.tvEmpty)

        // 可折叠筛选区
        filterPanel = view.findViewById(R.id.filterPanel)
        tvFilterSummary = view.findViewById(R.id.tvFilterSummary)
        btnFilterToggle = view.findViewById(R.id.btnFilterToggle)
        visible(filterPanel, filterExpanded)
        // 270° marks expanded and 90° collapsed, the same end angles the expand and collapse
        // animations use.
        btnFilterToggle.rotation = if (filterExpanded) 270f else 90f
        view.findViewById<View>(R.id.filterHeader).setOnClickListener { toggleFilterPanel() }

        adapter = TaskAdapter(
            onEdit = { openSheet(it) },
            onToggle = {
                // 完成记录：勾选即撤销完成；其余任务切换完成状态
                if (isCompletionRecord(it)) Store.undoCompletion(it.id)
                else Store.setTaskDone(it.id, !it.done, markManual = true)
                reload()
            },
            onStart = { (activity as? MainActivity)?.startFocusOn(it) },
            onFooterClick = { }
        )
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        // 不播放项动画
        recycler.itemAnimator = null
        view.findViewById<View>(R.id.btnAdd).setOnClickListener {
            // A new task is prefilled with the filtered project, or 0 for none, and the sheet's
            // callback reloads the list.
            TaskSheet(requireContext(), null, if (filterProjectId > 0) filterProjectId else 0L) { reload() }.show()
        }
        reload()
    }

    /**
     * The view check keeps reload from running before onViewCreated has assigned the lateinit
     * views.
     */
    override fun onResume() { super.onResume(); if (view != null) reload() }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads when the fragment becomes visible again, so the list matches Store after changes
        // made while it was hidden.
        if (!hidden && view != null) reload()
    }

    /** 外部指定项目过滤 */
    fun applyProjectFilter(projectId: Long) {
        // Callable before the view exists: the id is kept and used by the reload in onViewCreated,
        // which falls back to 0 if the project is gone.
        filterProjectId = projectId
        if (view != null) reload()
    }

    fun reload() {
        if (view == null) return
        projects = Store.projects()
        // 过滤的项目已不存在时回到"全部"
        if (filterProjectId > 0 && projects.none { it.id == filterProjectId }) filterProjectId = 0L
        renderFilters()
        renderFilterSummary()
        // Done and pending tasks are both fetched; status filtering happens later in matches().
        val rawTasks = Store.tasks(includeDone = true)
        // 无完成任务时跳过会话查询
        val sessions = if (rawTasks.any { it.done }) Store.lastSessions() else emptyMap()
        // "已完成"筛选下剔除 completedSourceIds 中的任务
        val completedSourceIds = Store.completedSourceIds()
        // Under the done status, series are not collapsed, so every completed task shows, minus
        // the ids Store reports in completedSourceIds. Any other status collapses each series to
        // one row.
        val filtered = if (statusFilter == STATUS_DONE) {
            rawTasks.filter { !completedSourceIds.contains(it.id) && matches(it) }
        } else {
            val matched = rawTasks.filter { matches(it) }
            collapseSeries(rawTasks, matched)
        }
        val rows = filtered.map { toRow(it, sessions) }

        // Counts come from the filtered tasks, before series collapse. Example: with the pending
        // status and 3 matching pending tasks, the label uses task_count with 3.
        val active = filtered.count { !it.done }
        val done = filtered.count { it.done }
        tvCount.text = when (statusFilter) {
            STATUS_DONE -> getString(R.string.task_count_done, done)
            STATUS_ALL -> getString(R.string.task_count_all, filtered.size)
            else -> getString(R.string.task_count, active)
        }

        adapter.submitList(rows)
        // "Filtered" means anything other than the default view of today's tasks in every status,
        // so choosing the all-time chip also shows the filtered empty message.
        tvEmpty.setText(if (isFiltered()) R.string.empty_filtered else R.string.empty_tasks)
        visible(tvEmpty, rows.isEmpty())
        visible(recycler, rows.isNotEmpty())

        // 持久化上次使用的筛选（有变化才写入）
        if (Prefs.uiFilterDirty(filterProjectId, timeFilter, priorityFilter, urgencyFilter, statusFilter))
            Prefs.saveUiFilter(filterProjectId, timeFilter, priorityFilter, urgencyFilter, statusFilter)
    }

    /**
     * All dimensions must hold at once (logical AND); project 0 and priority or urgency -1 skip
     * that check.
     */
    private fun matches(t: Task): Boolean {
        if (filterProjectId > 0 && t.projectId != filterProjectId) return false
        if (!matchTime(t)) return false
        if (priorityFilter >= 0 && t.priority != priorityFilter) return false
        if (urgencyFilter >= 0 && t.urgency != urgencyFilter) return false
        when (statusFilter) {
            STATUS_PENDING -> if (t.done) return false
            STATUS_DONE -> if (!t.done) return false
            // ALL：不过滤
        }
        return true
    }

    /**
     * Done tasks are placed by doneAt and pending tasks by due; TIME_ALL and any unknown value
     * accept every task.
     */
    private fun matchTime(t: Task): Boolean {
        val todayStart = Dates.todayStart()
        // 已完成任务按完成时间归属
        if (t.done) {
            // 没有完成时间的不计入
            if (t.doneAt <= 0L) return false
            return when (timeFilter) {
                TIME_TODAY -> t.doneAt >= todayStart && t.doneAt < Dates.addDays(todayStart, 1)
                TIME_TOMORROW -> t.doneAt >= Dates.addDays(todayStart, 1) && t.doneAt < Dates.addDays(todayStart, 2)
                TIME_WEEK -> t.doneAt >= Dates.weekStart() && t.doneAt < Dates.addDays(Dates.weekStart(), 7)
                TIME_MONTH -> t.doneAt >= Dates.monthStart() && t.doneAt < Dates.addMonths(Dates.monthStart(), 1)
                TIME_ANYTIME -> false  // "随时"只含无截止的待办，不含已完成
                else -> true
            }
        }
        val day = t.due
        return when (timeFilter) {
            // Today also takes overdue pending tasks. Example: with today starting at T, a task
            // due two days before T has day > 0 and day < T + 1 day, so it matches.
            TIME_TODAY -> day > 0 && day < Dates.addDays(todayStart, 1)
            TIME_TOMORROW -> day >= Dates.addDays(todayStart, 1) && day < Dates.addDays(todayStart, 2)
            // Bounds run from Dates.weekStart() to seven days later; the day > 0 check keeps tasks
            // with no due date out.
            TIME_WEEK -> day > 0 && day >= Dates.weekStart() && day < Dates.addDays(Dates.weekStart(), 7)
            TIME_MONTH -> day > 0 && day >= Dates.monthStart() && day < Dates.addMonths(Dates.monthStart(), 1)
            // "随时"=没有截止的待办
            TIME_ANYTIME -> day <= 0L
            else -> true
        }
    }

    /** 每个系列只展示一个代表：优先未完成中截止最晚者，否则最近一次完成记录。 */
    private fun collapseSeries(all: List<Task>, filtered: List<Task>): List<Task> {
        // With zero or one row there is nothing to merge, so the list is returned as is.
        if (filtered.size < 2) return filtered
        // Both maps cover all tasks, not just the filtered ones, so the chain walk can pass
        // through parents the filters dropped, and the final sort keeps Store order.
        val byId = HashMap<Long, Task>(all.size)
        val orderById = HashMap<Long, Int>(all.size)
        all.forEachIndexed { index, task ->
            byId[task.id] = task
            orderById[task.id] = index
        }

        val grouped = LinkedHashMap<Long, MutableList<Task>>()
        filtered.forEach { task ->
            var current = task
            var depth = 0
            // Walks originId links to the series root, at most 16 steps, which bounds cycles. It
            // stops early when a parent is missing. Example: C→B→A with A.originId 0 groups C
            // under A.id.
            while (current.originId > 0L && depth < 16) {
                val parent = byId[current.originId] ?: break
                current = parent
                depth++
            }
            // LinkedHashMap keeps groups in the order their first filtered member appeared.
            grouped.getOrPut(current.id) { ArrayList(2) }.add(task)
        }

        val picked = ArrayList<Task>(grouped.size)
        grouped.values.forEach { group ->
            val unfinished = group.filter { !it.done }
            val representative = if (unfinished.isNotEmpty()) {
                // Example: unfinished tasks due 100 and 200 give the one due 200; on equal due
                // dates, the larger id wins.
                unfinished.maxWith(compareBy<Task> { it.due }.thenBy { it.id })
            } else {
                val completed = group.filter { isCompletionRecord(it) }
                // With no completion records in an all-done group, the latest-done member of the
                // whole group is used instead.
                val source = if (completed.isNotEmpty()) completed else group
                source.maxWith(compareBy<Task> { it.doneAt }.thenBy { it.id })
            }
            picked.add(representative)
        }
        if (picked.size > 1) {
            // Missing ids sort last; every picked task came from all, so the fallback is never
            // reached.
            picked.sortBy { orderById[it.id] ?: Int.MAX_VALUE }
        }
        return picked
    }

    /** 已完成、源自其他任务且不重复的完成记录行。 */
    private fun isCompletionRecord(t: Task): Boolean = t.done && t.originId > 0 && t.repeatType == Repeat.NONE

    private fun isFiltered(): Boolean =
        filterProjectId > 0 || timeFilter != TIME_TODAY || priorityFilter >= 0 || urgencyFilter >= 0 || statusFilter != STATUS_ALL

    /**
     * Builds a row with exactly two children: the label at index 0 and the chip FlowLayout at
     * index 1, which chipsOf depends on.
     */
    private fun filterRow(label: String): LinearLayout {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(
                TextView(ctx).apply {
                    text = label
                    textSize = 12f
                    includeFontPadding = false
                    setTextColor(ctx.col(R.color.text_secondary))
                    // The minimum label width keeps the chip columns of all rows aligned.
                    minWidth = ctx.dpi(52f)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            // chip 多时自动换行
            addView(
                FlowLayout(ctx),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
    }

    /**
     * The cast holds only for rows built by filterRow.
     */
    private fun chipsOf(row: LinearLayout): FlowLayout = row.getChildAt(1) as FlowLayout

    private fun chip(row: LinearLayout, text: String, selected: Boolean, dot: Int? = null, onClick: () -> Unit) {
        // dot carries an optional colour; only project chips pass one.
        val chip = requireContext().makeChip(text, selected, dot)
        // 选中后自动收起筛选抽屉
        chip.setOnClickListener {
            // The click handlers call reload, which may rebuild the panel and drop this chip
            // before the collapse runs; collapse uses only fragment fields, so it still works.
            onClick()
            collapseFilterPanel()
        }
        chipsOf(row).addView(chip)
    }

    private fun toggleFilterPanel() {
        if (filterExpanded) collapseFilterPanel() else expandFilterPanel()
    }

    private fun expandFilterPanel() {
        filterExpanded = true
        Prefs.uiFilterExpanded = true        // 立即持久化
        visible(filterPanel, true)
        btnFilterToggle.animate().rotation(270f).setDuration(150).start()
    }

    private fun collapseFilterPanel() {
        // The early return avoids a second Prefs write and animation when the panel is already
        // collapsed.
        if (!filterExpanded) return
        filterExpanded = false
        Prefs.uiFilterExpanded = false       // 立即持久化
        visible(filterPanel, false)
        btnFilterToggle.animate().rotation(90f).setDuration(150).start()
    }

    /** 收起态摘要：展示各筛选维度当前值（筛选生效时品牌色提示）。 */
    private fun renderFilterSummary() {
        val ctx = requireContext()
        val project = when (filterProjectId) {
            0L -> getString(R.string.filter_all)
            else -> projects.find { it.id == filterProjectId }?.name ?: getString(R.string.filter_all)
        }
        val time = when (timeFilter) {
            TIME_TODAY -> getString(R.string.filter_today)
            TIME_TOMORROW -> getString(R.string.time_tomorrow)
            TIME_WEEK -> getString(R.string.time_this_week)
            TIME_MONTH -> getString(R.string.time_this_month)
            TIME_ANYTIME -> getString(R.string.time_anytime)
            else -> getString(R.string.filter_all)
        }
        val priority = when (priorityFilter) {
            // 0, 1 and 2 map to low, mid and high; -1 and any other value show as all.
            0 -> getString(R.string.p_low); 1 -> getString(R.string.p_mid); 2 -> getString(R.string.p_high)
            else -> getString(R.string.filter_all)
        }
        val urgency = when (urgencyFilter) {
            0 -> getString(R.string.urgency_low); 1 -> getString(R.string.urgency_mid); 2 -> getString(R.string.urgency_high)
            else -> getString(R.string.filter_all)
        }
        val status = when (statusFilter) {
            STATUS_PENDING -> getString(R.string.status_pending)
            STATUS_DONE -> getString(R.string.filter_done)
            else -> getString(R.string.filter_all)
        }
        // The five values are joined in a fixed order: project, time, importance, urgency, status.
        tvFilterSummary.text = listOf(project, time, priority, urgency, status).joinToString(" · ")
        // The brand colour marks any non-default filter, using the same rule as the empty-state
        // text.
        tvFilterSummary.setTextColor(ctx.col(if (isFiltered()) R.color.brand else R.color.text_secondary))
    }

    private fun renderFilters() {
        // 签名未变且面板已有内容时不重建
        val sig = buildString {
            append(filterProjectId).append('|').append(timeFilter).append('|')
                .append(priorityFilter).append('|').append(urgencyFilter).append('|').append(statusFilter)
            projects.forEach {
                append('|').append(it.id).append(':').append(it.name).append(':')
                    .append(if (it.archived) 1 else 0).append(':').append(it.color)
            }
        }
        // The childCount check forces a build when the panel has been emptied even though the
        // signature matches.
        if (sig == filterSignature && filterPanel.childCount > 0) return
        filterSignature = sig
        // Clears the old rows first so that a rebuild does not append duplicates.
        filterPanel.removeAllViews()
        val ctx = requireContext()

        // 项目（已归档的不显示）
        val projRow = filterRow(getString(R.string.filter_project))
        chip(projRow, getString(R.string.filter_all), filterProjectId == 0L) { filterProjectId = 0L; reload() }
        // If the current filter points to an archived project, no chip in this row is shown as
        // selected.
        projects.filter { !it.archived }.forEach { p ->
            chip(projRow, p.name, filterProjectId == p.id, p.color) { filterProjectId = p.id; reload() }
        }
        addRow(ctx, projRow)

        // 时间
        val timeRow = filterRow(getString(R.string.filter_time))
        listOf(
            TIME_ALL to R.string.filter_all,
            TIME_TODAY to R.string.filter_today,
            TIME_TOMORROW to R.string.time_tomorrow,
            TIME_WEEK to R.string.time_this_week,
            TIME_MONTH to R.string.time_this_month,
            TIME_ANYTIME to R.string.time_anytime
        ).forEach { (value, res) ->
            chip(timeRow, getString(res), timeFilter == value) { timeFilter = value; reload() }
        }
        addRow(ctx, timeRow)

        // 重要度
        val pRow = filterRow(getString(R.string.filter_importance))
        chip(pRow, getString(R.string.filter_all), priorityFilter == -1) { priorityFilter = -1; reload() }
        // Chips run from high to low after the "all" chip; urgency below uses the same order.
        listOf(2 to R.string.p_high, 1 to R.string.p_mid, 0 to R.string.p_low).forEach { (v, res) ->
            chip(pRow, getString(res), priorityFilter == v) { priorityFilter = v; reload() }
        }
        addRow(ctx, pRow)

        // 紧急度
        val uRow = filterRow(getString(R.string.filter_urgency))
        chip(uRow, getString(R.string.filter_all), urgencyFilter == -1) { urgencyFilter = -1; reload() }
        listOf(2 to R.string.urgency_high, 1 to R.string.urgency_mid, 0 to R.string.urgency_low).forEach { (v, res) ->
            chip(uRow, getString(res), urgencyFilter == v) { urgencyFilter = v; reload() }
        }
        addRow(ctx, uRow)

        // 状态
        val sRow = filterRow(getString(R.string.filter_status))
        listOf(
            STATUS_ALL to R.string.filter_all,
            STATUS_PENDING to R.string.status_pending,
            STATUS_DONE to R.string.filter_done
        ).forEach { (v, res) ->
            chip(sRow, getString(res), statusFilter == v) { statusFilter = v; reload() }
        }
        addRow(ctx, sRow)
    }

    private fun addRow(ctx: Context, row: LinearLayout) {
        // Each row spans the full panel width with a 6 dp gap above it.
        filterPanel.addView(
            row,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ctx.dpi(6f)
            }
        )
    }

    private fun toRow(t: Task, sessions: Map<Long, SessionSpan>): TaskAdapter.Row.Item {
        val p = projects.find { it.id == t.projectId }
        // Only non-repeating tasks due before the start of today are marked overdue; the done flag
        // is not checked.
        val isOverdue = t.due > 0 && t.due < Dates.todayStart() && t.repeatType == Repeat.NONE
        return TaskAdapter.Row.Item(
            t,
            p?.name ?: getString(R.string.inbox),
            p?.color ?: Palette.INBOX,
            isOverdue,
            if (t.done) doneRange(t, sessions) else null
        )
    }

    /** 已完成项的完成时间文案。 */
    private fun doneRange(t: Task, sessions: Map<Long, SessionSpan>): String? {
        // 有耗时的完成记录：以创建到完成为起止区间
        if (t.logSeconds > 0 && t.originId > 0 && t.doneAt > t.createdAt) {
            val range = "${Dates.dateWithWeek(t.createdAt)} ${Dates.hms(t.createdAt)}-${Dates.hms(t.doneAt)}"
            return getString(R.string.done_meta, range, Dates.duration(t.logSeconds))
        }
        // sessions is empty when no task is done, so this lookup then finds nothing.
        val s = sessions[t.id]
        if (s != null) {
            val range = "${Dates.dateWithWeek(s.startAt)} ${Dates.hms(s.startAt)}-${Dates.hms(s.endAt)}"
            // A session with zero seconds shows only its time range, without a duration.
            return if (s.seconds > 0) getString(R.string.done_meta, range, Dates.duration(s.seconds)) else range
        }
        if (t.doneAt > 0) return getString(R.string.done_at_only, "${Dates.dateWithWeek(t.doneAt)} ${Dates.hms(t.doneAt)}")
        // Reached when the task has no log, no session and doneAt <= 0; the row then has no done
        // text.
        return null
    }

    private fun openSheet(task: Task) {
        // Editing uses the same project default as adding a new task, and reloads when the sheet's
        // callback fires.
        TaskSheet(requireContext(), task, if (filterProjectId > 0) filterProjectId else 0L) { reload() }.show()
    }

    private companion object {
        /**
         * Status values that statusFilter holds and that the Prefs round trip stores.
         */
        const val STATUS_ALL = -1
        const val STATUS_PENDING = 0
        const val STATUS_DONE = 1
        /**
         * Time window values; they match the meanings listed beside timeFilter.
         */
        const val TIME_ALL = 0
        const val TIME_TODAY = 1
        const val TIME_TOMORROW = 2
        const val TIME_WEEK = 3
        const val TIME_MONTH = 4
        const val TIME_ANYTIME = 5  // 仅"没有截止"的待办
    }
}
