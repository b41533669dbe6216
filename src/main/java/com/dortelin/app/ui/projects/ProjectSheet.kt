/*
 * A bottom sheet that creates a new project or edits the one passed in, with a delete button for
 * saved projects other than the inbox. The constructor inflates the layout and seeds the mutable
 * `color` and `type` selection from `existing`. `renderTypes` and `renderColors` rebuild their
 * rows from that state and call themselves again after each tap. Save and delete both write
 * through `Store`, then call `onSaved` before dismissing.
 */
package com.dortelin.app.ui.projects

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.Project
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.SheetDialog
import com.dortelin.app.util.FlowLayout
import com.dortelin.app.util.Palette
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.circleBg
import com.dortelin.app.util.dpi
import com.dortelin.app.util.makeChip
import com.dortelin.app.util.roundBg
import com.dortelin.app.util.visible

/** Project editor: name, colour, pin, sort index and project type. */
class ProjectSheet(
    context: Context,
    private val existing: Project?,
    private val onSaved: () -> Unit,
) : SheetDialog(context) {

    private val root = LayoutInflater.from(context).inflate(R.layout.sheet_project, null)
    private val etName: EditText = root.findViewById(R.id.etName)
    private val etSortIndex: EditText = root.findViewById(R.id.etSortIndex)
    private val swPinned: SwitchCompat = root.findViewById(R.id.swPinned)
    private val colorRow: LinearLayout = root.findViewById(R.id.colorRow)
    /** 项目性质 chip 行 */
    private val typeRow: FlowLayout = root.findViewById(R.id.typeRow)
    /**
     * Selection state read on save: a new project starts on the first palette colour, and an empty
     * `type` means no type.
     */
    private var color = existing?.color ?: Palette.colorAt(0)
    private var type = existing?.type ?: ""

    init {
        fitOnIme(root)
        // Clicking around the sheet dismisses it; clicking on it must not count
        // as a click outside.
        (root.parent as? View)?.setOnClickListener { dismiss() }
        root.setOnClickListener { }

        root.findViewById<TextView>(R.id.sheetTitle)
            .setText(if (existing == null) R.string.add_project else R.string.edit)
        etName.setText(existing?.name ?: "")
        // A sort index of 0 leaves the field blank rather than showing "0"; saving a blank field
        // parses back to 0.
        if (existing != null && existing.sortIndex > 0) {
            etSortIndex.setText(existing.sortIndex.toString())
        }
        // A `pinnedAt` above 0 marks the project as pinned; a new project gets 0, so it starts
        // unpinned.
        swPinned.isChecked = (existing?.pinnedAt ?: 0L) > 0L

        renderTypes()
        renderColors()

        val btnDelete = root.findViewById<TextView>(R.id.btnDelete)
        // Deletion is offered only for a saved project that is not the inbox.
        btnDelete.visible(existing != null && existing.id != Store.INBOX_ID)
        btnDelete.setOnClickListener {
            val p = existing ?: return@setOnClickListener
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.delete_project_confirm, p.name))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { _, _ ->
                    Store.deleteProject(p.id)
                    // After deletion, if the timer's task id no longer resolves in `Store`, the
                    // timer is reset to (0, 0) so it does not refer to a missing task.
                    if (TimerCore.taskId > 0 && Store.task(TimerCore.taskId) == null) {
                        TimerCore.setTask(0L, 0L)
                    }
                    onSaved()
                    dismiss()
                }
                .show()
        }

        root.findViewById<View>(R.id.btnSave).setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                etName.error = context.getString(R.string.project_name_hint)
                return@setOnClickListener
            }
            // Unparsable input falls back to 0, so " 5 " saves as 5 and "abc" or a blank field
            // saves as 0.
            val sort = etSortIndex.text.toString().trim().toIntOrNull() ?: 0
            val pinned = swPinned.isChecked
            if (existing == null) {
                Store.addProject(name, color, sort, pinned, type)
            } else {
                // Keep a stable pin order when toggling pin on/off.
                val pinnedAt = when {
                    // Unpinning writes 0. A project that was already pinned keeps its original
                    // timestamp, so saving it again does not move it in pin order. A newly pinned
                    // project takes the current clock time.
                    !pinned -> 0L
                    existing.pinnedAt > 0 -> existing.pinnedAt
                    else -> System.currentTimeMillis()
                }
                // The archived flag is passed through unchanged; this sheet has no control for it.
                Store.updateProject(
                    existing.id, name, color, existing.archived, sort, pinned, pinnedAt, type
                )
            }
            // The caller is notified before the sheet closes; the delete path keeps the same
            // order.
            onSaved()
            dismiss()
        }
    }

    /** 项目性质 chips: 无 first (empty type) then the shared custom list. A type the
     *  shared list is missing is kept visible so it can be unset rather than lost. */
    private fun renderTypes() {
        val ctx = context
        typeRow.removeAllViews()
        val types = ArrayList(Prefs.projectTypes)
        // A type missing from the shared list is placed first, so the project's current value
        // still shows as a selected chip.
        if (type.isNotBlank() && type !in types) types.add(0, type)
        typeRow.addView(ctx.makeChip(ctx.getString(R.string.project_type_none), type.isBlank()).apply {
            setOnClickListener { type = ""; renderTypes() }
        })
        for (t in types) typeRow.addView(ctx.makeChip(t, t == type).apply {
            // Tapping the selected chip clears it back to none. Each tap rebuilds the whole row,
            // so only one chip appears selected.
            setOnClickListener { type = if (t == type) "" else t; renderTypes() }
        })
    }

    /** Palette swatches, 10 per row; the selected one gets a ring. */
    private fun renderColors() {
        colorRow.removeAllViews()
        // Swatches are split into rows of ten; for example, 24 colours give rows of 10, 10 and 4.
        for (row in Palette.colors.toList().chunked(10)) {
            colorRow.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                for (color in row) {
                    val dot = FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dpi(32f), dpi(32f))
                        // Only the swatch matching the sheet's current colour gets a ring, drawn
                        // on the 32dp frame around the 20dp dot.
                        background = if (color == this@ProjectSheet.color)
                            roundBg(context, 0, 100f, color, 2f) else null
                        addView(View(context).apply {
                            layoutParams = FrameLayout.LayoutParams(dpi(20f), dpi(20f)).apply {
                                gravity = Gravity.CENTER
                            }
                            background = circleBg(this@ProjectSheet, color)
                        })
                        setOnClickListener {
                            // The sheet's field is named explicitly because the loop variable
                            // `color` shadows it.
                            this@ProjectSheet.color = color
                            renderColors()
                        }
                    }
                    addView(dot)
                }
            })
        }
    }
}
