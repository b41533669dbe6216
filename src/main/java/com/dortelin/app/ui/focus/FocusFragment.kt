/*
 * Runs the timer screen. It reads the shared TimerCore state on every render and turns taps, dial
 * drags and sideways swipes into TimerCore calls. render() is the one place that redraws the
 * screen. Click handlers, the TimerCore listener registered in onResume, lifecycle callbacks and
 * the 250 ms ticker all call it, and it schedules the next tick itself through syncTicker, so
 * ticking stops once the timer stops or the page is hidden. Task-card lookups are cached by task
 * id; setting cachedTaskId to Long.MIN_VALUE forces the next render to fetch them again.
 */
package com.dortelin.app.ui.focus

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.Project
import com.dortelin.app.model.Task
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.ui.SheetDialog
import com.dortelin.app.ui.tasks.TaskSheet
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Palette
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.circleBg
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.roundBg
import com.dortelin.app.util.tint
import com.dortelin.app.util.visible
import com.dortelin.app.widget.RingView
import kotlin.math.abs

/**
 * 计时页（主页）。
 *
 * 倒计时模式：刻度盘展示当前轮，未计时时可上下拖刻度修改时长，下方分段切换
 *   专注 / 休息。
 * 正计时模式：主按钮「开始计时 / 暂停」，右侧「结束计时」直接结束本次计时。
 *
 * 左右滑动盘面在倒计时 / 正计时之间切换。
 */
class FocusFragment : Fragment(R.layout.fragment_focus) {

    /**
     * All lateinit views are bound in onViewCreated, so touching any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ring: RingView
    private lateinit var tvTime: TextView
    private lateinit var tvModeLabel: TextView
    private lateinit var dots: LinearLayout
    private lateinit var pageDots: LinearLayout
    private lateinit var dialWrap: View
    private lateinit var modeSwitch: View
    private lateinit var btnMain: TextView
    private lateinit var btnReset: ImageView
    private lateinit var btnFinish: ImageView
    private lateinit var tvTask: TextView
    private lateinit var tvTaskMeta: TextView
    private lateinit var tvTaskAction: TextView
    private lateinit var taskDot: View
    private lateinit var taskCard: View
    private lateinit var segFocus: TextView
    private lateinit var segBreak: TextView

    /**
     * Tracks whether applyKeepScreen last added FLAG_KEEP_SCREEN_ON, so repeated renders with the
     * same answer leave the window alone.
     */
    private var keepScreen = false
    /**
     * Main-looper handler, so the ticker's TimerCore.tick() and render() always run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // —— 触摸手势状态：0=未决 1=拖时长 2=滑切模式 3=忽略 ——
    private var touchMode = 0
    /**
     * Pointer position at ACTION_DOWN; the MOVE and UP offsets are measured from here, not from
     * the previous event.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Duration captured at ACTION_DOWN. Each MOVE adds its whole offset to this base, so
     * truncation never builds up across events.
     */
    private var dragStartMinutes = 25
    /**
     * Set only once a drag has actually changed the duration. render() then shows duration/60 on
     * the ring, and ACTION_UP uses it to decide whether to persist.
     */
    private var dragging = false
    /**
     * Placeholder until onViewCreated replaces it with the system scaledTouchSlop.
     */
    private var slop = 12

    /** 计时器变更回调：视图仍在时重渲染 */
    private val onTimerChanged: () -> Unit = { if (isAdded && view != null) render() }

    // —— 任务卡缓存：taskId 不变时不重复查询 ——
    private var cachedTaskId = Long.MIN_VALUE
    /**
     * Null both when no task is selected (taskId <= 0) and when Store.task finds nothing for the
     * id.
     */
    private var cachedTask: Task? = null
    private var cachedProject: Project? = null

