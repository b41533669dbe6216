/*
 * Shows a dialog that creates a task when existing is null or edits the given task, keeping the
 * whole form state in the private vars below, seeded from that task or from defaults. Chip rows
 * and −/+ steppers change those vars and then re-render their own views, and the rows are rebuilt
 * from scratch on every tap so that exactly one chip shows as selected. save checks the title,
 * derives the stored repeat interval and due date from the repeat type, writes through
 * Store.addTask or Store.updateTask, and passes the task id to onSaved before closing. Deleting
 * goes through a second confirmation sheet, detaches TimerCore if it was pointing at a removed
 * task, and reports id 0 to onSaved.
 */
package com.dortelin.app.ui.tasks

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.Repeat
import com.dortelin.app.model.Task
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.SheetDialog
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.makeChip
import com.dortelin.app.util.roundBg
import com.dortelin.app.util.visible
import java.util.Calendar

class TaskSheet(
    context: Context,
    private val existing: Task?,
    presetProjectId: Long,
    private val onSaved: (taskId: Long) -> Unit
) : SheetDialog(context) {

    private val root = LayoutInflater.from(context).inflate(R.layout.sheet_task, null)
    private val etTitle: EditText = root.findViewById(R.id.etTitle)
    private val etNote: EditText = root.findViewById(R.id.etNote)
    private val projectRow: LinearLayout = root.findViewById(R.id.projectRow)
    private val priorityRow: LinearLayout = root.findViewById(R.id.priorityRow)
    private val urgencyRow: LinearLayout = root.findViewById(R.id.urgencyRow)
    private val repeatRow: LinearLayout = root.findViewById(R.id.repeatRow)
    private val repeatEveryRow: View = root.findViewById(R.id.repeatEveryRow)
    private val tvFocus: TextView = root.findViewById(R.id.tvFocus)
    private val tvEvery: TextView = root.findViewById(R.id.tvEvery)
    private val btnDue: TextView = root.findViewById(R.id.btnDue)
    private val btnClearDue: View = root.findViewById(R.id.btnClearDue)

    /**
     * The existing task's project wins; otherwise a positive presetProjectId is used, and anything
     * else falls back to 0, so a preset of -1 yields 0.
     */
    private var projectId = existing?.projectId ?: presetProjectId.takeIf { it > 0 } ?: 0L
    private var priority = existing?.priority ?: 1
    /**
     * Clamped so a stored value always matches one of the three urgency chips, e.g. a stored 5
     * shows as high and is saved back as 2.
     */
    private var urgency = (existing?.urgency ?: 1).coerceIn(0, 2)            // 紧急度(与优先级独立)
    /**
     * Clamped to the TimerCore bounds so the steppers and save never start from an out-of-range
     * value.
     */
    private var focusMin = (existing?.focusMinutes ?: Prefs.focusMinutes).coerceIn(TimerCore.MIN_MINUTES, TimerCore.MAX_MINUTES)
    private var due = existing?.due ?: Dates.todayStart()                     // 任意时间为 0
    private var repeatType = existing?.repeatType ?: Repeat.NONE              // 0 = 一次性
    private var repeatEvery = existing?.repeatEvery ?: 1

    init {
        setContentView(root)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        root.findViewById<TextView>(R.id.sheetTitle).setText(if (existing == null) R.string.add_task else R.string.edit)
        etTitle.setText(existing?.title.orEmpty())
        etNote.setText(existing?.note.orEmpty())

        renderFocus()                                                        // 专注分钟：数字 + −/+ 微调
        tvFocus.setOnClickListener { inputFocus() }                          // 点击自定义输入分钟
        // Steps by 5 without snapping, so 23 becomes 18 and then 13, until the clamp at the
        // TimerCore bound stops it.
        root.findViewById<View>(R.id.btnFocusMinus).setOnClickListener { focusMin = (focusMin - 5).coerceAtLeast(TimerCore.MIN_MINUTES); renderFocus() }
        root.findViewById<View>(R.id.btnFocusPlus).setOnClickListener { focusMin = (focusMin + 5).coerceAtMost(TimerCore.MAX_MINUTES); renderFocus() }
        // The repeat interval stays within 1..30.
        root.findViewById<View>(R.id.btnEveryMinus).setOnClickListener { repeatEvery = (repeatEvery - 1).coerceAtLeast(1); renderRepeat() }
        root.findViewById<View>(R.id.btnEveryPlus).setOnClickListener { repeatEvery = (repeatEvery + 1).coerceAtMost(30); renderRepeat() }
        btnDue.setOnClickListener { pickDate() }
        // A due of 0 is what updateDue renders as "no due" and what hides this clear button.
        btnClearDue.setOnClickListener { due = 0L; updateDue() }
        root.findViewById<TextView>(R.id.btnDelete).apply {
            // Deleting is offered only when editing, and confirmDelete also returns early when
            // existing is null.
            visible(this, existing != null)
            setOnClickListener { confirmDelete() }
        }
        root.findViewById<View>(R.id.btnSave).setOnClickListener { save() }

        renderProjects()
        renderPriority()
        renderUrgency()
        renderRepeat()
        updateDue()
    }

    private fun confirmDelete() {
        val task = existing ?: return
        val ctx = context
        val dlg = SheetDialog(ctx)
        val v = LayoutInflater.from(ctx).inflate(R.layout.sheet_project_actions, null)
        v.findViewById<TextView>(R.id.actionsTitle).text = ctx.getString(R.string.delete)
        v.findViewById<TextView>(R.id.actionsMessage).apply {
            text = ctx.getString(R.string.delete_task_confirm); visibility = View.VISIBLE
        }
        val list = v.findViewById<LinearLayout>(R.id.actionsList)
        // Index 0 is cancel and index 1 is delete; only the danger flag on delete turns its label
        // red.
        listOf(ctx.getString(R.string.cancel) to false, ctx.getString(R.string.delete) to true)
            .forEachIndexed { i, (label, danger) ->
                val item = LayoutInflater.from(ctx).inflate(R.layout.item_action_row, list, false)
                val tv = item.findViewById<TextView>(R.id.actionLabel)
                tv.text = label
                if (danger) tv.setTextColor(ctx.col(R.color.danger))
                item.setOnClickListener {
                    // The confirmation sheet closes for either choice, and only index 1 goes on to
                    // delete.
                    dlg.dismiss()
                    if (i == 1) {
                        // deleteTask returns the ids it removed; if the timer's current task is
                        // among them, the timer is cleared so it does not keep a deleted task, and
                        // onSaved gets 0 because no task id survives.
                        val affected = Store.deleteTask(task.id)
                        if (TimerCore.taskId in affected) TimerCore.setTask(0L, 0L)
                        onSaved(0L)
                        dismiss()
                    }
                }
                list.addView(item)
            }
        dlg.setContentView(v)
        dlg.show()
    }

    private fun renderProjects() {
        val ctx = context
        projectRow.removeAllViews()
        // Archived projects are hidden unless one is the current selection, so a task in an
        // archived project still shows its chip selected.
        Store.projects().filter { !it.archived || it.id == projectId }.forEach { p ->
            projectRow.addView(ctx.makeChip(p.name, p.id == projectId, p.color).apply {
                setOnClickListener { projectId = p.id; renderProjects() }
            })
        }
    }

    private fun renderPriority() {
        val ctx = context
        priorityRow.removeAllViews()
        // The chip index is the stored priority value (0 low, 1 mid, 2 high); unlike urgency,
        // priority is not clamped, so a value outside 0..2 leaves no chip selected until one is
        // tapped.
        listOf(R.string.p_low, R.string.p_mid, R.string.p_high).forEachIndexed { i, res ->
            priorityRow.addView(ctx.makeChip(ctx.getString(res), i == priority).apply {
                setOnClickListener { priority = i; renderPriority() }
            })
        }
    }

    // 紧急度(与优先级独立):低/中/高
    private fun renderUrgency() {
        val ctx = context
        urgencyRow.removeAllViews()
        listOf(R.string.urgency_low, R.string.urgency_mid, R.string.urgency_high).forEachIndexed { i, res ->
            urgencyRow.addView(ctx.makeChip(ctx.getString(res), i == urgency).apply {
                setOnClickListener { urgency = i; renderUrgency() }
            })
        }
    }

    private fun renderFocus() {
        tvFocus.text = context.getString(R.string.minutes_value, focusMin)
    }

    private fun inputFocus() {
        val ctx = context
        val dialog = Dialog(ctx)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.roundBg(ctx.col(R.color.surface), 16f, ctx.col(R.color.card_stroke), 1f)
            setPadding(dpi(20f), dpi(20f), dpi(20f), dpi(14f))
        }
        panel.addView(TextView(ctx).apply {
            text = ctx.getString(R.string.focus_duration)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ctx.col(R.color.text))
        })
        val input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(focusMin.toString())
            setSelection(text.length)
            textSize = 15f
            setTextColor(ctx.col(R.color.text))
            background = ctx.roundBg(ctx.col(R.color.surface_alt), 12f)
            setPadding(dpi(14f), dpi(12f), dpi(14f), dpi(12f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpi(14f) }
        }
        panel.addView(input)
        val actions = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dpi(12f), 0, 0)
        }
        actions.addView(focusButton(ctx, R.string.cancel) { dialog.dismiss() })
        actions.addView(focusButton(ctx, R.string.save) {
            // Empty or non-numeric input sets a blank error marker and keeps the dialog open; a
            // number is clamped, so 999 becomes TimerCore.MAX_MINUTES.
            val minutes = input.text.toString().trim().toIntOrNull()
            if (minutes == null) {
                input.error = " "
            } else {
                focusMin = minutes.coerceIn(TimerCore.MIN_MINUTES, TimerCore.MAX_MINUTES)
                renderFocus()
                dialog.dismiss()
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dpi(10f) })
        panel.addView(actions)
        dialog.setContentView(panel)
        dialog.show()
        // Posted so focus and the soft keyboard are requested after the dialog's views are
        // attached, and runCatching drops any failure from the keyboard request.
        input.post {
            input.requestFocus()
            runCatching {
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Builds one text button for the minutes dialog; the caller passes margins when adding it to
     * the row.
     */
    private fun focusButton(ctx: Context, labelRes: Int, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            text = ctx.getString(labelRes)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(ctx.col(R.color.brand))
            background = ctx.roundBg(ctx.col(R.color.surface_alt), 12f)
            setPadding(dpi(22f), dpi(10f), dpi(22f), dpi(10f))
            setOnClickListener { onClick() }
        }

    private fun renderRepeat() {
        val ctx = context
        repeatRow.removeAllViews()
        // 重复：不重复 / 任意时间 / 按天 / 按周 / 按月。任意时间不选日期。
        listOf(Repeat.NONE to R.string.repeat_none, Repeat.ANYTIME to R.string.repeat_anytime,
            Repeat.DAY to R.string.repeat_day, Repeat.WEEK to R.string.repeat_week,
            Repeat.MONTH to R.string.repeat_month).forEach { (v, res) ->
            repeatRow.addView(ctx.makeChip(ctx.getString(res), repeatType == v).apply {
                setOnClickListener { repeatType = v; renderRepeat() }
            })
        }
        // The interval row appears only for the types in Repeat.DAY..Repeat.MONTH, the same range
        // that save uses to decide whether repeatEvery is kept.
        visible(repeatEveryRow, repeatType in Repeat.DAY..Repeat.MONTH)
        if (repeatType in Repeat.DAY..Repeat.MONTH) {
            // The unit label follows the type, so WEEK with repeatEvery 2 shows as "2" plus the
            // week unit string.
            val unit = ctx.getString(when (repeatType) { Repeat.WEEK -> R.string.repeat_week_unit; Repeat.MONTH -> R.string.repeat_month_unit; else -> R.string.repeat_day_unit })
            tvEvery.text = "$repeatEvery $unit"
        }
        // The due button is disabled only for ANYTIME; updateDue enables it again for every other
        // type.
        if (repeatType == Repeat.ANYTIME) btnDue.isEnabled = false
        // The due display depends on repeatType, so it is refreshed after every repeat change.
        updateDue()
    }

    private fun updateDue() {
        // The chosen due stays in memory while ANYTIME is selected, so switching back restores it,
        // but save writes 0 for ANYTIME.
        if (repeatType == Repeat.ANYTIME) {   // 任意时间:不需要日期
            btnDue.text = context.getString(R.string.repeat_anytime)
            btnDue.setTextColor(context.col(R.color.text_secondary))
            visible(btnClearDue, false)
            return
        }
        btnDue.isEnabled = true
        btnDue.text = if (due > 0) Dates.mdLong(due) else context.getString(R.string.no_due)
        btnDue.setTextColor(context.col(if (due > 0) R.color.text else R.color.text_secondary))
        visible(btnClearDue, due > 0)
    }

    private fun pickDate() {
        // The picker opens on the current due date, or on today when due is 0.
        val cal = Calendar.getInstance().apply { if (due > 0) timeInMillis = due }
        DatePickerDialog(
            context,
            { _, y, m, d ->
                val c = Calendar.getInstance().apply { set(y, m, d, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
                due = c.timeInMillis
                updateDue()
            },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun save() {
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) {
            etTitle.error = context.getString(R.string.task_title_hint)
            return
        }
        val note = etNote.text.toString().trim()
        val rtype = repeatType
        // Only day, week and month repeats keep the chosen interval; NONE and ANYTIME always store
        // 1.
        val rev = if (rtype in Repeat.DAY..Repeat.MONTH) repeatEvery.coerceAtLeast(1) else 1
        // 任意时间不需要日期；按天/周/月重复：未选日期则默认今天
        val effDue = when { rtype == Repeat.ANYTIME -> 0L; rtype in Repeat.DAY..Repeat.MONTH && due <= 0L -> Dates.todayStart(); else -> due }
        val id = if (existing == null) {
            Store.addTask(
                title = title, note = note, projectId = projectId, priority = priority,
                focusMinutes = focusMin, due = effDue, repeatType = rtype, repeatEvery = rev,
                urgency = urgency
            )
        } else {
            // copy keeps the id and any Task fields this form does not edit.
            Store.updateTask(
                existing.copy(
                    title = title, note = note, projectId = projectId, priority = priority,
                    focusMinutes = focusMin, due = effDue, repeatType = rtype, repeatEvery = rev,
                    urgency = urgency
                )
            )
            existing.id
        }
        // Reports the new id from addTask or the edited task's own id, then closes the sheet.
        onSaved(id)
        dismiss()
    }
}
