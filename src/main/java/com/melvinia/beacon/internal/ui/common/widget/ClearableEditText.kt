/*
 * Shows the platform clear icon as the end compound drawable only while the field holds text. A
 * touch released over that icon empties the field instead of reaching the EditText.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged

/**
 * Text field with a clear icon at its end while it holds text; tapping the icon empties it.
 */
internal class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private val clearIcon: Drawable? =
        ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)?.apply {
            // setCompoundDrawablesRelative draws a drawable at its own bounds, so without these
            // bounds the icon would have no size and not show.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }

    init {
        afterTextChanged { showClearIcon(it.isNotEmpty()) }
    }

    private fun showClearIcon(visible: Boolean) {
        // Start, top and bottom stay empty; only the end slot changes.
        setCompoundDrawablesRelative(null, null, if (visible) clearIcon else null, null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index 2 is the end slot, non-null only while showClearIcon put the icon there.
        val icon = compoundDrawablesRelative[2]
        // Only ACTION_UP and the x position are tested: the last icon-width pixels before the end
        // padding count as the icon, and down and move events still go to the EditText.
        if (icon != null && event.action == MotionEvent.ACTION_UP &&
            event.x >= width - paddingEnd - icon.bounds.width()
        ) {
            // Clearing fires afterTextChanged with empty text, which hides the icon again.
            text?.clear()
            return true
        }
        return super.onTouchEvent(event)
    }
}
