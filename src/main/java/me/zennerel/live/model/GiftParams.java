/*
 * Model that can be written to an Android Parcel. writeToParcel and the Parcel constructor handle
 * the five fields in the same order, and CREATOR lets the framework rebuild instances and arrays.
 */
package me.zennerel.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class GiftParams implements IModel, Parcelable {

    public String roomId;
    public int ownerId;
    public int userId;
    public String name;
    public String avatar;

    public static final Creator<GiftParams> CREATOR = new Creator<GiftParams>() {
        @Override
        public GiftParams createFromParcel(Parcel in) {
            return new GiftParams(in);
        }

        @Override
        public GiftParams[] newArray(int size) {
            return new GiftParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order here must match the Parcel constructor exactly, because Parcel reads by position;
     * reordering one side shifts every later field. Null strings pass through writeString and
     * readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeInt(ownerId);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(avatar);
    }

    public GiftParams(Parcel in) {
        roomId = in.readString();
        ownerId = in.readInt();
        userId = in.readInt();
        name = in.readString();
        avatar = in.readString();
    }

    public GiftParams() {
    }
}
