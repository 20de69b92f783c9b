/*
 * Carries a found version across Binder as a Parcelable. writeToParcel writes seven strings and
 * then fileSize as a long. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.selmero.fota.data.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The new version found by a check, handed to a bound client through ICheckVersionAidl.
 */
public class NewVersionInfo implements Parcelable {

    public String content;
    public String deltaID;
    public String deltaUrl;
    public String md5sum;
    public String oldVersionName;
    public String versionAlias;
    public String versionName;
    public long fileSize;

    public NewVersionInfo() {
    }

    /**
     * Mirrors writeToParcel field for field. fileSize comes last and is read with readLong;
     * reading it at another position or as a string would misread every value after it.
     */
    protected NewVersionInfo(Parcel in) {
        content = in.readString();
        deltaID = in.readString();
        deltaUrl = in.readString();
        md5sum = in.readString();
        oldVersionName = in.readString();
        versionAlias = in.readString();
        versionName = in.readString();
        fileSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(deltaID);
        dest.writeString(deltaUrl);
        dest.writeString(md5sum);
        dest.writeString(oldVersionName);
        dest.writeString(versionAlias);
        dest.writeString(versionName);
        dest.writeLong(fileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds a Parcelable's factory through a public static field with exactly this name.
     */
    public static final Creator<NewVersionInfo> CREATOR = new Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel in) {
            return new NewVersionInfo(in);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            return new NewVersionInfo[size];
        }
    };
}
