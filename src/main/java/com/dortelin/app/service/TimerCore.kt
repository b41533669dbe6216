/*
 * Runs one process-wide timer that either counts down focus, short-break and long-break rounds or
 * counts up with no limit, and writes every state change to Prefs so init can rebuild it after the
 * process dies. UI and service code call the public mutators and tick(); each mutator ends with
 * save() and usually notifyChanged(), after which listeners re-read the public state. A running
 * countdown keeps its deadline as both a wall-clock and an elapsedRealtime timestamp, and arms an
 * AlarmManager broadcast so the round can end without ticks. Finished focus rounds write sessions
 * and completion records to Store, advance round and pick the next break. init must run before
 * anything else because ctx is lateinit.
 */
package com.dortelin.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.FocusFinish
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.util.Dates
import com.dortelin.app.util.Prefs
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/** 计时器核心（单例）：番茄/倒计时逻辑 + 监听器 + 持久化。UI 与服务都调它。 */
object TimerCore {

    /**
     * Mode codes; durationFor maps each one to its configured length.
     */
    const val MODE_FOCUS = 0
    const val MODE_SHORT = 1
    const val MODE_LONG = 2
    /**
     * Bounds applied by setDurationMinutes and used to accept or reject per-task focus lengths.
     */
    const val MIN_MINUTES = 5
    const val MAX_MINUTES = 180

    /**
     * Set only by init; any path touching ctx earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context

    var mode: Int = MODE_FOCUS; private set
    var running: Boolean = false; private set
    /** true=正计时：无上限往上走、不自动结束、不提示；false=番茄倒计时 */
    var countUp: Boolean = false; private set
    var totalMs: Long = 25 * 60_000L; private set
    /** 倒计时模式的剩余毫秒（主要供 UI 显示；running 时以结束时刻现算） */
    var remainingMs: Long = totalMs; private set
    /** 正计时已累计毫秒（running 时另加本段墙钟时长） */
    var accumMs: Long = 0; private set
    /**
     * 0 means no task; every Store write that targets a task is guarded by taskId > 0.
     */
    var taskId: Long = 0L; private set
    var projectId: Long = 0L; private set
    /**
     * Counts finished focus rounds only, and decides when the next break is a long one.
     */
    var round: Int = 0; private set

    /** 结束时刻的墙钟时间戳；机器时不可用时据此算剩余 */
    private var endAt: Long = 0L
    /** 结束时刻的机器时（elapsedRealtime） */
    private var endElapsed: Long = 0L
    /** 待补批注的暂停原因、暂停时刻与对应任务 */
    private var pendingPauseReason: String = ""
    /**
     * 0 means there is no pause to annotate; resume checks for a value > 0.
     */
    private var pendingPauseStartAt: Long = 0L
    private var pendingPauseTaskId: Long = 0L
    /** 本段起点墙钟（正计时=本次 start；番茄=首次 start）。停止时据此存记录 */
    private var startedAt: Long = 0L
    /**
     * Per-task focus length. durationFor uses it only when it is within MIN_MINUTES..MAX_MINUTES,
     * and otherwise falls back to Prefs.focusMinutes.
     */
    private var taskFocusMinutes: Int = 0

    /**
     * 本轮专注批注：恢复时追加暂停批注；专注轮结束时写入任务批注并清空。
     * 随 save() 以 "\n" 分隔存 prefs，进程重建可恢复。
     */
    private val roundNotes = ArrayList<String>()

