/*
 * Data model for app-lock themes, used both as a JSON target and as a Parcelable extra for the
 * detail screen. compareTo sorts by the number at the end of themeId, and compareIds is shared
 * with ScreenThemeEntity, so both lists come out in numeric order rather than plain string order.
 * The Parcel constructor and writeToParcel share one field order, and adding a field means
 * changing both.
 */
package com.brivanix.applock.entity.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app-lock theme: an entry of the online theme list (Gson) or a theme found under
 * ThemeHelper.baseDir. The urls are relative to baseUrl; zipUrl becomes the local zip path once
 * the theme is on disk.
 */
public class ThemeEntity implements Parcelable, Comparable<ThemeEntity> {
    private String themeId;
    private String baseUrl;
    private String numUrl;
    private String patternUrl;
    private String zipUrl;
    private String pushUrl;
    private boolean local;
    private long useTime;

    public ThemeEntity() {
    }

    public ThemeEntity(String themeId, String baseUrl, String numUrl, String patternUrl, String zipUrl, String pushUrl) {
        this.themeId = themeId;
        this.baseUrl = baseUrl;
        this.numUrl = numUrl;
        this.patternUrl = patternUrl;
        this.zipUrl = zipUrl;
        this.pushUrl = pushUrl;
    }

    protected ThemeEntity(Parcel in) {
        themeId = in.readString();
        baseUrl = in.readString();
        numUrl = in.readString();
        patternUrl = in.readString();
        zipUrl = in.readString();
        pushUrl = in.readString();
        local = in.readByte() != 0;
        useTime = in.readLong();
    }

    public static final Creator<ThemeEntity> CREATOR = new Creator<ThemeEntity>() {
        @Override
        public ThemeEntity createFromParcel(Parcel in) {
            return new ThemeEntity(in);
        }

        @Override
        public ThemeEntity[] newArray(int size) {
            return new ThemeEntity[size];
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

    public String getNumUrl() {
        return numUrl;
    }

    public void setNumUrl(String numUrl) {
        this.numUrl = numUrl;
    }

    public String getPatternUrl() {
        return patternUrl;
    }

    public void setPatternUrl(String patternUrl) {
        this.patternUrl = patternUrl;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    @Override
    public int compareTo(ThemeEntity other) {
        return compareIds(themeId, other.themeId);
    }

    /**
     * Orders theme ids by the number after their prefix (N_2 before N_10), then by the whole id.
     */
    static int compareIds(String id, String otherId) {
        // Numbers decide first: for N_2 and N_10, 2 is less than 10 and the result is negative,
        // whereas plain string order would put N_10 first.
        int result = Long.compare(idNumber(id), idNumber(otherId));
        // Equal numbers fall back to whole-id string order, so A_3 comes before N_3; when either
        // id is null the tie stays at 0.
        if (result == 0 && id != null && otherId != null) {
            result = id.compareTo(otherId);
        }
        return result;
    }

    /**
     * The digits after the last '_' of an id, or -1 when there are none.
     */
    private static long idNumber(String themeId) {
        // A null id ranks with ids that have no number.
        if (themeId == null) {
            return -1;
        }
        try {
            // lastIndexOf gives -1 when there is no '_', so the whole id is parsed and "12" gives
            // 12; "N_abc", "N_", or digits too large for a long throw and yield -1.
            return Long.parseLong(themeId.substring(themeId.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(themeId);
        dest.writeString(baseUrl);
        dest.writeString(numUrl);
        dest.writeString(patternUrl);
        dest.writeString(zipUrl);
        dest.writeString(pushUrl);
        // The boolean is written as a byte, 1 or 0, to match the read in the Parcel constructor.
        dest.writeByte((byte) (local ? 1 : 0));
        dest.writeLong(useTime);
    }
}
