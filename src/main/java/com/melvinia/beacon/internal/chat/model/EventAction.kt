/*
 * Maps action name strings to enum values: fromActionName returns AGENT_DISCONNECTED for its exact
 * name and Unsupported for any other, and toString returns the name.
 */
package com.melvinia.beacon.internal.chat.model

enum class EventAction(val actionName: String) {

    AGENT_DISCONNECTED(actionName = "agent-disconnected"),
    Unsupported("");

    companion object {
        fun fromActionName(actionName: String): EventAction {
            return when (actionName) {
                AGENT_DISCONNECTED.actionName -> AGENT_DISCONNECTED
                else -> Unsupported
            }
        }
    }

    override fun toString() = actionName

}
