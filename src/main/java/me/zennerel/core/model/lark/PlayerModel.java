/*
 * Holds one game player's profile and game state, and can be sent in a Parcel. writeToParcel and
 * the Parcel constructor walk the same thirteen fields in the same order. A new field must be
 * added at the same position in both, or every later value is misread.
 */
package me.zennerel.core.model.lark;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏玩家基础信息的实体
 */

public class PlayerModel implements Parcelable {
    public int userId;
    public String name;
    public int gender;
    public String avatar;
    public int gameStatus;
    public int energy;
    public boolean isLink;
    public int role;
    public int rank;

    /**
     * These four fields are parceled after rank, in this same order on both sides.
     */
    public int passingTotal;
    public String motto;
    public boolean isReal;
    public int playStatus;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeInt(this.gender);
        dest.writeString(this.avatar);
        dest.writeInt(this.gameStatus);
        dest.writeInt(this.energy);
        // Each boolean is stored as one byte, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true.
        dest.writeByte(this.isLink ? (byte) 1 : (byte) 0);
        dest.writeInt(this.role);
        dest.writeInt(this.rank);
        dest.writeInt(this.passingTotal);
        dest.writeString(this.motto);
        dest.writeByte(this.isReal ? (byte) 1 : (byte) 0);
        dest.writeInt(this.playStatus);
    }

    public PlayerModel() {
    }

    public PlayerModel(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.gender = in.readInt();
        this.avatar = in.readString();
        this.gameStatus = in.readInt();
        this.energy = in.readInt();
        // This read must stay between energy and role to match the byte that writeToParcel writes
        // there.
        this.isLink = in.readByte() != 0;
        this.role = in.readInt();
        this.rank = in.readInt();
        this.passingTotal = in.readInt();
        this.motto = in.readString();
        this.isReal = in.readByte() != 0;
        this.playStatus = in.readInt();
    }

    public static final Parcelable.Creator<PlayerModel> CREATOR = new Parcelable.Creator<PlayerModel>() {
        @Override
        public PlayerModel createFromParcel(Parcel source) {
            return new PlayerModel(source);
        }

        @Override
        public PlayerModel[] newArray(int size) {
            return new PlayerModel[size];
        }
    };
}
