/*
 * Declares the Koin dependency graph for the Beacon SDK, with one shared OkHttpClient at its root.
 * Both the core and UI API services are built from that client, so its cookie, user-agent,
 * SDK-identifier and device-id interceptors apply to every call either service makes. The app
 * module is used together with one of two UI modules, and that UI module supplies the BeaconUiApi
 * binding that the attachment downloader needs. Each binding is a singleton, created the first
 * time it is resolved.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.attachment.ApiAttachmentDownloadService
import com.melvinia.beacon.attachment.AttachmentDownloader
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.SDKIdentifierInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore
import com.melvinia.beacon.internal.core.api.cookie.CookieInterceptor
import com.melvinia.beacon.internal.core.util.AndroidDeviceInformation
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.BeaconSDKApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.api.BeaconUiApiService
import com.melvinia.beacon.internal.ui.api.MockBeaconApiClient
import com.melvinia.beacon.internal.ui.api.RemoteApiClient
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieHandler
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

internal object BeaconModules {
    private val appModule = module {
        // Beacon.logsEnabled() is read only once, when the singleton is first resolved, so
        // changing the flag afterwards does not reconfigure the client.
        single<OkHttpClient> {
            BeaconModules.createHttpClient(
                logsEnabled = Beacon.logsEnabled(),
                cookieDatastore = get<CookieDatastore>(),
                beaconDatastore = get<BeaconDatastore>(),
                deviceInformation = get<DeviceInformation>(),
                applicationInformation = get<ApplicationInformation>()
            )
        }
        // Both services resolve the same singleton client, so they share one cookie store and one
        // interceptor chain.
        single<BeaconApiService> { BeaconApiService.create(get<OkHttpClient>()) }
        single<BeaconUiApiService> { BeaconUiApiService.create(get<OkHttpClient>()) }
        // BeaconUiApi is not bound in appModule, so a UI module must also be loaded before
        // AttachmentDownloader is first resolved.
        single<AttachmentDownloader> {
            ApiAttachmentDownloadService(
                apiClient = get<BeaconUiApi>(),
                attachmentHelper = get<AttachmentHelper>()
            )
        }
        single<DeviceInformation> { AndroidDeviceInformation() }
        single<ApplicationInformation> { BeaconSDKApplicationInformation() }
    }

    /**
     * With override = true, this module's BeaconUiApi binding can replace one that is already
     * loaded.
     */
    private val uiApiModule = module(override = true) {
        single<BeaconUiApi> {
            // The remote client combines both API services with the session cookie handler, so it
            // depends on the whole client graph in appModule.
            RemoteApiClient(
                datastore = get<BeaconDatastore>(),
                uiApiService = get<BeaconUiApiService>(),
                coreApiService = get<BeaconApiService>(),
                cookiePersister = get<SessionCookieHandler>(),
                attachmentHelper = get<AttachmentHelper>()
            )
        }
    }

    private val mockUiModule = module(override = true) {
        single<BeaconUiApi> {
            // The mock binding takes no dependencies, so it resolves without the HTTP client or
            // the datastores.
            MockBeaconApiClient()
        }
    }

    /**
     * Every call returns the same module instance that was built when the object was initialized.
     */
    fun getAppModule(): Module {
        return appModule
    }

    fun createHttpClient(
        logsEnabled: Boolean,
        cookieDatastore: CookieDatastore,
        beaconDatastore: BeaconDatastore,
        deviceInformation: DeviceInformation,
        applicationInformation: ApplicationInformation
    ): OkHttpClient {
        // The single logsEnabled flag controls both the timeout profile and request logging, so
        // they cannot be set separately.
        return BeaconOkHttpClientBuilder()
            .withDebugTimeouts(logsEnabled)
            .withLogsEnabled(logsEnabled)
            .withCookieInterceptor(CookieInterceptor(cookieDatastore))
            .withUserAgentInterceptor(
                UserAgentInterceptor(
                    beaconDatastore,
                    deviceInformation,
                    applicationInformation
                )
            )
            .withSDKIdentifierInterceptor(SDKIdentifierInterceptor())
            .withDeviceIdInterceptor(DeviceIdInterceptor(beaconDatastore))
            .build()
    }

    fun getUiModule(): Module {
        // The mock client is only chosen when the build type is "mock"
        return if ("release" == "mock") {
            mockUiModule
        } else {
            uiApiModule
        }
    }
}
