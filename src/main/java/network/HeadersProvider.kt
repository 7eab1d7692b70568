/*
 * Adds the JSON content type and, when set, the flow's merchant id to the caller's map, then calls
 * back synchronously.
 */
package network

import core.ObjectFactory

object HeadersProvider {

    fun addCommonHeaders(
        objectFactory: ObjectFactory,
        headers: MutableMap<String, String>,
        callback: (Map<String, String>) -> Unit
    ) {
        headers["Content-Type"] = "application/json"
        (objectFactory.get("merchantId") as String?)?.let { headers["X-MERCHANT-ID"] = it }
        callback(headers)
    }
}
