/*
 * Holds one row's data for the app list, with setters for everything except tipNameId and icon,
 * which are set only through the full constructor. Collections.sort can order rows directly
 * through compareTo.
 */
package com.brivanix.applock.entity;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: an app (type 1), a section header (type 0, text from tipNameId) or the
 * shortcut row (type 2). Sorted by label, ignoring case.
 */
public class AppItemEntity implements Comparable<AppItemEntity> {

    private int tipNameId;
    private String label;
    private int type;
    private String packageName;
    private String name;
    private Drawable icon;
    private boolean locked;

    /**
     * Leaves type 0, tipNameId 0 and locked false until the setters fill it.
     */
    public AppItemEntity() {
    }

    public AppItemEntity(int tipNameId, String label, int type, String packageName, String name, Drawable icon, boolean locked) {
        this.tipNameId = tipNameId;
        this.label = label;
        this.type = type;
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
        this.locked = locked;
    }

    public int getTipNameId() {
        return tipNameId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int compareTo(AppItemEntity another) {
        // A null label compares as the empty string, so it doesn't throw and sorts before every
        // labelled row: null against "Camera" compares "" with "Camera" and gives a negative
        // result.
        String mine = label == null ? "" : label;
        String theirs = another.label == null ? "" : another.label;
        return mine.compareToIgnoreCase(theirs);
    }
}
