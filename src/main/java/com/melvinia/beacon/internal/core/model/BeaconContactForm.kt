package com.melvinia.beacon.internal.core.model

/**
 * Which optional parts the contact form shows.
 */
internal data class BeaconContactForm(
  val showName: Boolean,
  val showSubject: Boolean,
  val allowAttachments: Boolean,
  val customFieldsEnabled: Boolean,
  /** False only in invalidBeaconContactForm(), which the form view starts from: no config's form equals it. */
  val isValid: Boolean = true
)

/**
 * All parts are hidden and isValid is false, so no fetched form compares equal to it.
 */
internal fun invalidBeaconContactForm() = BeaconContactForm(
  showName = false,
  showSubject = false,
  allowAttachments = false,
  customFieldsEnabled = false,
  isValid = false
)
