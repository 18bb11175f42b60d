/*
 * Records an attachment change: a file deleted by name, or an AttachmentFile added.
 */
package com.melvinia.beacon.action.model

internal sealed class AttachmentState {

  data class Deleted(
    val fileName: String
  ) : AttachmentState()

  data class Added(
    val attachment: AttachmentFile
  ) : AttachmentState()
}
