/*
 * A suspend call that reads the shared appId and awaits the callback-based header builder as a
 * suspended value. It then posts the app id to the config endpoint and stores the resulting event
 * API version in FlowRegistry.
 */
package jmjou

import core.FlowRegistry
import core.ObjectFactory
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import network.Endpoints
import network.EventApiVersion
import network.HeadersProvider
import network.NetworkClientFactory
import org.json.JSONObject
import util.Logger

/** Syncs the SDK config of init's app id: events go by V4 with its auth token, else V3; a failed call sets none. */
class ConfigSyncTask {

    suspend operator fun invoke() {
        // Without an app id nothing is synced, and the version is left as it was.
        val appId = ObjectFactory.getValue("appId") as String? ?: return
        // Throws PhonePeInitException if no flow was set current.
        val objectFactory = FlowRegistry.currentFactory()
        val headers = suspendCoroutine { cont ->
            HeadersProvider.addCommonHeaders(objectFactory, mutableMapOf()) { cont.resume(it) }
        }
        val body = JSONObject().put("appId", appId).toString()
        val response = NetworkClientFactory.create(objectFactory)
            .post("${Endpoints.Environment.current().baseUrl}$CONFIG_PATH", headers, body, true)
        if (!response.success) return Logger.e(TAG, "config sync failed: ${response.body}")
        // A successful body without authToken, such as {} from a V3 config, picks V3 with the app
        // id.
        val authToken = JSONObject(response.body).optString("authToken")
        FlowRegistry.setEventApiVersion(
            if (authToken.isEmpty()) EventApiVersion.V3(appId) else EventApiVersion.V4(authToken)
        )
    }

    private companion object {
        const val TAG = "ConfigSyncTask"
        const val CONFIG_PATH = "/apis/sdk/v1/config"
    }
}
