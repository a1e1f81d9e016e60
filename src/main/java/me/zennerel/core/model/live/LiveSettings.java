/*
 * Parcelable settings for a live: id, topic, type, label, cover, background, location and guide
 * flags, platform and state. writeToParcel and the Parcel constructor must match field by field in
 * order, with label and cover carried as nested Parcelables.
 */
package me.zennerel.core.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveSettings implements Parcelable,ILiveModel {
    public String liveId;
    public String topic;
    public int liveType;
    public LiveLabelBrief label;
    public LiveCover cover;
    public String background;
    //是否开启定位
    public boolean geoSwitch;
    public int platform;
    public int state;
    // 是否显示开播引导动画
    public boolean isShowGuide;

    public static final Parcelable.Creator<LiveSettings> CREATOR = new Parcelable.Creator<LiveSettings>() {

        @Override
        public LiveSettings createFromParcel(Parcel source) {
            return new LiveSettings(source);
        }

        @Override
        public LiveSettings[] newArray(int size) {
            return new LiveSettings[size];
        }
    };

    /**
     * Empty constructor for filling fields directly; both booleans start as false and label and
     * cover as null.
     */
    public LiveSettings() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * isShowGuide goes out as one byte after state, and the constructor reads it last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.liveId);
        dest.writeString(this.topic);
        dest.writeInt(this.liveType);
        dest.writeParcelable(this.label, flags);

        dest.writeParcelable(this.cover, flags);
        dest.writeString(this.background);
        dest.writeInt((byte) (this.geoSwitch ? 1 : 0));
        dest.writeInt(this.platform);
        dest.writeInt(this.state);
        dest.writeByte((byte) (isShowGuide ? 1 : 0));
    }

    /**
     * The nested label and cover are loaded with their own class loaders and come back null if
     * they were written as null.
     */
    public LiveSettings(Parcel in) {
        this.liveId = in.readString();
        this.topic = in.readString();
        this.liveType = in.readInt();
        this.label = in.readParcelable(LiveLabelBrief.class.getClassLoader());

        this.cover = in.readParcelable(LiveCover.class.getClassLoader());
        this.background = in.readString();
        this.geoSwitch = in.readByte() != 0;
        this.platform = in.readInt();
        this.state = in.readInt();
        this.isShowGuide = in.readByte() != 0;
    }
}
