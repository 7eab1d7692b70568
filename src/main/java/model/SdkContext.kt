package model

import core.ObjectFactory
import org.json.JSONObject

/** The SDK context sent with the events: what init and the tracked call stored. */
class SdkContext(objectFactory: ObjectFactory) {
    /**
     * Reads the shared store, not the given factory. An unset key is left out, since put with null
     * removes it.
     */
    fun toJsonObject(): JSONObject = JSONObject()
        .put("merchantId", ObjectFactory.getValue("merchantId"))
        .put("appId", ObjectFactory.getValue("appId"))
        .put("flowId", ObjectFactory.getValue("flowId"))
        .put("merchantOrderId", ObjectFactory.getValue("merchantOrderId"))
}
