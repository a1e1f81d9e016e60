/*
 * Parcelable wrapper for a list of GiftMaterial entries.
 */
package me.zennerel.core.model.gift;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import me.zennerel.core.model.IModel;

public class GiftMaterialList implements Parcelable,IModel{
    public List<GiftMaterial> gifts;

    public GiftMaterialList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the length and then each element through its own writeToParcel; a
        // null list is written as length -1.
        dest.writeTypedList(gifts);
    }

    public GiftMaterialList(Parcel in) {
        // createTypedArrayList decodes each element with GiftMaterial.CREATOR and returns null
        // when a null list was written, so gifts may still be null.
        gifts = in.createTypedArrayList(GiftMaterial.CREATOR);
    }

    public static final Creator<GiftMaterialList> CREATOR = new Creator<GiftMaterialList>() {
        @Override
        public GiftMaterialList createFromParcel(Parcel in) {
            return new GiftMaterialList(in);
        }

        @Override
        public GiftMaterialList[] newArray(int size) {
            return new GiftMaterialList[size];
        }
    };
}
