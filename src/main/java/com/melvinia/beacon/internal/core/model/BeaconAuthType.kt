package com.melvinia.beacon.internal.core.model

/**
 * basic: the customer is known by email and device id; secure: by email and signature.
 */
internal enum class BeaconAuthType {
  /**
   * Names are lowercase; renaming one changes its name() and valueOf() string.
   */
  basic,
  secure
}
