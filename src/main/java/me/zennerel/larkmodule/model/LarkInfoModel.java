/*
 * Parcelable snapshot of a room holding its id, stage, team size, player and song lists, and a
 * song label. writeToParcel and the Parcel constructor must keep the same field order, since the
 * parcel is read back by position; CREATOR rebuilds instances through that constructor.
 */
package me.zennerel.larkmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.lark.PlayerModel;
import me.zennerel.core.model.lark.SongLabelModel;

public class LarkInfoModel implements IModel, Parcelable {

    public String roomId;
    public int stage;
    public int teamMemberCount;
    public ArrayList<PlayerModel> players;
    public ArrayList<SongModel> songs;
    public SongLabelModel songLabel;

    public LarkInfoModel() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(roomId);
        parcel.writeInt(stage);
        parcel.writeInt(teamMemberCount);
        // Lists are written as typed lists so the constructor can rebuild them with each element
        // type's CREATOR.
        parcel.writeTypedList(players);
        parcel.writeTypedList(songs);
        parcel.writeParcelable(songLabel, i);
    }

    public LarkInfoModel(Parcel in) {
        roomId = in.readString();
        stage = in.readInt();
        teamMemberCount = in.readInt();
        players = in.createTypedArrayList(PlayerModel.CREATOR);
        songs = in.createTypedArrayList(SongModel.CREATOR);
        // SongLabelModel's class loader is passed so the nested parcelable can be resolved when
        // unmarshalling.
        songLabel = in.readParcelable(SongLabelModel.class.getClassLoader());
    }

    public static final Creator<LarkInfoModel> CREATOR = new Creator<LarkInfoModel>() {
        @Override
        public LarkInfoModel createFromParcel(Parcel in) {
            return new LarkInfoModel(in);
        }

        @Override
        public LarkInfoModel[] newArray(int size) {
            return new LarkInfoModel[size];
        }
    };
}
