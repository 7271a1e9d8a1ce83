/*
 * Stores the user's order and visibility choices for the cockpit's indicator buttons, which sit in
 * two columns, and applies them to existing views. Portrait and landscape settings live side by
 * side in one SharedPreferences file. Reads fall back from landscape keys to portrait keys and
 * then to the built-in defaults, so they work before anything has been saved. showCustomizerDialog
 * loads working copies for both orientations and edits them only in memory. It writes them
 * together when OK is pressed. applyConstraintColumnLayout and applyTelemetryLayout read the
 * stored state and rearrange views in place. Both walk an order from its last key to its first,
 * which matches the dialog listing rows in reverse.
 */
package app.quadetix.maplayer

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.quadetix.R
import java.util.Locale

object CockpitLayoutCustomizer {

    /**
     * All settings share this private preferences file, and resetDefaults clears the whole file at
     * once.
     */
    private const val PREFS_NAME = "cockpit_layout_prefs"
    /**
     * Order values are item keys joined with commas, as written by saveState and parsed back by
     * loadColumnOrder.
     */
    private const val KEY_LEFT_ORDER = "left_column_order"
    private const val KEY_RIGHT_ORDER = "right_column_order"
    /**
     * Landscape keys are read only once they exist in the file. Until then, landscape reads use
     * the matching portrait keys.
     */
    private const val KEY_LAND_LEFT_ORDER = "land_left_column_order"
    private const val KEY_LAND_RIGHT_ORDER = "land_right_column_order"
    /**
     * Visibility is one boolean per item, stored under the prefix plus the item key, for example
     * visible_weather.
     */
    private const val KEY_VISIBLE_PREFIX = "visible_"
    private const val KEY_LAND_VISIBLE_PREFIX = "land_visible_"

    /**
     * Colours for the dialog, which is built entirely in code. The window background is made
     * transparent below so the rounded root drawable forms the visible frame.
     */
    private val COLOR_BG_DIALOG = Color.parseColor("#1B1E24")
    private val COLOR_BG_CARD = Color.parseColor("#12151A")
    private val COLOR_BG_BTN = Color.parseColor("#2A2F3A")
    private val COLOR_BORDER = Color.parseColor("#323846")
    private val COLOR_ACCENT = Color.parseColor("#FF6D00")
    private val COLOR_TEXT_PRIMARY = Color.WHITE
    private val COLOR_TEXT_SECONDARY = Color.parseColor("#9AA4B2")
    private val COLOR_TEXT_RESET = Color.parseColor("#FFB74D")

    /**
     * One indicator. fixedPosition rows get no working move buttons, and neighbours cannot swap
     * into them. lockedOn items always read as visible, show a disabled switch and are saved as
     * visible. defaultVisible is used only when no boolean is stored for the key.
     */
    data class CockpitItem(
        val key: String,
        @StringRes val labelRes: Int,
        val fixedPosition: Boolean,
        val lockedOn: Boolean,
        val defaultVisible: Boolean = true
    )

    /**
     * Default left column, first to last. The first key ends up lowest in the laid-out column, and
     * the last key is listed at the top of the dialog.
     */
    val DEFAULT_LEFT_ITEMS: List<CockpitItem> = listOf(
        CockpitItem("hamburger", R.string.cockpit_item_hamburger, fixedPosition = true, lockedOn = true),
        CockpitItem("quick_poi", R.string.cockpit_item_quick_poi, fixedPosition = false, lockedOn = false),
        CockpitItem("my_position", R.string.cockpit_item_my_position, fixedPosition = false, lockedOn = true),
        CockpitItem("weather", R.string.cockpit_item_weather, fixedPosition = false, lockedOn = false),
        CockpitItem("rain_lock", R.string.cockpit_item_rain_lock, fixedPosition = false, lockedOn = false),
        CockpitItem("report_hazard", R.string.cockpit_item_report_hazard, fixedPosition = false, lockedOn = false),
        CockpitItem("compass", R.string.cockpit_item_compass, fixedPosition = false, lockedOn = false, defaultVisible = false),
        CockpitItem("alt", R.string.cockpit_item_alt, fixedPosition = false, lockedOn = false)
    )
    /**
     * Default right column. loadColumnOrder keeps speedometer last whatever order was saved.
     */
    val DEFAULT_RIGHT_ITEMS: List<CockpitItem> = listOf(
        CockpitItem("fuel", R.string.cockpit_item_fuel, fixedPosition = false, lockedOn = false),
        CockpitItem("stand", R.string.cockpit_item_stand, fixedPosition = false, lockedOn = false),
        CockpitItem("drive", R.string.cockpit_item_drive, fixedPosition = false, lockedOn = false),
        CockpitItem("trip", R.string.cockpit_item_trip, fixedPosition = false, lockedOn = false),
        CockpitItem("speedometer", R.string.cockpit_item_speedometer, fixedPosition = true, lockedOn = true)
    )

