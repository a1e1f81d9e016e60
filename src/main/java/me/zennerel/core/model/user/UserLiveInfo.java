/*
 * Holds a user's live-streaming status, permission and state, along with the background, topic and
 * live id. It travels as a Parcelable written in the fixed order permission, state, background,
 * topic, liveId, or through Java serialization when PWUserModel.modelToString is given true.
 */
package me.zennerel.core.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import me.zennerel.core.model.IModel;

public class UserLiveInfo implements IModel, Parcelable,Serializable {
    /**
     * 0 没开通权限（未缴纳保证金或者状态处于未锁定）
     * 1 已开通直播（缴纳保证金审核通过、状态为锁定）
     * 2 直播被禁用
     */
    public int permission;
    /**
     * 0 未直播
     * 1 直播中
     */
    public int state;
    //直播背景图
    public String background;
    //直播间标题
    public String topic;



    /**
     * Kept as a String, and written last in the parcel.
     */
    public String liveId;

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads the same five fields in
        // the same sequence.
        dest.writeInt(this.permission);
        dest.writeInt(this.state);
        dest.writeString(this.background);
        dest.writeString(this.topic);
        dest.writeString(this.liveId);
    }

    public UserLiveInfo() {
    }

    public UserLiveInfo(Parcel parcel) {
        this.permission = parcel.readInt();
        this.state = parcel.readInt();
        this.background = parcel.readString();
        this.topic = parcel.readString();
        this.liveId = parcel.readString();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<UserLiveInfo> CREATOR = new Parcelable.Creator<UserLiveInfo>() {
        @Override
        public UserLiveInfo createFromParcel(Parcel source) {
            return new UserLiveInfo(source);
        }

        @Override
        public UserLiveInfo[] newArray(int size) {
            return new UserLiveInfo[size];
        }
    };
}
