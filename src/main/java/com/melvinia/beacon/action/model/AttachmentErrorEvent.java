/*
 * One-shot view effect that carries an AttachmentError to whatever observes the store's events.
 * Two instances are equal when their errors are equal, so hashCode and toString also depend on the
 * error alone.
 */
package com.melvinia.beacon.action.model;

import com.melvinia.beacon.data.store.ViewEffect;
import com.melvinia.beacon.internal.ui.model.AttachmentError;

import kotlin.jvm.internal.Intrinsics;

public final class AttachmentErrorEvent implements ViewEffect {
    private final AttachmentError error;

    public AttachmentErrorEvent(AttachmentError error) {
        this.error = error;
    }

    public final AttachmentError getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof AttachmentErrorEvent) {
                AttachmentErrorEvent other = (AttachmentErrorEvent) o;
                // Intrinsics.areEqual treats two null errors as equal, which agrees with hashCode
                // returning 0 for a null error.
                if (Intrinsics.areEqual(error, other.error)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return error != null ? error.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AttachmentErrorEvent(error=" + error + ")";
    }
}
