/*
 * Binds project cards for a RecyclerView from state that submit replaces wholesale before every
 * item is rebound. Only the card whose id equals expandedId builds child rows: one row per task
 * stat, then, if completions exist, a footer that toggles them, followed by the completion rows
 * when showDone is set. Every tap is passed out through the constructor callbacks. The adapter
 * never changes expandedId or showDone itself, so the caller must submit again for a toggle to
 * show.
 */
package com.dortelin.app.ui.projects

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dortelin.app.R
import com.dortelin.app.model.Project
import com.dortelin.app.model.ProjectCompletion
import com.dortelin.app.model.ProjectTaskStat
import com.dortelin.app.model.Task
import com.dortelin.app.util.Dates
import com.dortelin.app.util.col
import com.dortelin.app.util.roundBg
import com.dortelin.app.util.tint
import com.dortelin.app.util.visible

// 项目卡：
// 收起态：标题/分类 · 任务数 · 完成数 · 时长 + 进度条 + 右侧 ⋮。
// 展开后在下方平铺任务行（含 ▶ 开始、点击编辑）；已完成的合并成一个行尾按钮，
// 点开后才单独列出已完成任务及时间戳+备注。
class ProjectAdapter(
    private val onToggleExpand: (Project) -> Unit,
    private val onLongClick: (Project) -> Unit,
    private val onMore: (Project) -> Unit,
    private val onStart: (Task) -> Unit,
    private val onEdit: (Task) -> Unit,
    private val onToggleDone: () -> Unit,
) : RecyclerView.Adapter<ProjectAdapter.VH>() {

    private var items: List<Project> = emptyList()
    /**
     * At most one card is expanded, the one whose id equals this value.
     */
    private var expandedId: Long = -1L
    /**
     * Both maps are keyed by project id and are read only for the expanded card.
     */
    private var stats: Map<Long, List<ProjectTaskStat>> = emptyMap()
    private var completions: Map<Long, List<ProjectCompletion>> = emptyMap()
    /**
     * Applies to whichever card is expanded.
     */
    private var showDone = false

    fun submit(list: List<Project>, expanded: Long, taskStats: Map<Long, List<ProjectTaskStat>>,
               completionRows: Map<Long, List<ProjectCompletion>>, showDoneRows: Boolean) {
        items = list; expandedId = expanded; stats = taskStats; completions = completionRows; showDone = showDoneRows
        // A full rebind is needed because changing expandedId or showDone alters rows even when
        // the project list itself is unchanged.
        notifyDataSetChanged()
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val name: TextView = v.findViewById(R.id.tvName)
        private val meta: TextView = v.findViewById(R.id.tvMeta)
        private val progress: ProgressBar = v.findViewById(R.id.progress)
        private val colorBar: View = v.findViewById(R.id.colorBar)
        private val more: ImageView = v.findViewById(R.id.btnMore)
        private val header: View = v.findViewById(R.id.projectHeader)
        private val taskList: LinearLayout = v.findViewById(R.id.taskList)
        private val tvTaskEmpty: TextView = v.findViewById(R.id.tvTaskEmpty)

        fun bind(p: Project) {
            val ctx = itemView.context
            name.text = p.name
            colorBar.background = roundBg(ctx, p.color, 2f)

            // 分类信息填进二级信息(meta)，彩色加粗高亮 type
            val parts = ArrayList<String>(4).apply {
                p.type.trim().let { t ->
                    val s = if (t.length > 6) t.take(6) + "…" else t
                    if (s.isNotEmpty()) add(s)
                }
                add(ctx.getString(R.string.project_tasks_total, p.totalTasks))
                // The done count is omitted when zero, and focus time is omitted below one minute.
                if (p.pomodoros > 0) add(ctx.getString(R.string.project_tasks_done, p.pomodoros))
                if (p.focusSeconds >= 60) add(Dates.duration(p.focusSeconds))
            }
            val metaText = SpannableString(parts.joinToString(" · "))
            // Recomputes the same truncated type so the colour and bold spans cover exactly the
            // first segment; this must stay in step with the truncation above.
            p.type.trim().let { t ->
                val s = if (t.length > 6) t.take(6) + "…" else t
                if (s.isNotEmpty()) {
                    metaText.setSpan(ForegroundColorSpan(p.color), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    metaText.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            meta.text = metaText

            // toInt truncates the scaled fraction, so 0.375 gives 37.
            progress.progress = (p.progress * 100).toInt()
            progress.progressTintList = ColorStateList.valueOf(p.color)
            progress.progressBackgroundTintList = ColorStateList.valueOf(col(ctx, R.color.ring_track))

            tint(more, col(ctx, R.color.text_tertiary))
            more.setOnClickListener { onMore(p) }
            header.setOnClickListener { onToggleExpand(p) }
            header.setOnLongClickListener { onLongClick(p); true }

            val expanded = expandedId == p.id
            val tasks = if (expanded) stats[p.id] ?: emptyList() else emptyList()
            val comps = if (expanded) completions[p.id] ?: emptyList() else emptyList()
            // When collapsed, both views are hidden and bind returns before clearing, so rows from
            // an earlier expanded bind stay in the hidden list until the next expanded bind.
            taskList.visible(expanded && (tasks.isNotEmpty() || comps.isNotEmpty()))
            tvTaskEmpty.visible(expanded && tasks.isEmpty() && comps.isEmpty())
            if (!expanded) return

            // Holders are recycled, so old rows must be removed before new ones are added;
            // otherwise they would pile up.
            taskList.removeAllViews()
            // 任务：平铺，点 ▶ 开始专注，点按编辑
            tasks.forEach { addTaskRow(ctx, p, it) }
            // 已完成任务：合并成一个末尾按钮，点开后才展示
            if (comps.isNotEmpty()) {
                val footer = LayoutInflater.from(ctx).inflate(R.layout.item_footer, taskList, false)
                val t = footer.findViewById<TextView>(R.id.tvFooter)
                // The footer label carries the completion count and switches between the expand
                // and collapse wording with showDone.
                t.text = ctx.getString(if (showDone) R.string.project_collapse_done else R.string.project_expand_done, comps.size)
                t.setTextColor(col(ctx, R.color.brand))
                // The callback carries no project; the caller applies the toggle to the card it
                // knows is expanded.
                footer.setOnClickListener { onToggleDone() }
                taskList.addView(footer)
                if (showDone) {
                    // 已完成的以「任务标题」作行，备注接在标题后，时间戳放二级行，前面加色条
                    comps.forEach { addCompletionRow(it, p) }
                }
            }
        }

        private fun addTaskRow(ctx: Context, p: Project, s: ProjectTaskStat) {
            val row = LayoutInflater.from(ctx).inflate(R.layout.item_project_task, taskList, false)
            row.bindTaskRow(p, s)
            taskList.addView(row)
        }

        private fun View.bindTaskRow(p: Project, s: ProjectTaskStat) {
            val ctx = context
            val t = s.task
            val tvT = findViewById<TextView>(R.id.tvTaskTitle)
            val tvMeta = findViewById<TextView>(R.id.tvTaskMeta)
            val btn = findViewById<ImageView>(R.id.btnTaskPlay)
            val bar = findViewById<View>(R.id.taskColorBar)
            bar.background = roundBg(ctx, p.color, 2f)
            // 不完成任务：可开始专注，带 ▶ 与点按编辑
            tvT.text = t.title
            tvT.setTextColor(col(ctx, R.color.text))
            // Clears any strike-through paint flag, so open tasks are never drawn struck out.
            tvT.paintFlags = tvT.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            // 不完成任务：把 专注时长 / 上次完成 / 已完成次数 / 专注时间 都放进二级行
            val parts = ArrayList<String>(3)
            parts.add(ctx.getString(R.string.minutes_value, t.focusMinutes))
            if (s.lastDoneAt > 0) {
                parts.add(ctx.getString(R.string.project_task_last_done,
                    Dates.md(s.lastDoneAt) + "·" + Dates.hm(s.lastDoneAt)))
            }
            // The done count and focus minutes are joined with no separator between them and form
            // the last segment of the meta line.
            val tail = StringBuilder()
            if (s.doneCount > 0) tail.append(ctx.getString(R.string.project_task_done_count, s.doneCount))
            // Integer division truncates, so 150 seconds shows 2 minutes and 45 seconds shows 0.
            if (s.focusSeconds > 0) tail.append(ctx.getString(R.string.minutes_value, s.focusSeconds / 60))
            if (tail.isNotEmpty()) parts.add(tail.toString())
            tvMeta.text = parts.joinToString(" · ")

            btn.visible(true)
            tint(btn, col(ctx, R.color.brand))
            // The play icon starts focus on this task, and a tap elsewhere on the row opens the
            // editor.
            btn.setOnClickListener { onStart(t) }
            setOnClickListener { onEdit(t) }
        }

        // 已完成任务行：与未完成相同版式（标题 + 二级行），备注接在标题后，时间戳放二级行；同样的左边框色条
        private fun addCompletionRow(c: ProjectCompletion, p: Project) {
            val ctx = itemView.context
            val row = LayoutInflater.from(ctx).inflate(R.layout.item_project_task, taskList, false)
            (row.findViewById<View>(R.id.taskColorBar)).background = roundBg(ctx, p.color, 2f)
            val tvT = row.findViewById<TextView>(R.id.tvTaskTitle)
            val tvM = row.findViewById<TextView>(R.id.tvTaskMeta)
            row.findViewById<ImageView>(R.id.btnTaskPlay).visible(false)

            // 标题 = 完成日志里记的任务标题(c.taskTitle)；备注接在标题后，标题部分加删除线
            val note = c.note.replace('\n', ' ')
            val label = if (note.isBlank()) c.taskTitle else "${c.taskTitle} · $note"
            val title = SpannableString(label)
            // Only the title part is struck through; the note after " · " stays plain.
            if (c.taskTitle.isNotEmpty()) title.setSpan(StrikethroughSpan(), 0, c.taskTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvT.text = title
            tvT.setTextColor(col(ctx, R.color.text_secondary))
            // The whole-view strike flag is cleared so that only the span above marks the title.
            tvT.paintFlags = tvT.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // 二级行：日期 开始-结束(时分秒) + 时长（专注>0 才显示时长，否则只显示完成时刻）
            tvM.text = if (c.seconds > 0)
                ctx.getString(R.string.done_meta, "${Dates.dateWithWeek(c.startAt)} ${Dates.hms(c.startAt)}-${Dates.hms(c.endAt)}", Dates.duration(c.seconds))
            else
                ctx.getString(R.string.done_at_only, "${Dates.dateWithWeek(c.endAt)} ${Dates.hms(c.endAt)}")
            // Completion rows are read-only: no tap action, and no play button.
            row.isClickable = false
            row.setOnClickListener(null)
            taskList.addView(row)
        }
    }

    /**
     * Each holder inflates a full project card; its child task rows are inflated later, during
     * bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false))
    override fun getItemCount() = items.size
    /**
     * Binding reads items by position, so submit must run before the list is shown to avoid an
     * index mismatch with stale data.
     */
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
}
