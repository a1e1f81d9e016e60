/*
 * Carries the result of a red envelope (id, status, content, tips, total) along with the user
 * attached to it, and can be sent through a Parcel. The nested User is itself Parcelable, so the
 * outer writeToParcel hands it to writeParcelable and the Parcel constructor rebuilds it with
 * readParcelable. Each class must keep its own write order and read order matched.
 */
package me.zennerel.core.model.im;

import android.os.Parcel;
import android.os.Parcelable;

import me.zennerel.core.model.IModel;

public class RedEnvelopeDetail implements IModel, Parcelable {

    public int redEnvelopeId;
    public int status;
    public String content;
    public String tips;
    public int total;
    public User user;

    /**
     * Minimal user profile made of name, avatar and userId, parceled in that order.
     */
    public static class User implements IModel, Parcelable {
        public String name;
        public String avatar;
        public int userId;

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.avatar);
            dest.writeInt(this.userId);
        }

        public User() {
        }

        public User(Parcel in) {
            this.name = in.readString();
            this.avatar = in.readString();
            this.userId = in.readInt();
        }
    }

    public static final Creator<RedEnvelopeDetail> CREATOR = new Creator<RedEnvelopeDetail>() {
        @Override
        public RedEnvelopeDetail createFromParcel(Parcel in) {
            return new RedEnvelopeDetail(in);
        }

        @Override
        public RedEnvelopeDetail[] newArray(int size) {
            return new RedEnvelopeDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.redEnvelopeId);
        dest.writeInt(this.status);
        dest.writeString(this.content);
        dest.writeString(this.tips);
        dest.writeInt(this.total);
        // writeParcelable records the class name before User's own fields, which is why reading
        // needs a class loader. A null user is written as null and read back as null.
        dest.writeParcelable(this.user, flags);
    }

    public RedEnvelopeDetail() {
    }

    public RedEnvelopeDetail(Parcel in) {
        this.redEnvelopeId = in.readInt();
        this.status = in.readInt();
        this.content = in.readString();
        this.tips = in.readString();
        this.total = in.readInt();
        // User's class loader lets the Parcel find the nested class from the name stored at write
        // time. This read must stay last, matching writeToParcel.
        this.user = in.readParcelable(User.class.getClassLoader());
    }
}
