/*
 * Provides a distinct-until-changed LiveData wrapper and SharedPreferences string reads that never
 * return null.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

/**
 * Returns a [LiveData] that skips emissions equal to the last posted value.
 */
internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData: MediatorLiveData<T> = MediatorLiveData()

    distinctLiveData.addSource(this, object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null

        override fun onChanged(obj: T) {
            // The first value always passes, even null, so observers get an initial state.
            if (!initialized) {
                initialized = true
            } else if ((obj != null || lastObj == null) && obj == lastObj) {
                Timber.d("emission ignored as it's either null or equal to last obj")
                return
            }

            lastObj = obj
            // postValue delivers on the main thread, and only the latest of several quick posts
            // arrives.
            distinctLiveData.postValue(lastObj)
        }
    })

    return distinctLiveData
}

internal fun SharedPreferences.getStringOrEmpty(key: String) =
    getString(key, "") ?: ""

/**
 * A missing key yields default; empty is used only if getString returns null.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String, default: String) =
    getString(key, default) ?: ""
