/*
 * Carries one chat room member's identity and role so it can be passed between Android components
 * in a Parcel. The five fields are written and read in one fixed order: userId, name, nickname,
 * memberType, avatar.
 */
package me.zennerel.core.model.im;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

/**
 * ChatRoom
 */

public class ChatRoomMember implements Parcelable, IModel {

    public int userId;
    public String name;
    public String nickname;
    public int memberType;
    public String avatar;

    public static final Creator<ChatRoomMember> CREATOR = new Creator<ChatRoomMember>() {
        @Override
        public ChatRoomMember createFromParcel(Parcel in) {
            return new ChatRoomMember(in);
        }

        @Override
        public ChatRoomMember[] newArray(int size) {
            return new ChatRoomMember[size];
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
        dest.writeString(this.nickname);
        dest.writeInt(this.memberType);
        dest.writeString(this.avatar);
    }

    public ChatRoomMember() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them. Reading an int where a
     * string was written would misalign every field after it.
     */
    public ChatRoomMember(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.nickname = in.readString();
        this.memberType = in.readInt();
        this.avatar = in.readString();
    }
}
