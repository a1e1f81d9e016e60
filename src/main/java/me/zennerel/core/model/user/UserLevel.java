/*
 * Groups three Level values and carries them as a Parcelable or through Java serialization, the
 * form PWUserModel.modelToString uses for its level field. copy shares Level objects rather than
 * cloning them, and the parcel order is the same in writing and reading.
 */
package me.zennerel.core.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import me.zennerel.core.model.IModel;

public class UserLevel implements IModel, Parcelable,Serializable{

    public Level krypton;
    public Level voice;
    public Level active;


    /**
     * Assigns the same three Level references, so a later change to one Level shows through both
     * UserLevel objects. A null argument throws NullPointerException.
     */
    public void copy(UserLevel level) {
        this.krypton=level.krypton;
        this.voice=level.voice;
        this.active=level.active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores each Level with its class name, so nulls pass through. The order
        // krypton, voice, active is matched by the private constructor.
        dest.writeParcelable(this.krypton, flags);
        dest.writeParcelable(this.voice, flags);
        dest.writeParcelable(this.active, flags);
    }

    public UserLevel() {
    }

    /**
     * Private, so only CREATOR builds a UserLevel from a Parcel.
     */
    private UserLevel(Parcel in) {
        this.krypton = in.readParcelable(Level.class.getClassLoader());
        this.voice = in.readParcelable(Level.class.getClassLoader());
        this.active = in.readParcelable(Level.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserLevel> CREATOR = new Parcelable.Creator<UserLevel>() {
        @Override
        public UserLevel createFromParcel(Parcel source) {
            return new UserLevel(source);
        }

        @Override
        public UserLevel[] newArray(int size) {
            return new UserLevel[size];
        }
    };
}
