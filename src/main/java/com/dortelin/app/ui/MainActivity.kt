/*
 * Hosts five tab screens in one container and a bottom nav bar built in code, switching tabs by
 * hiding and showing fragments rather than replacing them. Every tab change goes through showTab,
 * which finds each tab's fragment in the array cache or by its FragmentManager tag, commits at
 * once, then records current and recolors the nav. While the activity is resumed, a main-thread
 * Handler calls rollAsync every 60 seconds. rollAsync runs Store.rollRepeatingTasks on one
 * background thread and posts back so the task and project tabs reload when anything rolled. Other
 * screens call the public methods to jump to a tab or start a focus session through TimerCore.
 */
package com.dortelin.app.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dortelin.app.R
import com.dortelin.app.data.Store
import com.dortelin.app.model.Task
import com.dortelin.app.service.TimerCore
import com.dortelin.app.service.TimerService
import com.dortelin.app.ui.focus.FocusFragment
import com.dortelin.app.ui.projects.ProjectsFragment
import com.dortelin.app.ui.settings.SettingsFragment
import com.dortelin.app.ui.stats.StatsFragment
import com.dortelin.app.ui.tasks.TasksFragment
import com.dortelin.app.util.col
import com.dortelin.app.util.dpi
import com.dortelin.app.util.tint
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var container: FrameLayout
    private lateinit var navBar: LinearLayout
    /**
     * One slot per tab index, null until that tab is first shown; showTab keeps it in step with
     * the FragmentManager.
     */
    private val fragments = arrayOfNulls<Fragment>(TAB_COUNT)
    private val navIcons = mutableListOf<ImageView>()
    private val navLabels = mutableListOf<TextView>()
    private var current = -1
    /**
     * Read and written only on the main thread, so at most one roll is queued or running at any
     * time.
     */
    private var rolling = false

    /**
     * Both arrays are indexed by the TAB_ constants in buildNav, so their order must follow those
     * constants.
     */
    private val tabLabels = intArrayOf(R.string.nav_focus, R.string.nav_tasks, R.string.nav_projects, R.string.nav_stats, R.string.nav_settings)
    private val tabIcons = intArrayOf(R.drawable.ic_focus, R.drawable.ic_task, R.drawable.ic_project, R.drawable.ic_stats, R.drawable.ic_settings)

    private val rollHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread runs rolls one after another and does not keep the process alive.
     */
    private val rollExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fb-roll").apply { isDaemon = true }
    }
    /**
     * Each run posts itself again, so one postDelayed call starts a loop that lasts until
     * removeCallbacks.
     */
    private val rollRunner = object : Runnable {
        override fun run() {
            rollAsync()
            rollHandler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        container = findViewById(R.id.container)
        navBar = findViewById(R.id.navBar)
        buildNav()

        // Back: from any tab opens Focus first; exit only from Focus
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (current != TAB_FOCUS) showTab(TAB_FOCUS) else finish()
            }
        })

        val restored = savedInstanceState?.getInt(KEY_TAB, -1) ?: -1
        val wanted = intent?.getIntExtra(EXTRA_TAB, -1) ?: -1
        // Saved state wins over the intent extra, so a rotation keeps the user's tab: restored 3
        // and wanted 1 give 3. A -1 from either source falls through to Focus.
        val start = when {
            restored in 0 until TAB_COUNT -> restored
            wanted in 0 until TAB_COUNT -> wanted
            else -> TAB_FOCUS
        }
        showTab(start, force = true)
    }

    /** Brings up the foreground service if a session is still running. */
    override fun onStart() {
        super.onStart()
        if (TimerCore.running) TimerService.ensureRunning(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_TAB, current)
        super.onSaveInstanceState(outState)
    }

    /** Persist due repeating occurrences off the main thread. */
    private fun rollAsync() {
        if (rolling) return
        rolling = true
        rollExecutor.execute {
            // A failed roll counts as zero, so nothing is reloaded.
            val n = runCatching { Store.rollRepeatingTasks() }.getOrDefault(0)
            rollHandler.post {
                rolling = false
                // The finishing check skips reloading fragments of an activity that is going away.
                if (!isFinishing && n > 0) {
                    (fragments[TAB_TASKS] as? TasksFragment)?.reload()
                    (fragments[TAB_PROJECTS] as? ProjectsFragment)?.reload()
                }
            }
        }
    }

    override fun onResume() {
        // Rolls once right away on resume; the repeating loop then starts 60 seconds later.
        rollAsync()
        // With no running session, the timer is put back to focus mode. A failure here is ignored.
        if (!TimerCore.running && TimerCore.mode != TimerCore.MODE_FOCUS) {
            runCatching { TimerCore.setMode(TimerCore.MODE_FOCUS) }
        }
        super.onResume()
        // Removing the callback first keeps repeated resumes from stacking several loops.
        rollHandler.removeCallbacks(rollRunner)
        rollHandler.postDelayed(rollRunner, 60_000)
    }

    override fun onPause() {
        rollHandler.removeCallbacks(rollRunner)
        super.onPause()
    }

    override fun onDestroy() {
        rollHandler.removeCallbacks(rollRunner)
        rollExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val tab = intent?.getIntExtra(EXTRA_TAB, -1) ?: -1
        // Extras outside 0 until TAB_COUNT are ignored, so the current tab stays.
        if (tab in 0 until TAB_COUNT) showTab(tab, force = true)
    }

    private fun buildNav() {
        for (i in 0 until TAB_COUNT) {
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // Width 0 with weight 1 splits the bar into five equal items.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            }
            val icon = ImageView(this).apply {
                setImageResource(tabIcons[i])
                layoutParams = LinearLayout.LayoutParams(dpi(this, 21f), dpi(this, 21f))
            }
            val label = TextView(this).apply {
                text = getString(tabLabels[i])
                textSize = 10f
                includeFontPadding = false
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = dpi(this, 3f)
                }
            }
            item.addView(icon)
            item.addView(label)
            item.setOnClickListener { showTab(i) }
            navBar.addView(item)
            navIcons.add(icon)
            navLabels.add(label)
        }
    }

    /**
     * Every index other than 0 to 3 gives Settings, so TAB_SETTINGS depends on the else branch.
     */
    private fun createFragment(i: Int): Fragment = when (i) {
        TAB_FOCUS -> FocusFragment()
        TAB_TASKS -> TasksFragment()
        TAB_PROJECTS -> ProjectsFragment()
        TAB_STATS -> StatsFragment()
        else -> SettingsFragment()
    }

    /**
     * Public taps use force false, so tapping the tab already shown does nothing.
     */
    fun showTab(index: Int) = showTab(index, force = false)

    /** @param force switch even if [i] is already current. */
    private fun showTab(i: Int, force: Boolean) {
        if (i !in 0 until TAB_COUNT) return
        // The null check still lets a current tab whose fragment is missing be created.
        if (!force && i == current && fragments[i] != null) return
        // Reuse fragments by tag (including ones restored by the FragmentManager)
        // so each tab is attached to the container only once.
        val fm = supportFragmentManager
        val t = fm.beginTransaction()
        for (idx in 0 until TAB_COUNT) {
            val tag = "tab$idx"
            // A cached fragment that is being removed is dropped and looked up again by tag.
            val cached = fragments[idx]?.takeIf { !it.isRemoving }
            // After the process is recreated the array is empty, but the FragmentManager restores
            // fragments under these tags; the lookup keeps them from being added a second time.
            val f = cached ?: fm.findFragmentByTag(tag)
            if (idx == i) {
                if (f == null) {
                    val created = createFragment(idx)
                    t.add(R.id.container, created, tag)
                    fragments[idx] = created
                } else {
                    t.show(f)
                    fragments[idx] = f
                }
            } else if (f != null) {
                fragments[idx] = f
                t.hide(f)
            }
        }
        // Synchronous commit so the tab is attached before the state is updated.
        t.commitNowAllowingStateLoss()
        current = i
        updateNav()
    }

    private fun updateNav() {
        navIcons.forEachIndexed { i, icon ->
            val selected = i == current
            tint(icon, col(this, if (selected) R.color.brand else R.color.text_tertiary))
            navLabels[i].setTextColor(col(this, if (selected) R.color.brand else R.color.text_tertiary))
            navLabels[i].setTypeface(if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            // Unselected icons are slightly faded as well as tinted.
            icon.alpha = if (selected) 1f else 0.85f
        }
    }

    /** Open the tasks tab filtered to one project. */
    fun openProjectTasks(projectId: Long) {
        // The synchronous commit puts the fragment into the array before the filter is applied on
        // the next line.
        showTab(TAB_TASKS, force = true)
        (fragments[TAB_TASKS] as? TasksFragment)?.applyProjectFilter(projectId)
    }

    /** Start the focus timer for [task] and open the Focus screen. */
    fun startFocusOn(task: Task) {
        // Only one session at a time: a busy timer gets a toast and the Focus tab, and its task is
        // left unchanged.
        if (TimerCore.running) {
            Toast.makeText(this, R.string.timer_busy, Toast.LENGTH_SHORT).show()
            showTab(TAB_FOCUS)
            return
        }
        TimerCore.setCountUp(false)
        TimerCore.setTask(task.id, task.projectId, task.focusMinutes)
        if (TimerCore.mode != TimerCore.MODE_FOCUS) TimerCore.setMode(TimerCore.MODE_FOCUS)
        // start is called only when elapsedNow is not positive; otherwise the timer keeps its
        // current state with the new task set.
        if (TimerCore.elapsedNow() <= 0) TimerCore.start()
        showTab(TAB_FOCUS)
    }

    /** Start focus on the task that the store picks as start target for [taskId]. */
    fun startFocusFrom(taskId: Long) {
        // A null target starts nothing and leaves the tab unchanged.
        val target = Store.startTargetFor(taskId) ?: return
        startFocusOn(target)
    }

    fun refreshAll() {
        // Only fragments already created are reached; SettingsFragment has no branch.
        fragments.forEach {
            when (it) {
                is TasksFragment -> it.reload()
                is ProjectsFragment -> it.reload()
                is StatsFragment -> it.reload()
                is FocusFragment -> it.reloadTask()
            }
        }
    }

    companion object {
        const val TAB_FOCUS = 0
        const val TAB_TASKS = 1
        const val TAB_PROJECTS = 2
        const val TAB_STATS = 3
        const val TAB_SETTINGS = 4
        /**
         * Sizes fragments; must match the size of tabLabels and tabIcons.
         */
        private const val TAB_COUNT = 5
        /**
         * Read by onCreate and onNewIntent; values outside the tab range are ignored.
         */
        const val EXTRA_TAB = "extra_tab"
        /**
         * Holds current across recreation; onCreate uses it only if it is a valid tab index.
         */
        private const val KEY_TAB = "current_tab"
    }
}
