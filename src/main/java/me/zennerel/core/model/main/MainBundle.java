/*
 * Carries a push type code, a user id and an extra string, and can be passed between Android
 * components as a Parcelable. The PUSH_TYPE constants name the codes 1 to 7 for pushType.
 * writeToParcel and the Parcel constructor must keep the same int, string, string order.
 */
package me.zennerel.core.model.main;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class MainBundle implements IModel, Parcelable {
    //lark邀约
    public static int PUSH_TYPE_LARK_INVITE = 0x1;
    //语音通话
    public static int PUSH_TYPE_CALL = 0x2;
    //到店问候
    public static int PUSH_TYPE_GREETING = 0x3;
    //私聊
    public static int PUSH_TYPE_CHAT = 0x4;
    //加入聊天室
    public static int PUSH_TYPE_CHATROOM = 0x5;
    //直播
    public static int PUSH_TYPE_LIVE = 0x6;
    //云蛋传情
    public static int PUSH_TYPE_EMOTION_DELIVERY = 0x7;

    /**
     * Nothing here checks the range, so any int is stored and parceled as is, including values
     * outside the PUSH_TYPE codes.
     */
    public int pushType;
    public String userId;
    public String extra;

    public MainBundle(){}

    public MainBundle(int pushType, String userId, String extra) {
        this.pushType = pushType;
        this.userId = userId;
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pushType);
        dest.writeString(this.userId);
        dest.writeString(this.extra);
    }

    /**
     * Reads in the order writeToParcel wrote. userId and extra come back null if they were written
     * as null.
     */
    public MainBundle(Parcel in) {
        this.pushType = in.readInt();
        this.userId = in.readString();
        this.extra = in.readString();
    }

    public static final Parcelable.Creator<MainBundle> CREATOR = new Parcelable.Creator<MainBundle>() {
        @Override
        public MainBundle createFromParcel(Parcel source) {
            return new MainBundle(source);
        }

        @Override
        public MainBundle[] newArray(int size) {
            return new MainBundle[size];
        }
    };
}
