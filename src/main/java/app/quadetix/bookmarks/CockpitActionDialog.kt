/*
 * Builds three kinds of small modal dialogs in code: an action menu, a confirmation and a
 * single-line text input, each drawn as a dark rounded card with orange accents. Each public show
 * method first checks that the activity is still alive. It then creates a padded card with a
 * title, adds its own content and buttons, and passes the card to buildAndShowDialog, which wraps
 * it in an AlertDialog and shows it. Button listeners capture a local dialog variable that is
 * assigned only after the dialog is built, and each button dismisses the dialog before running its
 * callback. Every size is a dp value multiplied by the screen density and truncated to whole
 * pixels.
 */
package app.quadetix.bookmarks

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import app.quadetix.R

/**
 * Style sombre à accents orange pour les petites actions modales :
 * menu, saisie, confirmation.
 */
object CockpitActionDialog {

    /**
     * One row of the menu built by showMenu. The icon tint defaults to the accent orange and the
     * text color to the light foreground color used elsewhere in this object. onClick runs after
     * the menu has been dismissed.
     */
    data class ActionItem(
        val label: CharSequence,
        @DrawableRes val iconRes: Int,
        val iconTint: Int = 0xFFFF6D00.toInt(),
        val textColor: Int = 0xFFF3F4F6.toInt(),
        val onClick: () -> Unit,
    )

    @JvmStatic
    fun showMenu(
        activity: Activity,
        title: CharSequence,
        items: List<ActionItem>,
        subtitle: CharSequence? = null,
    ) {
        /**
         * No dialog is built for an activity that is finishing or destroyed, so callers may invoke
         * this late without checking.
         */
        if (activity.isFinishing || activity.isDestroyed) return
        /**
         * Converts dp to pixels, e.g. at density 2.75 the 50 dp row height becomes (137.5).toInt()
         * = 137 px.
         */
        val density = activity.resources.displayMetrics.density
        val container = createCardContainer(activity, density)
        container.addView(createTitleView(activity, title, density))

        /**
         * A null, empty or whitespace-only subtitle adds no view, so the list sits directly under
         * the title.
         */
        if (!subtitle.isNullOrBlank()) {
            container.addView(createSubtitleView(activity, subtitle, density))
        }

        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        /**
         * Declared before the rows so their listeners can capture it, and assigned only at the
         * end. Clicks can only happen once the dialog is shown, so by then it is no longer null.
         */
        var dialog: AlertDialog? = null

        items.forEach { item ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (50 * density).toInt()
                setPadding(
                    (14 * density).toInt(),
                    (11 * density).toInt(),
                    (14 * density).toInt(),
                    (11 * density).toInt(),
                )
                background = createRowBackground(density)
                isClickable = true
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = (8 * density).toInt()
                }
                // Dismisses the menu before running the item's action, so an action that opens
                // another dialog does so after this one is closing.
                setOnClickListener {
                    dialog?.dismiss()
                    item.onClick()
                }
            }

