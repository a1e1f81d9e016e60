/*
 * Pairs an integer reason_id with its display name reason_name and can be passed through a Parcel.
 * The no-arg constructor leaves both fields at their defaults, while the two-argument constructor
 * sets both fields at once.
 */
package me.zennerel.core.model.userInfo;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class DelFriendInfo implements IModel,Parcelable{
    public int reason_id;
    public String reason_name;

    public DelFriendInfo(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written before the name, and the Parcel constructor reads them in that order.
        dest.writeInt(this.reason_id);
        dest.writeString(this.reason_name);
    }

    public DelFriendInfo(Parcel parcel) {
        this.reason_id = parcel.readInt();
        this.reason_name = parcel.readString();
    }


    /**
     * Android looks up this static CREATOR by name to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<DelFriendInfo> CREATOR = new Parcelable.Creator<DelFriendInfo>() {
        @Override
        public DelFriendInfo createFromParcel(Parcel source) {
            return new DelFriendInfo(source);
        }

        @Override
        public DelFriendInfo[] newArray(int size) {
            return new DelFriendInfo[size];
        }
    };

    /**
     * Sets both fields directly, with no checks on the id or on a null name.
     */
    public DelFriendInfo(int reason_id, String reason_name) {
        this.reason_id = reason_id;
        this.reason_name = reason_name;
    }
}
