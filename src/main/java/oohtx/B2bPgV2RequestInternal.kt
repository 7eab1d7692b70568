/*
 * Carries the payment request from the SDK to the payment activity in a Parcel: three strings,
 * then an optional header map.
 */
package oohtx

import android.os.Parcel
import android.os.Parcelable

class B2bPgV2RequestInternal(
    val token: String,
    val paymentMode: String,
    val paymentModeType: String,
    val headers: Map<String, String>?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeString(paymentMode)
        dest.writeString(paymentModeType)
        dest.writeMap(headers)
    }

    companion object CREATOR : Parcelable.Creator<B2bPgV2RequestInternal> {
        /**
         * Fields must be read in the order writeToParcel wrote them. The header map's key and
         * value types are not checked on read.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel) = B2bPgV2RequestInternal(
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readHashMap(B2bPgV2RequestInternal::class.java.classLoader) as Map<String, String>?
        )

        override fun newArray(size: Int) = arrayOfNulls<B2bPgV2RequestInternal>(size)
    }
}
