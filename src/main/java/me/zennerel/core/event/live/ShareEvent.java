/*
 * Share result event that can be parcelled, holding a result code and a category. Constructors set
 * either or both fields. writeToParcel and the Parcel constructor exchange result first, then
 * category.
 */
package me.zennerel.core.event.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description : 微信分享响应
 */
public class ShareEvent implements Parcelable, ILiveEvent {
    public int result;// 0成功 1失败
    /**
     * Defaults to -1, so the no-arg and one-argument constructors leave category at -1, and it is
     * parcelled as -1.
     */
    public int category = -1;

    public ShareEvent() {
    }

    public ShareEvent(int result) {
        this.result = result;
    }

    public ShareEvent(int result, int category) {
        this.result = result;
        this.category = category;
    }

    /**
     * Reads result before category, mirroring writeToParcel; swapping the order on either side
     * would swap the two values.
     */
    public ShareEvent(Parcel in) {
        this.result = in.readInt();
        this.category = in.readInt();
    }

    public static final Parcelable.Creator<ShareEvent> CREATOR = new Parcelable.Creator<ShareEvent>() {
        public ShareEvent createFromParcel(Parcel source) {
            return new ShareEvent(source);
        }

        public ShareEvent[] newArray(int size) {
            return new ShareEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.result);
        dest.writeInt(this.category);
    }
}
