/*
 * Carries a device's id and product identity across Binder as a Parcelable. writeToParcel writes
 * the eight strings in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package com.selmero.fota.data.local;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device and product identity handed to a bound client through IGetDeviceInfoAidl.
 */
public class DeviceAidlInfo implements Parcelable {

    public String mid;
    public String oem;
    public String models;
    public String platform;
    public String deviceType;
    public String version;
    public String productId;
    public String productSecret;

    public DeviceAidlInfo() {
    }

    /**
     * The reads must follow writeToParcel's order exactly. Parcel strings carry no names, so any
     * other order would swap fields silently.
     */
    protected DeviceAidlInfo(Parcel in) {
        mid = in.readString();
        oem = in.readString();
        models = in.readString();
        platform = in.readString();
        deviceType = in.readString();
        version = in.readString();
        productId = in.readString();
        productSecret = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mid);
        dest.writeString(oem);
        dest.writeString(models);
        dest.writeString(platform);
        dest.writeString(deviceType);
        dest.writeString(version);
        dest.writeString(productId);
        dest.writeString(productSecret);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds a Parcelable's factory through a public static field with exactly this name.
     */
    public static final Creator<DeviceAidlInfo> CREATOR = new Creator<DeviceAidlInfo>() {
        @Override
        public DeviceAidlInfo createFromParcel(Parcel in) {
            return new DeviceAidlInfo(in);
        }

        @Override
        public DeviceAidlInfo[] newArray(int size) {
            return new DeviceAidlInfo[size];
        }
    };
}
