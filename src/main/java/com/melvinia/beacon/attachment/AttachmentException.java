/*
 * Throwable that carries the AttachmentFile it concerns, so a handler can recover which attachment
 * was involved; it sets no message or cause.
 */
package com.melvinia.beacon.attachment;

import com.melvinia.beacon.action.model.AttachmentFile;

public final class AttachmentException extends Throwable {
    private final AttachmentFile attachment;

    public AttachmentException(AttachmentFile attachment) {
        this.attachment = attachment;
    }

    public final AttachmentFile getAttachment() {
        return attachment;
    }
}
