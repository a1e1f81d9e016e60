/*
 * Holds a team id, its members, a song label and tuid, and can be sent in a Parcel. Members pass
 * through MemberModel.CREATOR, and the song label goes through writeParcelable and readParcelable.
 */
package me.zennerel.core.model.lark;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

/**
 * 组队的实体
 */

public class LarkTeamsModel implements IModel, Parcelable {
    public String teamId;
    public ArrayList<MemberModel> members;
    public SongLabelModel songLabel;
    /**
     * tuid is not written to the parcel, so a rebuilt copy has tuid 0.
     */
    public int tuid;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.teamId);
        dest.writeTypedList(this.members);
        // The song label is written last, after the members list. The constructor reads it last
        // with SongLabelModel's class loader, so the order must stay teamId, members, songLabel.
        dest.writeParcelable(this.songLabel, flags);
    }

    public LarkTeamsModel() {
    }

    public LarkTeamsModel(Parcel in) {
        this.teamId = in.readString();
        this.members = in.createTypedArrayList(MemberModel.CREATOR);
        this.songLabel = in.readParcelable(SongLabelModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<LarkTeamsModel> CREATOR = new Parcelable.Creator<LarkTeamsModel>() {
        @Override
        public LarkTeamsModel createFromParcel(Parcel source) {
            return new LarkTeamsModel(source);
        }

        @Override
        public LarkTeamsModel[] newArray(int size) {
            return new LarkTeamsModel[size];
        }
    };
}