    /**
     * Lookup across both columns, used to resolve labels and flags from stored keys. A key missing
     * here reads as visible and is skipped when the dialog builds its rows.
     */
    private val ITEMS_BY_KEY: Map<String, CockpitItem> = (DEFAULT_LEFT_ITEMS + DEFAULT_RIGHT_ITEMS).associateBy { it.key }

    /**
     * Chooses which key set the overloads without a landscape argument use, based on the current
     * configuration.
     */
    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic
    fun isVisible(context: Context, key: String): Boolean = isVisible(context, key, isLandscape(context))

    /**
     * Resolution goes in this order: an unknown key gives true, a locked item gives true,
     * landscape with a stored land_ value uses that value, and otherwise the portrait value or
     * defaultVisible is used. For example, in landscape with only visible_compass=true stored,
     * compass reads true rather than its default of false.
     */
    @JvmStatic
    fun isVisible(context: Context, key: String, landscape: Boolean): Boolean {
        val item = ITEMS_BY_KEY[key] ?: return true
        if (item.lockedOn) return true
        val prefs = context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
        return if (landscape && prefs.contains(KEY_LAND_VISIBLE_PREFIX + key)) {
            prefs.getBoolean(KEY_LAND_VISIBLE_PREFIX + key, item.defaultVisible)
        } else {
            prefs.getBoolean(KEY_VISIBLE_PREFIX + key, item.defaultVisible)
        }
    }

    @JvmStatic
    fun getLeftColumnOrder(context: Context): List<String> = getLeftColumnOrder(context, isLandscape(context))

    /**
     * Picks land_left_column_order only in landscape and only when that key exists. So landscape
     * readers see the portrait order until the dialog has saved once, and loadColumnOrder then
     * normalises whichever string was chosen.
     */
    @JvmStatic
    fun getLeftColumnOrder(context: Context, landscape: Boolean): List<String> {
        val prefs = context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
        val key = if (landscape && prefs.contains(KEY_LAND_LEFT_ORDER)) {
            KEY_LAND_LEFT_ORDER
        } else {
            KEY_LEFT_ORDER
        }
        return loadColumnOrder(context, key, DEFAULT_LEFT_ITEMS)
    }

    /**
     * Uses the same landscape-to-portrait fallback as the left getter, but against the right
     * defaults. Its result therefore only ever holds the five right-column keys.
     */
    @JvmStatic
    fun getRightColumnOrder(context: Context, landscape: Boolean): List<String> {
        val prefs = context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
        val key = if (landscape && prefs.contains(KEY_LAND_RIGHT_ORDER)) {
            KEY_LAND_RIGHT_ORDER
        } else {
            KEY_RIGHT_ORDER
        }
        return loadColumnOrder(context, key, DEFAULT_RIGHT_ITEMS)
    }

    @JvmStatic
    fun getSummary(context: Context): String {
        val visibleCount = (DEFAULT_LEFT_ITEMS + DEFAULT_RIGHT_ITEMS)
            .filter { !it.lockedOn }
            .count { isVisible(context, it.key) }
        val total = (DEFAULT_LEFT_ITEMS + DEFAULT_RIGHT_ITEMS).count { !it.lockedOn }
        return context.getString(R.string.pref_customize_cockpit_layout_summary, visibleCount, total)
    }

