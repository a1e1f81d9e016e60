// Stand-in for the Baidu location SDK location result.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeCacheLocation = 65;
    public static final int TypeNetWorkLocation = 161;

    private int locType = TypeCriteriaException;
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private String province;
    private String city;

    public BDLocation() {
    }

    BDLocation(BDLocation other) {
        locType = other.locType;
        latitude = other.latitude;
        longitude = other.longitude;
        province = other.province;
        city = other.city;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getProvince() {
        return province;
    }

    /** Stand-in setter (the SDK fills the address from its own look-up). */
    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    /** Stand-in setter (the SDK fills the address from its own look-up). */
    public void setCity(String city) {
        this.city = city;
    }
}
