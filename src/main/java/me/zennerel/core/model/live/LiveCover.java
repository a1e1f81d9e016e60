/*
 * Parcelable holder for a cover image, its integer state and an auditing image; writeToParcel and
 * the Parcel constructor must keep the same field order: image, state, auditingImage.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveCover implements Parcelable,ILiveModel {
    public String image;
    public int state;
    public String auditingImage;

    /**
     * Android uses CREATOR to rebuild a LiveCover from a parcel, and it hands the work to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<LiveCover> CREATOR = new Parcelable.Creator<LiveCover>() {

        @Override
        public LiveCover createFromParcel(Parcel source) {
            return new LiveCover(source);
        }

        @Override
        public LiveCover[] newArray(int size) {
            return new LiveCover[size];
        }
    };

    public LiveCover() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeInt(this.state);
        dest.writeString(this.auditingImage);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later read.
     */
    public LiveCover(Parcel in) {
        this.image = in.readString();
        this.state = in.readInt();
        this.auditingImage = in.readString();
    }
}
