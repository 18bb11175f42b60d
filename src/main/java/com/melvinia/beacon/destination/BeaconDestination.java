package com.melvinia.beacon.destination;

/**
 * Screens a support flow can be sent to; adding a value may need matching handling wherever these
 * values are switched on.
 */
public enum BeaconDestination {

    /**
     * The order sets each constant's ordinal, so any code that stores or compares ordinals depends
     * on it.
     */
    CONFIG,
    SUGGESTIONS,
    SEARCH,
    SEND_MESSAGE,
    ARTICLE,
    CONVERSATIONS,
    CONVERSATION,
    COMPOSE_REPLY
}
