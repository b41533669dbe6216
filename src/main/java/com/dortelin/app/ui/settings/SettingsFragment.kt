/*
 * Builds the settings screen in code rather than from a layout: build() empties one LinearLayout
 * container and refills it with section headers and cards, and each card holds rows made by the
 * stepper, toggle and action builders. Every row writes its change straight to Prefs (the duration
 * rows may also update TimerCore), and steppers and dialogs then call build() again, so the screen
 * always shows values read back from Prefs rather than what the widgets last held. onResume
 * rebuilds as well, so permission rows refresh after the user returns from system settings. The
 * goal, type, theme, purge, clear and lock-guide dialogs are hand-built cards on transparent
 * Dialog windows, and their confirm paths write to Prefs or Store before rebuilding. Export writes
 * Store.exportJson() to a file the user picks through a CreateDocument launcher.
 */
package com.dortelin.app.ui.settings

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dortelin.app.App
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.service.LockOverlay
import com.dortelin.app.service.TimerCore
import com.dortelin.app.ui.MainActivity
import com.dortelin.app.util.Dates
import com.dortelin.app.util.HuaweiPerms
import com.dortelin.app.util.Prefs
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.roundBg
import com.dortelin.app.util.tint

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * Shown only in the small about line that build() adds at the bottom of the list.
     */
    companion object { const val VERSION = "3.4" }

    /**
     * The scrolling column from fragment_settings. build() clears and refills it, so build() must
     * not run before onViewCreated assigns it.
     */
    private lateinit var container: LinearLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The container must be assigned before the first build(), because build() begins by
        // calling removeAllViews on it.
        container = view.findViewById(R.id.container)
        build()
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs after onViewCreated, so the list is built twice. The view
        // check keeps build() from touching container when the fragment has no view.
        if (view != null) build()
    }

    /**
     * This is a property initializer, so it registers while the fragment is being constructed,
     * which the Activity Result API requires to happen before the fragment is started. A null uri
     * means the picker was dismissed, and nothing is shown.
     */
    private val exportDoc: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@registerForActivityResult
        // A null stream is turned into an exception by error(), so the failure toast covers both a
        // thrown write error and a provider that returns no stream. use{} closes the stream, and
        // toByteArray() encodes the JSON as UTF-8.
        runCatching {
            requireContext().contentResolver.openOutputStream(uri)?.use { it.write(Store.exportJson().toByteArray()) }
                ?: error("openOutputStream returned null")
        }
            .onSuccess { Toast.makeText(requireContext(), R.string.export_ok, Toast.LENGTH_SHORT).show() }
            .onFailure { Toast.makeText(requireContext(), R.string.export_fail, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Rebuilds every row from current Prefs. Stepper and dialog callbacks call this after each
     * change, so a stale value never stays on screen. Section order here is the order on screen.
     */
    fun build() {
        container.removeAllViews()

        // ── 时长设置 ──
        section(R.string.section_duration)
        // Stepper callbacks receive v = -1 or +1. Focus and long break move in 5-minute steps,
        // while short break and rounds-per-long-break move by 1. For example, focus at 25 becomes
        // 30 after tapping +. The value is not clamped here.
        val durRows = listOf(
            stepper(getString(R.string.duration_focus), getString(R.string.value_minutes, Prefs.focusMinutes)) { v ->
                Prefs.focusMinutes += 5 * v
                // The new default length is pushed into TimerCore only when the timer is idle and
                // in the matching mode. A running timer, or one in another mode, keeps its current
                // length.
                if (!TimerCore.running && TimerCore.mode == TimerCore.MODE_FOCUS) TimerCore.applyDefaultDuration()
                build()
            },
            stepper(getString(R.string.duration_short), getString(R.string.value_minutes, Prefs.shortBreakMinutes)) { v ->
                Prefs.shortBreakMinutes += v
                if (!TimerCore.running && TimerCore.mode == TimerCore.MODE_SHORT) TimerCore.applyDefaultDuration()
                build()
            },
            stepper(getString(R.string.duration_long), getString(R.string.value_minutes, Prefs.longBreakMinutes)) { v ->
                Prefs.longBreakMinutes += 5 * v
                if (!TimerCore.running && TimerCore.mode == TimerCore.MODE_LONG) TimerCore.applyDefaultDuration()
                build()
            },
            stepper(getString(R.string.long_every), getString(R.string.value_rounds, Prefs.longBreakEvery)) { v ->
                Prefs.longBreakEvery += v; build()
            }
        )
        // The list is spread into card's vararg, so all four steppers share one card with three
        // dividers.
        card(*durRows.toTypedArray())

        // ── 自动流转 ──
        section(R.string.section_auto)
        // Toggles do not call build(), because the SwitchCompat already shows the new state. Each
        // flip is written to Prefs at once.
        card(
            toggle(getString(R.string.auto_start_break), Prefs.autoStartBreak) { Prefs.autoStartBreak = it },
            toggle(getString(R.string.auto_start_focus), Prefs.autoStartFocus) { Prefs.autoStartFocus = it }
        )

        // ── 提醒 ──
        section(R.string.section_alert)
        // Read once per build. It decides both the overlay row's text and whether the lock-guide
        // row is offered.
        val canShow = LockOverlay.canShow(requireContext())
        card(
            toggle(getString(R.string.sound), Prefs.soundOn) { Prefs.soundOn = it },
            toggle(getString(R.string.vibrate), Prefs.vibrateOn) { Prefs.vibrateOn = it },
            toggle(getString(R.string.keep_screen_on), Prefs.keepScreenOn) { Prefs.keepScreenOn = it },
            toggle(getString(R.string.lock_fullscreen_title), Prefs.lockFullscreen) { Prefs.lockFullscreen = it },
            action(getString(R.string.overlay_perm_title),
                if (canShow) getString(R.string.perm_granted) else getString(R.string.go_set),
                onClick = if (!canShow) { -> openOverlayPerm() } else null,
                showArrow = !canShow),
            // 未开悬浮窗权限且锁屏页从未显示过时，引导去设置
            if (!canShow && Prefs.lockShownAt <= 0L)
                action(getString(R.string.lock_perm_title), getString(R.string.lock_perm_value), onClick = { openLockPerm() })
            else
                action(getString(R.string.lock_perm_title), getString(R.string.perm_granted),
                       onClick = null, showArrow = false)
        )

        // ── 目标 ──
        section(R.string.section_goal)
        // The daily goal moves in 15-minute steps, so 60 becomes 75 after +. Tapping the value
        // label opens inputDailyGoal to enter an exact number.
        card(stepper(getString(R.string.daily_goal), getString(R.string.value_minutes, Prefs.dailyGoalMinutes),
            onEdit = { inputDailyGoal() } ) { v -> Prefs.dailyGoalMinutes += 15 * v; build() })

        // ── 类型 ──
        section(R.string.section_types)
        // The empty title makes action() left-align the value with no start padding. Types are
        // shown joined with "、", but the edit dialog uses commas.
        card(action("", Prefs.projectTypes.joinToString("、"), onClick = { inputProjectTypes() }))

        // ── 外观 ──
        section(R.string.section_appearance)
        // themeMode 1 means light, 2 means dark, and any other value falls back to following the
        // system. This matches the item order in pickTheme, where the index equals the mode.
        val themeName = when (Prefs.themeMode) { 1 -> getString(R.string.theme_light); 2 -> getString(R.string.theme_dark); else -> getString(R.string.theme_follow) }
        card(action(getString(R.string.theme), themeName, onClick = { pickTheme() }))

        // ── 数据 ──
        section(R.string.section_data)
        // The suggested file name is "dortelin-" plus Dates.dayKey of the current time plus
        // ".json". The document picker still lets the user choose the final name and location.
        card(
            action(getString(R.string.export_data), getString(R.string.export_value), titleColorRes = R.color.danger,
                onClick = { exportDoc.launch("dortelin-" + Dates.dayKey(System.currentTimeMillis()) + ".json") }),
            action(getString(R.string.purge_orphan), "", danger = true,
                onClick = { confirmPurgeOrphan() }),
            action(getString(R.string.clear_data), "", danger = true,
                onClick = { confirmClear() })
        )

        // ── 关于 ──
        val about = TextView(requireContext())
        // The version line goes after the last card, with 26dp above it and 10dp below, and
        // carries no header or card.
        about.text = getString(R.string.about_version, VERSION)
        about.textSize = 11f
        about.gravity = Gravity.CENTER
        about.setTextColor(col(about, R.color.text_tertiary))
        about.setPadding(0, dpi(about, 26f), 0, dpi(about, 10f))
        container.addView(about)
    }

    // ── 通用构件 ──
    private fun section(titleRes: Int) {
        // Section headers are added straight to container, outside any card, with extra top
        // padding to separate them from the previous card.
        container.addView(TextView(requireContext()).apply {
            setText(titleRes)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.06f
            setTextColor(col(this, R.color.text_secondary))
            setPadding(dpi(this, 4f), dpi(this, 20f), 0, dpi(this, 6f))
        })
    }

    /**
     * A divider goes before every row except the first, so 3 rows get 2 dividers.
     */
    private fun card(vararg rows: View) {
        val c = requireContext()
        // Rows and dividers share the card's 16dp side inset, so dividers stop short of the card
        // edges. The card spans the full container width.
        container.addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(c, R.drawable.bg_card)
            setPadding(dpi(this, 16f), 0, dpi(this, 16f), 0)
            rows.forEachIndexed { i, r ->
                if (i > 0) addView(divider())
                addView(r)
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * The height is a raw 1 pixel rather than a dp value, so the line stays hairline-thin at any
     * density.
     */
    private fun divider(): View = View(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        setBackgroundColor(col(this, R.color.divider))
    }

    /**
     * The title takes the remaining width through weight 1. The value label has a fixed 74dp
     * width, so the − and + buttons do not move as the text length changes. The value is clickable
     * only when onEdit is given, and the range is left to onChange.
     */
    private fun stepper(title: String, value: String, onEdit: (() -> Unit)? = null, onChange: (Int) -> Unit): View {
        val c = requireContext()
        return LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpi(this, 54f)
            addView(TextView(c).apply {
                setText(title); textSize = 15f
                setTextColor(col(this, R.color.text))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            // Each button reports only a direction, -1 or +1. The caller's onChange scales it to
            // the real step size.
            addView(stepButton("−") { onChange(-1) })
            addView(TextView(c).apply {
                setText(value); textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setTextColor(col(this, R.color.title))
                layoutParams = LinearLayout.LayoutParams(dpi(this, 74f), WRAP_CONTENT)
                if (onEdit != null) setOnClickListener { onEdit() }
            })
            addView(stepButton("+") { onChange(1) })
        }
    }

    private fun inputDailyGoal() {
        val c = requireContext()
        // The transparent window background lets the rounded card drawable show its corners
        // instead of the default dialog frame. The same setup is repeated in each dialog below.
        val dialog = Dialog(c)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val input = EditText(c).apply {
            // The number input class brings up a digit keyboard. The field is prefilled with the
            // current goal.
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(Prefs.dailyGoalMinutes.toString())
            textSize = 15f
            setTextColor(col(this, R.color.text))
            background = roundBg(c, col(c, R.color.surface_alt), 12f)
            setPadding(dpi(this, 14f), dpi(this, 12f), dpi(this, 14f), dpi(this, 12f))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dpi(this, 14f) }
        }
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg(c, col(c, R.color.surface), 16f, col(c, R.color.card_stroke), 1f)
            setPadding(dpi(this, 20f), dpi(this, 20f), dpi(this, 20f), dpi(this, 14f))
            addView(TextView(c).apply {
                setText(getString(R.string.daily_goal)); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(col(this, R.color.text))
            })
            addView(input)
            // Focus is requested before show(). The keyboard itself is opened later by the delayed
            // post at the end of the method.
            input.requestFocus()
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, dpi(this, 12f), 0, 0)
                addView(inputDailyGoalBtn(c, R.string.cancel) { dialog.dismiss() })
                addView(inputDailyGoalBtn(c, R.string.save) {
                    // Blank, non-numeric or out-of-Int-range text gives null, which keeps the
                    // dialog open. For example, " 90 " is saved as 90. Any parsed Int is stored as
                    // is, with no range check here.
                    val n = input.text.toString().trim().toIntOrNull()
                    if (n != null) {
                        Prefs.dailyGoalMinutes = n
                        dialog.dismiss()
                        build()
                    } else {
                        // A single space as the error text makes EditText show its error marker
                        // with essentially no message.
                        input.error = " "
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(this@SettingsFragment, 10f) })
            })
        }
        dialog.setContentView(card)
        dialog.show()
        // 自动弹出键盘
        input.postDelayed({
            // Runs 100 ms after show(), once the dialog window can take focus. The as? cast yields
            // null if the service is missing, and then no keyboard is requested.
            val imm = c.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    /**
     * Builds a flat brand-coloured text button on a rounded surface_alt background. It is styled
     * like the buttons in the other dialogs.
     */
    private fun inputDailyGoalBtn(c: Context, textRes: Int, onClick: () -> Unit): TextView = TextView(c).apply {
        setText(getString(textRes)); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(col(this, R.color.brand))
        background = roundBg(c, col(c, R.color.surface_alt), 12f)
        setPadding(dpi(this, 22f), dpi(this, 10f), dpi(this, 22f), dpi(this, 10f))
        setOnClickListener { onClick() }
    }

    private fun inputProjectTypes() {
        val c = requireContext()
        val dialog = Dialog(c)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val input = EditText(c).apply {
            // A single-line plain-text field prefilled with the types joined by commas, which is
            // the same separator the save step splits on.
            inputType = InputType.TYPE_CLASS_TEXT
            setText(Prefs.projectTypes.joinToString(","))
            textSize = 15f
            setTextColor(col(this, R.color.text))
            setSingleLine(true)
            background = roundBg(c, col(c, R.color.surface_alt), 12f)
            setPadding(dpi(this, 14f), dpi(this, 12f), dpi(this, 14f), dpi(this, 12f))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dpi(this, 12f) }
        }
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg(c, col(c, R.color.surface), 16f, col(c, R.color.card_stroke), 1f)
            setPadding(dpi(this, 20f), dpi(this, 20f), dpi(this, 20f), dpi(this, 14f))
            addView(TextView(c).apply {
                setText(getString(R.string.type_settings)); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(col(this, R.color.text))
            })
            addView(TextView(c).apply {
                setText(getString(R.string.type_settings_hint)); textSize = 12f
                setTextColor(col(this, R.color.text_tertiary))
                setPadding(0, dpi(this, 6f), 0, 0)
            })
            addView(input)
            input.requestFocus()
            // Puts the cursor after the existing text, so the user can append a type directly.
            input.setSelection(input.text.length)
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, dpi(this, 12f), 0, 0)
                addView(inputProjectTypesBtn(c, R.string.cancel) { dialog.dismiss() })
                addView(inputProjectTypesBtn(c, R.string.save) {
                    // Only ASCII commas separate entries, so the "、" used on the settings row is
                    // not a separator here. Entries are trimmed, blanks are dropped, and
                    // duplicates are removed while keeping the first order. For example, " Read,
                    // Work,,Read " becomes [Read, Work].
                    val types = input.text.toString().split(',').map { it.trim() }
                        .filter { it.isNotEmpty() }.distinct()
                    // An all-blank input is rejected and the dialog stays open. This means a save
                    // never stores an empty type list.
                    if (types.isEmpty()) {
                        input.error = getString(R.string.type_settings_empty)
                    } else {
                        // The old list must be read before the assignment, or syncProjectTypes
                        // would get the new list twice. The new side is read back from Prefs
                        // rather than taken from the local list.
                        val old = Prefs.projectTypes
                        Prefs.projectTypes = types
                        Store.syncProjectTypes(old, Prefs.projectTypes)
                        dialog.dismiss()
                        build()
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(this@SettingsFragment, 10f) })
            })
        }
        dialog.setContentView(card)
        dialog.show()
        input.postDelayed({
            val imm = c.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    private fun inputProjectTypesBtn(c: Context, textRes: Int, onClick: () -> Unit): TextView = TextView(c).apply {
        setText(getString(textRes)); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(col(this, R.color.brand))
        background = roundBg(c, col(c, R.color.surface_alt), 12f)
        setPadding(dpi(this, 22f), dpi(this, 10f), dpi(this, 22f), dpi(this, 10f))
        setOnClickListener { onClick() }
    }

    private fun openOverlayPerm() {
        val c = requireContext()
        // Returns without opening anything if the permission is already granted.
        if (LockOverlay.canShow(c)) return
        runCatching {
            // The package: URI opens the overlay permission page for this app. Any exception from
            // startActivity is dropped by runCatching, and no message is shown.
            startActivity(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${c.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // 从系统设置返回后，onResume 会重新 build() 刷新权限状态
    }

    /**
     * Shows a guide dialog whose confirm button opens a system or vendor screen. Nothing here
     * records that it was shown. Whether the row later reads as granted depends on canShow and
     * Prefs.lockShownAt, and neither is written in this file.
     */
    private fun openLockPerm() {
        val c = requireContext()
        val dialog = Dialog(c)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg(c, col(c, R.color.surface), 16f, col(c, R.color.card_stroke), 1f)
            setPadding(dpi(this, 20f), dpi(this, 20f), dpi(this, 20f), dpi(this, 14f))
        }
        card.addView(TextView(c).apply {
            setText(getString(R.string.lock_perm_title)); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(col(this, R.color.text))
        })
        card.addView(TextView(c).apply {
            setText(getString(R.string.lock_perm_hint)); textSize = 14f
            setTextColor(col(this, R.color.text_secondary))
            setPadding(0, dpi(this, 10f), 0, dpi(this, 6f))
        })
        card.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dpi(this, 12f), 0, 0)
            addView(openLockPermBtn(c, R.string.cancel) { dialog.dismiss() })
            addView(openLockPermBtn(c, R.string.go_set) {
                // The dialog is closed before the external screen is launched, so it is not still
                // open when the user comes back.
                dialog.dismiss()
                // 打开厂商自启动管理，打不开则进入应用详情
                if (!HuaweiPerms.openStartupManager(c)) HuaweiPerms.openAppDetails(c)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(this@SettingsFragment, 10f) })
        })
        dialog.setContentView(card)
        dialog.show()
    }

    private fun openLockPermBtn(c: Context, textRes: Int, onClick: () -> Unit): TextView = TextView(c).apply {
        setText(getString(textRes)); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(col(this, R.color.brand))
        background = roundBg(c, col(c, R.color.surface_alt), 12f)
        setPadding(dpi(this, 22f), dpi(this, 10f), dpi(this, 22f), dpi(this, 10f))
        setOnClickListener { onClick() }
    }

    /**
     * Builds a 30dp square chip-style button. It carries only the symbol text, and the real step
     * amount is decided by the stepper's onChange.
     */
    private fun stepButton(text: String, onClick: () -> Unit): TextView {
        val c = requireContext()
        return TextView(c).apply {
            setText(text); textSize = 16f; gravity = Gravity.CENTER
            setTextColor(col(this, R.color.text))
            background = c.getDrawable(R.drawable.bg_chip_off)
            layoutParams = LinearLayout.LayoutParams(dpi(this, 30f), dpi(this, 30f))
            setOnClickListener { onClick() }
        }
    }

    /**
     * The title takes the free width, and the switch sits at the end of the row.
     */
    private fun toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit): View {
        val c = requireContext()
        return LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpi(this, 54f)
            setPadding(0, dpi(this, 4f), 0, dpi(this, 4f))
            addView(TextView(c).apply {
                setText(title); textSize = 15f
                setTextColor(col(this, R.color.text))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            // isChecked is set before the listener is attached, so the initial state does not fire
            // onChange and write Prefs during build().
            addView(SwitchCompat(c).apply { isChecked = checked; setOnCheckedChangeListener { _, on -> onChange(on) } })
        }
    }

    /**
     * Title colour precedence is that danger wins, then a non-zero titleColorRes, then the default
     * text colour, so 0 means no override. The export row uses titleColorRes, while the purge and
     * clear rows use danger.
     */
    private fun action(title: String, value: String, danger: Boolean = false, showArrow: Boolean = true,
                       titleColorRes: Int = 0, onClick: (() -> Unit)? = null): View {
        val c = requireContext()
        return LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpi(this, 54f)
            // The whole row is the click target, and only when onClick is given. Inert rows get no
            // listener.
            if (onClick != null) setOnClickListener { onClick() }
            addView(TextView(c).apply {
                setText(title); textSize = 15f
                val colorId = when {
                    danger -> R.color.danger
                    titleColorRes != 0 -> titleColorRes
                    else -> R.color.text
                }
                setTextColor(col(this, colorId))
                setSingleLine(true)
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            })
            // A non-empty value takes the weight-1 width and is ellipsized at the end. It is
            // right-aligned after a title, or left-aligned with no start padding when the title is
            // empty.
            if (value.isNotEmpty()) {
                addView(TextView(c).apply {
                    setText(value); textSize = 13f
                    gravity = if (title.isNotEmpty()) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.CENTER_VERTICAL
                    setTextColor(col(this, R.color.text_secondary))
                    setPadding(if (title.isEmpty()) 0 else dpi(this, 12f), 0, dpi(this, 6f), 0)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
            } else {
                // A weight-1 spacer fills the same slot as the value label, so the arrow still
                // sits at the far end when the value is empty.
                addView(View(c).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
            }
            if (showArrow) {
                addView(ImageView(c).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    tint(this, col(this, R.color.text_tertiary))
                    layoutParams = LinearLayout.LayoutParams(dpi(this, 15f), dpi(this, 15f))
                })
            }
        }
    }

    private fun pickTheme() {
        val c = requireContext()
        // The array order must stay follow, light, dark, because each item's index is stored as
        // themeMode and compared to build the selection.
        val items = intArrayOf(R.string.theme_follow, R.string.theme_light, R.string.theme_dark)
        val dialog = Dialog(c)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val wrap = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg(c, col(c, R.color.surface), 16f, col(c, R.color.card_stroke), 1f)
            setPadding(dpi(this, 16f), dpi(this, 14f), dpi(this, 16f), dpi(this, 14f))
        }
        items.forEachIndexed { i, r ->
            val sel = Prefs.themeMode == i
            val row = TextView(c).apply {
                setText(getString(r)); textSize = 15f
                gravity = Gravity.CENTER
                // The current mode is marked by brand text, bold type and a brand_soft background.
                // The other rows use plain surface colours.
                setTextColor(col(this, if (sel) R.color.brand else R.color.text))
                typeface = if (sel) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                background = roundBg(c, col(c, if (sel) R.color.brand_soft else R.color.surface), 12f)
                setPadding(0, dpi(this, 14f), 0, dpi(this, 14f))
                setOnClickListener {
                    dialog.dismiss()
                    // Picking the mode already in use only closes the dialog, without recreating
                    // the activity.
                    if (Prefs.themeMode != i) {
                        Prefs.themeMode = i
                        // 先应用全局主题，再重建 Activity 使界面生效
                        (requireActivity().application as App).applyTheme()
                        requireActivity().recreate()
                    }
                }
            }
            // Each option gets a 6dp top margin, which spaces it from the row above and from the
            // card's top padding.
            wrap.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dpi(this@SettingsFragment, 6f) })
        }
        dialog.setContentView(wrap)
        dialog.show()
    }

    // ── 数据操作 ──

    private fun confirmPurgeOrphan() {
        val c = requireContext()
        // The orphan count and seconds are read once when the dialog opens. Both the message and
        // the Delete path use that snapshot.
        val orphan = Store.orphanSessions()
        val dialog = Dialog(c)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg(c, col(c, R.color.surface), 16f, col(c, R.color.card_stroke), 1f)
            setPadding(dpi(this, 20f), dpi(this, 20f), dpi(this, 20f), dpi(this, 14f))
        }
        card.addView(TextView(c).apply {
            setText(getString(R.string.purge_orphan)); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(col(this, R.color.text))
        })
        card.addView(TextView(c).apply {
            // With a count of zero the dialog shows purge_none, and Delete then only closes the
            // dialog and refreshes. Otherwise the message shows the count and Dates.duration of
            // the total seconds.
            text = if (orphan.count > 0) {
                getString(R.string.purge_confirm, orphan.count, Dates.duration(orphan.seconds))
            } else {
                getString(R.string.purge_none)
            }
            textSize = 14f
            setTextColor(col(this, R.color.text_secondary))
            setPadding(0, dpi(this, 10f), 0, dpi(this, 6f))
        })
        card.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dpi(this, 12f), 0, 0)
            addView(confirmPurgeOrphanBtn(c, R.string.cancel, false) { dialog.dismiss() })
            addView(confirmPurgeOrphanBtn(c, R.string.delete, true) {
                dialog.dismiss()
                // The purge runs only if the snapshot count was positive. refreshAll runs only
                // when the host activity is a MainActivity, and build() runs in every case.
                if (orphan.count > 0) Store.purgeOrphanSessions()
                (activity as? MainActivity)?.refreshAll()
                build()
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(this@SettingsFragment, 10f) })
        })
        dialog.setContentView(card)
        dialog.show()
    }

    /**
     * The danger flag switches the text from brand to danger colour. Delete passes true and Cancel
     * passes false.
     */
    private fun confirmPurgeOrphanBtn(c: Context, textRes: Int, danger: Boolean, onClick: () -> Unit): TextView =
        TextView(c).apply {
            setText(getString(textRes)); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(col(this, if (danger) R.color.danger else R.color.brand))
            background = roundBg(c, col(c, R.color.surface_alt), 12f)
            setPadding(dpi(this, 22f), dpi(this, 10f), dpi(this, 22f), dpi(this, 10f))
            setOnClickListener { onClick() }
        }

    private fun confirmClear() {
        val c = requireContext()
        val dialog = Dialog(c)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg(c, col(c, R.color.surface), 16f, col(c, R.color.card_stroke), 1f)
            setPadding(dpi(this, 20f), dpi(this, 20f), dpi(this, 20f), dpi(this, 14f))
        }
        card.addView(TextView(c).apply {
            setText(getString(R.string.clear_data)); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(col(this, R.color.text))
        })
        card.addView(TextView(c).apply {
            setText(getString(R.string.clear_confirm)); textSize = 14f
            setTextColor(col(this, R.color.text_secondary))
            setPadding(0, dpi(this, 10f), 0, dpi(this, 6f))
        })
        card.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dpi(this, 12f), 0, 0)
            addView(confirmClearBtn(c, R.string.cancel, false) { dialog.dismiss() })
            addView(confirmClearBtn(c, R.string.delete, true) {
                dialog.dismiss()
                // The sequence is: reset TimerCore, wipe Store, clear the timer fields in Prefs,
                // and select task (0, 0). The round is then zeroed twice, once as the stored
                // Prefs.timerRound and once through TimerCore.resetRound(), because each is
                // cleared separately.
                TimerCore.reset()
                Store.clearAll()
                Prefs.clearTimer()
                TimerCore.setTask(0, 0)
                Prefs.timerRound = 0
                TimerCore.resetRound()
                (activity as? MainActivity)?.refreshAll()
                build()
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dpi(this@SettingsFragment, 10f) })
        })
        dialog.setContentView(card)
        dialog.show()
    }

    /**
     * Builds the Cancel and Delete buttons for the clear dialog, styled like the purge dialog's
     * buttons. The danger flag gives Delete its warning colour.
     */
    private fun confirmClearBtn(c: Context, textRes: Int, danger: Boolean, onClick: () -> Unit): TextView =
        TextView(c).apply {
            setText(getString(textRes)); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(col(this, if (danger) R.color.danger else R.color.brand))
            background = roundBg(c, col(c, R.color.surface_alt), 12f)
            setPadding(dpi(this, 22f), dpi(this, 10f), dpi(this, 22f), dpi(this, 10f))
            setOnClickListener { onClick() }
        }
}
