/*
 * Shows the project list with at most one project expanded inline to show its task rows and
 * completions, and lets the user create, edit, archive, unarchive or delete projects through
 * bottom sheets. Every change funnels into reload: expand toggles, sheet callbacks, the archived
 * filter button, resume and unhide. Reload re-queries Store and pushes a fresh snapshot into
 * ProjectAdapter. The expanded id, archived filter and done-section toggle live in fields that
 * reload reads but only resets when the expanded project disappears.
 */
package com.dortelin.app.ui.projects

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.Project
import com.dortelin.app.model.ProjectCompletion
import com.dortelin.app.model.ProjectTaskStat
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.ui.SheetDialog
import com.dortelin.app.ui.tasks.TaskSheet
import com.dortelin.app.util.col
import com.dortelin.app.util.visible

/**
 * 项目标签页：项目列表，行内展开查看任务，
 * 直接在这里管理（新建/编辑/归档/删除）。任务点击 → startFocusFrom(taskId)。
 */
class ProjectsFragment : Fragment(R.layout.fragment_projects) {

    private lateinit var recycler: RecyclerView
    private lateinit var tvSummary: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var btnArchived: TextView
    private lateinit var adapter: ProjectAdapter

    /**
     * -1L means no project is expanded, so only one project's tasks and completions are ever
     * loaded at once.
     */
    private var expandedProjectId: Long = -1L
    private var showArchived = false
    /**
     * Keyed by project id and holding at most the expanded project's entry, rebuilt on every
     * reload.
     */
    private var taskStats: Map<Long, List<ProjectTaskStat>> = emptyMap()
    private var completions: Map<Long, List<ProjectCompletion>> = emptyMap()
    /** 展开项目中的已完成区是否显示；默认折叠，展开另一个项目时重置 */
    private var showDoneInProject = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        tvSummary = view.findViewById(R.id.tvSummary)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        btnArchived = view.findViewById(R.id.btnArchived)

        // Tapping the expanded project collapses it, and tapping another switches to it and folds
        // its done section. For example, with 5 expanded, tapping 5 gives -1, and tapping 7 gives
        // 7 with showDoneInProject false.
        adapter = ProjectAdapter(
            onToggleExpand = { p ->
                expandedProjectId = if (expandedProjectId == p.id) -1L else p.id
                if (expandedProjectId != -1L) showDoneInProject = false
                reload()
            },
            onMore = { showActions(it) },
            onLongClick = { showActions(it) },
            onStart = { t -> (activity as? MainActivity)?.startFocusFrom(t.id) },
            onEdit = { t ->
                TaskSheet(requireContext(), existing = t, presetProjectId = 0L) { reload() }.show()
            },
            onToggleDone = {
                showDoneInProject = !showDoneInProject
                reload()
            },
        )
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        recycler.itemAnimator = null

