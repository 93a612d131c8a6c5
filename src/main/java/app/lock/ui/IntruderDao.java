/*
 * Reads and writes intruder records as IntruderEntity rows. Writes go through toValues and reads
 * through fromCursor, and both follow the column order of COLUMNS. A new column therefore has to
 * be added to COLUMNS, both mappers and the CREATE TABLE together. Lookups of a single record
 * share queryOne, which sorts by date_taken and keeps the first row.
 */
package app.lock.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.entity.IntruderEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The intruder records, kept in the SQLite table "intruder" of intruder.db. Every call is static and
 * opens the one shared database through the application context, so it may run on the UI thread,
 * an executor or an AsyncTask alike. The photos themselves are PNG files under files/intruder.
 */
public class IntruderDao {
    private static final String TABLE = "intruder";
    /**
     * Order matters because fromCursor reads by index: index 0 is intruder_id, 4 is file_size and
     * 8 is read_flag.
     */
    private static final String[] COLUMNS = {"intruder_id", "package_name", "title", "file_path",
            "file_size", "album_name", "date_modify", "date_taken", "read_flag"};

    /**
     * Created on first use and kept for the process; SQLiteOpenHelper keeps the opened database,
     * so later calls reuse it.
     */
    private static DbHelper helper;

    /**
     * synchronized so that two threads arriving here first cannot create two helpers.
     */
    private static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new DbHelper(AppLockerApplication.getInstance());
        }
        return helper.getWritableDatabase();
    }

    /**
     * The newest record of the package with the given read flag, or null when there is none.
     */
    public static IntruderEntity findIntruder(String packageName, String readFlag) {
        if (packageName == null) {
            return null;
        }
        // Both conditions must hold; among several matches the one taken latest wins, e.g. rows
        // with date_taken 100 and 200 return the 200 one.
        return queryOne("package_name=? AND read_flag=?", new String[]{packageName, readFlag});
    }

    /**
     * The newest record of the package, read or not, or null when there is none.
     */
    public static IntruderEntity queryIntruder(String packageName) {
        if (packageName == null) {
            return null;
        }
        return queryOne("package_name=?", new String[]{packageName});
    }

    public static void insert(IntruderEntity entity) {
        // intruder_id is the primary key, so inserting an id that is already stored replaces that
        // row instead of failing.
        getDatabase().insertWithOnConflict(TABLE, null, toValues(entity), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateIntruder(IntruderEntity entity) {
        // Matches on intruder_id and rewrites every column from the entity; no row changes when
        // the id is not stored.
        getDatabase().update(TABLE, toValues(entity), "intruder_id=?", new String[]{entity.getIntruderId()});
    }

    /**
     * Deletes the record and its photo file.
     */
    public static void deleteIntruder(IntruderEntity entity) {
        // The row is removed first, then the file at the stored path; a file that is already gone
        // only makes File.delete return false.
        getDatabase().delete(TABLE, "intruder_id=?", new String[]{entity.getIntruderId()});
        if (entity.getFilePath() != null) {
            new File(entity.getFilePath()).delete();
        }
    }

    public static boolean isIntruderListEmpty() {
        // Counts the rows without loading them.
        return DatabaseUtils.queryNumEntries(getDatabase(), TABLE) == 0;
    }

    /**
     * Every record, newest first, each as a photo row (type 1). Never null.
     */
    public static List<IntruderEntity> loadIntruderList() {
        List<IntruderEntity> list = new ArrayList<>();
        // With no selection every row is returned, sorted newest first by date_taken.
        Cursor cursor = getDatabase().query(TABLE, COLUMNS, null, null, null, null, "date_taken DESC");
        // The cursor is closed even if mapping a row throws.
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static void clearIntruders() {
        getDatabase().delete(TABLE, null, null);
    }

    private static IntruderEntity queryOne(String selection, String[] selectionArgs) {
        // The last argument limits the result to one row, the newest after the sort.
        Cursor cursor = getDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, "date_taken DESC", "1");
        try {
            // moveToFirst is false for an empty result, which gives null.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(IntruderEntity entity) {
        ContentValues values = new ContentValues();
        values.put("intruder_id", entity.getIntruderId());
        values.put("package_name", entity.getIntruderPackageName());
        values.put("title", entity.getTitle());
        values.put("file_path", entity.getFilePath());
        values.put("file_size", entity.getFileSize());
        values.put("album_name", entity.getAlbumName());
        values.put("date_modify", entity.getDateModify());
        values.put("date_taken", entity.getDateTaken());
        values.put("read_flag", entity.getReadFlag());
        return values;
    }

    private static IntruderEntity fromCursor(Cursor cursor) {
        IntruderEntity entity = new IntruderEntity();
        entity.setIntruderId(cursor.getString(0));
        entity.setIntruderPackageName(cursor.getString(1));
        entity.setTitle(cursor.getString(2));
        entity.setFilePath(cursor.getString(3));
        entity.setFileSize(cursor.getLong(4));
        entity.setAlbumName(cursor.getString(5));
        entity.setDateModify(cursor.getLong(6));
        entity.setDateTaken(cursor.getLong(7));
        entity.setReadFlag(cursor.getString(8));
        // Every row maps to type 1, the photo type that screens such as ShowIntruderImageActivity
        // keep.
        entity.setType(1);
        return entity;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1: onCreate builds the table when the database file is first created.
            super(context, "intruder.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE intruder (intruder_id TEXT PRIMARY KEY, package_name TEXT, title TEXT,"
                    + " file_path TEXT, file_size INTEGER, album_name TEXT, date_modify INTEGER,"
                    + " date_taken INTEGER, read_flag TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
