/*
 * Parcelable pair of main and sub label ids and names, nested inside LiveInfo and LiveSettings.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveLabelBrief implements Parcelable,ILiveModel {
    public int mainId;
    public String mainName;
    public int subId;
    public String subName;

    public static final Parcelable.Creator<LiveLabelBrief> CREATOR = new Parcelable.Creator<LiveLabelBrief>() {

        @Override
        public LiveLabelBrief createFromParcel(Parcel source) {
            return new LiveLabelBrief(source);
        }

        @Override
        public LiveLabelBrief[] newArray(int size) {
            return new LiveLabelBrief[size];
        }
    };

    /**
     * No-arg constructor lets fields be filled directly, leaving both ids at 0 and both names
     * null.
     */
    public LiveLabelBrief() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes mainId, mainName, subId, subName; the Parcel constructor reads them back in this same
     * order, and any mismatch would read ints where strings were written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mainId);
        dest.writeString(this.mainName);
        dest.writeInt(this.subId);
        dest.writeString(this.subName);
    }

    public LiveLabelBrief(Parcel in) {
        this.mainId = in.readInt();
        this.mainName = in.readString();
        this.subId = in.readInt();
        this.subName = in.readString();
    }
}
