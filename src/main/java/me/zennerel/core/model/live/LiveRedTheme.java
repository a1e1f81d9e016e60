/*
 * Parcelable theme record with an id, name, url, version, color and four image paths, carried in
 * LiveRedThemeList. writeToParcel and the Parcel constructor follow declaration order exactly, so
 * a new field must be added at the same position on both sides.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveRedTheme implements Parcelable,ILiveModel {
    public int id;
    public String name;
    public String url;
    public int version;
    public String color;
    public String topImagePath;
    public String bottomImagePath;
    public String openImagePath;
    public String resultImagePath;

    /**
     * Lists every field for logging; string fields are wrapped in single quotes, so a null one
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "LiveRedTheme{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", version=" + version +
                ", color='" + color + '\'' +
                ", topImagePath='" + topImagePath + '\'' +
                ", bottomImagePath='" + bottomImagePath + '\'' +
                ", openImagePath='" + openImagePath + '\'' +
                ", resultImagePath='" + resultImagePath + '\'' +
                '}';
    }

    public static final Parcelable.Creator<LiveRedTheme> CREATOR = new Parcelable.Creator<LiveRedTheme>() {

        @Override
        public LiveRedTheme createFromParcel(Parcel source) {
            return new LiveRedTheme(source);
        }

        @Override
        public LiveRedTheme[] newArray(int size) {
            return new LiveRedTheme[size];
        }
    };

    public LiveRedTheme() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes two ints and seven strings; null strings are allowed, since Parcel.writeString
     * records null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeInt(this.version);
        dest.writeString(this.color);
        dest.writeString(this.topImagePath);
        dest.writeString(this.bottomImagePath);
        dest.writeString(this.openImagePath);
        dest.writeString(this.resultImagePath);
    }

    /**
     * Restores fields in the written order; CREATOR calls this both for a single theme and for
     * each element of a typed list.
     */
    public LiveRedTheme(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.url = in.readString();
        this.version = in.readInt();
        this.color = in.readString();
        this.topImagePath = in.readString();
        this.bottomImagePath = in.readString();
        this.openImagePath = in.readString();
        this.resultImagePath = in.readString();
    }
}