            val icon = ImageView(activity).apply {
                setImageResource(item.iconRes)
                imageTintList = ColorStateList.valueOf(item.iconTint)
                scaleType = ImageView.ScaleType.FIT_CENTER
                val size = (22 * density).toInt()
                // Fixed 22 dp square, so icons of any intrinsic size line up in a column and
                // FIT_CENTER scales them inside it.
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = (14 * density).toInt()
                }
            }

            val label = TextView(activity).apply {
                text = item.label
                setTextColor(item.textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTypeface(null, android.graphics.Typeface.BOLD)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                // Zero width with weight 1 gives the label all space left after the icon. A long
                // label wraps to two lines, then ends with an ellipsis.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
            }

            row.addView(icon)
            row.addView(label)
            list.addView(row)
        }

        /**
         * Wraps the rows so a long item list scrolls inside the card instead of growing without
         * bound.
         */
        val scroll = ScrollView(activity).apply {
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            // Zero height with weight 1 lets the scroll area take only the card's leftover height,
            // so the cancel button below it stays in the card when the list is long.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ).apply {
                topMargin = (12 * density).toInt()
            }
            addView(list)
        }
        container.addView(scroll)
        container.addView(createActionButton(
            activity,
            activity.getString(R.string.cancel),
            fillColor = 0xFF1B1E24.toInt(),
            textColor = 0xFF9CA3AF.toInt(),
            density = density,
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (44 * density).toInt(),
            ).apply {
                topMargin = (6 * density).toInt()
            }
            // Cancel only dismisses; no item callback runs.
            setOnClickListener { dialog?.dismiss() }
        })

        /**
         * Completes the reference captured by every listener above.
         */
        dialog = buildAndShowDialog(activity, container)
    }

    @JvmStatic
    fun showConfirm(
        activity: Activity,
        title: CharSequence,
        message: CharSequence,
        confirmText: CharSequence,
        isDestructive: Boolean,
        onConfirm: () -> Unit,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        val container = createCardContainer(activity, density)
        container.addView(createTitleView(activity, title, density))

        container.addView(TextView(activity).apply {
            text = message
            setTextColor(0xFFF3F4F6.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = (10 * density).toInt()
                bottomMargin = (16 * density).toInt()
            }
        })

        var dialog: AlertDialog? = null
        // Holds cancel and confirm side by side. Both use width 0 and weight 1, so they split the
        // row equally, with an 8 dp gap from cancel's end margin.
        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        buttons.addView(createActionButton(
            activity,
            activity.getString(R.string.cancel),
            fillColor = 0xFF1B1E24.toInt(),
            textColor = 0xFF9CA3AF.toInt(),
            density = density,
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                (44 * density).toInt(),
                1f,
            ).apply {
                marginEnd = (8 * density).toInt()
            }
            setOnClickListener { dialog?.dismiss() }
        })
        buttons.addView(createActionButton(
            activity,
            confirmText,
            fillColor = if (isDestructive) 0xFFEF4444.toInt() else 0xFFFF6D00.toInt(),
            textColor = Color.WHITE,
            density = density,
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                (44 * density).toInt(),
                1f,
            )
            // onConfirm runs only from this button. Cancel, back or an outside tap close the
            // dialog without calling it.
            setOnClickListener {
                dialog?.dismiss()
                onConfirm()
            }
        })
        container.addView(buttons)

        dialog = buildAndShowDialog(activity, container)
    }

    @JvmStatic
    fun showInput(
        activity: Activity,
        title: CharSequence,
        initialText: String,
        positiveText: CharSequence,
        negativeText: CharSequence? = null,
        onPositive: (String) -> Unit,
        onNegative: ((String) -> Unit)? = null,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        val container = createCardContainer(activity, density)
        container.addView(createTitleView(activity, title, density))

        val input = EditText(activity).apply {
            setText(initialText)
            // The whole initial text is selected on focus, so typing replaces it rather than
            // appending.
            setSelectAllOnFocus(true)
            // Plain text without suggestions; together with isSingleLine the value cannot contain
            // line breaks.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
            setTextColor(0xFFF3F4F6.toInt())
            setHintTextColor(0xFF9CA3AF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 10f * density
                setColor(0xFF1B1E24.toInt())
                setStroke((1f * density).toInt().coerceAtLeast(1), 0x2EFFFFFF)
            }
            setPadding(
                (14 * density).toInt(),
                (12 * density).toInt(),
                (14 * density).toInt(),
                (12 * density).toInt(),
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = (14 * density).toInt()
                bottomMargin = (14 * density).toInt()
            }
        }
        container.addView(input)

        var dialog: AlertDialog? = null
        container.addView(createActionButton(
            activity,
            positiveText,
            fillColor = 0xFFFF6D00.toInt(),
            textColor = Color.WHITE,
            density = density,
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (46 * density).toInt(),
            ).apply {
                bottomMargin = (8 * density).toInt()
            }
            setOnClickListener {
                // An empty entry falls back to the initial text
                val value = input.text?.toString()?.trim().orEmpty()
                dialog?.dismiss()
                onPositive(if (value.isNotEmpty()) value else initialText)
            }
        })

        // The middle button appears only when it has both a non-blank label and a callback. It
        // uses the same trimming and fallback as the positive button, so either callback receives
        // a non-empty value whenever initialText is non-empty.
        if (!negativeText.isNullOrBlank() && onNegative != null) {
            container.addView(createActionButton(
                activity,
                negativeText,
                fillColor = 0xFF1B1E24.toInt(),
                textColor = 0xFFF3F4F6.toInt(),
                density = density,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (46 * density).toInt(),
                ).apply {
                    bottomMargin = (8 * density).toInt()
                }
                setOnClickListener {
                    val value = input.text?.toString()?.trim().orEmpty()
                    dialog?.dismiss()
                    onNegative(if (value.isNotEmpty()) value else initialText)
                }
            })
        }

        // Transparent fill with no border, because createActionButton draws a stroke only for the
        // dark fill color. Like the other cancel buttons it calls no callback.
        container.addView(createActionButton(
            activity,
            activity.getString(R.string.cancel),
            fillColor = Color.TRANSPARENT,
            textColor = 0xFF9CA3AF.toInt(),
            density = density,
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (40 * density).toInt(),
            )
            setOnClickListener { dialog?.dismiss() }
        })

        dialog = buildAndShowDialog(activity, container)
    }

    /**
     * Returns the vertical card that every dialog fills from top to bottom. Its corners are 18 dp
     * and its bottom padding is 14 dp against 18 dp on the other sides.
     */
    fun createCardContainer(activity: Activity, density: Float): LinearLayout {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 18f * density
            setColor(0xFF22262E.toInt())
            // The border is at least one pixel, e.g. at density 0.75 the width (0.75).toInt() = 0
            // is raised to 1.
            setStroke((1f * density).toInt().coerceAtLeast(1), 0x2EFFFFFF)
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackground(background)
            val padding = (18 * density).toInt()
            setPadding(padding, padding, padding, (14 * density).toInt())
        }
    }

    /**
     * Title text in the accent orange, bold, limited to two lines with a trailing ellipsis.
     */
    fun createTitleView(
        activity: Activity,
        title: CharSequence,
        density: Float,
    ): TextView = TextView(activity).apply {
        text = title
        setTextColor(0xFFFF6D00.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setTypeface(null, android.graphics.Typeface.BOLD)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Muted single-line subtitle with 2 dp of space below the title; longer text is cut with an
     * ellipsis.
     */
    fun createSubtitleView(
        activity: Activity,
        subtitle: CharSequence,
        density: Float,
    ): TextView = TextView(activity).apply {
        text = subtitle
        setTextColor(0xFF9CA3AF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = (2 * density).toInt()
        }
    }

    /**
     * Background for each menu row: a dark rounded rectangle with a faint border, under a
     * translucent orange ripple on touch.
     */
    fun createRowBackground(density: Float): RippleDrawable {
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            setColor(0xFF1B1E24.toInt())
            setStroke((1f * density).toInt().coerceAtLeast(1), 0x22FFFFFF)
        }
        // Only the mask's shape matters here, not its color: it keeps the ripple inside the 12 dp
        // rounded corners.
        val mask = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            setColor(Color.WHITE)
        }
        return RippleDrawable(
            ColorStateList.valueOf(0x33FF6D00),
            normal,
            mask,
        )
    }

    /**
     * Returns a bold centered TextView styled as a button. Each caller sets its layout params and
     * click listener afterwards.
     */
    fun createActionButton(
        activity: Activity,
        text: CharSequence,
        fillColor: Int,
        textColor: Int,
        density: Float,
    ): TextView {
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            setColor(fillColor)
            // Compares against one exact fill value, so only buttons with the dark fill get a
            // border. Orange, red and transparent buttons have none.
            if (fillColor == 0xFF1B1E24.toInt()) {
                setStroke((1f * density).toInt().coerceAtLeast(1), 0x2EFFFFFF)
            }
        }
        val mask = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            setColor(Color.WHITE)
        }
        return TextView(activity).apply {
            this.text = text
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            background = RippleDrawable(
                ColorStateList.valueOf(0x33FF6D00),
                normal,
                mask,
            )
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * Sets the built card as the dialog's whole content and returns the dialog already shown, so
     * callers can assign it and later dismiss it.
     */
    fun buildAndShowDialog(activity: Activity, view: View): AlertDialog =
        AlertDialog.Builder(activity)
            .setView(view)
            .create()
            .apply {
                // A transparent window background lets the card's rounded corners show instead of
                // the default dialog frame behind them.
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                show()
            }
}
