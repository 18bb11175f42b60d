/*
 * Display settings holding a color string and the showPoweredBy flag, neither with a default.
 */
package com.melvinia.beacon.internal.core.model

internal data class Display(
  val color: String,
  val showPoweredBy: Boolean
)
