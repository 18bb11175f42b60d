/*
 * Switches this container between three children, a loading spinner, a message view for empty or
 * error states, and the list, by hiding and showing them. The children are looked up in
 * onFinishInflate, so every show and bind method depends on that having run first. bindAdapter
 * installs an adapter and moves straight to the list state. The list is set up once with a
 * vertical linear layout, spacing between items, and an overscroll glow tinted with the injected
 * progress colour.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.data.store.ViewState
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    /**
     * Assigned only in onFinishInflate, so reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageView: BeaconMessageView
    lateinit var recyclerView: RecyclerView
    lateinit var loadingView: ProgressBar

    private val beaconColours: BeaconColours by inject()

    fun <VH : RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
        showList()
    }

    // Whether the list can still be scrolled up
    fun canScroll(): Boolean {
        // A direction of -1 asks about scrolling toward the top, so this is false once the first
        // item sits fully at the top.
        return ViewCompat.canScrollVertically(recyclerView, -1)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the inflated layout here, which lets the findViewById
        // calls below find the three children.
        inflate(context, R.layout.hs_beacon_view_data_view, this)
        messageView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)
        // Must come after recyclerView is assigned on the line above.
        setupRecyclerView()
    }

    fun showEmpty(title: String, description: String) {
        messageView.setEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    /**
     * Hides the spinner and the list, then hands the state and the retry callback, which may be
     * null, to the message view.
     */
    fun showError(errorState: ViewState.ErrorState, onRetry: (() -> Unit)?) {
        show()
        loadingView.hide()
        recyclerView.hide()
        messageView.setError(errorState, onRetry)

        // The exception is logged only when Beacon logging is enabled.
        if (Beacon.logsEnabled()) {
            timber.log.Timber.e(errorState.exception, "Beacon errorState: ${errorState.exception.message}")
        }
    }

    fun showList() {
        show()
        loadingView.hide()
        messageView.hide()
        recyclerView.show()
    }

    fun showLoading() {
        show()
        loadingView.show()
        messageView.hide()
        recyclerView.hide()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val listPaddingDecoration = ListPaddingDecoration(context)
        recyclerView.addItemDecoration(listPaddingDecoration)
        // RecyclerView asks this factory for a glow at each edge; every glow takes
        // beaconColours.progress, which is injected on first use.
        recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val edgeEffectView = EdgeEffect(view.context)
                edgeEffectView.color = beaconColours.progress
                return edgeEffectView
            }
        }
    }

    // Half the margin between items, the full margin above the first and below the last item
    class ListPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {

        val margin_in_dp = 8f
        val margin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_in_dp, context.resources.displayMetrics)
                .toInt()

        /**
         * Example at 8dp and density 2: margin is 16px. A middle item gets 8px above and 8px
         * below, so two neighbours are 16px apart. The first item gets 16px on top and the last
         * 16px on the bottom; a single item gets both.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Views with no adapter position, such as ones being removed, keep the rect unchanged.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            outRect.bottom = margin / 2
            outRect.top = outRect.bottom
            if (position == 0) {
                outRect.top = margin
            }
            // Without an adapter the last-item check is skipped, so the bottom stays at half the
            // margin.
            if (parent.adapter == null) return
            if (position == parent.adapter!!.itemCount - 1) {
                outRect.bottom = margin
            }
        }
    }
}
