/*
 * Posts a string body over HttpURLConnection on the IO dispatcher and returns a success flag with
 * the response text. The factory returns a new client on each call, whatever factory is passed.
 */
package network

import core.ObjectFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkResponse(val success: Boolean, val body: String)

class NetworkClient {

    /** Posts the body; a failed post is made once more when [retryOnFailure] is set. */
    suspend fun post(
        url: String,
        headers: Map<String, String>,
        body: String,
        retryOnFailure: Boolean
    ): NetworkResponse = withContext(Dispatchers.IO) {
        // At most two attempts are made, both with the same body and headers; the second result is
        // returned whatever it is.
        val response = postOnce(url, headers, body)
        if (!response.success && retryOnFailure) postOnce(url, headers, body) else response
    }

    private fun postOnce(url: String, headers: Map<String, String>, body: String): NetworkResponse = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val success = connection.responseCode in 200..299
        val stream = if (success) connection.inputStream else connection.errorStream
        NetworkResponse(success, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    } catch (e: IOException) {
        // Connection failures become an unsuccessful response carrying the exception message, or
        // an empty body.
        NetworkResponse(false, e.message.orEmpty())
    }
}

object NetworkClientFactory {
    fun create(objectFactory: ObjectFactory) = NetworkClient()
}