    /**
     * Copy-on-write iteration lets a listener add or remove listeners while notifyChanged is
     * running.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Duplicates are found by equality, which for lambdas means identity, so the same instance
     * must be passed to removeListener.
     */
    fun addListener(l: () -> Unit) { if (l !in listeners) listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Each listener's exception is swallowed, so one failing listener neither blocks the rest nor
     * aborts the mutator that called notifyChanged.
     */
    private fun notifyChanged() = listeners.forEach { runCatching { it() } }

    /**
     * 倒计时到点广播（DeadlineReceiver）。running 时由 scheduleDeadlineAlarm 置位；
     * pause/结束/重置时取消。监听/服务被杀，仍能到点唤醒完成。
     */
    private val deadlinePI: PendingIntent by lazy {
        // Built lazily from ctx, so it needs init first; the same instance is used for scheduling
        // and cancelling so that cancel matches.
        PendingIntent.getBroadcast(
            ctx, 2001, Intent(ctx, DeadlineReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun scheduleDeadlineAlarm() {
        if (countUp || !running) return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The trigger is the elapsed-realtime clock, which the alarms below are set on, plus the
        // live remaining time; nothing is armed for count-up or while paused.
        val at = SystemClock.elapsedRealtime() + remainingNow()
        runCatching {
            // Without exact-alarm permission, the fallback window lets the broadcast arrive up to
            // 60 s late; tick() or init can still finish the round earlier.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, 60_000, deadlinePI)
            } else am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, deadlinePI)
            // 另设 setAlarmClock（点开进 MainActivity），失败不影响上面的闹钟
            runCatching {
                // Activity intent opened when the user taps the system's upcoming-alarm display.
                val show = PendingIntent.getActivity(ctx, 9,
                    Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // AlarmClockInfo takes a wall-clock time, hence currentTimeMillis. Because it
                // reuses deadlinePI, AlarmManager replaces the alarm set just above when this call
                // succeeds.
                am.setAlarmClock(AlarmManager.AlarmClockInfo(System.currentTimeMillis() + remainingNow(), show), deadlinePI)
            }
        }
    }

    /**
     * One cancel covers whichever alarm is currently registered for deadlinePI.
     */
    private fun cancelDeadlineAlarm() {
        runCatching {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            am?.cancel(deadlinePI)
        }
    }

    fun init(context: Context) {
        ctx = context.applicationContext
        mode = Prefs.timerMode
        round = Prefs.timerRound
        taskId = Prefs.timerTaskId
        projectId = Prefs.timerProjectId
        // A missing task or a failed Store lookup gives 0, meaning focus falls back to the Prefs
        // length.
        taskFocusMinutes = if (taskId > 0) runCatching { Store.task(taskId)?.focusMinutes }.getOrNull() ?: 0 else 0
        countUp = Prefs.timerCountUp
        // A stored total of 0 or less falls back to the restored mode's default.
        totalMs = Prefs.timerTotalMs.takeIf { it > 0 } ?: durationFor(mode)
        remainingMs = Prefs.timerRemainingMs
        accumMs = Prefs.timerAccumMs
        running = Prefs.timerRunning
        endAt = Prefs.timerEndAt
        startedAt = Prefs.timerStartedAt
        endElapsed = Prefs.timerEndElapsed
        clockOffset = Prefs.timerClockOffset
        pendingPauseReason = Prefs.timerPauseReason
        pendingPauseStartAt = Prefs.timerPauseStartAt
        pendingPauseTaskId = Prefs.timerPauseTaskId
        // save() joins notes with "\n"; blank pieces are dropped, so an empty pref gives no notes.
        roundNotes.addAll(Prefs.timerRoundNotes.split('\n').filter { it.isNotBlank() })
        // 恢复 running：番茄补算剩余；正计时没有起点则视为已停
        if (running) {
            if (countUp) {
                // A count-up run with no segment start cannot be measured, so it is treated as
                // stopped.
                if (startedAt <= 0L) running = false
            } else {
                // running was just restored as true, so this is computed from the persisted
                // deadline.
                val left = remainingNow()
                if (left <= 0L) {
                    // 番茄在进程不在期间已到点：走满 90% 才补存专注会话与任务批注
                    val finishAt = endAt.takeIf { it > 0 } ?: System.currentTimeMillis()
                    // Example: with totalMs 1_500_000 (25 min), finishAt - startedAt must be at
                    // least 1_350_000 ms. startedAt is the first start, so paused time counts
                    // toward that span.
                    val naturallyFinished = mode == MODE_FOCUS && startedAt > 0L &&
                        finishAt - startedAt >= totalMs * 9 / 10
                    running = false
                    if (naturallyFinished) {
                        // A recovered round is credited with its full planned length, not the
                        // measured span.
                        val sec = (totalMs / 1000).toInt()
                        record(sec, true, finishAt)
                        if (taskId > 0) {
                            runCatching {
                                Store.addCompletionRecord(
                                    taskId,
                                    (roundNotes + ctx.getString(R.string.task_note_recovered)).joinToString("\n"),
                                    startedAt,
                                    finishAt,
                                    sec
                                )
                            }
                            runCatching { Store.setTaskDone(taskId, true) }
                        }
                        // Only a recovered, naturally finished focus round advances round; expired
                        // breaks are just reset.
                        round++
                    }
                    clearRoundNotes()
                    // The expired round returns to idle without alert(), a completion notification
                    // or a chained break.
                    remainingMs = durationFor(mode); startedAt = 0L; endAt = 0L; endElapsed = 0L; accReset()
                    save()
                    // 不自动开始下一轮
                } else remainingMs = left
            }
        }
        // prefs 安全：恢复出的时长不能离谱
        if (!countUp && (remainingMs <= 0 || remainingMs > totalMs)) remainingMs = totalMs
        // Guards against a negative accumulated value read from prefs.
        if (countUp && accumMs < 0) accumMs = 0
        // Re-arms the broadcast with the recomputed remaining time.
        if (running && !countUp) scheduleDeadlineAlarm()   // 进程重启后重新武装结束闹钟
        // An idle break is turned back into focus at startup, so a restart never leaves the app
        // showing a break that is not running.
        if (!running && mode != MODE_FOCUS) {
            mode = MODE_FOCUS; totalMs = durationFor(MODE_FOCUS); remainingMs = totalMs
            save()
        }
    }

    /**
     * Example: MODE_SHORT with shortBreakMinutes 5 gives 300_000. Focus with taskFocusMinutes 200
     * (out of range) uses Prefs.focusMinutes.
     */
    fun durationFor(m: Int): Long {
        val mins = when (m) {
            MODE_SHORT -> Prefs.shortBreakMinutes
            MODE_LONG -> Prefs.longBreakMinutes
            else -> taskFocusMinutes.takeIf { it in MIN_MINUTES..MAX_MINUTES } ?: Prefs.focusMinutes
        }
        return mins * 60_000L
    }

    /** 界面当前显示毫秒（正计时=已累计，倒计时=剩余） */
    fun displayNow(): Long = if (countUp) {
        // pause() folds each segment into accumMs and zeroes startedAt, so only the current
        // segment is added here. Example: accumMs 600_000 plus 120_000 since startedAt gives
        // 720_000.
        if (running) (accumMs + (System.currentTimeMillis() - startedAt)).coerceAtLeast(0) else accumMs
    } else remainingNow()

    /** running 时按结束时刻算剩余；暂停时返回已记的 remainingMs */
    fun remainingNow(): Long =
        if (running && !countUp) (deadline() - now()).coerceAtLeast(0) else remainingMs

    /** 机器时偏移与 start 时相差不到 5 分钟时用机器时，否则退回墙钟 */
    private fun monotonicUsable(): Boolean =
        endAt > 0L && endElapsed > 0L &&
            abs(SystemClock.elapsedRealtime() - System.currentTimeMillis() - clockOffset) < 300_000L

    /**
     * deadline() and now() must use the same clock; both pick it through monotonicUsable.
     */
    private fun deadline(): Long = if (monotonicUsable()) endElapsed else endAt

    private fun now(): Long = if (monotonicUsable()) SystemClock.elapsedRealtime() else System.currentTimeMillis()

    /** 已专注毫秒（给批注起止时间用）。正计时=已累计；倒计时=已过去 */
    fun elapsedNow(): Long = if (countUp) displayNow() else (totalMs - remainingNow()).coerceAtLeast(0)

    fun progress(): Float {
        // Example: 90 minutes counted up gives 0.5.
        if (countUp) return ((displayNow() % 3_600_000L).toFloat()) / 3_600_000f  // 正计时不可知总长，进度环按小时滚动
        // Example: 25 min total with 10 min left gives 0.6.
        return if (totalMs <= 0) 0f else (1f - remainingNow().toFloat() / totalMs).coerceIn(0f, 1f)
    }
    /**
     * Truncates, e.g. 90_000 ms gives 1.
     */
    fun durationMinutes(): Int = (totalMs / 60_000).toInt()

    /** 番茄结束的墙钟时刻（未运行时为 0） */
    fun endAtMs(): Long = endAt
    /** 本段起点墙钟；未运行为 0 */
    fun startedAtMs(): Long = startedAt

    /** 切换番茄/正计时（会重置当前轮） */
    fun setCountUp(on: Boolean) {
        // Ignored while running or when nothing changes. Either direction drops the current
        // round's start, pause note and round notes.
        if (running || countUp == on) return
        countUp = on
        if (on) accReset() else { totalMs = durationFor(mode); remainingMs = totalMs }
        startedAt = 0L; endAt = 0L; endElapsed = 0L; clearPause(); clearRoundNotes(); save(); notifyChanged()
    }

    /** 改番茄时长。persist=false 时不写 prefs */
    fun setDurationMinutes(minutes: Int, persist: Boolean = true) {
        // No effect while running or counting up.
        if (running || countUp) return
        // Example: 200 is coerced to 180, giving 10_800_000 ms.
        val ms = minutes.coerceIn(MIN_MINUTES, MAX_MINUTES) * 60_000L
        // An unchanged, untouched duration is only re-persisted, with no listener notification.
        if (ms == totalMs && remainingMs == totalMs) { if (persist) save(); return }
        totalMs = ms; remainingMs = totalMs; startedAt = 0L; endAt = 0L
        if (persist) save()
        notifyChanged()
    }

    /** 按当前模式套用默认时长（专注/休息） */
    fun applyDefaultDuration() {
        // Same guards as setDurationMinutes.
        if (running || countUp) return
        totalMs = durationFor(mode); remainingMs = totalMs
        save(); notifyChanged()
    }

    /** 切换番茄模式（专注/短休/长休）。keepRemaining=true 时保留当前剩余（不超过新时长），否则重置到新模式默认时长 */
    fun setMode(m: Int, keepRemaining: Boolean = false) {
        // Mode can't change mid-run; the caller must pause or stop first.
        if (running) return
        mode = m
        val newTotal = durationFor(m)
        totalMs = newTotal
        // Example: 20 min remaining, switching to a 5-minute break, gives 5 min.
        remainingMs = if (keepRemaining) remainingMs.coerceAtMost(newTotal) else newTotal
        startedAt = 0L; endAt = 0L; endElapsed = 0L; accReset(); clearPause(); clearRoundNotes()
        save(); notifyChanged()
    }

    fun setTask(id: Long, pid: Long, focusMinutes: Int = 0) {
        taskId = id; projectId = pid
        // An explicit in-range length wins, then the task's stored length, then 0.
        taskFocusMinutes = if (id > 0) {
            focusMinutes.takeIf { it in MIN_MINUTES..MAX_MINUTES }
                ?: runCatching { Store.task(id)?.focusMinutes }.getOrNull()
                ?: 0
        } else 0
        // Only an idle countdown is reshaped, and it discards any paused progress. Otherwise the
        // task length applies at the next durationFor call.
        if (id > 0 && taskFocusMinutes in MIN_MINUTES..MAX_MINUTES && !running && !countUp) {
            mode = MODE_FOCUS
            totalMs = taskFocusMinutes * 60_000L
            remainingMs = totalMs
            startedAt = 0L
            endAt = 0L
            endElapsed = 0L
        }
        save(); notifyChanged()
    }

    fun start() {
        if (running) return
        val nowWall = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        if (countUp) {
            // pause() zeroes startedAt in count-up, so each resume starts a new segment here while
            // accumMs keeps the earlier total.
            if (startedAt == 0L) startedAt = nowWall   // 首次起（暂停续不重置）
        } else {
            if (remainingMs <= 0) remainingMs = totalMs
            // The countdown keeps its first start across pauses, so records span the whole round.
            if (startedAt == 0L) startedAt = nowWall   // 倒计时首次起
            // Both deadlines are derived from the same remainingMs, so they agree at the moment of
            // starting.
            endAt = nowWall + remainingMs
            endElapsed = nowElapsed + remainingMs
        }
        // Offset checked by monotonicUsable. A reboot resets elapsedRealtime and moves it far
        // beyond 5 minutes, and so does a wall-clock change of that size; either way endAt is used
        // instead of endElapsed.
        clockOffset = nowElapsed - nowWall
        running = true
        // State is saved before the alarm and service are set up, so anything reading Prefs sees
        // it running.
        save(); scheduleDeadlineAlarm(); TimerService.ensureRunning(ctx); notifyChanged()
    }

    /** 暂停；非空 reason 时记下原因与暂停开始时刻，等恢复时再补上暂停时长。 */
    fun pause(reason: String = "") {
        // Does nothing unless a run is in progress.
        if (!running) return
        if (mode != MODE_FOCUS) return       // 休息中不可暂停
        // A blank reason records nothing, so the matching resume adds no note.
        if (reason.isNotBlank() && mode == MODE_FOCUS) {
            pendingPauseReason = reason.trim()
            pendingPauseStartAt = System.currentTimeMillis()
            pendingPauseTaskId = taskId
        }
        if (countUp) {
            // Folds the current segment into the total before startedAt is cleared.
            accumMs += (System.currentTimeMillis() - startedAt).coerceAtLeast(0)
            startedAt = 0L
        } else {
            // Freezes the countdown at its live remaining time.
            remainingMs = (deadline() - now()).coerceAtLeast(0)
        }
        // With endAt at 0, save() also persists endElapsed as 0.
        running = false; endAt = 0L; endElapsed = 0L
        cancelDeadlineAlarm()
        save(); TimerService.refresh(ctx); notifyChanged()
    }

    /** 恢复计时；若有待补的暂停原因，写入「原因｜暂停时刻｜恢复时刻｜时长」批注。 */
    fun resume() {
        // Captured before start(); clearPause below wipes them.
        val note = pendingPauseReason
        val pauseAt = pendingPauseStartAt
        start()
        if (mode == MODE_FOCUS && note.isNotBlank() && pauseAt > 0L) {
            val resumeAt = System.currentTimeMillis()
            // Example: paused at 10:00:00 and resumed at 10:03:30 gives 210 s.
            val dur = ((resumeAt - pauseAt) / 1000).toInt().coerceAtLeast(0)
            val line = ctx.getString(
                R.string.task_note_pause,
                note,
                Dates.hms(pauseAt),
                Dates.hms(resumeAt),
                Dates.duration(dur)
            )
            roundNotes.add(line)
        }
        clearPause()
        // Saved again because start() persisted state before this note was added.
        save()
    }

    fun reset() {
        // Discards the round without recording anything.
        running = false; clearPause(); clearRoundNotes(); endAt = 0L; startedAt = 0L
        if (countUp) accReset() else remainingMs = totalMs
        save(); cancelDeadlineAlarm(); notifyChanged(); TimerService.stop(ctx)
    }

    /** 提前停止：专注满 1 分钟时存一条未完成记录，回到本轮起点 */
    fun stopEarly() {
        if (countUp) {
            // The span is computed backwards from the displayed total, so paused time is excluded
            // from it.
            val shown = displayNow()
            val sec = (shown / 1000).toInt()
            val began = System.currentTimeMillis() - shown
            // Under 60 s nothing is stored.
            if (sec >= 60) {
                record(sec, false, startMs = began)
                // The task also gets a completion record and is marked done, even though the
                // session is stored as not completed.
                if (taskId > 0 && mode == MODE_FOCUS) {
                    runCatching { Store.addCompletionRecord(taskId, roundNotes.joinToString("\n"), began, System.currentTimeMillis(), sec) }
                    runCatching { Store.setTaskDone(taskId, true) }
                }
            }
            running = false; endAt = 0L; startedAt = 0L; accReset()
        } else {
            // Only focus stores an incomplete session of the elapsed seconds; no task completion
            // record is written on this path.
            if (mode == MODE_FOCUS) {
                val sec = elapsedSec()
                if (sec >= 60 && startedAt > 0) record(sec, false)
            }
            running = false; endAt = 0L; startedAt = 0L
            // Restores a usable length if totalMs was ever 0.
            if (totalMs <= 0) totalMs = durationFor(mode)
            remainingMs = totalMs
        }
        clearPause(); clearRoundNotes(); save(); cancelDeadlineAlarm(); notifyChanged(); TimerService.stop(ctx)
    }

    /** 按时 / 提前结束当前轮，并返回用于补写完成批注的上下文。 */
    fun finishEarly(reason: String = "", completed: Boolean = true): FocusFinish? {
        val elapsed = elapsedNow()
        // With nothing elapsed, returns null and leaves all state untouched.
        if (elapsed <= 0L) return null

        val plannedMinutes = durationMinutes().takeIf { it > 0 } ?: Prefs.focusMinutes
        val finishAt = System.currentTimeMillis()
        // A countdown with a known first start uses it, so pauses fall inside the span; otherwise
        // the start is computed backwards from the elapsed time.
        val startAt = if (countUp || startedAt <= 0L) finishAt - elapsed else startedAt
        // At least 1 s, so a sub-second finish still produces a record.
        val actualSeconds = (elapsed / 1000).toInt().coerceAtLeast(1)
        // Snapshots notes before they are cleared below.
        val result = FocusFinish(taskId, projectId, startAt, finishAt, actualSeconds, roundNotes.toList())
        // record() does nothing outside focus mode.
        record(actualSeconds, completed, endMs = finishAt, startMs = startAt)

        if (taskId > 0 && mode == MODE_FOCUS) {
            // Copied so the finish line is not added to roundNotes.
            val notes = ArrayList(roundNotes)
            if (reason.isNotBlank()) {
                val planned = plannedMinutes * 60
                // Example: planned 1500 s, actual 1200 s gives the early form with 300 s; actual
                // 1600 s gives the overtime form with 100 s.
                val timing = when {
                    planned > actualSeconds -> "提前" + Dates.duration(planned - actualSeconds) + "结束"
                    actualSeconds > planned -> "超时" + Dates.duration(actualSeconds - planned) + "结束"
                    else -> "按时结束"
                }
                notes += ctx.getString(
                    R.string.task_note_finish,
                    plannedMinutes,
                    Dates.hms(finishAt),
                    reason,
                    timing
                )
            }
            runCatching {
                Store.addCompletionRecord(taskId, notes.joinToString("\n"), startAt, finishAt, actualSeconds)
            }
            Store.setTaskDone(taskId, true)
        }

        clearRoundNotes()
        running = false; endAt = 0L; endElapsed = 0L; startedAt = 0L
        if (countUp) accReset() else remainingMs = totalMs
        clearPause()
        save(); cancelDeadlineAlarm(); notifyChanged(); TimerService.stop(ctx)
        return result
    }

    /** 结束休息：停掉计时，回到专注待命 */
    fun endBreak() {
        // Does nothing during focus. Otherwise it also forces countdown mode and the focus default
        // length.
        if (mode == MODE_FOCUS) return
        running = false; clearPause(); clearRoundNotes(); endAt = 0L; endElapsed = 0L; startedAt = 0L
        mode = MODE_FOCUS; countUp = false; totalMs = durationFor(MODE_FOCUS); remainingMs = totalMs
        accReset(); save(); cancelDeadlineAlarm(); notifyChanged(); TimerService.stop(ctx)
    }

    // ---------- tick ----------
    fun tick() {
        // Count-up never completes on its own.
        if (!running || countUp) return         // 正计时不自结
        val left = deadline() - now()
        // At or past the deadline the round completes; otherwise the live value is cached for
        // display.
        if (left <= 0) { remainingMs = 0; complete() }
        else remainingMs = left
    }

    /** 本轮已过秒数（限制在 0..总时长） */
    private fun elapsedSec(): Int {
        val left = if (running) remainingNow() else remainingMs
        // Example: 25 min total with 10 min left gives 900; the result is clamped to 0..1500.
        return (((totalMs - left) / 1000).toInt()).coerceIn(0, (totalMs / 1000).toInt())
    }

    private fun complete() {
        if (countUp) return                      // 正计时不自结
        val wasFocus = mode == MODE_FOCUS
        // 专注完成按登记时长整算；休息按实际已过时长
        val secs = if (wasFocus) (totalMs / 1000).toInt() else elapsedSec()
        val completedAt = System.currentTimeMillis()
        // Falls back to a start computed backwards from secs when no start was stored.
        val focusStartedAt = startedAt.takeIf { it > 0L } ?: (completedAt - secs * 1000L)
        running = false; endAt = 0L

        if (wasFocus) {
            // Completion under 60 s (only possible for very short totals) skips the session.
            if (secs >= 60) record(secs, true)    // 满 1 分钟才记
            if (taskId > 0) {
                runCatching {
                    Store.addCompletionRecord(
                        taskId,
                        roundNotes.joinToString("\n"),
                        focusStartedAt,
                        completedAt,
                        secs
                    )
                }
            }
            if (taskId > 0) runCatching { Store.setTaskDone(taskId, true) }
            clearRoundNotes()                      // 专注轮完成，批注清空
            round++                                // 只数专注轮完成
        }
        alert()

        val completedMode = mode
        // Computed after round++, matching advanceFromFocus. Example: longBreakEvery 4, round now
        // 4, gives the long-break minutes.
        val nextDurationMinutes = if (wasFocus) {
            (if (round > 0 && round % Prefs.longBreakEvery.coerceAtLeast(2) == 0) Prefs.longBreakMinutes else Prefs.shortBreakMinutes)
        } else (durationFor(MODE_FOCUS) / 60_000L).toInt()
        if (wasFocus) {
            advanceFromFocus()
        } else {
            mode = MODE_FOCUS                            // 休息结束 → 设下一轮专注
            totalMs = durationFor(MODE_FOCUS)
            remainingMs = totalMs
        }
        startedAt = 0L; endElapsed = 0L
        // The notification is shown only after the new mode is saved.
        save(); Notif.showCompletion(ctx, completedMode, nextDurationMinutes); notifyChanged()
        val autoStart = if (wasFocus) Prefs.autoStartBreak else Prefs.autoStartFocus
        // Cancelled before start(), since start() re-arms the alarm and a later cancel would
        // remove it.
        cancelDeadlineAlarm()
        if (autoStart) start() else TimerService.stop(ctx)
    }

    /** 专注完成后进入休息：每 longBreakEvery（至少 2）轮一次长休，其余短休 */
    private fun advanceFromFocus() {
        val every = Prefs.longBreakEvery.coerceAtLeast(2)
        // Example: longBreakEvery set to 1 is raised to 2, so rounds 2, 4, 6… get long breaks.
        mode = if (round > 0 && round % every == 0) MODE_LONG else MODE_SHORT
        totalMs = durationFor(mode)
        remainingMs = totalMs
        startedAt = 0L
        endAt = 0L
    }

    private fun record(
        seconds: Int,
        completed: Boolean,
        endMs: Long = System.currentTimeMillis(),
        startMs: Long = 0L
    ) {
        // Break rounds never reach Store.
        if (mode != MODE_FOCUS) return         // 休息不记录
        // 优先用传入起点，其次本段起点；都缺省时按秒数回推
        val s = startMs.takeIf { it > 0 } ?: startedAt.takeIf { it > 0 }
            ?: (endMs - seconds * 1000L)
        // Sessions are stored under the current taskId and projectId, which may be 0.
        Store.addSession(taskId, projectId, s, endMs, seconds, completed)
    }

    /**
     * Writes the pref immediately as well as the field.
     */
    private fun accReset() { accumMs = 0; Prefs.timerAccumMs = 0L }

    /** 墙钟(currentTimeMillis)→机器时(elapsedRealtime) 的校正偏移，跟随番茄状态持久化。 */
    private var clockOffset: Long = 0L
    private fun clearPause() { pendingPauseReason = ""; pendingPauseStartAt = 0L; pendingPauseTaskId = 0L }
    /**
     * Also clears the persisted notes right away, not only at the next save().
     */
    private fun clearRoundNotes() { roundNotes.clear(); Prefs.timerRoundNotes = "" }

    /**
     * Persists endElapsed only while endAt is set, so a stale monotonic deadline is never
     * restored.
     */
    private fun save() {
        // endAt 仅在 running 有效；机器时用 endElapsed；墙钟偏移随番茄状态持久化，冷启恢复时用它判定/换算。
        Prefs.saveTimer(mode, running, countUp, totalMs, remainingMs, endAt, if (endAt > 0) endElapsed else 0L, clockOffset,
            pendingPauseReason, roundNotes.joinToString("\n"), pendingPauseStartAt, pendingPauseTaskId, startedAt, taskId, projectId, round,
            accumMs)
    }

    /** 重置轮次计数 */
    fun resetRound() { round = 0; save(); notifyChanged() }

    private fun alert() {
        // Sound and vibration failures are swallowed independently, so one does not block the
        // other.
        if (Prefs.soundOn) runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(ctx, uri)?.play()
        }
        if (Prefs.vibrateOn) runCatching {
            val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= 26)
                // Off/on timings in ms starting with 0 delay; -1 means play once without
                // repeating.
                vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 130, 90, 130), -1))
            else @Suppress("DEPRECATION") vib.vibrate(320)
        }
    }

    /**
     * Any unknown mode falls back to the focus label.
     */
    fun modeLabelRes(): Int = when (mode) {
        MODE_SHORT -> R.string.mode_break
        MODE_LONG -> R.string.mode_long_break
        else -> R.string.mode_focus
    }
}
