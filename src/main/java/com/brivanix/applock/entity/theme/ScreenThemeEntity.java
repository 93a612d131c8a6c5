/*
 * Holds a lock-screen theme for display and for passing between screens as a Parcelable. local is
 * set after loading through its setter, while wallpaper has no setter and is filled only from JSON
 * or a Parcel. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.brivanix.applock.entity.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One lock-screen theme: an entry of the online list (themeId, baseUrl, url of the preview) or the
 * lock_conf.json of an extracted theme (themeId, wallpaper, a file name inside zip_<themeId>/).
 */
public class ScreenThemeEntity implements Parcelable, Comparable<ScreenThemeEntity> {
    private String themeId;
    private String baseUrl;
    private String url;
    private String wallpaper;
    private boolean local;

    public ScreenThemeEntity() {
    }

    protected ScreenThemeEntity(Parcel in) {
        themeId = in.readString();
        baseUrl = in.readString();
        url = in.readString();
        wallpaper = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        local = in.readByte() != 0;
    }

    /**
     * Android finds this field by name to rebuild instances, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<ScreenThemeEntity> CREATOR = new Creator<ScreenThemeEntity>() {
        @Override
        public ScreenThemeEntity createFromParcel(Parcel in) {
            return new ScreenThemeEntity(in);
        }

        @Override
        public ScreenThemeEntity[] newArray(int size) {
            return new ScreenThemeEntity[size];
        }
    };

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Orders as app-lock themes are ordered (S_2 before S_10).
     */
    @Override
    public int compareTo(ScreenThemeEntity other) {
        // Uses ThemeEntity's package-private id comparison, so both theme kinds sort alike; ids
        // with no trailing number count as -1 and sort first.
        return ThemeEntity.compareIds(themeId, other.themeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(themeId);
        dest.writeString(baseUrl);
        dest.writeString(url);
        dest.writeString(wallpaper);
        dest.writeByte((byte) (local ? 1 : 0));
    }
}
