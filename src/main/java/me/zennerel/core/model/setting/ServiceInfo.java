/*
 * Label and value string pairs for phone, weibo and email, made Parcelable so they can be passed
 * between Android components.
 */
package me.zennerel.core.model.setting;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class ServiceInfo implements IModel, Parcelable {
    public String phoneLabel;
    public String phone;
    public String weiboLabel;
    public String weibo;
    public String emailLabel;
    public String email;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes six strings in a fixed order: each label before its value, with phone first, then
        // weibo, then email.
        dest.writeString(this.phoneLabel);
        dest.writeString(this.phone);
        dest.writeString(this.weiboLabel);
        dest.writeString(this.weibo);
        dest.writeString(this.emailLabel);
        dest.writeString(this.email);
    }

    public ServiceInfo() {
    }

    /**
     * Reads the six strings back in write order. Because every field is a string, a mismatch in
     * order would not throw; it would silently put values in the wrong fields.
     */
    public ServiceInfo(Parcel in) {
        this.phoneLabel = in.readString();
        this.phone = in.readString();
        this.weiboLabel = in.readString();
        this.weibo = in.readString();
        this.emailLabel = in.readString();
        this.email = in.readString();
    }

    public static final Parcelable.Creator<ServiceInfo> CREATOR = new Parcelable.Creator<ServiceInfo>() {
        @Override
        public ServiceInfo createFromParcel(Parcel source) {
            return new ServiceInfo(source);
        }

        @Override
        public ServiceInfo[] newArray(int size) {
            return new ServiceInfo[size];
        }
    };
}
