/*
 * Call event that can travel in a Parcel, carrying the shared call fields plus a CallUser.
 * writeToParcel writes code, msg, callId and user, and the Parcel constructor reads them back in
 * that same order. CREATOR sends unparcelling to that constructor.
 */
package me.zennerel.core.event.call;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description : 呼叫主播请求响应事件
 */
public class CallNotify extends BaseCallEvent implements Parcelable {
    public CallUser user;

    public CallNotify() {
    }

    public static String KEY_CALL_EVENT = "callEvent";
    public static final Parcelable.Creator<CallNotify> CREATOR = new Parcelable.Creator<CallNotify>() {
        public CallNotify createFromParcel(Parcel source) {
            return new CallNotify(source);
        }

        public CallNotify[] newArray(int size) {
            return new CallNotify[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.msg);
        dest.writeLong(this.callId);
        // writeParcelable accepts a null user, and readParcelable then returns null, so a missing
        // user survives the round trip.
        dest.writeParcelable(this.user, flags);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; reordering either side shifts every later
     * value.
     */
    public CallNotify(Parcel in) {
        this.code = in.readInt();
        this.msg = in.readString();
        this.callId = in.readLong();
        this.user = in.readParcelable(CallUser.class.getClassLoader());
    }
}
