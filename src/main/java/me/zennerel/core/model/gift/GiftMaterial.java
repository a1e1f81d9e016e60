/*
 * Parcelable description of a gift asset: id, style, name, url, version and local json and image
 * paths. GiftMaterialList parcels these in lists through CREATOR.
 */
package me.zennerel.core.model.gift;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.live.ILiveModel;

public class GiftMaterial implements Parcelable ,ILiveModel{

    public int giftId;
    public int style;
    public String name;
    public String url;
    public int version;
    public String jsonPath;
    public String imagePath;

    public GiftMaterial() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(giftId);
        dest.writeInt(style);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(version);
        dest.writeString(jsonPath);
        dest.writeString(imagePath);

    }

    /**
     * Field order must match writeToParcel: giftId, style, name, url, version, jsonPath,
     * imagePath. Any mismatch shifts every following value.
     */
    public GiftMaterial(Parcel in) {
        giftId = in.readInt();
        style = in.readInt();
        name = in.readString();
        url = in.readString();
        version = in.readInt();
        jsonPath = in.readString();
        imagePath = in.readString();
    }

    /**
     * Rebuilds instances and typed arrays; GiftMaterialList passes it to createTypedArrayList.
     */
    public static final Creator<GiftMaterial> CREATOR = new Creator<GiftMaterial>() {
        @Override
        public GiftMaterial createFromParcel(Parcel in) {
            return new GiftMaterial(in);
        }

        @Override
        public GiftMaterial[] newArray(int size) {
            return new GiftMaterial[size];
        }
    };
}