        view.findViewById<View>(R.id.btnAdd).setOnClickListener {
            ProjectSheet(requireContext(), null) { reload() }.show()
        }
        btnArchived.setOnClickListener {
            showArchived = !showArchived
            reload()
        }
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Resume re-queries so edits made in other screens show up.
        if (view != null) reload()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Covers show/hide transactions, where onResume is not called again, by reloading each
        // time the fragment becomes visible.
        if (!hidden && view != null) reload()
    }

    fun reload() {
        if (view == null) return
        // Loads all projects once and splits them locally, so the archived count for the button is
        // known even while archived projects are hidden.
        val all = Store.projects(includeArchived = true)
        val active = all.filter { !it.archived }
        val archived = all.filter { it.archived }
        val shown = if (showArchived) all else active

        // 展开的项目不在当前列表里（被删/归档了）就收起来
        if (expandedProjectId != -1L && shown.none { it.id == expandedProjectId })
            expandedProjectId = -1L

        // Only the expanded project's rows are queried, and both maps are empty when nothing is
        // expanded.
        taskStats = if (expandedProjectId == -1L) emptyMap()
            else mapOf(expandedProjectId to Store.projectTaskRows(expandedProjectId))
        completions = if (expandedProjectId == -1L) emptyMap()
            else mapOf(expandedProjectId to Store.projectCompletions(expandedProjectId))

        adapter.submit(shown, expandedProjectId, taskStats, completions, showDoneInProject)

        // Summary counts active projects and their tasks only, even when archived ones are being
        // shown.
        val totalTasks = active.sumOf { it.totalTasks }
        tvSummary.text = getString(R.string.project_summary, active.size, totalTasks)
        tvEmpty.visible(shown.isEmpty())

        // With no archived projects the button is hidden, but showArchived keeps its value. With 3
        // archived and the filter off, the label is archived_count with 3.
        if (archived.isEmpty()) {
            btnArchived.visible(false)
        } else {
            btnArchived.visible(true)
            btnArchived.text = if (showArchived) getString(R.string.hide_archived)
                               else getString(R.string.archived_count, archived.size)
        }
    }

    // —— 行选项 action sheet ——————

    private fun actionSheet(title: String, message: String? = null,
                            actions: List<Pair<String, Boolean>>, onPick: (Int) -> Unit) {
        val dialog = SheetDialog(requireContext())
        val v = layoutInflater.inflate(R.layout.sheet_project_actions, null)
        v.findViewById<TextView>(R.id.actionsTitle).text = title
        if (message != null) v.findViewById<TextView>(R.id.actionsMessage).apply {
            text = message; visibility = View.VISIBLE
        }
        val list = v.findViewById<LinearLayout>(R.id.actionsList)
        // The index passed to onPick is the action's position in the list. The dialog is dismissed
        // before the callback runs, and danger entries are tinted.
        actions.forEachIndexed { i, (label, danger) ->
            val row = layoutInflater.inflate(R.layout.item_action_row, list, false)
            val tv = row.findViewById<TextView>(R.id.actionLabel)
            tv.text = label
            if (danger) tv.setTextColor(col(this, R.color.danger))
            row.setOnClickListener { dialog.dismiss(); onPick(i) }
            list.addView(row)
        }
        dialog.setContentView(v)
        dialog.show()
    }

    private fun showActions(p: Project) {
        val inbox = p.id == Store.INBOX_ID
        // The inbox gets only edit and new task, so indices 2 and 3 exist only for other projects;
        // the inbox checks in the when below repeat this rule.
        val actions = buildList<Pair<String, Boolean>> {
            add(getString(R.string.edit) to false)
            add(getString(R.string.menu_task) to false)
            if (!inbox) {
                add((if (p.archived) getString(R.string.unarchive) else getString(R.string.archive)) to false)
                add(getString(R.string.delete) to true)
            }
        }
        actionSheet(p.name, null, actions) { i ->
            when (i) {
                0 -> ProjectSheet(requireContext(), p) { reload() }.show()
                1 -> TaskSheet(requireContext(), null, presetProjectId = p.id) { reload() }.show()
                2 -> if (!inbox) {
                    // Archiving rewrites the project with every other field unchanged, deriving
                    // the pinned flag from pinnedAt > 0.
                    Store.updateProject(p.id, p.name, p.color, !p.archived, p.sortIndex,
                        p.pinnedAt > 0, p.pinnedAt, p.type)
                    reload()
                }
                3 -> if (!inbox) confirmDelete(p)
            }
        }
    }

    private fun confirmDelete(p: Project) {
        // The confirm sheet lists cancel first, so only index 1 deletes.
        actionSheet(getString(R.string.delete), getString(R.string.delete_project_confirm, p.name),
            listOf(getString(R.string.cancel) to false, getString(R.string.delete) to true)) { i ->
            if (i == 1) {
                Store.deleteProject(p.id)
                // After deletion, the timer's task is cleared when the task it points to can no
                // longer be found, so the timer does not keep a missing task.
                if (TimerCore.taskId > 0L && Store.task(TimerCore.taskId) == null)
                    TimerCore.setTask(0L, 0L)
                reload()
            }
        }
    }
}
