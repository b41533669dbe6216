/*
 * Shows a list of Row values as task rows and footer rows, picking the holder and layout by the
 * row's type. DiffUtil matches task rows by task id and treats any two footers as the same row.
 * TaskViewHolder.bind builds the title as one spannable string: the task title, then a pin icon, a
 * priority badge and a colored star run. It also sets the checkbox, the meta line, the note and
 * the play button. Each click listener is set again on every bind, so it passes the row's current
 * task to onEdit, onToggle or onStart.
 */
package com.dortelin.app.ui.tasks

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.dortelin.app.R
import com.dortelin.app.model.Task
import com.dortelin.app.model.Repeat
import com.dortelin.app.util.Dates
import com.dortelin.app.util.circleBg
import com.dortelin.app.util.col
import com.dortelin.app.util.roundBg
import com.dortelin.app.util.tint
import com.dortelin.app.util.visible

/** Mixed-row list adapter: task rows plus a tappable footer row. */
class TaskAdapter(
    private val onEdit: (Task) -> Unit,
    private val onToggle: (Task) -> Unit,
    private val onStart: (Task) -> Unit,
    private val onFooterClick: () -> Unit
) : ListAdapter<TaskAdapter.Row, RecyclerView.ViewHolder>(Diff) {

    /**
     * Item is a data class, so areContentsTheSame compares all five properties; the task part uses
     * Task's own equals.
     */
    sealed class Row {
        data class Item(
            val task: Task,
            val projectName: String,
            val projectColor: Int,
            val overdue: Boolean,
            val doneRange: String? = null
        ) : Row()

        data class Footer(val text: String) : Row()
    }

    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is Row.Footer) TYPE_FOOTER else TYPE_TASK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The viewType chosen here must match the row at bind time, because onBindViewHolder casts
        // the holder without a check.
        return if (viewType == TYPE_FOOTER)
            FooterViewHolder(inflater.inflate(R.layout.item_footer, parent, false))
        else TaskViewHolder(inflater.inflate(R.layout.item_task, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is Row.Item -> (holder as TaskViewHolder).bind(row)
            is Row.Footer -> (holder as FooterViewHolder).bind(row)
        }
    }

    /**
     * One space is covered by an IconGapSpan and appended before each inline icon.
     */
    private fun appendIconGap(title: SpannableStringBuilder) {
        title.append(" ")
        title.setSpan(IconGapSpan(), title.length - 1, title.length, 0)
    }

    /**
     * Each icon adds two characters: the gap space, then a space that the given span replaces.
     */
    private fun appendIconSpan(title: SpannableStringBuilder, span: Any) {
        appendIconGap(title)
        title.append(" ")
        title.setSpan(span, title.length - 1, title.length, 0)
    }

    private inner class TaskViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        private val tvMeta: TextView = v.findViewById(R.id.tvMeta)
        private val tvNote: TextView = v.findViewById(R.id.tvNote)
        private val checkCircle: View = v.findViewById(R.id.checkCircle)
        private val checkMark: ImageView = v.findViewById(R.id.checkMark)
        private val checkWrap: View = v.findViewById(R.id.checkWrap)
        private val btnPlay: ImageView = v.findViewById(R.id.btnPlay)

        fun bind(row: Row.Item) {
            val task = row.task
            val ctx = itemView.context

            val title = SpannableStringBuilder(task.title)
            // Icons are sized to 85% of the title text size in pixels; a 20px title gives 17px
            // icons.
            val iconPx = tvTitle.textSize * 0.85f

            // Local shorthand that always appends to this bind's title builder.
            fun appendIcon(span: Any) = appendIconSpan(title, span)

            // Pin icon only for undone tasks with repeat type 4.
            if (task.repeatType == Repeat.ANYTIME && !task.done) {
                appendIcon(PinIconSpan(col(ctx, R.color.brand), iconPx))
            }

            // Priority badge: a digit in a ring, colored by priority.
            run {
                // Priority 2 shows "3" and 1 shows "2"; 0 and any other value show "1".
                val (digit, colorRes) = when (task.priority) {
                    2 -> "3" to R.color.urgent_high
                    1 -> "2" to R.color.urgent_mid
                    else -> "1" to R.color.urgent_low
                }
                appendIcon(PriorityBadgeSpan(col(ctx, colorRes), iconPx, digit))
            }

            // Urgency shown as one to three stars after the title.
            val starCount = when (task.urgency) {
                2 -> 3
                1 -> 2
                else -> 1
            }
            // Urgency 2 gives " ★★★" and 1 gives " ★★"; any other value gives " ★".
            val badge = " " + "★".repeat(starCount)
            val badgeColorRes = when (task.urgency) {
                2 -> R.color.urgent_high
                1 -> R.color.urgent_mid
                else -> R.color.urgent_low
            }
            // append returns the builder, so its length minus the badge length is where the badge
            // starts. For "Buy milk" (8) plus two icons (4) and " ★★" (3), the start is 12 and the
            // end is 15; the spans also cover the leading space.
            val badgeStart = title.append(badge).length - badge.length
            val badgeEnd = title.length
            title.setSpan(ForegroundColorSpan(col(ctx, badgeColorRes)), badgeStart, badgeEnd, 0)
            title.setSpan(RelativeSizeSpan(0.95f), badgeStart, badgeEnd, 0)

            if (task.done) {
                // The strike covers only the original title characters, never the icons or stars
                // after them.
                title.setSpan(MidStrikeSpan(), 0, task.title.length, 0)
            }
            tvTitle.text = title
            // Done tasks are struck through by MidStrikeSpan, so the paint flag stays off.
            tvTitle.paintFlags = tvTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            // Color and typeface are set on every bind, so a recycled view keeps nothing from its
            // previous task; bold is used only for undone tasks with priority of at least 2.
            tvTitle.setTextColor(col(ctx, if (task.done) R.color.text_tertiary else R.color.text))
            tvTitle.typeface =
                if (task.priority >= 2 && !task.done) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

            // Checkbox
            if (task.done) {
                checkCircle.background = circleBg(ctx, col(ctx, R.color.brand))
                visible(checkMark, true)
                tint(checkMark, col(ctx, R.color.on_brand))
            } else {
                // An undone task gets a transparent fill with a field_stroke outline, and the
                // check mark is hidden.
                checkCircle.background = roundBg(
                    ctx, Color.TRANSPARENT, 100f,
                    col(ctx, R.color.field_stroke), 1.5f
                )
                visible(checkMark, false)
            }

            tvMeta.text = buildMeta(row)
            // The brand color marks overdue tasks, but only while they are undone.
            tvMeta.setTextColor(
                col(ctx, if (row.overdue && !task.done) R.color.brand else R.color.text_tertiary)
            )

            tvNote.text = task.note
            // A blank or whitespace-only note hides the note view.
            visible(tvNote, task.note.isNotBlank())

            // Play button hidden when done
            visible(btnPlay, !task.done)
            tint(btnPlay, col(ctx, R.color.brand))

            checkWrap.setOnClickListener { onToggle(task) }
            itemView.setOnClickListener { onEdit(task) }
            btnPlay.setOnClickListener { onStart(task) }
        }

        /**
         * Done tasks show the project and, if present, doneRange. Undone tasks show the project,
         * the focus minutes and a due label when due is positive. Overdue tasks wrap the label in
         * task_meta_overdue. Parts are joined with " · ".
         */
        private fun buildMeta(row: Row.Item): String {
            val task = row.task
            val ctx = itemView.context
            val parts = ArrayList<String>(4)
            parts.add(row.projectName)
            if (task.done) {
                row.doneRange?.let { parts.add(it) }
                return parts.joinToString(" · ")
            }
            parts.add(ctx.getString(R.string.minutes_value, task.focusMinutes))
            // A due value of 0 or below adds no due part.
            if (task.due > 0L) {
                val due = Dates.dueLabel(task.due)
                parts.add(if (row.overdue) ctx.getString(R.string.task_meta_overdue, due) else due)
            }
            return parts.joinToString(" · ")
        }
    }

    private inner class FooterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val tv: TextView = v.findViewById(R.id.tvFooter)

        fun bind(row: Row.Footer) {
            tv.text = row.text
            // The listener is set on every bind, so a recycled footer row still calls
            // onFooterClick.
            itemView.setOnClickListener { onFooterClick() }
        }
    }

    private object Diff : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean {
            // Task rows match by id, any two footers match, and a task row never matches a footer.
            return if (oldItem is Row.Item && newItem is Row.Item) {
                oldItem.task.id == newItem.task.id
            } else {
                oldItem is Row.Footer && newItem is Row.Footer
            }
        }

        /**
         * Rows of different types are never equal, so a type change counts as a content change.
         */
        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
    }

    companion object {
        private const val TYPE_TASK = 0
        private const val TYPE_FOOTER = 1
    }
}

/** Stroked ring centered on (cx, cy) that fits within [size]; shared by the inline badge icons. */
internal fun drawBadgeRing(canvas: Canvas, cx: Float, cy: Float, size: Float, ringColor: Int) {
    // A new Paint is built on each call, with a stroke width of one tenth of the icon size.
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ringColor
        style = Paint.Style.STROKE
        strokeWidth = size / 10f
        strokeCap = Paint.Cap.ROUND
    }
    // The radius is cut by half the stroke so the stroke's outer edge reaches size/2: a size of 20
    // gives a stroke of 2 and a radius of 9.
    canvas.drawCircle(cx, cy, size / 2f - ring.strokeWidth / 2f, ring)
}
