package com.melvinia.beacon.internal.ui.common.widget

import android.view.View
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show

/** The view extensions under the call form the attachment views use: show(view), hide(view). */
internal fun show(view: View) = view.show()

internal fun hide(view: View) = view.hide()