    /**
     * Each run advances TimerCore only while it is running, then renders. render() ends in
     * syncTicker, which posts this Runnable again, so the loop ends by itself once running turns
     * false.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (TimerCore.running) TimerCore.tick()
            render()
        }
    }

    // 通知权限请求启动器，在 Fragment 创建时注册
    private val notifPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    /**
     * Binds the views, wires every handler and does a first render. Runs again each time the view
     * is recreated, which rebuilds all bindings.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ring = view.findViewById(R.id.ring)
        tvTime = view.findViewById(R.id.tvTime)
        tvModeLabel = view.findViewById(R.id.tvModeLabel)
        dots = view.findViewById(R.id.dots)
        pageDots = view.findViewById(R.id.pageDots)
        dialWrap = view.findViewById(R.id.dialWrap)
        modeSwitch = view.findViewById(R.id.modeSwitch)
        btnMain = view.findViewById(R.id.btnMain)
        btnReset = view.findViewById(R.id.btnReset)
        btnFinish = view.findViewById(R.id.btnFinish)
        tvTask = view.findViewById(R.id.tvTask)
        tvTaskMeta = view.findViewById(R.id.tvTaskMeta)
        tvTaskAction = view.findViewById(R.id.tvTaskAction)
        taskDot = view.findViewById(R.id.taskDot)
        taskCard = view.findViewById(R.id.taskCard)
        segFocus = view.findViewById(R.id.segFocus)
        segBreak = view.findViewById(R.id.segBreak)

        // Movement under this distance counts as a tap, not a drag or swipe, in handleDialTouch.
        slop = ViewConfiguration.get(requireContext()).scaledTouchSlop

        tint(btnReset, col(R.color.text_secondary))
        tint(btnFinish, col(R.color.text_secondary))

        // In break modes the button toggles between endBreak and start. In focus mode a running
        // timer opens the pause sheet, so pausing happens only when that sheet is confirmed. The
        // notification-permission prompt is raised just before any timer starts.
        btnMain.setOnClickListener {
            if (TimerCore.mode != TimerCore.MODE_FOCUS) {
                if (TimerCore.running) TimerCore.endBreak() else {
                    requestNotifPermissionIfNeeded()
                    TimerCore.start()
                }
                // The break branch returns early, so it needs its own render.
                render()
                return@setOnClickListener
            }
            if (TimerCore.running) {
                showPauseSheet()
            } else {
                requestNotifPermissionIfNeeded()
                // Positive elapsed time means a paused session that continues; zero means a fresh
                // start.
                if (TimerCore.elapsedNow() > 0L) TimerCore.resume() else TimerCore.start()
                render()
            }
        }
        // Reset is followed by a render because nothing else redraws the screen here.
        btnReset.setOnClickListener { TimerCore.reset(); render() }
        btnFinish.setOnClickListener {
            // Count-up ends at once; a countdown first asks for a reason through the finish sheet.
            if (TimerCore.countUp) endCountUp() else showFinishSheet()
        }
        taskCard.setOnClickListener { pickTask() }
        // Mode changes are ignored while running; applySegments also disables both segments then.
        segFocus.setOnClickListener { if (!TimerCore.running) { TimerCore.setMode(TimerCore.MODE_FOCUS); render() } }
        segBreak.setOnClickListener {
            if (!TimerCore.running) {
                // every is kept at least 2, so the modulo never divides by 0 or 1. With every = 4,
                // round 8 picks the long break, while round 0 or 5 picks the short one.
                val every = Prefs.longBreakEvery.coerceAtLeast(2)
                val isLong = TimerCore.round > 0 && TimerCore.round % every == 0
                TimerCore.setMode(if (isLong) TimerCore.MODE_LONG else TimerCore.MODE_SHORT)
                render()
            }
        }
        // The two page dots are created once here; renderPageDots only restyles them.
        buildPageDots()

        // 刻度盘手势：上下拖改时长，左右滑切模式
        dialWrap.setOnTouchListener { _, ev -> handleDialTouch(ev) }

        render()
    }

    /**
     * addListener here pairs with removeListener in onPause, so timer callbacks reach this page
     * only while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        cachedTaskId = Long.MIN_VALUE           // 回到前台强制刷新任务卡，防陈腐
        TimerCore.addListener(onTimerChanged)   // 计时器变化时本页立即刷新
        render()
    }

    override fun onPause() {
        super.onPause()
        TimerCore.removeListener(onTimerChanged)
        // Stops the tick loop and drops keep-screen while in the background; the render in
        // onResume restores both.
        handler.removeCallbacks(ticker)
        applyKeepScreen(false)
    }

    /**
     * Covers hide/show, which does not pass through onPause. Hiding stops ticking and keep-screen.
     * Showing clears the task cache and renders, and that render restarts the ticker because
     * syncTicker checks isHidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            handler.removeCallbacks(ticker); applyKeepScreen(false)
        } else {
            cachedTaskId = Long.MIN_VALUE
            render()
        }
    }

    /** 外部数据变更后强制下次重渲染时重新拉取任务卡缓存。 */
    fun reloadTask() {
        // Clearing the id makes renderTask reload the task and project even when the selected id
        // is unchanged.
        cachedTaskId = Long.MIN_VALUE
        // Callable while no view exists; then only the cache is cleared and the next render picks
        // it up.
        if (view != null) render()
    }

