/*
 * Shows a date picker for a custom field, opened on today's date, and passes the result to the
 * popup base view's bindValue. Each showPicker call builds a new dialog. Picking a date formats it
 * into a string that carries the field's id. The neutral discard button binds an empty value
 * instead.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.threeten.bp.LocalDate
import java.text.DecimalFormat

internal class BeaconCustomFieldDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (field: BeaconCustomField, value: BeaconCustomFieldValue) -> Unit = { _, _ -> }
) : BeaconCustomFieldPopupView(
    context,
    attrs,
    defStyleAttr,
    dataValueChangedListener
), BeaconKoinComponent {

    private val stringResolver by inject<BeaconStrings>()
    // Assigned again on every showPicker call, so it holds only the most recently shown dialog.
    private lateinit var datePickerDialog: DatePickerDialog

    override fun showPicker() {
        val date = LocalDate.now()
        datePickerDialog = DatePickerDialog(
            context,
            R.style.hs_beacon_Theme_DatePickerDialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val decimalFormatter = DecimalFormat("00")
                val format = resources.getString(R.string.hs_beacon_custom_field_date)
                // The picker's month is zero-based
                val formattedDate = String.format(
                    format,
                    decimalFormatter.format(year),
                    decimalFormatter.format(month + 1),
                    decimalFormatter.format(day)
                )

                bindValue(
                    BeaconCustomFieldValue(
                        customField.id,
                        formattedDate
                    )
                )
            },
            date.year,
            date.monthValue - 1,
            date.dayOfMonth
        )

        datePickerDialog.setButton(
            DialogInterface.BUTTON_NEUTRAL,
            stringResolver.discardLabel,
            DialogInterface.OnClickListener { _, _ -> bindValue(emptyCustomFieldValue()) })

        datePickerDialog.show()
    }
}
