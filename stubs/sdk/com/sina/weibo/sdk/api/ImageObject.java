// Stand-in for the Weibo SDK image share object (the image is kept as JPEG bytes).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class ImageObject implements Parcelable {
    public byte[] imageData;

    public ImageObject() {
    }

    protected ImageObject(Parcel in) {
        imageData = in.createByteArray();
    }

    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the image bytes go into the parcel here; the SDK's ImageObject also writes its
        // media-object fields, such as the image path.
        dest.writeByteArray(imageData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel in) {
            return new ImageObject(in);
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };
}
