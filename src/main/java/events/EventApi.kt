/*
 * Posts a batch of event JSON to a versioned ingestion endpoint. sendEvent asks FlowRegistry for
 * the API version. postEvent then wraps the events and SDK context in an EventsRequest,
 * Base64-encodes it, and picks the UAT or production base URL. It builds headers and body per
 * version before posting and logs the outcome. V4 sends the raw JSON with an Authorization header.
 * V3 sends the Base64 payload inside a "request" field, signed by a checksum over path and
 * payload.
 */
package events

import android.util.Base64
import core.FlowRegistry
import core.ObjectFactory
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import model.EventsRequest
import model.SdkContext
import network.Endpoints
import network.EventApiVersion
import network.HeadersProvider
import network.NetworkClientFactory
import org.json.JSONObject
import util.Logger
import util.SdkUtils

object EventApi {

    suspend fun sendEvent(objectFactory: ObjectFactory, eventsJson: String) {
        val eventApiVersion = FlowRegistry.getEventApiVersion()
        // Without a version the events are not sent; only a debug line is logged.
        if (eventApiVersion == null) {
            Logger.d(TAG, "cannot send events")
        } else {
            postEvent(objectFactory, eventApiVersion, eventsJson)
        }
    }

    private suspend fun postEvent(
        objectFactory: ObjectFactory,
        version: EventApiVersion,
        eventsJson: String
    ) {
        val requestJson = objectFactory.getInstance(EventsRequest::class.java).apply {
            put("events", this.objectFactory.safeCreateJSONArray(eventsJson))
            put("sdkContext", objectFactory.getInstance(SdkContext::class.java).toJsonObject())
        }.toJsonString()
            .replace("\n", "")
        val payload = requestJson
            .toByteArray(Charsets.UTF_8)
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }

        val networkClient = NetworkClientFactory.create(objectFactory)

        // The stored value is cast to Boolean?, so an absent key reaches isTrue as null, while a
        // non-Boolean value throws ClassCastException.
        val isUat = SdkUtils.isTrue(
            ObjectFactory.getValue(
                CONFIG_KEY_IS_UAT
            ) as Boolean?
        )
        val baseUrl = if (isUat) Endpoints.Environment.UAT.baseUrl else Endpoints.Environment.PRODUCTION.baseUrl
        val url = "$baseUrl${eventPath(version)}"
        val headers = buildHeaders(objectFactory, version, payload)
        val body = when (version) {
            is EventApiVersion.V4 -> requestJson
            is EventApiVersion.V3 -> JSONObject().apply { put("request", payload) }.toString()
        }
        // A non-success response is only logged, and the method returns normally either way.
        val response = networkClient.post(url, headers, body, false)
        if (response.success) {
            Logger.d(TAG, "events ingested")
        } else {
            Logger.d(TAG, "Failed to inject event")
        }
    }

    private fun eventPath(version: EventApiVersion): String = when (version) {
        is EventApiVersion.V4 -> "/apis/sdk/v4/event"
        is EventApiVersion.V3 -> "/apis/sdk/v3/event"
    }

    private suspend fun buildHeaders(
        objectFactory: ObjectFactory,
        version: EventApiVersion,
        payload: String,
    ): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        when (version) {
            is EventApiVersion.V4 -> {
                headers["Authorization"] = version.authToken
            }

            is EventApiVersion.V3 -> {
                val path = eventPath(version)
                // The checksum covers the same path eventPath gives the URL, so both must change
                // together.
                val checksum = SdkUtils.calculateChecksum(objectFactory, path, payload)
                headers["X-SDK-CHECKSUM"] = checksum
                headers["X-APP-ID"] = version.appId
            }
        }

        // The provider completes the headers and hands back the resulting map.
        return suspendCoroutine { cont ->
            HeadersProvider.addCommonHeaders(objectFactory, headers) { result ->
                cont.resume(result)
            }
        }
    }

    private const val TAG = "EventApi"
    /**
     * Key in the ObjectFactory value store whose Boolean value selects the UAT base URL over
     * production.
     */
    const val CONFIG_KEY_IS_UAT = "com.valdano.android.sdk.isUAT"
}
