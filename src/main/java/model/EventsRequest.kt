/*
 * Collects key-value pairs into one JSON object and returns its string form.
 */
package model

import core.ObjectFactory
import org.json.JSONObject

class EventsRequest(val objectFactory: ObjectFactory) {
    private val json = JSONObject()

    fun put(key: String, value: Any?) {
        json.put(key, value)
    }

    fun toJsonString(): String = json.toString()
}
