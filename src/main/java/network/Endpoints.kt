package network

import core.ObjectFactory
import events.EventApi

object Endpoints {

    /** The system property that points both environments at another host, such as a local stand-in. */
    const val BASE_URL_PROPERTY = "valdano.sdk.baseUrl"

    enum class Environment(private val defaultBaseUrl: String) {
        UAT("https://api-uat.valdano.com"),
        PRODUCTION("https://api.valdano.com");

        val baseUrl: String
            get() = System.getProperty(BASE_URL_PROPERTY) ?: defaultBaseUrl

        companion object {
            /**
             * Only a stored true selects UAT. Null, as before configure, or false gives
             * PRODUCTION.
             */
            fun current() = if (ObjectFactory.getValue(EventApi.CONFIG_KEY_IS_UAT) == true) UAT else PRODUCTION
        }
    }
}
