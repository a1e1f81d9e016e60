/*
 * Image entry for upload and display, holding remote URLs, a local upload path, a name, an upload
 * state and an image type. Every constructor but the Parcel one sets both enums to DEFAULT. An
 * entry can be built from a URL, a local file, a JSONObject, another instance or a Parcel, and it
 * is also Serializable. Parcelling writes the enums as ordinals, so the Parcel constructor must
 * read the same sequence.
 */
package me.zennerel.core.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class ImageModel implements IModel,Parcelable,Serializable{

    public String imageUrl;
    public String thumbnailUrl;
    public String name;
    public UploadState uploadState;
    public ImageType type;
    public String uploadPath;
    /**
     * Boxed selection flag, initialised to false. It is neither parcelled nor shown in toString,
     * so a copy rebuilt from a parcel comes back false.
     */
    public Boolean isSeleced = false;


    @Override
    public String toString() {
        return "ImageModel{" +
                "imageUrl='" + imageUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", name='" + name + '\'' +
                ", uploadState=" + uploadState +
                ", type=" + type +
                ", uploadPath='" + uploadPath + '\'' +
                '}';
    }

    public static enum UploadState {
        DEFAULT,
        START,
        COMPLETE,
        FIALED
    }

    public static enum ImageType {
        DEFAULT,
        ADDICON
    }

    public ImageModel(String imageUrl) {
        this.imageUrl = imageUrl;
        uploadState = UploadState.DEFAULT;
        type = ImageType.DEFAULT;
    }

    public ImageModel(String imageUrl,String thumbUrl,String name) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbUrl;
        this.name = name;
        uploadState = UploadState.DEFAULT;
        type = ImageType.DEFAULT;
    }

    public ImageModel(String uploadPath,String name){
        this.uploadPath = uploadPath;
        this.thumbnailUrl = Uri.fromFile(new File(uploadPath)).toString();
        this.name = name;
        uploadState = UploadState.DEFAULT;
        type = ImageType.DEFAULT;
    }

    /**
     * For a missing key, optString returns an empty string rather than null, so absent JSON fields
     * become empty strings.
     */
    public ImageModel(JSONObject jsonObject) {
        this.imageUrl = jsonObject.optString("imageUrl");
        this.thumbnailUrl = jsonObject.optString("thumbnailUrl");
        this.name = jsonObject.optString("name");
        uploadState = UploadState.DEFAULT;
        type = ImageType.DEFAULT;
    }

    /**
     * Copies only the URLs and the name. uploadPath stays null, and the upload state and type
     * reset to DEFAULT.
     */
    public ImageModel(ImageModel another) {
        this.imageUrl = another.imageUrl;
        this.thumbnailUrl = another.thumbnailUrl;
        this.name = another.name;
        uploadState = UploadState.DEFAULT;
        type = ImageType.DEFAULT;
    }

    public ImageModel() {
        uploadState = UploadState.DEFAULT;
        type = ImageType.DEFAULT;
    }

    /** 实现Parcelable接口 **/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(name);
        dest.writeString(uploadPath);
        // Enums are stored as ordinals, so reordering or inserting constants in UploadState or
        // ImageType changes what stored parcels decode to.
        dest.writeInt(uploadState.ordinal());
        dest.writeInt(type.ordinal());
    }

    public ImageModel(Parcel in) {
        imageUrl = in.readString();
        thumbnailUrl = in.readString();
        name = in.readString();
        uploadPath = in.readString();
        // values()[i] throws ArrayIndexOutOfBoundsException if the stored ordinal is beyond the
        // enum's size.
        uploadState = UploadState.values()[ in.readInt()];
        type = ImageType.values()[in.readInt()];
    }

    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) {
            return new ImageModel(in);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
}
