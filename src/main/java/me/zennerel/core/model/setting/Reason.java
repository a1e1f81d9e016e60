/*
 * A text id, a description and a report flag that can be passed between Android components as a
 * Parcelable.
 */
package me.zennerel.core.model.setting;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class Reason implements IModel, Parcelable {
    public int textId;
    public String desc;
    public boolean isReport;

    public Reason() {}

    public Reason(int textId, String desc, boolean isReport) {
        this.textId = textId;
        this.desc = desc;
        this.isReport = isReport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.textId);
        dest.writeString(this.desc);
        // isReport is written as one byte, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true.
        dest.writeByte(this.isReport ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads int, string, byte in the same order writeToParcel writes them, so a change to one side
     * must be mirrored on the other or later fields get wrong values.
     */
    public Reason(Parcel in) {
        this.textId = in.readInt();
        this.desc = in.readString();
        this.isReport = in.readByte() != 0;
    }

    public static final Creator<Reason> CREATOR = new Creator<Reason>() {
        @Override
        public Reason createFromParcel(Parcel source) {
            return new Reason(source);
        }

        @Override
        public Reason[] newArray(int size) {
            return new Reason[size];
        }
    };
}