    /**
     * Creates exactly two dots; renderPageDots treats index 0 as countdown and index 1 as
     * count-up.
     */
    private fun buildPageDots() {
        pageDots.removeAllViews()
        repeat(2) {
            val d = View(requireContext())
            val lp = LinearLayout.LayoutParams(dpi(6f), dpi(6f))
            lp.marginStart = dpi(3f); lp.marginEnd = dpi(3f)
            d.layoutParams = lp
            pageDots.addView(d)
        }
    }

    /**
     * Redraws everything from TimerCore and ends by scheduling the next tick. It returns at once
     * when there is no view, since the bound views would then be stale.
     */
    internal fun render() {
        if (view == null) return
        // ms feeds both the clock text and the choice between the resume and start labels below.
        val ms = TimerCore.displayNow()
        val total = TimerCore.totalMs
        val isFocus = TimerCore.mode == TimerCore.MODE_FOCUS
        val accent = col(if (isFocus) R.color.brand else R.color.rest)

        tvTime.text = Dates.clock(ms)
        ring.ringColor = accent
        ring.trackColor = col(R.color.ring_track)

        // While dragging, the ring shows the picked duration against a 60-minute scale: 45 min
        // gives 0.75, and anything of 60 min or more fills the ring.
        val progress = when {
            dragging -> (TimerCore.durationMinutes() / 60f).coerceIn(0f, 1f)
            else -> TimerCore.progress()
        }
        ring.progress = progress

        tvModeLabel.text = getString(if (TimerCore.countUp) R.string.count_up else R.string.count_down)

        // INVISIBLE rather than GONE keeps the side buttons' space in break modes.
        btnReset.visibility = if (isFocus) View.VISIBLE else View.INVISIBLE
        btnFinish.visibility = if (isFocus) View.VISIBLE else View.INVISIBLE
        taskCard.visible(isFocus)
        dots.visibility = View.VISIBLE
        val upFinish = isFocus && TimerCore.countUp
        // The tag caches the last upFinish value, so the icon, tint and description are swapped
        // only on change. The initial null tag never equals a Boolean, so the first render always
        // sets them.
        if (btnFinish.tag != upFinish) {
            btnFinish.tag = upFinish
            btnFinish.setImageResource(if (upFinish) R.drawable.ic_end else R.drawable.ic_finish)
            tint(btnFinish, col(R.color.text_secondary))
            btnFinish.contentDescription = getString(if (upFinish) R.string.end_timing else R.string.finish)
        }

        // Branch order matters: break modes first, then running, then count-up. For a countdown,
        // ms below totalMs means a partly used round, so totalMs 1,500,000 with ms 900,000 shows
        // resume, while ms equal to totalMs shows start.
        btnMain.text = when {
            !isFocus -> getString(if (TimerCore.running) R.string.end_break else R.string.start_break)
            TimerCore.running -> getString(R.string.pause)
            TimerCore.countUp ->
                getString(if (ms > 0L) R.string.resume else R.string.start_timing)
            ms < total -> getString(R.string.resume)
            else -> getString(R.string.start)
        }
        // The tag caches the accent colour, so the rounded background is rebuilt only when
        // switching between focus and break colours.
        if (btnMain.tag != accent) {
            btnMain.tag = accent
            btnMain.background = roundBg(requireContext(), accent, 100f)
        }

        applySegments(isFocus)
        renderPageDots()
        renderDots(accent)
        renderTask()
        // Keep-screen is held only while a timer runs and the preference allows it.
        applyKeepScreen(TimerCore.running && Prefs.keepScreenOn)

        // Scheduling comes last, so the next tick follows this render's state.
        syncTicker()
    }

