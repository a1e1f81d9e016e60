/*
 * Holds one friend entry with profile, call and payment figures, plus two flags for the list
 * screen that default to isAdded false and clickable true.
 */
package me.zennerel.core.model.userInfo;

import me.zennerel.core.model.IModel;

public class Friend implements IModel{
    public String name;
    public String avatar;
    public int gender;
    public int userId;
    public String loginTime;
    public String birthday;
    public String province;
    public String city;
    public int relationship;
    public String note;          //备注名
    public String motto;
    public int callPrice;
    public int callDuration;     // 与我通话时长
    public int moneyPaid;        //付费金额
    public String price;
    public long syncId;    //同步id
    public String countryCode;

    public boolean isAdded = false;

    public boolean clickable = true;

    /**
     * Ordering type values; only 1, 3 and 4 are defined here, with no constant for 2.
     */
    public static final int FRIENDS_ORDER_TYPE_SIGNIN_TIME = 1;
    public static final int FRIENDS_ORDER_TYPE_CALL_DURATION = 3;
    public static final int FRIENDS_ORDER_TYPE_MONEY_PAID = 4;
}
