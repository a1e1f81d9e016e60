/*
 * Parcelable profile of a matched user, including a list of nested GarrotorLabel entries.
 * writeToParcel writes the scalar fields first and the labels last, using writeTypedList. The
 * Parcel constructor reads them back in that order and rebuilds the list through
 * GarrotorLabel.CREATOR. GarrotorLabel parcels itself the same way, packing its boolean into a
 * byte.
 */
package me.zennerel.core.event.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Description : 紫音匹配到的用户信息
 */
public class GarrotorUser implements Parcelable {
    public int userId;
    public String name;
    public String avatar;
    public String nickname;
    public int gender;
    public int relationship;
    public String city;
    public String birthday;
    /**
     * May be null. writeTypedList then writes a null marker, and createTypedArrayList returns null
     * rather than an empty list.
     */
    public List<GarrotorLabel> labels;

    /**
     * Static nested, so its CREATOR can build labels without any enclosing GarrotorUser instance.
     */
    public static class GarrotorLabel implements Parcelable {
        public int labelId;
        public String name;
        public int scope;
        public boolean matched;

        public GarrotorLabel() {
        }

        /**
         * Used by GarrotorUser's Parcel constructor to rebuild each entry of the labels list.
         */
        public static final Parcelable.Creator<GarrotorLabel> CREATOR = new Parcelable.Creator<GarrotorLabel>() {
            public GarrotorLabel createFromParcel(Parcel source) {
                return new GarrotorLabel(source);
            }

            public GarrotorLabel[] newArray(int size) {
                return new GarrotorLabel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match GarrotorLabel(Parcel). Reordering either side misreads
         * every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.labelId);
            dest.writeString(this.name);
            dest.writeInt(this.scope);
            // The boolean is stored as one byte, 1 for true and 0 for false. The reader treats any
            // nonzero byte as true.
            dest.writeByte(this.matched ? (byte) 1 : (byte) 0);
        }

        public GarrotorLabel(Parcel in) {
            this.labelId = in.readInt();
            this.name = in.readString();
            this.scope = in.readInt();
            this.matched = in.readByte() != 0;
        }
    }

    /**
     * The no-arg constructor leaves labels null until something assigns it.
     */
    public GarrotorUser() {
    }

    public static final Parcelable.Creator<GarrotorUser> CREATOR = new Parcelable.Creator<GarrotorUser>() {
        public GarrotorUser createFromParcel(Parcel source) {
            return new GarrotorUser(source);
        }

        public GarrotorUser[] newArray(int size) {
            return new GarrotorUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must mirror GarrotorUser(Parcel), because values are read back purely by
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.nickname);
        dest.writeInt(this.gender);
        dest.writeInt(this.relationship);
        dest.writeString(this.city);
        dest.writeString(this.birthday);
        // The list size is written first, then each non-null label through its own writeToParcel,
        // so the reader knows how many entries to rebuild.
        dest.writeTypedList(this.labels);
    }

    public GarrotorUser(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.avatar = in.readString();
        this.nickname = in.readString();
        this.gender = in.readInt();
        this.relationship = in.readInt();
        this.city = in.readString();
        this.birthday = in.readString();
        // Read last to match the last write. It yields a new ArrayList, or null when a null list
        // was written.
        this.labels = in.createTypedArrayList(GarrotorLabel.CREATOR);
    }
}
