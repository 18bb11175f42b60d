package com.melvinia.beacon.model

/**
 * The screen Beacon opens on.
 */
enum class BeaconScreens {
  DEFAULT,
  SEARCH_SCREEN,
  ARTICLE_SCREEN,
  CONTACT_FORM_SCREEN,
  PREVIOUS_MESSAGES,
  CHAT
}
