/*
 * Holds the logged-in user's profile and passes it between Android components as a Parcelable,
 * written and read field by field in one fixed order. Helpers turn parts of it into text: the
 * photos and medal lists become JSON through Gson, tags become a comma-joined string, and level or
 * live become Base64 text of Java serialization. stringToModel turns such text back into a
 * UserLevel, so text made from live will not come back through it.
 */
package me.zennerel.core.model.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import me.zennerel.core.model.IModel;
import me.zennerel.core.model.ImageModel;

/**
 * 登录用户信息
 */

public class PWUserModel implements IModel,Parcelable {
    // 登陆后的信息
    public int snsType;                // 登录类型  -2 游客登陆 -1 隐私登陆 0 手机号登陆 1新浪登录 2微信登陆 3 QQ登陆 4 facebook登陆 5 google+
    public int verifyState;            // 游客模式信息
    public int userId;
    public String loginTime;
    // 完善信息
    public int state;                   // 0-―个人资料完善页未完善 /1-已完善
    public String avatar;               // 用户头像
    public String name;                 // 昵称
    public int gender;                  // 性别
    public String birthday;           // 生日
    public int balance;                 // 钻石数量
    public int callPrice;               // 通话价格
    public String city;                 // 城市
    public String province;             // 省份
    public int relationship;
    public long callDuration;           // 通话时长
    public String mobile;
    public String motto;                //座右铭
    // 改密码
    public boolean isSetedPwd;          // 是否设置了密码
    public int isPublishedMoments;      // 是否发表过动态
    // 编辑页面
    public String constellation;
    /**
     * Kept as an array and joined into one string by tagsToString.
     */
    public String[] tags;
    /**
     * Starts as an empty list, so a freshly built model gives "[]" from imagesToString; after
     * unparcelling it can be null if null was written.
     */
    public ArrayList<ImageModel> photos = new ArrayList<>();
    public ArrayList<UserAchievement> medal=new ArrayList<>();
    public String callBackground;
    public boolean isNeedMobile;
    public boolean garroTorSwitch;
    /**
     * Both level and live must be Serializable for modelToString, and UserLevel and UserLiveInfo
     * both implement it.
     */
    public UserLevel level;
    public UserLiveInfo live;
    public int followersTotal;
    public int geoSwitch;  // 自動定位開關:0-關閉/1-開啟
    public String loginAccount;
    public String phoneCode;  // 国际代码
    public String labels; //星座标签(顺序是从单身标签到天蝎座显示的,每个星座保留2个分类的标签)
    public int[] coConstellation; //拿到兼容的星座数组发送给前端，前端用过滤器显示对应的名字（字典[0-12]根据数字显示） string用数组来表示：[1,3]

    /**
     * Builds a new Gson on each call and returns the photos list as a JSON array; a null list
     * gives the text "null".
     */
    public String imagesToString() {
        Gson gson = new Gson();
        return gson.toJson(photos);
    }

    public String medalToString() {
        Gson gson = new Gson();
        return gson.toJson(medal);
    }

