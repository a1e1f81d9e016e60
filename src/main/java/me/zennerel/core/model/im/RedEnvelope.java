/*
 * Describes one red envelope option, with its id, description, the available icons and the chosen
 * icon. It implements Parcelable so it can travel between Android components.
 */
package me.zennerel.core.model.im;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class RedEnvelope implements IModel, Parcelable {
    public int rpId;
    public String desc;
    public String[] icons;
    public String selectedIcon;

    public static final Creator<RedEnvelope> CREATOR = new Creator<RedEnvelope>() {
        @Override
        public RedEnvelope createFromParcel(Parcel in) {
            return new RedEnvelope(in);
        }

        @Override
        public RedEnvelope[] newArray(int size) {
            return new RedEnvelope[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rpId);
        dest.writeString(this.desc);
        // writeStringArray stores the length before the items, or -1 for null. createStringArray
        // reads that length back, so a null icons array is rebuilt as null.
        dest.writeStringArray(this.icons);
        dest.writeString(this.selectedIcon);
    }

    public RedEnvelope() {
    }

    public RedEnvelope(Parcel in) {
        this.rpId = in.readInt();
        this.desc = in.readString();
        this.icons = in.createStringArray();
        this.selectedIcon = in.readString();
    }
}
