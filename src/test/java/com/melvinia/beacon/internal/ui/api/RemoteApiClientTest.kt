/*
 * Runs RemoteApiClient against a SupportServer whose base URL is put into the beacon.server
 * property when the companion starts it. The OkHttp client is assembled from the app's
 * interceptors, then rebuilt with one more network interceptor that records each outgoing request
 * in sent, so tests can check headers on sent.last(). The datastore is seeded with a beacon id and
 * an email, which the headers and the Authorization value are built from.
 */
package com.melvinia.beacon.internal.ui.api

import com.cytera.android.server.SupportServer
import com.melvinia.beacon.action.model.FormFieldValues
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.SDKIdentifierInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.cookie.CookieInterceptor
import com.melvinia.beacon.internal.core.data.BeaconPreferencesStore
import com.melvinia.beacon.internal.core.util.AndroidDeviceInformation
import com.melvinia.beacon.internal.core.util.BeaconSDKApplicationInformation
import com.melvinia.beacon.internal.ui.common.AttachmentFileSystem
import com.melvinia.beacon.internal.ui.common.AttachmentHelper
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.UriPermissionHelper
import com.melvinia.beacon.internal.ui.common.cookies.ConversationViewModel
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieHandler
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class RemoteApiClientTest {

    companion object {
        private val server = SupportServer.start(0).also { System.setProperty("beacon.server", it.baseUrl()) }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The beacon id selects the config to fetch; the email identifies the customer in the
     * Authorization header.
     */
    private val datastore = BeaconPreferencesStore(context).apply {
        setBeaconId("beacon-1")
        setEmail("ann@example.com")
    }
    private val sent = mutableListOf<Request>()

    // The client BeaconModules builds, plus a look at each request as it leaves.
    private val http = BeaconOkHttpClientBuilder()
        .withCookieInterceptor(CookieInterceptor(ConversationViewModel(context)))
        .withUserAgentInterceptor(UserAgentInterceptor(datastore, AndroidDeviceInformation(), BeaconSDKApplicationInformation()))
        .withSDKIdentifierInterceptor(SDKIdentifierInterceptor())
        .withDeviceIdInterceptor(DeviceIdInterceptor(datastore))
        .build()
        .newBuilder()
        .addNetworkInterceptor { chain -> chain.request().also { sent += it }.let(chain::proceed) }
        .build()

    /**
     * Both services share the recording client, so every call ends up in sent.
     */
    private val client = RemoteApiClient(
        datastore,
        BeaconUiApiService.create(http),
        BeaconApiService.create(http),
        SessionCookieHandler(ConversationViewModel(context)),
        AttachmentHelper(AttachmentFileSystem(context, UriPermissionHelper(context)), BeaconStrings(context, datastore))
    )

    @Test
    fun configComesFromTheSetServerWithBeaconHeaders() = runBlocking {
        val config = client.getConfig()

        assertEquals("beacon-1", config.id)
        val request = sent.last()
        // Shows the client takes its base URL from the property set in the companion object.
        assertTrue(request.url.toString().startsWith(server.baseUrl()))
        // The device id header carries the datastore's install id.
        assertEquals(datastore.getInstallId(), request.header("Beacon-Device-ID"))
        assertEquals("Beacon-Android", request.header("Melvinia-Origin"))
        assertTrue(request.header("User-Agent")!!.startsWith("Beacon-Android-SDK Android/2.0.1 ("))
    }

    @Test
    fun aSentConversationIsListedAndCounted() = runBlocking {
        assertEquals(0, client.getConversationsCount()) // no customer yet: the API's 404 counts as none

        // Name, subject, message and email, with no custom fields or attachments.
        val id = client.startConversation(
            FormFieldValues("Ann", "Refund", "Please refund my order", "ann@example.com", emptyMap(), emptyList()),
            emptyList(), emptyList(), emptyMap()
        )

        assertEquals(listOf(id), client.getConversations(1).items.map { it.id })
        // Built from the datastore's email and install id.
        assertEquals(
            "Beacon Email=ann@example.com,DeviceId=${datastore.getInstallId()}",
            sent.last().header("Authorization")
        )
    }

    @Test
    fun anUnknownArticleFailsWithItsStatus() = runBlocking {
        // runCatching keeps the failure as a value; the cast below fails the test if there was no
        // error or it wasn't an HttpException.
        val error = runCatching { client.getArticle("no-such-article") }.exceptionOrNull()

        assertEquals(404, (error as HttpException).code())
    }
}