    /**
     * isLive picks the object: true serializes live, false serializes level. The object goes
     * through ObjectOutputStream into a byte buffer, which is then Base64 encoded with DEFAULT
     * flags, so the text can contain line breaks. A null field is written as a null reference, and
     * stream errors surface as IOException.
     */
    public String modelToString(boolean isLive) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        if (isLive) {
            oos.writeObject(live);
        } else {
            oos.writeObject(level);
        }
        String strObject = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        oos.close();
        return strObject;
    }

    /**
     * Base64 decoding runs before the try block, so a null token or bad Base64 throws to the
     * caller. Only the stream reading and the cast to UserLevel are caught: any failure there is
     * printed and null is returned.
     */
    public UserLevel stringToModel(String token) {
        byte[] data = Base64.decode(token.getBytes(), Base64.DEFAULT);
        // 将字节数组转换为ByteArrayInputStream，实现此类主要是为了使用ObjectInputStream进行读取
        ByteArrayInputStream ois = new ByteArrayInputStream(data);
        try {

            ObjectInputStream oin = new ObjectInputStream(ois);
            UserLevel level = (UserLevel) oin.readObject();
            oin.close();
            return level;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the tags with commas, so ["a","b","c"] gives "a,b,c". A null or empty array gives "",
     * and a null element is appended as "null".
     */
    public String tagsToString() {
        if ( this.tags == null || this.tags.length == 0 ) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            for ( int i = 0; i < this.tags.length; i++ ) {
                builder.append(this.tags[i]);
                // The comma is skipped after the last element, so there is no trailing separator.
                if ( i != this.tags.length - 1 )
                    builder.append(",");
            }
            return builder.toString();
        }
    }

    public PWUserModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.snsType);
        dest.writeInt(this.verifyState);
        dest.writeInt(this.userId);
        dest.writeString(this.birthday);
        dest.writeInt(this.state);
        dest.writeString(this.avatar);
        dest.writeString(this.city);
        dest.writeString(this.motto);
        dest.writeInt(this.callPrice);
        dest.writeInt(this.balance);
        dest.writeString(this.name);
        dest.writeString(this.province);
        dest.writeInt(this.gender);
        dest.writeLong(this.callDuration);
        dest.writeString(this.mobile);
        // The boolean is stored as one byte, 1 for true and 0 for false, and read back as any
        // non-zero byte.
        dest.writeByte(this.isSetedPwd ? (byte) 1 : (byte) 0);
        dest.writeInt(this.isPublishedMoments);
        dest.writeInt(this.relationship);
        dest.writeString(this.constellation);
        // writeStringArray and writeTypedList accept null, and the matching create calls then
        // return null.
        dest.writeStringArray(this.tags);
        dest.writeTypedList(this.photos);
        dest.writeTypedList(this.medal);
        dest.writeString(this.callBackground);
        dest.writeInt((byte) (this.isNeedMobile ? 1 : 0));
        dest.writeInt((byte) (this.garroTorSwitch ? 1 : 0));
        // writeParcelable records the class name before the contents, so a null level or live is
        // allowed.
        dest.writeParcelable(this.level, flags);
        dest.writeParcelable(this.live, flags);
        dest.writeInt(this.followersTotal);
        dest.writeInt(this.geoSwitch);
        dest.writeString(this.loginAccount);
        dest.writeString(this.phoneCode);
        dest.writeString(this.labels);
        dest.writeString(this.loginTime);
        dest.writeIntArray(this.coConstellation);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    public PWUserModel(Parcel in) {
        this.snsType = in.readInt();
        this.verifyState = in.readInt();
        this.userId = in.readInt();
        this.birthday = in.readString();
        this.state = in.readInt();
        this.avatar = in.readString();
        this.city = in.readString();
        this.motto = in.readString();
        this.callPrice = in.readInt();
        this.balance = in.readInt();
        this.name = in.readString();
        this.province = in.readString();
        this.gender = in.readInt();
        this.callDuration = in.readLong();
        this.mobile = in.readString();
        this.isSetedPwd = in.readByte() != 0;
        this.isPublishedMoments = in.readInt();
        this.relationship = in.readInt();
        this.constellation = in.readString();
        this.tags = in.createStringArray();
        // Each element is rebuilt through ImageModel.CREATOR, and UserAchievement.CREATOR does the
        // same for medal on the next line.
        this.photos = in.createTypedArrayList(ImageModel.CREATOR);
        this.medal=in.createTypedArrayList(UserAchievement.CREATOR);
        this.callBackground = in.readString();
        this.isNeedMobile = in.readByte() != 0;
        this.garroTorSwitch = in.readByte() != 0;
        // The class loader lets readParcelable find the class named in the Parcel.
        this.level = in.readParcelable(UserLevel.class.getClassLoader());
        this.live = in.readParcelable(UserLiveInfo.class.getClassLoader());
        this.followersTotal = in.readInt();
        this.geoSwitch = in.readInt();
        this.loginAccount = in.readString();
        this.phoneCode = in.readString();
        this.labels = in.readString();
        this.loginTime = in.readString();
        this.coConstellation = in.createIntArray();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild the model from a Parcel.
     */
    public static final Creator<PWUserModel> CREATOR = new Creator<PWUserModel>() {
        public PWUserModel createFromParcel(Parcel source) {
            return new PWUserModel(source);
        }

        @Override
        public PWUserModel[] newArray(int size) {
            return new PWUserModel[size];
        }
    };
    /**
     * Values for the state field: 0 means the profile setup is not finished, 1 means it is.
     */
    public static final int STATE_UNINITED=0;  // 未完成初始化资料
    public static final int STATE_INITED=1;    // 完成初始化资料
}
