/*
 * Actions that load a beacon, either plainly or with a signature; each uses
 * BeaconScreenSelector.default() when no screen selector is given.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector

/**
 * Beacon loading actions
 *
 * See base interface for details.
 */
internal sealed class ScreenAction : ViewAction {
  data class GetBeacon(val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()) :
    ScreenAction()

  data class GetSecureBeacon(
    val signature: String,
    val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()
  ) : ScreenAction()
}
