package com.melvinia.beacon.chat.notification

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity

/**
 * Tracks whether the chat screen is in the foreground, so chat pushes are not posted as
 * notifications while the user is looking at the chat.
 */
internal class ChatActivityMonitor(application: Application) : Application.ActivityLifecycleCallbacks {

    /**
     * Volatile, so a read from another thread sees the latest value written by the lifecycle
     * callbacks.
     */
    @Volatile
    private var chatInForeground = false

    init {
        // Tracking starts when the monitor is built. A chat screen already resumed before then is
        // not seen until it pauses and resumes again.
        application.registerActivityLifecycleCallbacks(this)
    }

    fun isChatInForeground(): Boolean = chatInForeground

    override fun onActivityResumed(activity: Activity) {
        if (activity is ChatActivity) chatInForeground = true
    }

    override fun onActivityPaused(activity: Activity) {
        // The flag is cleared on pause, not on stop, so a chat with another activity in front
        // counts as not in the foreground.
        if (activity is ChatActivity) chatInForeground = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
