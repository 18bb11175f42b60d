package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * A custom field of the contact form. hidden is set when a prefilled value makes showing the
 * field unnecessary.
 */
data class BeaconCustomField(
  val id: Int,
  val name: String,
  val required: Boolean = false,
  val type: BeaconCustomFieldType = BeaconCustomFieldType.singleline,
  val options: List<BeaconCustomFieldOption>? = emptyList()
) {
  /**
   * Declared outside the constructor, so equals, hashCode and copy leave it out; a copy starts
   * with hidden false.
   */
  var hidden: Boolean = false

  /**
   * True when the prefilled values hold a non-blank value for this field, one of the options'
   * ids for a dropdown.
   */
  fun isValidPrefilledValue(values: Map<Int, String>): Boolean {
    val value = values[id]
    return when {
      // Null, empty or whitespace-only values fail for every type.
      value.isNullOrBlank() -> false
      // Values are compared as option ids in text: "3" matches id 3, "03" or a label does not.
      // Null options count as none.
      type == BeaconCustomFieldType.dropdown -> options.orEmpty().any { it.id.toString() == value }
      else -> true
    }
  }
}

data class BeaconCustomFieldOption(
  val id: Int,
  val label: String
)

enum class BeaconCustomFieldType {
  singleline,
  multiline,
  dropdown,
  number,
  date
}

data class BeaconCustomFieldApi(
  val items: List<BeaconCustomField>
)

/**
 * Stands for "no value entered".
 */
fun emptyCustomFieldValue() = BeaconCustomFieldValue(-1, "")
