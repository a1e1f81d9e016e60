package me.zennerel.core.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One medal of a user (PWUserModel.medal): its name and icon url.
 */
public class UserAchievement implements Parcelable {
    public String name;
    public String url;

    public UserAchievement() {
    }

    /**
     * Reads the keys PWUserModel.medalToString writes.
     */
    public UserAchievement(JSONObject json) {
        this.name = json.optString("name");
        this.url = json.optString("url");
    }

    public UserAchievement(Parcel parcel) {
        this.name = parcel.readString();
        this.url = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
    }

    public static final Parcelable.Creator<UserAchievement> CREATOR = new Parcelable.Creator<UserAchievement>() {
        public UserAchievement createFromParcel(Parcel source) {
            return new UserAchievement(source);
        }

        public UserAchievement[] newArray(int size) {
            return new UserAchievement[size];
        }
    };
}
