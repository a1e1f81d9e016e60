/*
 * Holds one second-level label and can be passed through a Parcel. Only labelId, name, scope,
 * groupId and selection go into the Parcel, so isChosen comes back false after unparcelling. Both
 * writing and reading use that same five-field order.
 */
package me.zennerel.core.model.userInfo;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

/**
 * desc: 引导界面标签二级分类model
 */

public class SubLabel implements IModel,Parcelable{

    public int labelId;
    public String name;
    public int scope;
    public int groupId;
    public int selection;

    /**
     * Not written by writeToParcel, so the flag does not survive a trip through a Parcel.
     */
    public boolean isChosen; // 二级列表标签，标记是否真正选择过

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The five fields go in this exact order; the Parcel constructor must read them in the
        // same sequence.
        dest.writeInt(this.labelId);
        dest.writeString(this.name);
        dest.writeInt(this.scope);
        dest.writeInt(this.groupId);
        dest.writeInt(this.selection);
    }

    public SubLabel() {
    }

    public SubLabel(Parcel parcel) {
        this.labelId = parcel.readInt();
        this.name = parcel.readString();
        this.scope = parcel.readInt();
        this.groupId = parcel.readInt();
        this.selection = parcel.readInt();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild a SubLabel from a Parcel.
     */
    public static final Parcelable.Creator<SubLabel> CREATOR = new Parcelable.Creator<SubLabel>() {
        @Override
        public SubLabel createFromParcel(Parcel source) {
            return new SubLabel(source);
        }

        @Override
        public SubLabel[] newArray(int size) {
            return new SubLabel[size];
        }
    };
}
