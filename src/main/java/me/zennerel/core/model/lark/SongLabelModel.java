/*
 * Pairs a song label's id with its name and can be sent in a Parcel, including as the nested
 * songLabel of LarkTeamsModel.
 */
package me.zennerel.core.model.lark;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

/**
 * 歌曲标签
 */

public class SongLabelModel implements IModel, Parcelable {

    public int labelId;
    public String labelName;

    /**
     * Found by name through reflection when readParcelable rebuilds a songLabel.
     */
    public static final Parcelable.Creator<SongLabelModel> CREATOR = new Parcelable.Creator<SongLabelModel>() {
        @Override
        public SongLabelModel createFromParcel(Parcel source) {
            return new SongLabelModel(source);
        }

        @Override
        public SongLabelModel[] newArray(int size) {
            return new SongLabelModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes labelId then labelName. The Parcel constructor reads them back in that same
        // order.
        dest.writeInt(this.labelId);
        dest.writeString(this.labelName);
    }

    public SongLabelModel() {
    }

    public SongLabelModel(Parcel in) {
        this.labelId = in.readInt();
        this.labelName = in.readString();
    }

}
