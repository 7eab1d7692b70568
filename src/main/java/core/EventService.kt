/*
 * Wraps a named event in a JSON object with its attributes. It sends the event as a one-element
 * JSON array through EventApi on a fire-and-forget IO coroutine.
 */
package core

import events.EventApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class Event(name: String) {
    val json: JSONObject = JSONObject().put("eventName", name)

    fun putAttribute(key: String, value: Any?) {
        json.put(key, value)
    }
}

class EventService(private val objectFactory: ObjectFactory) {

    fun createEvent(name: String) = Event(name)

    fun sendEvent(event: Event) {
        // The event is serialised before the launch, so later putAttribute calls don't change what
        // is sent.
        val eventsJson = JSONArray().put(event.json).toString()
        CoroutineScope(Dispatchers.IO).launch {
            EventApi.sendEvent(objectFactory, eventsJson)
        }
    }
}
