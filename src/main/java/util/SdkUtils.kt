package util

import core.ObjectFactory
import java.security.MessageDigest

object SdkUtils {

    fun isTrue(value: Boolean?) = value == true

    /** The hex SHA-256 of the payload followed by the path it is posted to. */
    fun calculateChecksum(objectFactory: ObjectFactory, path: String, payload: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest((payload + path).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
