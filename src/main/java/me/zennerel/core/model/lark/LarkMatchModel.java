/*
 * Holds a team's status and its member list, and can be passed in a Parcel. The members list is
 * written with writeTypedList and rebuilt with createTypedArrayList using MemberModel.CREATOR, so
 * each member goes through MemberModel's own parcel code.
 */
package me.zennerel.core.model.lark;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.zennerel.core.model.IModel;

/**
 * 组队的实体
 */

public class LarkMatchModel implements IModel, Parcelable {
    public int teamStatus;
    public ArrayList<MemberModel> members;

    @Override
    public String toString() {
        return "LarkMatchModel{" +
                "teamStatus=" + teamStatus +
                ", members=" + members +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.teamStatus);
        // writeTypedList writes the size and then each element, or -1 for a null list.
        // createTypedArrayList turns that -1 back into null.
        dest.writeTypedList(this.members);
    }

    public LarkMatchModel() {
    }

    public LarkMatchModel(Parcel in) {
        this.teamStatus = in.readInt();
        this.members = in.createTypedArrayList(MemberModel.CREATOR);
    }

    public static final Parcelable.Creator<LarkMatchModel> CREATOR = new Parcelable.Creator<LarkMatchModel>() {
        @Override
        public LarkMatchModel createFromParcel(Parcel source) {
            return new LarkMatchModel(source);
        }

        @Override
        public LarkMatchModel[] newArray(int size) {
            return new LarkMatchModel[size];
        }
    };
}
