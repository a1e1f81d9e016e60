/*
 * Update prompt data (title, content, url, minVersion and targetVersion, and hidden and forced
 * flags), made Parcelable so it can be passed between Android components.
 */
package me.zennerel.core.model.setting;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {
    public String title;
    public String content;
    public String url;
    public int minVersion;
    public int targetVersion;
    public boolean isHided;
    public boolean isForced;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.url);
        // The two ints follow the three strings, and both booleans then go out as bytes, 1 for
        // true and 0 for false.
        dest.writeInt(this.minVersion);
        dest.writeInt(this.targetVersion);
        dest.writeByte(this.isHided ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isForced ? (byte) 1 : (byte) 0);
    }

    public UpdateInfo() {
    }

    /**
     * Reads in the exact write order: three strings, two ints, two bytes. Any nonzero byte reads
     * as true, so isHided and isForced keep their values across the round trip.
     */
    public UpdateInfo(Parcel in) {
        this.title = in.readString();
        this.content = in.readString();
        this.url = in.readString();
        this.minVersion = in.readInt();
        this.targetVersion = in.readInt();
        this.isHided = in.readByte() != 0;
        this.isForced = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel source) {
            return new UpdateInfo(source);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
