/*
 * Carries one red-envelope event as eight primitive values; it is usable as an IEvent and can be
 * passed between Android components through a Parcel. The Parcel constructor reads in exactly the
 * order writeToParcel writes. A field added, removed or moved must change in both places, or
 * values land in the wrong properties.
 */
package me.zennerel.live.model

import android.os.Parcel
import android.os.Parcelable

import me.zennerel.core.event.IEvent

class LiveRedEnvelopeRecord(
    val type: Int,
    val total: Int,
    val balance: Int,
    val count: Int,
    val time: Long,
    val rpId: Int,
    val themeId: Int, // 红包样式
    val waitTime: Int // 红包倒计时时间
) : IEvent, Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(total)
        parcel.writeInt(balance)
        parcel.writeInt(count)
        parcel.writeLong(time)
        parcel.writeInt(rpId)
        parcel.writeInt(themeId)
        parcel.writeInt(waitTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable looks up this companion by the name CREATOR, so it must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<LiveRedEnvelopeRecord> {
        override fun createFromParcel(parcel: Parcel): LiveRedEnvelopeRecord {
            return LiveRedEnvelopeRecord(parcel)
        }

        override fun newArray(size: Int): Array<LiveRedEnvelopeRecord?> {
            return arrayOfNulls(size)
        }
    }
}
