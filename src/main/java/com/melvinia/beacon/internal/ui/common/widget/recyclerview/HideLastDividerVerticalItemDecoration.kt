/*
 * Draws a horizontal divider below each item of a vertical RecyclerView except the item that ends
 * the list. The drawable comes from the theme's listDivider attribute and can be replaced through
 * divider. getItemOffsets() reserves space at the bottom of each item equal to the divider's
 * intrinsic height, and onDraw() paints the divider into that space. Both use isLastItem(), so the
 * final item gets neither space nor a divider.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class HideLastDividerVerticalItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private var mDivider: Drawable? = null

    private val mBounds = Rect()

    var divider: Drawable?
        get() = mDivider
        set(drawable) {
            mDivider = drawable
        }

    init {
        // ATTRS holds a single attribute, so index 0 in getDrawable(0) is listDivider.
        val a = context.obtainStyledAttributes(ATTRS)
        mDivider = a.getDrawable(0)
        if (mDivider == null) {
            Log.w(
                TAG,
                (
                        "@android:attr/listDivider was not set in the theme used for this " +
                                "DividerItemDecoration. Please set that attribute all call setDrawable()"
                        )
            )
        }
        // The TypedArray must be recycled once the drawable has been read.
        a.recycle()
    }

    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        val left: Int
        val right: Int
        // With clipToPadding, dividers are limited to the padded area and clipped so they never
        // draw over the padding. Otherwise they span the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(
                left,
                parent.paddingTop,
                right,
                parent.height - parent.paddingBottom
            )
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            if (!isLastItem(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, mBounds)
                // Adding translationY keeps the divider attached to its item while the item is
                // animated. For example, a bounds bottom of 200 and a divider height of 2 draw the
                // divider from 198 to 200.
                val bottom = mBounds.bottom + Math.round(child.translationY)
                val top = bottom - (mDivider?.intrinsicHeight ?: 0)
                mDivider?.setBounds(left, top, right, bottom)
                mDivider?.draw(canvas)
            }
        }
        canvas.restore()
    }

    private fun isLastItem(view: View, parent: RecyclerView): Boolean {
        val adapter: RecyclerView.Adapter<*>? = parent.adapter
        val childAdapterPosition = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager
        // In a reversed LinearLayoutManager, adapter position 0 sits at the end of the list, so
        // that position is treated as last.
        return if ((layoutManager is LinearLayoutManager) && layoutManager.reverseLayout) {
            childAdapterPosition == 0
        } else {
            adapter != null && childAdapterPosition == adapter.itemCount - 1
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Without a drawable no space is reserved, which matches onDraw() drawing nothing.
        if (mDivider == null) {
            outRect.set(0, 0, 0, 0)
            return
        }

        // Let's check if this is the last item in a view
        // if it is, dont add bottom spacing for divider.
        val isLastItem = isLastItem(view, parent)
        if (isLastItem) {
            outRect.set(0, 0, 0, 0)
        } else {
            // The bottom inset equals the divider height, which gives drawVertical() room to paint
            // it inside the item's decorated bounds.
            outRect.set(0, 0, 0, mDivider?.intrinsicHeight ?: 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Drawing needs both a layout manager and a drawable; if either is missing, this pass is
        // skipped.
        if (parent.layoutManager == null || mDivider == null) {
            return
        }
        drawVertical(c, parent)
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
        private const val TAG = "HideLastDivDecoration"
    }
}
