/*
 * View effect asking the reply screen to close, carrying whether a draft exists; equality, hashing
 * and printing all depend only on that flag.
 */
package com.melvinia.beacon.action.model;

import com.melvinia.beacon.data.store.ViewEffect;

public final class CloseReplyScreenEvent implements ViewEffect {
    private final boolean hasDraft;

    public CloseReplyScreenEvent(boolean hasDraft) {
        this.hasDraft = hasDraft;
    }

    public final boolean getHasDraft() {
        return hasDraft;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof CloseReplyScreenEvent) {
                CloseReplyScreenEvent other = (CloseReplyScreenEvent) o;
                if (hasDraft == other.hasDraft) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Maps true to 1 and false to 0, so equal events always hash alike.
        return hasDraft ? 1 : 0;
    }

    @Override
    public String toString() {
        return "CloseReplyScreen(hasDraft=" + hasDraft + ")";
    }
}
