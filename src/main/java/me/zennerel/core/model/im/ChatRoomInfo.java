/*
 * Holds one chat room's details and can travel between Android components as a Parcel.
 * writeToParcel and the Parcel constructor handle the fields in one shared order, and CREATOR is
 * what Android calls to rebuild an instance from a Parcel.
 */
package me.zennerel.core.model.im;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

/**
 * ChatRoom
 */

public class ChatRoomInfo implements IModel, Parcelable {

    public String roomId;
    public String name;
    public String icon;
    public String notice;
    public int ownerId;
    public int memberTotal;
    public int memberType;

    public String msg1;
    public String msg2;
    /**
     * isSelected is not written to the parcel, so an unparceled copy always starts with it false.
     */
    public boolean isSelected;

    public static final Creator<ChatRoomInfo> CREATOR = new Creator<ChatRoomInfo>() {
        @Override
        public ChatRoomInfo createFromParcel(Parcel in) {
            return new ChatRoomInfo(in);
        }

        @Override
        public ChatRoomInfo[] newArray(int size) {
            return new ChatRoomInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nine of the ten fields in declaration order. Any change here must be made at the
        // same position in the Parcel constructor, or every later field is read from the wrong
        // bytes.
        dest.writeString(this.roomId);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.notice);
        dest.writeInt(this.ownerId);
        dest.writeInt(this.memberTotal);
        dest.writeInt(this.memberType);
        dest.writeString(this.msg1);
        dest.writeString(this.msg2);
    }

    public ChatRoomInfo() {
    }

    public ChatRoomInfo(Parcel in) {
        this.roomId = in.readString();
        this.name = in.readString();
        this.icon = in.readString();
        this.notice = in.readString();
        this.ownerId = in.readInt();
        this.memberTotal = in.readInt();
        this.memberType = in.readInt();
        msg1 = in.readString();
        msg2 = in.readString();
    }
}
