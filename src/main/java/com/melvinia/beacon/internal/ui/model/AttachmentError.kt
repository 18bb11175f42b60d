package com.melvinia.beacon.internal.ui.model

import androidx.documentfile.provider.DocumentFile

/**
 * Why a picked file can't be attached; the message is shown to the customer.
 */
sealed class AttachmentError(message: String, val documentFileCompat: DocumentFile? = null) : Exception(message)

/**
 * The two file errors keep the picked file; IOError has none, so its documentFileCompat is null.
 */
class FileTooLarge(message: String, documentFileCompat: DocumentFile?) : AttachmentError(message, documentFileCompat)

class InvalidExtension(message: String, documentFileCompat: DocumentFile?) : AttachmentError(message, documentFileCompat)

class IOError(message: String) : AttachmentError(message)
