/*
 * Describes one player in a team and can be passed in a Parcel, including inside the member lists
 * of LarkMatchModel and LarkTeamsModel. Only the six fields from userId to role survive parceling.
 * The local flags and type stay behind on the sending side.
 */
package me.zennerel.core.model.lark;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏玩家基础信息的实体
 */

public class MemberModel implements Parcelable {

    public int userId;
    public String name;
    public int gender;
    public String avatar;
    public int gameStatus;
    public int role;
    /**
     * isSpeaker, isMuteAudio and type are not parceled. A rebuilt copy therefore has both flags
     * false and type null, whatever the original held.
     */
    public boolean isSpeaker = false;
    public boolean isMuteAudio = false;
    public UserType type;

    @Override
    public String toString() {
        return "PlayerModel{" +
                "userId=" + userId +
                ", name='" + name + '\'' +
                ", gender=" + gender +
                ", avatarThumbnail='" + avatar + '\'' +
                ", gameStatus=" + gameStatus +
                ", role=" + role +
                ", type=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six fields in declaration order. The Parcel constructor must read the same six in the
     * same order, because createTypedArrayList in the team models relies on each member consuming
     * exactly these bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeInt(this.gender);
        dest.writeString(this.avatar);
        dest.writeInt(this.gameStatus);
        dest.writeInt(this.role);
    }

    public MemberModel() {
    }

    public MemberModel(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.gender = in.readInt();
        this.avatar = in.readString();
        this.gameStatus = in.readInt();
        this.role = in.readInt();
    }


    public static final Parcelable.Creator<MemberModel> CREATOR = new Parcelable.Creator<MemberModel>() {
        @Override
        public MemberModel createFromParcel(Parcel source) {
            return new MemberModel(source);
        }

        @Override
        public MemberModel[] newArray(int size) {
            return new MemberModel[size];
        }
    };

    /**
     * Marks the kind of entry. Whatever value is set here is dropped when the object is parceled.
     */
    public enum UserType {
        DEFAULT, ADDUSER
    }
}
