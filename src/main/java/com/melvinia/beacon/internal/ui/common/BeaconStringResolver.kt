/*
 * BeaconStringResolver is another name for BeaconStrings, not a separate type.
 */
package com.melvinia.beacon.internal.ui.common

typealias BeaconStringResolver = BeaconStrings
