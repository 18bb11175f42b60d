/*
 * The contract shared by the custom field widgets: bind a field, show an error, set a value, and
 * read back the current field and value.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

internal interface BeaconCustomFieldView {
    val fieldAndValuePair: Pair<BeaconCustomField, BeaconCustomFieldValue>
    fun bind(field: BeaconCustomField)
    fun bindError(errorMessage: String)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
}
