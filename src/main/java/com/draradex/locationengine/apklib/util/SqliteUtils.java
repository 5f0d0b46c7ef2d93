/*
 * Binds nullable boxed values to SQLiteStatement parameters and reads nullable columns from a
 * Cursor, mapping Java null to SQL NULL in both directions. Statement positions are 1-based, as in
 * SQLiteStatement; cursor positions are 0-based column indexes.
 */
package com.draradex.locationengine.apklib.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class SqliteUtils {

    public static void bindDouble(SQLiteStatement statement, int position, Double value) {
        if (value != null)
            statement.bindDouble(position, value);
        else
            statement.bindNull(position);
    }
    
    /**
     * SQLiteStatement has only a double bind for floating values, so the float is widened to
     * double.
     */
    public static void bindFloat(SQLiteStatement statement, int position, Float value) {
        if (value != null)
            statement.bindDouble(position, value);
        else
            statement.bindNull(position);
    }
    
    /**
     * Widened to long, since bindLong is the only integer bind SQLiteStatement offers.
     */
    public static void bindInt(SQLiteStatement statement, int position, Integer value) {
        if (value != null)
            statement.bindLong(position, value);
        else
            statement.bindNull(position);
    }

    public static void bindLong(SQLiteStatement statement, int position, Long value) {
        if (value != null)
            statement.bindLong(position, value);
        else
            statement.bindNull(position);
    }
    
    /**
     * Blank strings are stored as NULL too, so "  " written here reads back through getString as
     * null.
     */
    public static void bindString(SQLiteStatement statement, int position, String value) {
        if (value != null && value.trim().length() > 0)
            statement.bindString(position, value);
        else
            statement.bindNull(position);
    }
    
    /**
     * isNull is checked first, so a NULL column yields null rather than whatever numeric value the
     * typed getter would produce.
     */
    public static Double getDouble(Cursor cursor, int position) {
        return !cursor.isNull(position) ? cursor.getDouble(position) : null;
    }

    public static Float getFloat(Cursor cursor, int position) {
        return !cursor.isNull(position) ? cursor.getFloat(position) : null;
    }

    public static Integer getInt(Cursor cursor, int position) {
        return !cursor.isNull(position) ? cursor.getInt(position) : null;
    }

    public static Long getLong(Cursor cursor, int position) {
        return !cursor.isNull(position) ? cursor.getLong(position) : null;
    }

    public static String getString(Cursor cursor, int position) {
        return !cursor.isNull(position) ? cursor.getString(position) : null;
    }
    
    private SqliteUtils() {
        
    }
}
