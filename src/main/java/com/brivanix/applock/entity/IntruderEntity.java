/*
 * Carries an intruder photo's metadata between components as a Parcelable, and is also the row
 * model of the intruder list adapter. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so both must change together or values land in the wrong fields.
 * CREATOR is what Android uses to rebuild single instances and arrays from a Parcel.
 */
package com.brivanix.applock.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One intruder photo record, or one row of the intruder list. type is for display only
 * (0 = date header whose title is the date, 1 = photo) and is not stored.
 */
public class IntruderEntity implements Parcelable {
    private String intruderId;
    private String intruderPackageName;
    private String title;
    private String filePath;
    private long fileSize;
    private String albumName;
    private long dateModify;
    /**
     * The list adapter passes this to SystemCapabilities.formatTime for the time label of a photo
     * row.
     */
    private long dateTaken;
    private String readFlag;
    private int type;

    public IntruderEntity() {
    }

    /**
     * Reads strings, longs and the int in the order writeToParcel wrote them; null strings come
     * back as null because Parcel.writeString accepts null.
     */
    protected IntruderEntity(Parcel in) {
        intruderId = in.readString();
        intruderPackageName = in.readString();
        title = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        albumName = in.readString();
        dateModify = in.readLong();
        dateTaken = in.readLong();
        readFlag = in.readString();
        type = in.readInt();
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<IntruderEntity> CREATOR = new Creator<IntruderEntity>() {
        @Override
        public IntruderEntity createFromParcel(Parcel in) {
            return new IntruderEntity(in);
        }

        @Override
        public IntruderEntity[] newArray(int size) {
            return new IntruderEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(intruderId);
        dest.writeString(intruderPackageName);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeString(albumName);
        dest.writeLong(dateModify);
        dest.writeLong(dateTaken);
        dest.writeString(readFlag);
        // type is parcelled too, so a list row passed this way keeps whether it is a header or a
        // photo.
        dest.writeInt(type);
    }

    public String getIntruderId() {
        return intruderId;
    }

    public void setIntruderId(String intruderId) {
        this.intruderId = intruderId;
    }

    public String getIntruderPackageName() {
        return intruderPackageName;
    }

    public void setIntruderPackageName(String intruderPackageName) {
        this.intruderPackageName = intruderPackageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public long getDateModify() {
        return dateModify;
    }

    public void setDateModify(long dateModify) {
        this.dateModify = dateModify;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public String getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(String readFlag) {
        this.readFlag = readFlag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
