package core

import com.valdano.intent.sdk.api.PhonePeInitException
import network.EventApiVersion

/** The factory of the flow that init started, and the flows and orders registered on it. */
object FlowRegistry {

    /**
     * Null until init sets it. currentFactory then throws PhonePeInitException.
     */
    private var current: ObjectFactory? = null
    private val factories = HashMap<String, ObjectFactory>()

    fun setCurrent(factory: ObjectFactory) {
        current = factory
    }

    fun currentFactory(): ObjectFactory = current ?: throw PhonePeInitException("SDK is not initialized, call init first")

    fun register(factory: ObjectFactory, flowId: String) {
        // The flow id is also stored in the factory, so it travels wherever the factory is
        // parcelled.
        factory.put("flowId", flowId)
        factories[flowId] = factory
    }

    fun registerOrder(factory: ObjectFactory, orderId: String) {
        // Flow ids and order ids share one map. An order id equal to a flow id replaces that
        // flow's entry.
        factories[orderId] = factory
    }

    /** Set by the config sync; kept with the shared values, so that every init starts without one. */
    fun getEventApiVersion(): EventApiVersion? = ObjectFactory.getValue(KEY_EVENT_API_VERSION) as EventApiVersion?

    fun setEventApiVersion(version: EventApiVersion) = ObjectFactory.setValue(KEY_EVENT_API_VERSION, version)

    private const val KEY_EVENT_API_VERSION = "eventApiVersion"
}
