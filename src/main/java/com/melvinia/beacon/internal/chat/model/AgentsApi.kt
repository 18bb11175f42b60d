/*
 * Wraps the list of BeaconAgent entries returned as one response.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.BeaconAgent

data class AgentsApi(
    val agents: List<BeaconAgent>
)
