/*
 * Shows a loading indicator: once the view finishes inflating, it adds the loading layout as its
 * own children and tints the progress bar with colours taken from Koin.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.destination.koin
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

internal class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val colours: BeaconColours by lazy { koin.get<BeaconColours>() }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_loading, this)
        // In the layout editor the tint is skipped, so the lazy colours lookup, which needs Koin,
        // is never triggered.
        if (isInEditMode) {
            return
        }
        val loadingView = findViewById<ProgressBar>(R.id.beacon_data_loading_view)
        loadingView.applyBeaconColor(colours)
    }
}
