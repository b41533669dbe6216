package com.dortelin.app.ui.stats

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.ProjectSlice
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Palette
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.circleBg
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.makeChip
import com.dortelin.app.util.percentText
import com.dortelin.app.util.tint
import com.dortelin.app.widget.LabelDonutView

/**
 * 分布卡：某一时段（日 / 周 / 月 / 年）内专注时长按项目、类型或任务的分布。
 * 可向前、向后翻页：不越过当前时段，也不早于最早的专注记录。
 */
class PeriodDistributionCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    enum class Mode { PROJECT, TYPE, TASK }

    private enum class Scale(val label: Int) {
        DAY(R.string.scale_day), WEEK(R.string.scale_week), MONTH(R.string.scale_month), YEAR(R.string.scale_year)
    }

    var cardTitle: String = ""
        set(v) { field = v; tvTitle.text = v }
    var mode: Mode = Mode.PROJECT

    private var scale = Scale.WEEK
    /** Start of the period shown. */
    private var from = periodStart(System.currentTimeMillis())

    private val tvTitle = TextView(context).apply { setTextAppearance(R.style.T_CardTitle) }
    private val scaleRow = LinearLayout(context)
    private val btnPrev = navButton(R.drawable.ic_back) { step(-1) }
    private val btnNext = navButton(R.drawable.ic_chevron_right) { step(1) }
    private val tvPeriod = TextView(context).apply {
        textSize = 13f
        gravity = Gravity.CENTER
        setTextColor(col(R.color.text_secondary))
    }
    private val donut = LabelDonutView(context)
    private val legend = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        background = ContextCompat.getDrawable(context, R.drawable.bg_card)
        setPadding(dpi(16f), dpi(14f), dpi(16f), dpi(14f))
        addView(tvTitle)
        addView(scaleRow, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpi(10f) })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(btnPrev)
            addView(tvPeriod, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(btnNext)
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dpi(8f) })
        addView(donut, LayoutParams(MATCH_PARENT, dpi(220f)))
        addView(legend, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        renderScales()
    }

    /** 按当前刻度与时段重新取数并刷新。 */
    fun refresh() {
        val to = periodStart(from, 1)
        val slices: List<ProjectSlice> = when (mode) {
            Mode.PROJECT -> Store.distribution(from, to)
            Mode.TYPE -> Store.typeSlices(from, to, Prefs.projectTypes)
            Mode.TASK -> Store.taskSlices(from, to)
        }
        tvPeriod.text = when (scale) {
            Scale.DAY -> Dates.dateWithWeek(from)
            Scale.WEEK -> context.getString(R.string.period_week_range, Dates.md(from), Dates.md(Dates.addDays(to, -1)))
            Scale.MONTH -> context.getString(R.string.period_month, Dates.yearOf(from), Dates.monthOf(from))
            Scale.YEAR -> context.getString(R.string.period_year, Dates.yearOf(from))
        }
        // Earlier only while older sessions exist; later only up to the period holding today.
        val earliest = Store.earliestSessionAt()
        setEnabledLook(btnPrev, earliest in 1 until from)
        setEnabledLook(btnNext, to <= System.currentTimeMillis())

        val total = slices.sumOf { it.seconds }
        // Colour -1 marks sessions with no project or an unset type; they take the inbox colour.
        donut.setSlices(slices.map { LabelDonutView.Slice(it.name, it.seconds, if (it.color == -1) Palette.INBOX else it.color) })
        donut.centerText = Dates.durationBrief(total)
        legend.removeAllViews()
        donut.unlabeled.forEach { legend.addView(legendRow(it, total)) }
    }

    private fun step(delta: Int) {
        from = periodStart(from, delta)
        refresh()
    }

    /** Start of the period holding [ms], moved by [delta] periods of the current scale. */
    private fun periodStart(ms: Long, delta: Int = 0): Long = when (scale) {
        Scale.DAY -> Dates.addDays(Dates.dayStart(ms), delta)
        Scale.WEEK -> Dates.addDays(Dates.weekStart(ms), 7 * delta)
        Scale.MONTH -> Dates.addMonths(Dates.monthStart(ms), delta)
        Scale.YEAR -> Dates.addYears(Dates.yearStart(ms), delta)
    }

    private fun renderScales() {
        scaleRow.removeAllViews()
        Scale.values().forEach { s ->
            scaleRow.addView(context.makeChip(context.getString(s.label), s == scale).apply {
                setOnClickListener {
                    // The new scale shows its period holding the one on screen.
                    scale = s
                    from = periodStart(from)
                    renderScales()
                    refresh()
                }
            })
        }
    }

    private fun navButton(icon: Int, onClick: () -> Unit) = ImageView(context).apply {
        setImageResource(icon)
        tint(col(R.color.text_secondary))
        setPadding(dpi(8f), dpi(8f), dpi(8f), dpi(8f))
        layoutParams = LayoutParams(dpi(36f), dpi(36f))
        setOnClickListener { onClick() }
    }

    private fun setEnabledLook(v: View, enabled: Boolean) {
        v.isEnabled = enabled
        v.alpha = if (enabled) 1f else 0.3f
    }

    private fun legendRow(s: LabelDonutView.Slice, total: Int) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dpi(4f), 0, dpi(4f))
        addView(View(context).apply { background = circleBg(s.color) }, LayoutParams(dpi(8f), dpi(8f)))
        addView(TextView(context).apply {
            text = s.name
            textSize = 13f
            maxLines = 1
            setTextColor(col(R.color.text))
        }, LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dpi(8f) })
        addView(TextView(context).apply {
            text = context.getString(R.string.legend_meta, Dates.duration(s.seconds), percentText(s.seconds, total))
            textSize = 12f
            setTextColor(col(R.color.text_tertiary))
        })
    }
}
