/*
 * Routes debug and error messages to android.util.Log through a replaceable Output, but only while
 * loggingEnabled is true.
 */
package util

import android.util.Log

/** The SDK's log; writes nothing unless init enabled logging. */
object Logger {

    var loggingEnabled = false

    var output = Output()

    class Output {
        fun write(priority: Int, tag: String, message: String?) = Log.println(priority, tag, message.orEmpty())
    }

    fun d(tag: String, message: String?) {
        if (loggingEnabled) output.write(Log.DEBUG, tag, message)
    }

    fun e(tag: String, message: String?, throwable: Throwable? = null) {
        // A throwable adds a newline and its stack trace; without one, only the message is
        // written.
        if (loggingEnabled) output.write(Log.ERROR, tag, message + throwable?.let { "\n" + Log.getStackTraceString(it) }.orEmpty())
    }
}
