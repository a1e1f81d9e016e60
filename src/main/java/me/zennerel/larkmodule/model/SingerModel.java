/*
 * Parcelable singer profile holding a user id, name, avatar and gender, with no logic beyond
 * marshalling.
 */
package me.zennerel.larkmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class SingerModel implements IModel, Parcelable {

    public int userId;
    public String name;
    public String avatar;
    public int gender;

    public SingerModel() {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order of id, name, avatar and gender must match the reads in the Parcel
     * constructor; swapping the two strings would silently exchange name and avatar.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeString(name);
        parcel.writeString(avatar);
        parcel.writeInt(gender);
    }

    public SingerModel(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        avatar = in.readString();
        gender = in.readInt();
    }

    public static final Creator<SingerModel> CREATOR = new Creator<SingerModel>() {
        @Override
        public SingerModel createFromParcel(Parcel in) {
            return new SingerModel(in);
        }

        @Override
        public SingerModel[] newArray(int size) {
            return new SingerModel[size];
        }
    };
}
