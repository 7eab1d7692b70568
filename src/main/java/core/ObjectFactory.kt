/*
 * Holds one flow's key-value map, which is parcelled into intents, and a companion cache that
 * every instance shares within the process. getInstance builds classes by reflection, passing this
 * factory to their constructor.
 */
package core

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONException

/** The values of one flow, which travel to the payment activity, and the services bound to them. */
class ObjectFactory(context: Context?) : Parcelable {

    private val instances = HashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        instances[key] = value
    }

    fun get(key: String): Any? = instances[key]

    /**
     * Each call makes a new instance. The type needs a public constructor that takes an
     * ObjectFactory, or reflection throws.
     */
    fun <T> getInstance(type: Class<T>): T = type.getConstructor(ObjectFactory::class.java).newInstance(this)

    /**
     * Malformed JSON yields an empty array instead of an exception.
     */
    fun safeCreateJSONArray(json: String): JSONArray = try {
        JSONArray(json)
    } catch (e: JSONException) {
        JSONArray()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the per-flow map is parcelled, so the companion store's shared values don't travel
        // with the intent.
        dest.writeMap(instances)
    }

    class Store {
        val cache = HashMap<String, Any?>()
    }

    companion object CREATOR : Parcelable.Creator<ObjectFactory> {
        @JvmField
        val store = Store()

        fun setValue(key: String, value: Any?) {
            store.cache[key] = value
        }

        fun getValue(key: String): Any? = store.cache[key]

        override fun createFromParcel(source: Parcel) = ObjectFactory(null).apply {
            source.readMap(instances, ObjectFactory::class.java.classLoader)
        }

        override fun newArray(size: Int) = arrayOfNulls<ObjectFactory>(size)
    }
}
