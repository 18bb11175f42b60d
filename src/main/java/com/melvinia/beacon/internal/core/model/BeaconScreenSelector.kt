package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens
import java.io.Serializable

/**
 * The screen to open and its arguments (the search term or the article id).
 */
data class BeaconScreenSelector(
  val screen: BeaconScreens,
  val args: List<String> = emptyList()
) : Serializable {

  companion object {
    @JvmStatic
    fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT)
  }
}
