/*
 * Parcelable user record for a call: id, name, avatar, gender, tag array and price. writeToParcel
 * writes these six fields in order. The private Parcel constructor reads them back in the same
 * order and is reached from outside only through CREATOR.
 */
package me.zennerel.core.event.call;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description : 呼叫主播的用户信息
 */
public class CallUser implements Parcelable {
    public int userId;
    public String name;
    public String avatar;
    public int gender;
    public String[] tags;
    public int price;

    /**
     * Private, so outside code rebuilds instances only via CREATOR. The read order must match
     * writeToParcel or values land in the wrong fields.
     */
    private CallUser(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.avatar = in.readString();
        this.gender = in.readInt();
        this.tags = in.createStringArray();
        this.price = in.readInt();
    }

    public CallUser() {
    }

    public static final Parcelable.Creator<CallUser> CREATOR = new Parcelable.Creator<CallUser>() {
        public CallUser createFromParcel(Parcel source) {
            return new CallUser(source);
        }

        public CallUser[] newArray(int size) {
            return new CallUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeInt(this.gender);
        // writeStringArray accepts a null tags array and createStringArray returns null for it, so
        // null is preserved rather than becoming an empty array.
        dest.writeStringArray(this.tags);
        dest.writeInt(this.price);
    }
}
