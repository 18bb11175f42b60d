package com.melvinia.beacon.model

/**
 * Values the contact form starts with: set by the app, or a draft saved from the form. Custom
 * field values are keyed by field id; attachments are URI strings.
 */
data class PreFilledForm(
  val name: String = "",
  val subject: String = "",
  val message: String = "",
  val email: String = "",
  val customFieldValues: Map<Int, String> = emptyMap(),
  val attachments: List<String> = emptyList()
)

/**
 * Every field empty, so the form starts blank.
 */
fun emptyPreFilledForm() = PreFilledForm()
