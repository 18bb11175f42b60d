package com.melvinia.beacon.internal.core.model

/**
 * Messaging settings of a beacon: how the customer is authenticated, the contact form and chat.
 */
internal data class BeaconMessaging(
  val authType: BeaconAuthType = BeaconAuthType.basic,
  val chatEnabled: Boolean = false,
  val contactForm: BeaconContactForm = invalidBeaconContactForm(),
  val chat: ChatConfig = ChatConfig()
)
