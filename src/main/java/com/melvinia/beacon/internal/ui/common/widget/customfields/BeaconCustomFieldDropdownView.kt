/*
 * Shows a custom field's options in a drop-down list anchored to this view, then binds the picked
 * option's id or an empty value through the popup base view. bind must run before showPicker,
 * because it stores the options for label lookup and fills data. The first row of data is a
 * leave-blank entry, followed by one row per option. Each showPicker call wraps data in a
 * SimpleAdapter, so a clicked position indexes the same rows that were added here.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.SimpleAdapter
import androidx.appcompat.widget.ListPopupWindow
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldOption
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconCustomFieldDropdownView @JvmOverloads constructor(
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

    private val TITLE = "title"
    private val VALUE = "value"

    private val stringResolver by inject<BeaconStrings>()
    private var data: MutableList<HashMap<String, Any?>> = mutableListOf()
    private var options: List<BeaconCustomFieldOption> = emptyList()
    // Read during construction, which works because stringResolver is declared above, so its
    // injected delegate already exists.
    private val CLEAR_OPTION_TITLE = stringResolver.dropdownLeaveBlankLabel

    private fun addClearItem() {
        data.add(
            hashMapOf<String, Any?>(
                Pair(
                    TITLE,
                    CLEAR_OPTION_TITLE
                ),
                Pair(VALUE, "")
            )
        )
    }

    private fun addItem(option: BeaconCustomFieldOption) {
        data.add(
            hashMapOf<String, Any?>(
                Pair(
                    TITLE,
                    option.label
                ),
                Pair(VALUE, option.id)
            )
        )
    }

    private fun bindOptions(options: List<BeaconCustomFieldOption>) {
        this.options = options

        addClearItem()
        options.forEach {
            addItem(it)
        }
    }

    override fun bind(beaconCustomField: BeaconCustomField) {
        super.bind(beaconCustomField)
        // Throws if the field carries no options, since the list is asserted non-null here.
        bindOptions(beaconCustomField.options!!)
    }

    override fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
        // Compares each option id, as a string, with the stored value. With no match the label is
        // empty. For example, a value of "7" finds the option whose id prints as 7.
        val option: BeaconCustomFieldOption? =
            options.firstOrNull { it.id.toString() == beaconCustomFieldValue.value }
        return option?.label ?: ""
    }

    override fun showPicker() {
        val listPickerDialog = ListPopupWindow(context)
        val adapter = SimpleAdapter(
            context,
            data,
            R.layout.hs_beacon_view_custom_field_dropdown_item,
            arrayOf(TITLE),
            intArrayOf(R.id.custom_field_dropdown_item_text)
        )

        listPickerDialog.apply {
            setAnchorView(this@BeaconCustomFieldDropdownView)
            setAdapter(adapter)
            width = resources.getDimensionPixelSize(R.dimen.hs_beacon_custom_field_popup_dialog_width)
            setOnItemClickListener { parent, view, position, id ->
                val title = data[position][TITLE].toString()
                val value = data[position][VALUE].toString()

                // The leave-blank row is recognised by its title, not by its empty value. It binds
                // emptyCustomFieldValue instead of a value carrying the field id.
                if (title == CLEAR_OPTION_TITLE) {
                    bindValue(emptyCustomFieldValue())
                } else {
                    bindValue(
                        BeaconCustomFieldValue(
                            customField.id,
                            value
                        )
                    )
                }
                listPickerDialog.dismiss()
            }
        }.show()
    }
}
