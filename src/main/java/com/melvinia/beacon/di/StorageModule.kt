/*
 * Declares one Koin module of singletons for storage; two of them take androidContext, so Koin
 * must be started with an Android context.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.data.repository.DraftStore
import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore
import com.melvinia.beacon.internal.ui.common.cookies.ConversationViewModel
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieHandler
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

private val module = module {
  single<BeaconDatastore> {
      BeaconInitProvider.beaconDatastore()
  }
  single<CookieDatastore> {
    ConversationViewModel(
        androidContext()
    )
  }
  // get resolves the CookieDatastore single above, so this handler shares that one
  // ConversationViewModel instance.
  single<SessionCookieHandler> {
    SessionCookieHandler(
        cookieDatastore = get<CookieDatastore>()
    )
  }
  single<DraftStore> {
    DraftStore(
        androidContext()
    )
  }
}

/**
 * Each call returns the same module object.
 */
internal fun getStorageModule() = module
