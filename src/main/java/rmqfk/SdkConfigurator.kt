package rmqfk

import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.ObjectFactory
import events.EventApi

/** Stores what init was given in the flow's factory, and shares it with the rest of the SDK. */
object SdkConfigurator {

    const val TAG = "SdkConfigurator"

    /**
     * flowId is set by FlowRegistry.register, not by configure, but it is persisted with the rest.
     */
    private val CONFIG_KEYS = listOf("merchantId", "appId", "flowId", EventApi.CONFIG_KEY_IS_UAT)

    @Throws(PhonePeInitException::class)
    fun configure(
        objectFactory: ObjectFactory,
        merchantId: String,
        environment: PhonePeEnvironment,
        appId: String?
    ) {
        // A blank id such as " " throws before anything is stored.
        if (merchantId.isBlank()) throw PhonePeInitException("merchant id must not be blank")
        objectFactory.put("merchantId", merchantId)
        // A null app id is stored too, and ConfigSyncTask then skips the sync.
        objectFactory.put("appId", appId)
        objectFactory.put(EventApi.CONFIG_KEY_IS_UAT, environment == PhonePeEnvironment.SANDBOX)
    }

    /** Keeps the flow's configuration, its flow id included, where the SDK's services read it. */
    fun persist(objectFactory: ObjectFactory) {
        // Copies null values as well, so an init without an app id clears the previous one from
        // the store.
        CONFIG_KEYS.forEach { ObjectFactory.setValue(it, objectFactory.get(it)) }
    }
}
