/*
 * Parcelable song record with text fields, a URL, an audio id and a nested SingerModel, read back
 * in the same order it is written.
 */
package me.zennerel.larkmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class SongModel implements IModel, Parcelable {

    public String artist;
    public String lyric;
    public String nextLyric;
    public String name;
    public String originUrl;
    public int audioId;
    public SingerModel singer;

    public SongModel() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(artist);
        parcel.writeString(lyric);
        parcel.writeString(nextLyric);
        parcel.writeString(name);
        parcel.writeString(originUrl);
        parcel.writeInt(audioId);
        // The flags argument is forwarded so the nested singer is written with the same flags.
        parcel.writeParcelable(singer, i);
    }

    public SongModel(Parcel in) {
        artist = in.readString();
        lyric = in.readString();
        nextLyric = in.readString();
        name = in.readString();
        originUrl = in.readString();
        audioId = in.readInt();
        // Reading the singer last mirrors its write position, and SingerModel's class loader lets
        // readParcelable find its CREATOR.
        singer = in.readParcelable(SingerModel.class.getClassLoader());
    }

    /**
     * LarkInfoModel's createTypedArrayList uses this CREATOR to rebuild its song list.
     */
    public static final Parcelable.Creator<SongModel> CREATOR = new Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel in) {
            return new SongModel(in);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };
}
