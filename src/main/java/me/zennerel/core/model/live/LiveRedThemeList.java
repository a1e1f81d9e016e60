/*
 * Parcelable list of LiveRedTheme entries. writeTypedList writes the count and then each theme's
 * own fields without class names, and the Parcel constructor rebuilds them with
 * createTypedArrayList and LiveRedTheme.CREATOR; a null list is written as -1 and read back as
 * null.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import me.zennerel.core.model.IModel;

public class LiveRedThemeList implements Parcelable,IModel{
    public List<LiveRedTheme> themes;

    public static final Parcelable.Creator<LiveRedThemeList> CREATOR = new Parcelable.Creator<LiveRedThemeList>() {

        @Override
        public LiveRedThemeList createFromParcel(Parcel source) {
            return new LiveRedThemeList(source);
        }

        @Override
        public LiveRedThemeList[] newArray(int size) {
            return new LiveRedThemeList[size];
        }
    };

    public LiveRedThemeList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.themes);
    }

    public LiveRedThemeList(Parcel in) {
        this.themes = in.createTypedArrayList(LiveRedTheme.CREATOR);
    }
}