    @JvmStatic
    fun showCustomizerDialog(context: Context, onApplied: Runnable?) {
        // Working copies for both orientations are loaded up front, so switching tabs keeps the
        // unsaved edits of each. Nothing is written until OK.
        val workingLeft = getLeftColumnOrder(context, landscape = false).toMutableList()
        val workingRight = getRightColumnOrder(context, landscape = false).toMutableList()
        val workingVisibility = mutableMapOf<String, Boolean>().apply {
            (DEFAULT_LEFT_ITEMS + DEFAULT_RIGHT_ITEMS).forEach { put(it.key, isVisible(context, it.key, landscape = false)) }
        }
        val workingLandLeft = getLeftColumnOrder(context, landscape = true).toMutableList()
        val workingLandRight = getRightColumnOrder(context, landscape = true).toMutableList()
        val workingLandVisibility = mutableMapOf<String, Boolean>().apply {
            (DEFAULT_LEFT_ITEMS + DEFAULT_RIGHT_ITEMS).forEach { put(it.key, isVisible(context, it.key, landscape = true)) }
        }
        // Opens on the tab that matches the current orientation. From then on, only this flag
        // decides which working copies rebuild shows.
        var editingLandscape = isLandscape(context)

        // Sizes below are dp values scaled by density. The stroke is kept at least one pixel wide
        // so borders stay visible at low densities.
        val dp = context.resources.displayMetrics.density
        val canvasPadding = (16 * dp).toInt()
        val sectionMargin = (8 * dp).toInt()
        val stroke = maxOf(1, (1 * dp).toInt())
        val radius = 10f * dp
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(COLOR_BG_DIALOG)
                cornerRadius = 16f * dp
                setStroke(stroke, COLOR_BORDER)
            }
        }

        root.addView(TextView(context).apply {
            setText(R.string.pref_customize_cockpit_layout_title)
            setTextColor(COLOR_TEXT_PRIMARY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(canvasPadding, (14 * dp).toInt(), canvasPadding, radius.toInt())
        })

        val modeTabs = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(COLOR_BG_CARD)
                cornerRadius = radius
                setStroke(stroke, COLOR_BORDER)
            }
            setPadding((3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt(), (3 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = canvasPadding
                rightMargin = canvasPadding
                bottomMargin = sectionMargin
            }
        }
        // The two tab labels are literal strings rather than resources.
        val tabPortrait = createModeTab(context, "PORTRAIT", dp)
        val tabLandscape = createModeTab(context, "LANDSCAPE", dp)
        modeTabs.addView(tabPortrait)
        modeTabs.addView(tabLandscape)
        root.addView(modeTabs)

        val listRoot = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(canvasPadding, (2 * dp).toInt(), canvasPadding, sectionMargin)
        }

        fun updateTabUi() {
            styleModeTab(tabPortrait, !editingLandscape, dp)
            styleModeTab(tabLandscape, editingLandscape, dp)
        }
        // Redraws the whole list from the active working copies. It passes itself as onChanged, so
        // each move click rebuilds every row, and the rows capture fresh indices that match the
        // new order.
        fun rebuild() {
            updateTabUi()
            listRoot.removeAllViews()
            val activeLeft = if (editingLandscape) workingLandLeft else workingLeft
            val activeRight = if (editingLandscape) workingLandRight else workingRight
            val activeVisible = if (editingLandscape) workingLandVisibility else workingVisibility
            listRoot.addView(createSectionHeader(context, R.string.cockpit_customizer_left_column))
            buildColumnRows(context, listRoot, activeLeft, activeVisible, onChanged = ::rebuild)
            listRoot.addView(createSectionHeader(context, R.string.cockpit_customizer_right_column))
            buildColumnRows(context, listRoot, activeRight, activeVisible, onChanged = ::rebuild)
        }
        // A click on the tab that is already active does nothing, which avoids a needless rebuild.
        tabPortrait.setOnClickListener { if (editingLandscape) { editingLandscape = false; rebuild() } }
        tabLandscape.setOnClickListener { if (!editingLandscape) { editingLandscape = true; rebuild() } }
        rebuild()

        // Caps the list at 56% of the screen height. onMeasure passes an AT_MOST spec, so a short
        // list wraps its content and a long one scrolls; a 1280 px tall screen allows at most 716
        // px.
        val maxListHeight = (context.resources.displayMetrics.heightPixels * 0.56f).toInt()
        val scrollView = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val bounded = MeasureSpec.makeMeasureSpec(maxListHeight, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, bounded)
            }
        }.apply {
            isVerticalScrollBarEnabled = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            addView(listRoot)
        }
        root.addView(scrollView)

        // Divider one stroke high between the list and the button row.
        root.addView(View(context).apply {
            setBackgroundColor(COLOR_BORDER)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stroke)
        })

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding((12 * dp).toInt(), radius.toInt(), (12 * dp).toInt(), (12 * dp).toInt())
        }
        // Declared before the buttons so their click lambdas can dismiss it. The lambdas read it
        // at click time, after create below has assigned it.
        var dialog: AlertDialog? = null

        fun addActionButton(label: String, bgColor: Int, textColor: Int, marginEnd: Int, onClick: () -> Unit) {
            buttons.addView(createBottomActionButton(context, label, bgColor, textColor, dp, marginEnd, onClick))
        }
        // RESET clears the stored file rather than the working copies, then notifies the caller
        // and closes. Both orientations return to defaults at once, even though the user only sees
        // one tab.
        addActionButton("RESET", COLOR_BG_BTN, COLOR_TEXT_RESET, sectionMargin) {
            resetDefaults(context)
            onApplied?.run()
            dialog?.dismiss()
        }
        // Cancel discards the working copies simply by closing, because nothing has been written
        // yet.
        addActionButton(context.getString(R.string.cancel).uppercase(Locale.ROOT), COLOR_BG_BTN, COLOR_TEXT_PRIMARY, sectionMargin) {
            dialog?.dismiss()
        }
        // OK saves both orientations together, whichever tab is showing, and then notifies the
        // caller.
        addActionButton(context.getString(R.string.ok).uppercase(Locale.ROOT), COLOR_ACCENT, Color.WHITE, 0) {
            saveState(
                context,
                workingLeft, workingRight, workingVisibility,
                workingLandLeft, workingLandRight, workingLandVisibility
            )
            onApplied?.run()
            dialog?.dismiss()
        }
        root.addView(buttons)

        dialog = AlertDialog.Builder(context).setView(root).create()
        // With the window background transparent, only the rounded, bordered root drawable is
        // visible around the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The width is applied after show: 94% of the screen width, capped at 460dp. For example,
        // 1080 px at density 2.625 gives min(1015, 1207) = 1015 px.
        val width = minOf((context.resources.displayMetrics.widthPixels * 0.94f).toInt(), (460 * dp).toInt())
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun applyConstraintColumnLayout(
        context: Context,
        barView: View?,
        indicatorViews: Map<String, View?>,
        anchorToBottom: Boolean,
        layerButton: View?
    ) {
        val bar = barView as? ConstraintLayout ?: return
        val order = getLeftColumnOrder(context)
        val margin = (6 * context.resources.displayMetrics.density).toInt()
        val visibleViews = mutableListOf<View>()
        // Touches only views that are direct children of the bar. Each one is set VISIBLE or GONE,
        // and only the visible ones join the stack.
        order.forEach { key ->
            val view = indicatorViews[key] ?: return@forEach
            if (view.parent != bar) return@forEach
            val visible = isVisible(context, key)
            view.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) visibleViews.add(view)
        }
        // When the layer button is showing, it is inserted third in the stack, or at the end if
        // fewer than two views are visible. With a single visible view, it becomes second.
        if (layerButton != null && layerButton.parent == bar && layerButton.visibility == View.VISIBLE) {
            visibleViews.add(minOf(visibleViews.size, 2), layerButton)
        }
        if (visibleViews.isEmpty()) return
        // Starts from a clone of the bar's current constraints, so horizontal constraints and the
        // constraints of hidden views stay as they were. Only the top and bottom links of stacked
        // views are replaced.
        val constraintSet = ConstraintSet().apply { clone(bar) }
        var topAnchor = ConstraintSet.PARENT_ID
        // In bottom-anchored mode, the first view rests on the parent's bottom and each later view
        // sits above the previous one with the margin. With order A, B, C, A is at the bottom and
        // C on top.
        if (anchorToBottom) {
            visibleViews.forEach { view ->
                val viewId = view.id
                constraintSet.clear(viewId, ConstraintSet.TOP)
                constraintSet.clear(viewId, ConstraintSet.BOTTOM)
                if (topAnchor == ConstraintSet.PARENT_ID) {
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                } else {
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, topAnchor, ConstraintSet.TOP, margin)
                }
                topAnchor = viewId
            }
        } else {
            // In top-anchored mode, the list is walked backwards from the parent's top. With A, B,
            // C, C is at the top and A lowest, so in both modes the first key ends up lowest.
            visibleViews.asReversed().forEach { view ->
                val viewId = view.id
                constraintSet.clear(viewId, ConstraintSet.TOP)
                constraintSet.clear(viewId, ConstraintSet.BOTTOM)
                if (topAnchor == ConstraintSet.PARENT_ID) {
                    constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
                } else {
                    constraintSet.connect(viewId, ConstraintSet.TOP, topAnchor, ConstraintSet.BOTTOM, margin)
                }
                topAnchor = viewId
            }
        }
        constraintSet.applyTo(bar)
    }

    @JvmStatic
    fun applyTelemetryLayout(
        context: Context,
        layout: View?,
        portraitLayout: Boolean,
        tripView: View?,
        driveView: View?,
        standView: View?,
        altView: View?,
        fuelView: View?
    ) {
        val row = layout as? LinearLayout ?: return
        // Landscape is derived here as the inverse of portraitLayout, so a landscape call uses
        // the land_ order and visibility keys.
        val landscape = !portraitLayout
        val order = getRightColumnOrder(context, landscape)
        val margin = (6 * context.resources.displayMetrics.density).toInt()
        val views = mapOf(
            "trip" to tripView,
            "drive" to driveView,
            "stand" to standView,
            "alt" to altView,
            "fuel" to fuelView
        )
        // Fuel is forced hidden when no motorised master profile is set, whatever its stored
        // visibility says.
        val hasFuelVehicle = PoiLayerController.isMotorizedMasterProfile(context)

        fun isTelemetryVisible(key: String): Boolean =
            if (key == "fuel" && !hasFuelVehicle) false else isVisible(
                context,
                key,
                landscape
            )
        // Landscape only toggles visibility and separators; it leaves the order of the children
        // unchanged.
        if (!portraitLayout) {
            views.forEach { (key, view) ->
                if (view != null && view.parent == row) {
                    view.visibility = if (isTelemetryVisible(key)) View.VISIBLE else View.GONE
                }
            }
            // Non-group children are separators: shown only between two visible cells.
            var hasVisibleCell = false
            // Walks the children in order, remembering whether a visible cell has been seen. With
            // [separator, visible cell, separator, hidden cell], both separators are hidden: the
            // first has no visible cell before it and the second none after it.
            for (index in 0 until row.childCount) {
                val child = row.getChildAt(index)
                if (child !is ViewGroup) {
                    val hasVisibleAfter = findNextVisibleCell(row, index + 1)
                    child.visibility = if (hasVisibleCell && hasVisibleAfter) View.VISIBLE else View.GONE
                } else if (child.visibility == View.VISIBLE) {
                    hasVisibleCell = true
                }
            }
            return
        }
        val orderedViews = mutableListOf<View>()
        // Only keys present in the right-column order are placed, walked from last to first.
        // Speedometer has no entry in views and is skipped.
        order.asReversed().forEach { key ->
            val view = views[key] ?: return@forEach
            if (view.parent != row) return@forEach
            view.visibility = if (isTelemetryVisible(key)) View.VISIBLE else View.GONE
            orderedViews.add(view)
        }
        if (orderedViews.isEmpty()) return
        var seenVisible = false
        // Each view is removed and appended at the end, so these views end up after any other
        // children in reversed order. With the default order, the result is trip, drive, stand,
        // fuel. Only visible views after the first visible one get a top margin, so hidden views
        // leave no gap.
        orderedViews.forEach { view ->
            row.removeView(view)
            (view.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.topMargin = if (view.visibility == View.VISIBLE && seenVisible) margin else 0
                view.layoutParams = params
            }
            if (view.visibility == View.VISIBLE) seenVisible = true
            row.addView(view)
        }
    }

    /**
     * True when any ViewGroup child at startIndex or later is visible. Children that are not
     * groups never count as cells.
     */
    private fun findNextVisibleCell(row: LinearLayout, startIndex: Int): Boolean {
        for (index in startIndex until row.childCount) {
            val candidate = row.getChildAt(index)
            if (candidate is ViewGroup && candidate.visibility == View.VISIBLE) return true
        }
        return false
    }

    /**
     * Zero width with weight 1 makes the two tabs split the strip evenly.
     */
    private fun createModeTab(context: Context, label: String, dp: Float): TextView =
        TextView(context).apply {
            text = label
            gravity = android.view.Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            typeface = Typeface.DEFAULT_BOLD
            isSingleLine = true
            setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
        }

    /**
     * The selected tab gets a rounded accent fill. The other tab has no background, so the strip's
     * card colour shows through it.
     */
    private fun styleModeTab(view: TextView, selected: Boolean, dp: Float) {
        view.setTextColor(if (selected) Color.WHITE else COLOR_TEXT_SECONDARY)
        view.background = if (selected) {
            GradientDrawable().apply {
                setColor(COLOR_ACCENT)
                cornerRadius = 8f * dp
            }
        } else {
            null
        }
    }

    /**
     * Buttons share the row width by equal weight at a fixed height of 42dp. endGap spaces a
     * button from the next one, and the last button passes 0.
     */
    private fun createBottomActionButton(
        context: Context,
        label: String,
        bgColor: Int,
        textColor: Int,
        dp: Float,
        endGap: Int,
        onClick: () -> Unit
    ): TextView = TextView(context).apply {
        text = label
        gravity = android.view.Gravity.CENTER
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        typeface = Typeface.DEFAULT_BOLD
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        setPadding((4 * dp).toInt(), 0, (4 * dp).toInt(), 0)
        background = GradientDrawable().apply {
            setColor(bgColor)
            cornerRadius = 10f * dp
        }
        layoutParams = LinearLayout.LayoutParams(
            0, (42 * dp).toInt(), 1f
        ).apply {
            marginEnd = endGap
        }
        setOnClickListener { onClick() }
    }

    private fun createSectionHeader(context: Context, titleRes: Int): TextView {
        val dp = context.resources.displayMetrics.density
        return TextView(context).apply {
            setText(titleRes)
            setTextColor(COLOR_TEXT_SECONDARY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD)
            setPadding(0, (10 * dp).toInt(), 0, (4 * dp).toInt())
        }
    }

    /**
     * Adds one row per known key of order and edits order and visibility in place. The caller's
     * lists are the dialog's working copies, so changes persist only through saveState.
     */
    private fun buildColumnRows(
        context: Context,
        parent: LinearLayout,
        order: MutableList<String>,
        visibility: MutableMap<String, Boolean>,
        onChanged: () -> Unit
    ) {
        val dp = context.resources.displayMetrics.density
        // Tints switches by checked state. The empty state set acts as the fallback for unchecked.
        val switchThumb = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                COLOR_ACCENT,
                Color.parseColor("#B0B8C4")
            )
        )
        val switchTrack = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                Color.parseColor("#66FF6D00"),
                Color.parseColor("#3B4252")
            )
        )
        // Rows are listed from the end of the order, so "up" swaps with the next index.
        for (index in order.indices.reversed()) {
            val key = order[index]
            val item = ITEMS_BY_KEY[key] ?: continue
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, (3 * dp).toInt(), 0, (3 * dp).toInt())
            }
            // A move is allowed only when the swap index exists and neither item involved is
            // fixed. With the default left order, quick_poi at index 1 cannot move down because
            // index 0 is the fixed hamburger. alt at the last index cannot move up because there
            // is no next index.
            val canUp = !item.fixedPosition && index < order.lastIndex && ITEMS_BY_KEY[order[index + 1]]?.fixedPosition == false
            val canDown = !item.fixedPosition && index > 0 && ITEMS_BY_KEY[order[index - 1]]?.fixedPosition == false

            // Swaps with the next index, which is the row drawn just above, then rebuilds. Without
            // the rebuild, the rows and their captured indices would no longer match the list.
            val upBtn = createReorderButton(context, "▲", canUp) {
                val swap = index + 1
                val tmp = order[swap]
                order[swap] = order[index]
                order[index] = tmp
                onChanged()
            }
            // Swaps with the previous index, which is the row drawn just below, then rebuilds in
            // the same way.
            val downBtn = createReorderButton(context, "▼", canDown) {
                val swap = index - 1
                val tmp = order[swap]
                order[swap] = order[index]
                order[index] = tmp
                onChanged()
            }
            val label = TextView(context).apply {
                text = context.getString(item.labelRes).let { if (item.lockedOn) "🔒 $it" else it }
                setTextColor(COLOR_TEXT_PRIMARY)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setPadding((8 * dp).toInt(), 0, (8 * dp).toInt(), 0)
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            val sw = SwitchCompat(context).apply {
                thumbTintList = switchThumb
                trackTintList = switchTrack
                // Locked items show as checked and disabled. Other items take their working value
                // and fall back to checked when no entry exists.
                isChecked = if (item.lockedOn) true else visibility[key] ?: true
                isEnabled = !item.lockedOn
                alpha = if (item.lockedOn) 0.55f else 1f
                // Writes only to the working map. The guard keeps locked items out of the map even
                // if the switch fires.
                setOnCheckedChangeListener { _, checked ->
                    if (!item.lockedOn) visibility[key] = checked
                }
            }
            row.addView(upBtn)
            row.addView(downBtn)
            row.addView(label)
            row.addView(sw)
            parent.addView(row)
        }
    }

    /**
     * Disabled buttons are dimmed to 28% alpha. Callers pass enabled only when the swap index is
     * in range and not fixed, as computed in buildColumnRows.
     */
    private fun createReorderButton(context: Context, text: String, enabled: Boolean, onClick: () -> Unit): TextView {
        val dp = context.resources.displayMetrics.density
        val size = (34 * dp).toInt()
        return TextView(context).apply {
            this.text = text
            gravity = android.view.Gravity.CENTER
            setTextColor(COLOR_TEXT_PRIMARY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            background = GradientDrawable().apply {
                setColor(COLOR_BG_BTN)
                cornerRadius = 8f * dp
                setStroke(maxOf(1, (1 * dp).toInt()), COLOR_BORDER)
            }
            isEnabled = enabled
            isClickable = enabled
            alpha = if (enabled) 1f else 0.28f
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (4 * dp).toInt()
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Normalises a stored order. Unknown and duplicate keys are dropped, missing defaults are
     * appended in default order, and then hamburger is moved first and speedometer last if
     * present. For example, the left string "weather,foo,weather" becomes hamburger, weather,
     * quick_poi, my_position, rain_lock, report_hazard, compass, alt.
     */
    private fun loadColumnOrder(context: Context, key: String, defaults: List<CockpitItem>): List<String> {
        val knownKeys = defaults.map { it.key }
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(key, null) ?: return knownKeys
        val savedKeys = raw.split(',').filter { it in knownKeys }.distinct().toMutableList()
        knownKeys.forEach { if (!savedKeys.contains(it)) savedKeys.add(it) }
        if (savedKeys.remove("hamburger")) savedKeys.add(0, "hamburger")
        if (savedKeys.remove("speedometer")) savedKeys.add("speedometer")
        return savedKeys
    }

    /**
     * Writes all six pieces of state through one editor, so portrait and landscape are saved
     * together.
     */
    private fun saveState(
        context: Context,
        left: List<String>,
        right: List<String>,
        visibility: Map<String, Boolean>,
        landLeft: List<String>,
        landRight: List<String>,
        landVisibility: Map<String, Boolean>
    ) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LEFT_ORDER, left.joinToString(","))
            .putString(KEY_RIGHT_ORDER, right.joinToString(","))
            .apply {
                visibility.forEach { (key, enabled) ->
                    val item = ITEMS_BY_KEY[key]
                    // Locked items are always stored as visible, whatever the working map holds.
                    putBoolean(KEY_VISIBLE_PREFIX + key, if (item?.lockedOn == true) true else enabled)
                }
            }
            .putString(KEY_LAND_LEFT_ORDER, landLeft.joinToString(","))
            .putString(KEY_LAND_RIGHT_ORDER, landRight.joinToString(","))
            .apply {
                landVisibility.forEach { (key, enabled) ->
                    val item = ITEMS_BY_KEY[key]
                    putBoolean(
                        KEY_LAND_VISIBLE_PREFIX + key,
                        if (item?.lockedOn == true) true else enabled
                    )
                }
            }
            .apply()
    }

    /**
     * Clearing removes portrait and landscape keys alike. Every getter then falls back to the
     * defaults, and landscape reads follow portrait again until the next save.
     */
    private fun resetDefaults(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
