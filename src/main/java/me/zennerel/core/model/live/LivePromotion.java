/*
 * Parcelable promotion content, link url and enable flag, carried inside LiveInfo.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LivePromotion implements ILiveModel, Parcelable{
    public String content;
    public String url;
    public boolean enable;

    public static final Parcelable.Creator<LivePromotion> CREATOR = new Parcelable.Creator<LivePromotion>() {

        @Override
        public LivePromotion createFromParcel(Parcel source) {
            return new LivePromotion(source);
        }

        @Override
        public LivePromotion[] newArray(int size) {
            return new LivePromotion[size];
        }
    };

    public LivePromotion() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * enable is stored as a single byte; the Parcel constructor treats any nonzero byte as true
     * and reads content, url and enable in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        dest.writeString(this.url);
        dest.writeByte((byte) (this.enable ? 1 : 0));
    }

    public LivePromotion(Parcel in) {
        this.content = in.readString();
        this.url = in.readString();
        this.enable = in.readByte() != 0;
    }
}
