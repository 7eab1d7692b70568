/*
 * How events are posted: V3 carries the app id, V4 an auth token.
 */
package network

sealed class EventApiVersion {
    data class V3(val appId: String) : EventApiVersion()
    data class V4(val authToken: String) : EventApiVersion()
}
