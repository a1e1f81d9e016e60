/*
 * Parcelable description of one live room, with its label, promotion and owner carried as nested
 * Parcelables. writeToParcel and the Parcel constructor must agree on the order of all fifteen
 * fields, and that order differs from declaration order: coverUrl is written after promotion, and
 * liveType after giftValue.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveInfo implements Parcelable,ILiveModel {
    public String liveId;
    public String coverUrl;
    public String name;
    public int state;
    public LiveLabelBrief label;
    public LivePromotion promotion;
    public String background;
    public String banWords;
    public LiveGuest owner;
    public long giftValue;
    public int guestNumber;
    public int relationship;

    public boolean isVoted;
    public int liveType;
    public boolean isFollowMessageSent;

    public static final Parcelable.Creator<LiveInfo> CREATOR = new Parcelable.Creator<LiveInfo>() {

        @Override
        public LiveInfo createFromParcel(Parcel source) {
            return new LiveInfo(source);
        }

        @Override
        public LiveInfo[] newArray(int size) {
            return new LiveInfo[size];
        }
    };

    public LiveInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nested values use writeParcelable, which records the class name so the reader can recreate
     * them; giftValue is a long and goes out with writeLong to keep its full range.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.liveId);
        dest.writeString(this.name);
        dest.writeInt(this.state);

        dest.writeParcelable(this.label, flags);
        dest.writeParcelable(this.promotion, flags);
        dest.writeString(this.coverUrl);
        dest.writeString(this.background);
        dest.writeString(this.banWords);

        dest.writeLong(this.giftValue);
        dest.writeInt(this.liveType);
        dest.writeParcelable(this.owner, flags);
        dest.writeInt(this.relationship);
        // Both flags are stored as single bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (this.isVoted ? 1 : 0));
        dest.writeByte((byte) (isFollowMessageSent ? 1 : 0));
        dest.writeInt(this.guestNumber);
    }

    /**
     * Reads each field in the written order; label, promotion and owner each use their own class
     * loader, and a nested value written as null comes back as null.
     */
    public LiveInfo(Parcel in) {
        this.liveId = in.readString();
        this.name = in.readString();
        this.state = in.readInt();

        this.label = in.readParcelable(LiveLabelBrief.class.getClassLoader());
        this.promotion = in.readParcelable(LivePromotion.class.getClassLoader());
        this.coverUrl = in.readString();
        this.background = in.readString();
        this.banWords = in.readString();

        this.giftValue = in.readLong();
        this.liveType = in.readInt();
        this.owner = in.readParcelable(LiveGuest.class.getClassLoader());
        this.relationship = in.readInt();
        this.isVoted = in.readByte() != 0;
        this.isFollowMessageSent = in.readByte() != 0;
        this.guestNumber = in.readInt();
    }
}
