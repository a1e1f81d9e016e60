/*
 * Holds a list of AD entries, each with a link, an image, an integer adsId and a title, and lets
 * both the list and each entry pass through an Android Parcel. The outer writeToParcel hands the
 * list to writeTypedList, which calls each AD's writeToParcel. The Parcel constructor rebuilds the
 * list with createTypedArrayList and AD.CREATOR.
 */
package me.zennerel.core.model.main;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

public class ADs implements IModel, Parcelable {
    public ArrayList<AD> ads;

    public static class AD implements Parcelable {
        public String link;
        public String image;
        public int adsId;
        public String title;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(link);
            dest.writeString(image);
            dest.writeInt(adsId);
            dest.writeString(title);
        }

        public AD() {
        }

        /**
         * Reads the fields in the order writeToParcel wrote them: string, string, int, string.
         * Reordering either side shifts every later value into the wrong field.
         */
        public AD(Parcel in) {
            link = in.readString();
            image = in.readString();
            adsId = in.readInt();
            title = in.readString();
        }

        public static final Creator<AD> CREATOR = new Creator<AD>() {
            @Override
            public AD createFromParcel(Parcel source) {
                return new AD(source);
            }

            @Override
            public AD[] newArray(int size) {
                return new AD[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.ads);
    }

    public ADs() {
    }

    public ADs(Parcel in) {
        // A null list written by writeTypedList comes back here as null, not as an empty list.
        this.ads = in.createTypedArrayList(AD.CREATOR);
    }

    public static final Creator<ADs> CREATOR = new Creator<ADs>() {
        @Override
        public ADs createFromParcel(Parcel source) {
            return new ADs(source);
        }

        @Override
        public ADs[] newArray(int size) {
            return new ADs[size];
        }
    };
}
