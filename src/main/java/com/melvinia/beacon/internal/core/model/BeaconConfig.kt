package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides

/**
 * The beacon's configuration as fetched for its id. An empty id marks the invalid placeholder
 * used before any config was stored.
 */
internal data class BeaconConfig(
  val id: String,
  val name: String = "",
  val companyName: String? = null,
  val display: Display = Display(color = "", showPoweredBy = false),
  val docsEnabled: Boolean = false,
  val messagingEnabled: Boolean = false,
  val messaging: BeaconMessaging = BeaconMessaging(),
  val labels: Labels = Labels()
) {

  /**
   * Whether files may be attached, as the contact form allows.
   */
  val allowAttachments: Boolean
    get() = messaging.contactForm.allowAttachments

  /**
   * False only for an empty id, as in invalidBeacon(); no other field is checked.
   */
  fun isValid() = id.isNotEmpty()

  /**
   * The app's overrides win over the fetched values; a null override keeps the fetched one.
   */
  fun withOverrides(overrides: BeaconConfigOverrides): BeaconConfig = copy(
    docsEnabled = overrides.docsEnabled ?: docsEnabled,
    messagingEnabled = overrides.messagingEnabled ?: messagingEnabled,
    messaging = messaging.copy(chatEnabled = overrides.chatEnabled ?: messaging.chatEnabled),
    display = display.copy(color = overrides.color ?: display.color)
  )
}

/**
 * Every other field keeps its default: docs and messaging are off, and the contact form is
 * invalidBeaconContactForm().
 */
internal fun invalidBeacon() = BeaconConfig(id = "")
