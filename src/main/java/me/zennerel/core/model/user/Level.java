/*
 * Holds one score and level pair that can travel as a Parcelable or through Java serialization.
 * UserLevel keeps three of these, so any change to the field order here changes how UserLevel is
 * parcelled as well.
 */
package me.zennerel.core.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import me.zennerel.core.model.live.ILiveModel;

public class Level implements Parcelable,ILiveModel ,Serializable{
    public long score;
    public int level;

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The long score is written before the int level, and the Parcel constructor must read
        // them in that same order.
        dest.writeLong(this.score);
        dest.writeInt(this.level);
    }
    public Level() {
    }
    public Level(Parcel parcel) {
        this.score = parcel.readLong();
        this.level = parcel.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild a Level from a Parcel.
     */
    public static final Parcelable.Creator<Level> CREATOR = new Parcelable.Creator<Level>() {
        public Level createFromParcel(Parcel source) {
            return new Level(source);
        }
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };
}
