/*
 * Formats timestamps and durations, and computes day, week, month and year starts from epoch
 * milliseconds in the default time zone. Each shared SimpleDateFormat is not thread-safe, so each
 * use is wrapped in synchronized on that formatter. The duration function reads localized strings
 * through res, so attach must run first or it throws UninitializedPropertyAccessException. Day
 * keys are yyyy-MM-dd strings produced by dayKey and turned back into a day start by
 * dayStartOfKey.
 */
package com.dortelin.app.util

import android.content.res.Resources
import com.dortelin.app.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 日期/时长格式化 + 时间锚点计算。
 * 所有时间戳为本地时区毫秒；日键字符串格式 yyyy-MM-dd。
 */
object Dates {

    /**
     * Locale.US keeps key digits ASCII whatever the device locale, so keys stay comparable and
     * parseable.
     */
    private val keyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val mdFmt = SimpleDateFormat("M/d", Locale.CHINA)
    private val mdLongFmt = SimpleDateFormat("M月d日", Locale.CHINA)
    private val hmFmt = SimpleDateFormat("HH:mm", Locale.CHINA)
    private val hmsFmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private val weekdayCn = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    // ---- 时间锚点 ----
    /** 当日 0 点（本地）时间戳 */
    fun dayStart(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun dayKey(ms: Long): String = synchronized(keyFmt) { keyFmt.format(Date(ms)) }
    /**
     * The key is parsed as local midnight, so for any timestamp t, dayStartOfKey(dayKey(t)) gives
     * the same value as dayStart(t).
     */
    fun dayStartOfKey(key: String): Long = synchronized(keyFmt) { keyFmt.parse(key)?.time ?: 0L }
    fun todayStart(): Long = dayStart(System.currentTimeMillis())

    /** 本周一 0 点 */
    fun weekStart(ms: Long = System.currentTimeMillis()): Long = Calendar.getInstance().apply {
        timeInMillis = dayStart(ms)
        val dow = get(Calendar.DAY_OF_WEEK)            // 周日=1 ... 周六=7
        // Calendar numbers Sunday as 1 and Monday as 2. Wednesday (4) gives offset 2 - 4 = -2.
        // Sunday needs -6 to reach the previous Monday, because 2 - 1 = +1 would jump to the
        // following Monday.
        val offset = if (dow == Calendar.SUNDAY) -6 else Calendar.MONDAY - dow
        add(Calendar.DAY_OF_MONTH, offset)
    }.timeInMillis

    /** 本月 1 号 0 点 */
    fun monthStart(ms: Long = System.currentTimeMillis()): Long = Calendar.getInstance().apply {
        // dayStart runs first so the time fields are already zero before the day of month is set
        // to 1.
        timeInMillis = dayStart(ms); set(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis

    /** 今年 1 月 1 号 0 点 */
    fun yearStart(ms: Long = System.currentTimeMillis()): Long = Calendar.getInstance().apply {
        timeInMillis = dayStart(ms); set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, Calendar.JANUARY)
    }.timeInMillis

    /** 时间戳加 years 年 */
    fun addYears(ms: Long, years: Int): Long = Calendar.getInstance().apply { timeInMillis = ms; add(Calendar.YEAR, years) }.timeInMillis

    fun yearOf(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR)
    /**
     * Calendar.MONTH is zero-based, so the +1 yields 1 to 12.
     */
    fun monthOf(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.MONTH) + 1

    // ---- 偏移 ----
    fun addDays(ms: Long, days: Int): Long = Calendar.getInstance().apply { timeInMillis = ms; add(Calendar.DAY_OF_MONTH, days) }.timeInMillis
    /**
     * Calendar.add clamps the day to the target month's length, so Jan 31 plus one month lands on
     * the last day of February.
     */
    fun addMonths(ms: Long, months: Int): Long = Calendar.getInstance().apply { timeInMillis = ms; add(Calendar.MONTH, months) }.timeInMillis

    // ---- 格式化 ----
    /** 计时器显示：毫秒 → MM:SS 或 H:MM:SS */
    fun clock(ms: Long): String {
        // Negative input is clamped to 0. For example, 3,725,000 ms gives s = 3725, h = 1, m = 2,
        // sec = 5, shown as "1:02:05". 65,000 ms has no hours and gives "01:05".
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%02d:%02d", m, sec)
    }

    /** 人性化时长：< 1 分 → 秒；< 1 时 → 分；≥1 时 → 时(+分)。 */
    fun duration(seconds: Int): String {
        // This needs attach to have been called. For example, 3720 seconds gives min = 62, then h
        // = 1 and m = 2, so it uses dur_hm with 1 and 2.
        if (seconds < 60) return res.getString(R.string.dur_seconds, seconds)
        val min = seconds / 60
        if (min < 60) return res.getString(R.string.dur_minutes, min)
        val h = min / 60; val m = min % 60
        return if (m == 0) res.getString(R.string.dur_hours, h) else res.getString(R.string.dur_hm, h, m)
    }

    /** 紧凑时长：`1h 23m` / `45m` / `20s`。整分以上去掉秒。 */
    fun durationBrief(seconds: Int): String {
        // Zero or negative gives "0m". 45 gives "45s". 5000 gives min = 83, then h = 1 and m = 23,
        // so "1h 23m". Leftover seconds are dropped once a whole minute is reached.
        if (seconds <= 0) return "0m"
        val min = seconds / 60
        if (min <= 0) return "${seconds}s"
        if (min < 60) return "${min}m"
        val h = min / 60; val m = min % 60
        return if (m == 0) "${h}h" else "${h}h ${m}m"
    }

    fun md(ms: Long): String = synchronized(mdFmt) { mdFmt.format(Date(ms)) }
    fun mdLong(ms: Long): String = synchronized(mdLongFmt) { mdLongFmt.format(Date(ms)) }
    fun hm(ms: Long): String = synchronized(hmFmt) { hmFmt.format(Date(ms)) }
    fun hms(ms: Long): String = synchronized(hmsFmt) { hmsFmt.format(Date(ms)) }

    /**
     * DAY_OF_WEEK runs 1 to 7 starting at Sunday; subtracting 1 indexes weekdayCn, which also
     * starts on Sunday.
     */
    fun weekday(ms: Long): String = weekdayCn[(Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.DAY_OF_WEEK) - 1).coerceIn(0, 6)]
    fun dateWithWeek(ms: Long): String = "${mdLong(ms)} ${weekday(ms)}"

    /** 截止时间文案：今天/明天/昨天/M/d */
    fun dueLabel(due: Long): String {
        // A due value of zero or less is treated as unset and yields an empty label.
        if (due <= 0) return ""
        // Comparing day starts instead of raw timestamps makes any time within a day match that
        // day.
        val today = todayStart(); val dayStart = dayStart(due)
        return when {
            dayStart == today -> "今天"
            dayStart == addDays(today, 1) -> "明天"
            dayStart == addDays(today, -1) -> "昨天"
            // Any other past or future day falls back to M/d.
            dayStart < today -> md(dayStart)
            else -> md(dayStart)
        }
    }

    // ---- 资源引用 ----
    private lateinit var res: android.content.res.Resources
    /**
     * This must run before duration is used.
     */
    fun attach(resources: android.content.res.Resources) { res = resources }

    /** 周一=0 ... 周日=6 */
    fun weekdayShort(index: Int): String =
        arrayOf("一", "二", "三", "四", "五", "六", "日")[index.coerceIn(0, 6)]
}
