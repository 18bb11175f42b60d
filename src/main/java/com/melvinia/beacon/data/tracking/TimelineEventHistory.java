/*
 * Keeps a process-wide, insertion-ordered record of timeline events in a static set shared by
 * every user of INSTANCE.
 */
package com.melvinia.beacon.data.tracking;

import com.melvinia.beacon.internal.ui.model.TimelineEvent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class TimelineEventHistory {

    public static final TimelineEventHistory INSTANCE = new TimelineEventHistory();

    /**
     * A LinkedHashSet ignores an event equal to one already present and leaves the original at its
     * position.
     */
    private static Set<TimelineEvent> events = new LinkedHashSet<>();

    private TimelineEventHistory() {}

    public final void clear() {
        events.clear();
    }

    public final void add(TimelineEvent event) {
        events.add(event);
    }

    // Returns at most the 15 most recently added events.
    public final List<TimelineEvent> getRecent() {
        int size = events.size();
        if (size > 15) {
            // With 20 events, drop skips the first 5 and returns the last 15 as a new list.
            return CollectionsKt.drop(events, size - 15);
        } else {
            return CollectionsKt.toList(events);
        }
    }
}
