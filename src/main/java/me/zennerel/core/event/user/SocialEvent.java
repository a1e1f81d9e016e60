/*
 * Parcelable result of a social login step. It carries either identity values (openId,
 * accessToken, unionid) or an error code and message, and each is tagged with an int result.
 * Instances are passed between components as parcels, so writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package me.zennerel.core.event.user;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialEvent implements Parcelable {

    public String   openId;
    public String   accessToken;
    public String   unionid;
    public int      errorCode;
    public String   errorMsg;
    public int      result;

    public SocialEvent() {

    }

    public SocialEvent(int result) {
        this.result = result;
    }

    public SocialEvent(int result,String openId, String accessToken, String unionid) {
        this.result = result;
        this.openId = openId;
        this.accessToken = accessToken;
        this.unionid = unionid;
    }

    public SocialEvent(int result,int errorCode,String errorMsg){
        this.result = result;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: result, openId, accessToken,
     * unionid, errorCode, errorMsg. Changing either side alone misaligns every later field.
     */
    public SocialEvent(Parcel in){
        result = in.readInt();
        openId = in.readString();
        accessToken = in.readString();
        unionid = in.readString();
        errorCode = in.readInt();
        errorMsg = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(openId);
        dest.writeString(accessToken);
        dest.writeString(unionid);
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
    }

    /**
     * Android uses this to rebuild instances from a parcel and to allocate typed arrays.
     */
    public static final Creator<SocialEvent> CREATOR = new Creator<SocialEvent>() {
        @Override
        public SocialEvent createFromParcel(Parcel in) {
            return new SocialEvent(in);
        }

        @Override
        public SocialEvent[] newArray(int size) {
            return new SocialEvent[size];
        }
    };
}
