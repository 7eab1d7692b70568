package model

import core.ObjectFactory
import org.json.JSONObject

interface SdkRegistry {
    fun toJsonObject(): JSONObject
}

/** The SDK context sent with the events: what init and the tracked call stored. */
class SdkContext(objectFactory: ObjectFactory) : SdkRegistry {
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("merchantId", ObjectFactory.getValue("merchantId"))
        .put("appId", ObjectFactory.getValue("appId"))
        .put("flowId", ObjectFactory.getValue("flowId"))
        .put("merchantOrderId", ObjectFactory.getValue("merchantOrderId"))
}