    /**
     * Removing before posting keeps at most one pending tick however often render() runs. No new
     * tick is posted while stopped, hidden or without a view.
     */
    private fun syncTicker() {
        handler.removeCallbacks(ticker)
        if (TimerCore.running && !isHidden && view != null) handler.postDelayed(ticker, 250)
    }

    /** 可复用原因弹层：confirmRes 为按钮文案，onConfirm 接收输入的原因后收尾。 */
    private fun reasonSheet(
        titleRes: Int, hintRes: Int, inputHintRes: Int, confirmRes: Int,
        onConfirm: (raw: String) -> Unit
    ) {
        // Shared by the pause and finish flows. The sheet returns the trimmed reason to onConfirm,
        // dismisses and re-renders.
        val ctx = requireContext()
        val sheet = SheetDialog(ctx)
        val v = layoutInflater.inflate(R.layout.sheet_finish_reason, null)
        v.findViewById<TextView>(R.id.tvReasonTitle).setText(titleRes)
        v.findViewById<TextView>(R.id.tvReasonHint).setText(hintRes)
        val et = v.findViewById<EditText>(R.id.etFinishReason)
        et.setHint(inputHintRes)
        val btn = v.findViewById<TextView>(R.id.btnFinishNow)
        btn.setText(confirmRes)
        btn.setOnClickListener {
            // A null or blank field reaches onConfirm as the empty string; the 【 and 】 characters
            // are stripped from the text.
            val raw = et.text?.toString()?.trim().orEmpty()
                .replace("【", "").replace("】", "")
            onConfirm(raw)
            // Dismiss, then render, so the screen shows whatever state onConfirm left in
            // TimerCore.
            sheet.dismiss()
            render()
        }
        sheet.fitOnIme(v)
        et.requestFocus()
        sheet.show()
        // Focus is requested again after the sheet is shown. The keyboard call is wrapped in
        // runCatching, and the isAdded check skips it if the fragment detached before the post
        // ran.
        et.post {
            if (!isAdded) return@post
            et.requestFocus()
            runCatching {
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Only for focus mode with time already elapsed; otherwise it shows a toast and returns. The
     * activity refresh and the saved toast happen only when finishEarly returns a result tied to a
     * positive task id.
     */
    private fun showFinishSheet() {
        if (TimerCore.mode != TimerCore.MODE_FOCUS) return
        if (TimerCore.elapsedNow() <= 0L) {
            Toast.makeText(requireContext(), R.string.finish_need_start, Toast.LENGTH_SHORT).show()
            return
        }
        reasonSheet(R.string.finish_reason_title, R.string.finish_reason_hint,
            R.string.finish_reason_input_hint, R.string.finish_now) { raw ->
            val done = TimerCore.finishEarly(raw)
            if (done != null && done.taskId > 0L) {
                (activity as? MainActivity)?.refreshAll()
                Toast.makeText(requireContext(), R.string.finish_saved, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same guards as showFinishSheet but with no reason sheet. stopEarly runs at once and the
     * activity is always refreshed.
     */
    private fun endCountUp() {
        if (TimerCore.mode != TimerCore.MODE_FOCUS) return
        if (TimerCore.elapsedNow() <= 0L) {
            Toast.makeText(requireContext(), R.string.finish_need_start, Toast.LENGTH_SHORT).show()
            return
        }
        TimerCore.stopEarly()
        (activity as? MainActivity)?.refreshAll()
        render()
    }

    /**
     * The pause runs only when the sheet's button is tapped, and it runs even with an empty
     * reason. The saved toast appears only when a reason was entered.
     */
    private fun showPauseSheet() {
        reasonSheet(R.string.pause_reason_title, R.string.pause_reason_hint,
            R.string.pause_reason_input_hint, R.string.pause_now) { raw ->
            TimerCore.pause(raw)
            if (raw.isNotEmpty()) {
                Toast.makeText(requireContext(), R.string.pause_saved, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The active page dot is a 16 dp pill in the brand colour; the other is a 6 dp dot in the
     * track colour.
     */
    private fun renderPageDots() {
        val active = if (TimerCore.countUp) 1 else 0
        val brand = col(R.color.brand)
        val track = col(R.color.ring_track)
        for (i in 0 until pageDots.childCount) {
            val d = pageDots.getChildAt(i)
            val lp = d.layoutParams as LinearLayout.LayoutParams
            lp.width = dpi(if (i == active) 16f else 6f)
            d.layoutParams = lp
            d.background = roundBg(requireContext(), if (i == active) brand else track, 100f)
        }
    }

    /**
     * The selected segment gets the "on" background, the title colour and bold text; the other is
     * plain, dimmed and at 0.9 alpha.
     */
    private fun applySegments(isFocus: Boolean) {
        val accent = col(R.color.title)
        val dim = col(R.color.text_secondary)
        fun seg(v: TextView, on: Boolean) {
            v.background = if (on) ContextCompat.getDrawable(requireContext(), R.drawable.bg_segment_on) else null
            v.setTextColor(if (on) accent else dim)
            v.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            v.alpha = if (on) 1f else 0.9f
        }
        seg(segFocus, isFocus); seg(segBreak, !isFocus)
        // Disabling both segments while running matches the running guards in their click
        // handlers.
        segFocus.isEnabled = !TimerCore.running; segBreak.isEnabled = !TimerCore.running
    }

    /**
     * The dot row is rebuilt only when longBreakEvery changes. With every = 4, rounds 0, 3, 4 and
     * 5 fill 0, 3, 4 and 1 dots; a positive multiple shows the row full instead of empty.
     */
    private fun renderDots(accent: Int) {
        val every = Prefs.longBreakEvery.coerceAtLeast(2)
        if (dots.childCount != every) {
            dots.removeAllViews()
            repeat(every) {
                val d = View(requireContext())
                val lp = LinearLayout.LayoutParams(dpi(7f), dpi(7f))
                lp.marginStart = dpi(4f); lp.marginEnd = dpi(4f)
                d.layoutParams = lp
                d.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                dots.addView(d)
            }
        }
        val filled = if (TimerCore.round > 0 && TimerCore.round % every == 0) every else TimerCore.round % every
        for (i in 0 until every) {
            dots.getChildAt(i).background = circleBg(if (i < filled) accent else col(R.color.ring_track))
        }
    }

    /** 任务卡渲染：taskId 变化才重新拉取任务与项目。 */
    private fun renderTask() {
        // The store is queried only when the timer's task id differs from the cached id, or after
        // the cache has been cleared with Long.MIN_VALUE.
        if (TimerCore.taskId != cachedTaskId) {
            cachedTaskId = TimerCore.taskId
            cachedTask = if (TimerCore.taskId > 0) Store.task(TimerCore.taskId) else null
            cachedProject = cachedTask?.let { Store.project(it.projectId) }
        }
        val t = cachedTask
        // 专注计时中任务卡不可点
        val timingLocked = TimerCore.running && TimerCore.mode == TimerCore.MODE_FOCUS && t != null
        // Turning off clickability blocks the picker while a focus run has a task, even though the
        // click listener stays attached.
        taskCard.isClickable = !timingLocked
        // No-task state: the dot is hidden and the card invites picking a task.
        if (t == null) {
            taskDot.visible(false); tvTask.text = getString(R.string.no_task); tvTaskMeta.text = getString(R.string.current_task)
            tvTaskAction.text = getString(R.string.pick_task)
            return
        }
        val p = cachedProject
        // Falls back to the inbox colour when the task has no loadable project.
        taskDot.visible(true); taskDot.background = circleBg(p?.color ?: Palette.INBOX)
        tvTask.text = t.title
        // The inbox label stands in for the project name when there is no project.
        tvTaskMeta.text = getString(R.string.task_card_meta, p?.name ?: getString(R.string.inbox), t.focusMinutes, t.donePomodoros)
        tvTaskAction.text = getString(if (timingLocked) R.string.task_focusing else R.string.task_selected)
    }

    // —— 刻度盘 / 滑动手势 ——
    // 左右滑动 → 在标准番茄/正计时间切换；上下拖拽 → 修改标准番茄时长。
    private fun handleDialTouch(ev: MotionEvent): Boolean {
        // Returns true for every event so the dial keeps receiving the whole gesture.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each gesture starts undecided, with no drag, from the current duration.
                downX = ev.x; downY = ev.y
                touchMode = 0; dragging = false
                dragStartMinutes = TimerCore.durationMinutes()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                // The gesture type is fixed once per gesture, on the first move past slop on
                // either axis. Horizontal movement means a swipe (2), vertical on an idle
                // countdown means a duration drag (1), and anything else is swallowed (3).
                if (touchMode == 0 && (abs(dx) > slop || abs(dy) > slop)) {
                    touchMode = when {
                        // 水平主导 → 切模式
                        abs(dx) > abs(dy) -> 2
                        // 未计时的标准番茄 → 拖刻度改时长
                        !TimerCore.running && !TimerCore.countUp -> 1
                        // 正计时 / 计时中竖滑：吃掉手势
                        else -> 3
                    }
                }
                when (touchMode) {
                    1 -> {
                        // Every 9 dp of upward travel adds one minute. At 2x density that is 18
                        // px, so 90 px up from 25 gives 30. toInt truncates partial steps, and the
                        // result is clamped to 5..180.
                        val perMin = dpi(9f).toFloat().coerceAtLeast(1f)
                        val deltaMin = ((downY - ev.y) / perMin).toInt()
                        val next = (dragStartMinutes + deltaMin).coerceIn(TimerCore.MIN_MINUTES, TimerCore.MAX_MINUTES)
                        // Changes are applied without persisting and rendered only when the value
                        // actually moves; the final value is saved on release.
                        if (next != TimerCore.durationMinutes()) {
                            dragging = true
                            TimerCore.setDurationMinutes(next, persist = false)
                            render()
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // UP and CANCEL both persist the dragged duration, so an interrupted drag still
                // keeps its last value.
                if (touchMode == 1 && dragging) {
                    dragging = false
                    TimerCore.setDurationMinutes(TimerCore.durationMinutes(), persist = true)
                    render()
                } else if (touchMode == 2) {
                    val dx = ev.x - downX
                    if (abs(dx) > dpi(44f)) switchPage(dx < 0f)
                }
                // Cleared so a stray MOVE without a new DOWN starts undecided.
                touchMode = 0
                return true
            }
        }
        return true
    }

    /**
     * Refuses with a toast while running; switching to the page already shown does nothing.
     */
    private fun switchPage(toCountUp: Boolean) {
        if (TimerCore.running) {
            Toast.makeText(requireContext(), R.string.timer_busy, Toast.LENGTH_SHORT).show(); return
        }
        if (TimerCore.countUp == toCountUp) return
        TimerCore.setCountUp(toCountUp)
        render()
    }

    /**
     * Context and activity are captured before the sheet opens because its callback may run after
     * detachment. A positive id is selected as a countdown task using its focus minutes.
     */
    private fun createTaskAndSelect(projectId: Long) {
        val ctx = context ?: return
        val host = activity
        TaskSheet(ctx, null, projectId) { newId ->
            if (newId > 0) {
                val t = Store.task(newId)
                if (t != null) {
                    TimerCore.setCountUp(false)
                    TimerCore.setTask(t.id, t.projectId, t.focusMinutes)
                    Toast.makeText(ctx, R.string.task_created, Toast.LENGTH_SHORT).show()
                }
                // The cache is cleared even when Store.task returned null, so the card reloads
                // anyway.
                cachedTaskId = Long.MIN_VALUE
                (host as? MainActivity)?.refreshAll()
            }
            // 回调时视图可能已销毁
            if (view != null) render()
        }.show()
    }

    /**
     * Both picker steps reuse one sheet and list; showProjects and showTasks swap its content in
     * place.
     */
    private fun pickTask() {
        val ctx = requireContext()
        val sheet = SheetDialog(ctx)
        val v = layoutInflater.inflate(R.layout.sheet_pick_task, null)
        val title = v.findViewById<TextView>(R.id.pickTitle)
        val step = v.findViewById<TextView>(R.id.pickStep)
        val titleBox = v.findViewById<LinearLayout>(R.id.pickTitleBox)
        v.findViewById<TextView>(R.id.pickHint).visibility = View.GONE
        val back = v.findViewById<ImageView>(R.id.pickBack)
        val close = v.findViewById<ImageView>(R.id.pickClose)
        val create = v.findViewById<TextView>(R.id.pickClear)
        val list = v.findViewById<LinearLayout>(R.id.pickList)
        val scroll = v.findViewById<android.widget.ScrollView>(R.id.pickScroll)

        // One-element array used as a mutable cell shared by the lambdas; showTasks stores the
        // chosen project so the create button knows it.
        val pickedProjectIdRef = LongArray(1)
        back.setOnClickListener {
            showProjects(title, step, titleBox, back, create, list, scroll, pickedProjectIdRef, ctx, sheet)
        }
        close.setOnClickListener { sheet.dismiss() }
        create.text = getString(R.string.create_now)
        create.setTextColor(col(R.color.brand))
        // The create button is visible only in step 2, so the cell already holds the project
        // picked there.
        create.setOnClickListener {
            sheet.dismiss()
            createTaskAndSelect(pickedProjectIdRef[0])
        }
        sheet.setContentView(v)
        // The picker always opens at step 1, the project list.
        showProjects(title, step, titleBox, back, create, list, scroll, pickedProjectIdRef, ctx, sheet)
        sheet.show()
    }

    /**
     * Step 1: hides back and create, lists projects, and marks the current task's project. With no
     * task selected, -1L is used for the comparison. Tapping a row opens step 2 for that project.
     */
    private fun showProjects(
        title: TextView, step: TextView, titleBox: LinearLayout, back: ImageView,
        create: TextView, list: LinearLayout, scroll: android.widget.ScrollView,
        pickedProjectIdRef: LongArray, ctx: Context, sheet: SheetDialog
    ) {
        title.text = getString(R.string.pick_project)
        step.text = getString(R.string.pick_step, 1)
        (titleBox.layoutParams as LinearLayout.LayoutParams).marginStart = 0
        back.visibility = View.GONE; create.visibility = View.GONE
        list.removeAllViews()
        val currentProjectId = if (TimerCore.taskId > 0) TimerCore.projectId else -1L
        Store.projects().forEach { p ->
            pickAddRow(
                list = list, ctx = ctx, title = p.name,
                meta = getString(R.string.pick_project_meta, p.totalTasks),
                color = p.color, current = p.id == currentProjectId, noDot = true
            ) { showTasks(title, step, titleBox, back, create, list, scroll, pickedProjectIdRef, p.id, ctx, sheet) }
        }
        // Scrolls back to the top after the list content is replaced.
        scroll.scrollTo(0, 0)
    }

    /**
     * Step 2: records the project for the create button and titles the sheet with the project name
     * or inbox. A centred placeholder is added when the project has no tasks.
     */
    private fun showTasks(
        title: TextView, step: TextView, titleBox: LinearLayout, back: ImageView,
        create: TextView, list: LinearLayout, scroll: android.widget.ScrollView,
        pickedProjectIdRef: LongArray, projectId: Long, ctx: Context, sheet: SheetDialog
    ) {
        pickedProjectIdRef[0] = projectId
        val p = Store.project(projectId)
        title.text = p?.name ?: getString(R.string.inbox)
        step.text = getString(R.string.pick_step, 2)
        (titleBox.layoutParams as LinearLayout.LayoutParams).marginStart = dpi(10f)
        back.visibility = View.VISIBLE; create.visibility = View.VISIBLE
        list.removeAllViews()
        val tasks = Store.projectTasks(projectId)
        if (tasks.isEmpty()) {
            list.addView(TextView(ctx).apply {
                text = getString(R.string.pick_task_empty); gravity = Gravity.CENTER
                setPadding(dpi(12f), dpi(28f), dpi(12f), dpi(28f)); textSize = 13f
                setTextColor(col(R.color.text_tertiary))
            })
        }
        tasks.forEach { t ->
            pickAddRow(
                list = list, ctx = ctx, title = t.title,
                meta = getString(R.string.value_minutes, t.focusMinutes),
                color = p?.color, current = t.id == TimerCore.taskId, noDot = false
            ) {
                // Picking a task switches to countdown and loads the task with its focus minutes
                // as the duration.
                TimerCore.setCountUp(false)
                TimerCore.setTask(t.id, t.projectId, t.focusMinutes)
                sheet.dismiss(); render()
            }
        }
        scroll.scrollTo(0, 0)
    }

    /**
     * Builds one picker row. The colour dot shows only when noDot is false and a colour exists,
     * and the 12 dp text indent follows the same rule. The mark flags the current project or task.
     */
    private fun pickAddRow(
        list: LinearLayout, ctx: Context, title: String, meta: String,
        color: Int?, current: Boolean, noDot: Boolean, onClick: () -> Unit
    ) {
        val row = layoutInflater.inflate(R.layout.item_pick_row, list, false)
        val dot = row.findViewById<View>(R.id.rowDot)
        dot.visible(!noDot && color != null)
        if (color != null) dot.background = ctx.circleBg(color)
        val info = row.findViewById<View>(R.id.rowInfo)
        (info.layoutParams as LinearLayout.LayoutParams).marginStart = if (noDot || color == null) 0 else dpi(12f)
        row.findViewById<TextView>(R.id.rowTitle).text = title
        row.findViewById<TextView>(R.id.rowMeta).text = meta
        row.findViewById<View>(R.id.rowMark).visible(current)
        row.setOnClickListener { onClick() }
        row.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dpi(8f) }
        list.addView(row)
    }

    /**
     * A no-op when the flag already matches. requireActivity throws if called while detached.
     */
    private fun applyKeepScreen(on: Boolean) {
        if (keepScreen == on) return
        keepScreen = on
        val w = requireActivity().window
        if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** 启动器在创建时注册，这里只负责按需触发系统权限弹窗。 */
    private fun requestNotifPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices return
        // here.
        if (Build.VERSION.SDK_INT < 33) return
        val ctx = context ?: return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The launcher's result callback is empty, so the timer proceeds the same whether or
            // not permission is granted.
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

}
