/*
 * Parcelable model of a user shown in a live room, with profile, level and role flags.
 * writeToParcel and the Parcel constructor use one fixed field order that differs from declaration
 * order, so both must change together. isSelected, alpha and sortKey are never parceled, so a copy
 * rebuilt from a parcel holds false, 0f and 0 for them.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.user.UserLevel;

public class LiveGuest implements Parcelable,ILiveModel {
    public int userId;
    public String name;
    public String avatar;
    public int gender;
    public int relationship;
    public UserLevel level;
    public int cpLevel;
    public int rank;
    public boolean isManager;
    public boolean isLink;
    public boolean isFresh;
    public boolean isGuard;
    public boolean isBanGift;
    public boolean isMute;
    public boolean isSelected;

    public float alpha;
    public int sortKey;

    public static final Parcelable.Creator<LiveGuest> CREATOR = new Parcelable.Creator<LiveGuest>() {

        @Override
        public LiveGuest createFromParcel(Parcel source) {
            return new LiveGuest(source);
        }

        @Override
        public LiveGuest[] newArray(int size) {
            return new LiveGuest[size];
        }
    };

    public LiveGuest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean goes out as one byte, 1 for true and 0 for false, and level is written as a
     * nested Parcelable with the same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeInt(this.gender);
        dest.writeString(this.avatar);
        dest.writeInt(this.relationship);
        dest.writeParcelable(this.level, flags);
        dest.writeInt(this.cpLevel);

        dest.writeByte((byte) (this.isFresh ? 1 : 0));
        dest.writeByte((byte) (this.isGuard ? 1 : 0));
        dest.writeByte((byte) (this.isBanGift ? 1 : 0));
        dest.writeByte((byte) (this.isMute ? 1 : 0));
        dest.writeByte((byte) (this.isManager ? 1 : 0));
        dest.writeByte((byte) (this.isLink ? 1 : 0));
        // rank is last on both sides; a field added here must be read at the same spot in the
        // constructor.
        dest.writeInt(this.rank);
    }

    /**
     * Mirrors writeToParcel step by step; any nonzero byte reads as true, and level is loaded with
     * UserLevel's class loader so the nested Parcelable class can be found.
     */
    public LiveGuest(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.gender = in.readInt();
        this.avatar = in.readString();
        this.relationship = in.readInt();
        this.level = in.readParcelable(UserLevel.class.getClassLoader());
        this.cpLevel = in.readInt();

        this.isFresh = in.readByte() != 0;
        this.isGuard = in.readByte() != 0;
        this.isBanGift = in.readByte() != 0;
        this.isMute = in.readByte() != 0;
        this.isManager = in.readByte() != 0;
        this.isLink = in.readByte() != 0;
        this.rank = in.readInt();
    }
}
