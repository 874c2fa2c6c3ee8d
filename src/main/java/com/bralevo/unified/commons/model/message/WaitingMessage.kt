package com.bralevo.unified.commons.model.message

import android.os.Parcel
import android.os.Parcelable

/**
 * A waiting message shown as a dialog; type names the dialog kind (e.g. "bonusConfirmation").
 */
class WaitingMessage(val id: String?, val type: String?, val message: String?) : Message, Parcelable {

    /**
     * Written in the order id, type, message; createFromParcel reads them back in that order, so
     * the two must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WaitingMessage> {
            override fun createFromParcel(parcel: Parcel) =
                    WaitingMessage(parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<WaitingMessage?> = arrayOfNulls(size)
        }
    }
}
