/*
 * Records an SDK API call by storing the order id in the shared ObjectFactory value store,
 * registering the order with FlowRegistry, and sending an SDK_API_CALLED event. The event carries
 * the API name plus the request, package and payment mode. It is obtained from the factory that
 * FlowRegistry currently reports, not the factory passed in.
 */
package cynotro

import core.EventService
import core.FlowRegistry
import core.ObjectFactory
import util.Logger
import util.SdkApiName

/**
 * Adds api call tracking to implementing classes.
 */
internal interface ApiCallTracker<T> {
    /**
     * Stores the order id and sends an SDK_API_CALLED event for the api call.
     */
    fun trackApiCall(
        objectFactory: ObjectFactory,
        orderId: String,
        packageName: String?,
        paymentModeType: String,
        merchantRequest: String,
        sdkApiName: SdkApiName
    ) {
        ObjectFactory.setValue("merchantOrderId", orderId)
        FlowRegistry.registerOrder(objectFactory, orderId)
        // A null packageName becomes an empty string, so every attribute value is a non-null
        // String.
        val identifiers: Map<String, String> =
            mapOf("merchantRequest" to merchantRequest, "packageName" to packageName.orEmpty(), "paymentModeType" to paymentModeType)
        val apiCalledAttributes = mutableMapOf<String, String>(
            "sdkApiName" to sdkApiName.name
        )
        apiCalledAttributes.putAll(identifiers)
        // A failure to look up the event service or to send the event is only logged. The order id
        // and registration done above stay in place.
        try {
            val eventService = FlowRegistry.currentFactory().getInstance(EventService::class.java)
            val event = eventService.createEvent("SDK_API_CALLED")
            for ((key, value) in apiCalledAttributes) {
                event.putAttribute(key, value)
            }
            eventService.sendEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }
}
