/*
 * Keeps geofences in a local SQLite table and answers add, lookup, list, count, remove and update
 * requests against it through one shared instance per process. The nested open helper builds the
 * table with a unique index on (geofence_id, owner). On any schema version change it drops and
 * rebuilds the table, which discards the stored rows. The constructor opens a writable handle
 * once, and each data operation checks that handle for null before use. Writes run in a
 * transaction and call the inherited broadcast method after executing, while reads copy cursor
 * columns back into model objects.
 */
package com.draradex.locationengine.apklib.geofence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.util.SqliteUtils;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DefaultGeofenceManager extends GeofenceManager {

    /**
     * File name under the app's database directory; changing it makes the manager start on a new,
     * empty store.
     */
    static final String DATABASE_NAME = "DraradexGeofenceDatabase.db";
    /**
     * Changing this number triggers onUpgrade or onDowngrade, and both drop and recreate the
     * table, so every stored geofence is lost.
     */
    static final int DATABASE_VERSION = 1;
    static final String TAG = "DefaultGeofenceManager";
    /**
     * Created lazily by the synchronized getInstance and shared by all callers afterwards.
     */
    static DefaultGeofenceManager sInstance;
    InternalSQLiteOpenHelper mDatabaseHelper;
    /**
     * Opened once in the constructor and kept for the singleton's lifetime; every query and
     * statement below goes through it.
     */
    SQLiteDatabase mDatabase;

    static class InternalSQLiteOpenHelper extends SQLiteOpenHelper {

        InternalSQLiteOpenHelper(Context context) {
            // Passing the application context keeps the long-lived singleton from holding on to a
            // shorter-lived context such as an Activity.
            super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Shared by upgrade and downgrade, so any version mismatch ends with the current schema
         * and zero rows rather than a migration.
         */
        void initializeDatabase(SQLiteDatabase db) {
            db.execSQL("drop table if exists geofence");
            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder data = new StringBuilder();

            data.append("create table geofence (");
            data.append("_id integer primary key autoincrement,");
            data.append("geofence_id text,");
            data.append("latitude real,");
            data.append("longitude real,");
            data.append("radius integer,");
            data.append("accuracy real,");
            data.append("timestamp integer,");
            data.append("duration integer,");
            data.append("owner text,");
            // The sandbox column is written as 0 by addGeofence and is never selected by any read
            // here.
            data.append("sandbox integer);");

            db.execSQL(data.toString());

            // With this index, a second insert with the same id and owner fails the constraint, so
            // addGeofence's execute throws, skips the broadcast, and its transaction rolls back.
            db.execSQL("create unique index geofence_geofence_id_owner_idx on geofence(geofence_id, owner);");
            // Serves the owner-filtered list and count queries.
            db.execSQL("create index geofence_owner_idx on geofence(owner);");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            initializeDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            initializeDatabase(db);
        }
    }

    /**
     * Synchronized so two threads racing on the first call still get one instance; the context is
     * used only on that first call and ignored afterwards.
     */
    public synchronized static DefaultGeofenceManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DefaultGeofenceManager(context);
        }

        return sInstance;
    }

    private DefaultGeofenceManager(final Context context) {
        mDatabaseHelper = new InternalSQLiteOpenHelper(context);
        // Opening here may create or upgrade the database file, and that work runs on whichever
        // thread first calls getInstance.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    @Override
    public void addGeofence(final ModelGeofenceData geofence) {

        LogUtils.log(TAG, ConfigurableLevel.FINE, "adding geofence:" + geofence);

        if (mDatabase != null) {
            SQLiteStatement statement = null;
            mDatabase.beginTransaction();

            try {
                StringBuilder sql = new StringBuilder();

                sql.append("insert into geofence (");
                sql.append("geofence_id, ");
                sql.append("latitude, ");
                sql.append("longitude, ");
                sql.append("radius, ");
                sql.append("accuracy, ");
                sql.append("timestamp, ");
                sql.append("duration, ");
                sql.append("owner, ");
                sql.append("sandbox");
                sql.append(") ");
                sql.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?)");

                statement = mDatabase.compileStatement(sql.toString());

                // SQLite bind positions are 1-based, and the bind order below must match the
                // column order in the insert list above.
                int param = 1;
                String id = geofence.getId();
                SqliteUtils.bindString(statement, param++, id);

                double latitude = geofence.getLatitude();
                SqliteUtils.bindDouble(statement, param++, latitude);

                double longitude = geofence.getLongitude();
                SqliteUtils.bindDouble(statement, param++, longitude);

                int radius = geofence.getRadius();
                SqliteUtils.bindInt(statement, param++, radius);

                double accuracy = geofence.getAccuracy();
                SqliteUtils.bindDouble(statement, param++, accuracy);

                long timeStamp = geofence.getTimestamp();
                SqliteUtils.bindLong(statement, param++, timeStamp);

                long duration = geofence.getDuration();
                SqliteUtils.bindLong(statement, param++, duration);

                String owner = geofence.getOwner();
                SqliteUtils.bindString(statement, param++, owner);

                // Every inserted row is stored with sandbox 0, whatever the model holds.
                int sandbox = 0;
                SqliteUtils.bindInt(statement, param++, sandbox);

                statement.execute();

                // Marking success before the broadcast means a listener that throws still leaves
                // the row committed when endTransaction runs in finally.
                mDatabase.setTransactionSuccessful();

                // Listeners are notified before endTransaction commits; if execute throws, this
                // line is skipped and the finally block rolls the insert back.
                broadcastGeofenceAdded(geofence);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                // Runs on both success and failure: it commits if setTransactionSuccessful was
                // reached and rolls back otherwise.
                mDatabase.endTransaction();
            }
        }
    }

    <T extends Collection<ModelGeofenceData>> T extractGeofences(Cursor cursor, T geofences) {

        // Looks up each column index once before the loop instead of once per row; the map holds
        // the eight selected columns.
        Map<String, Integer> columns = new HashMap<>(8);
        columns.put("geofence_id", cursor.getColumnIndex("geofence_id"));
        columns.put("latitude", cursor.getColumnIndex("latitude"));
        columns.put("longitude", cursor.getColumnIndex("longitude"));
        columns.put("radius", cursor.getColumnIndex("radius"));
        columns.put("accuracy", cursor.getColumnIndex("accuracy"));
        columns.put("timestamp", cursor.getColumnIndex("timestamp"));
        columns.put("duration", cursor.getColumnIndex("duration"));
        columns.put("owner", cursor.getColumnIndex("owner"));

        // Starting from the cursor's before-first position, this visits every row. An empty cursor
        // adds nothing and returns the caller's collection unchanged, and the caller's collection
        // type decides list or queue behaviour.
        while (cursor.moveToNext()) {
            ModelGeofenceData geofence = new ModelGeofenceData();
            geofence.setId(SqliteUtils.getString(cursor, columns.get("geofence_id")));
            geofence.setLatitude(SqliteUtils.getDouble(cursor, columns.get("latitude")));
            geofence.setLongitude(SqliteUtils.getDouble(cursor, columns.get("longitude")));
            geofence.setRadius(SqliteUtils.getInt(cursor, columns.get("radius")));
            geofence.setAccuracy(SqliteUtils.getDouble(cursor, columns.get("accuracy")));
            geofence.setTimestamp(SqliteUtils.getLong(cursor, columns.get("timestamp")));
            geofence.setDuration(SqliteUtils.getLong(cursor, columns.get("duration")));
            geofence.setOwner(SqliteUtils.getString(cursor, columns.get("owner")));

            geofences.add(geofence);
        }

        return geofences;
    }

    @Override
    public ModelGeofenceData getGeofence(final ModelGeofenceKey key) {

        if (mDatabase != null) {
            Cursor cursor = null;

            try {
                String[] columns = new String[]{"geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner"};
                String selection = "geofence_id = ? and owner = ?";
                String[] selectionArgs = new String[]{key.getGeofenceId(), key.getOwner()};
                // The unique (geofence_id, owner) index means at most one row can match this
                // selection.
                cursor = mDatabase.query("geofence", columns, selection, selectionArgs, null, null, null);

                // Only the first row is read; with no match, control falls through to the null
                // return after the cursor is closed.
                if (cursor.moveToNext()) {
                    ModelGeofenceData geofence = new ModelGeofenceData();
                    geofence.setId(SqliteUtils.getString(cursor, cursor.getColumnIndex("geofence_id")));
                    geofence.setLatitude(SqliteUtils.getDouble(cursor, cursor.getColumnIndex("latitude")));
                    geofence.setLongitude(SqliteUtils.getDouble(cursor, cursor.getColumnIndex("longitude")));
                    geofence.setRadius(SqliteUtils.getInt(cursor, cursor.getColumnIndex("radius")));
                    geofence.setAccuracy(SqliteUtils.getDouble(cursor, cursor.getColumnIndex("accuracy")));
                    geofence.setTimestamp(SqliteUtils.getLong(cursor, cursor.getColumnIndex("timestamp")));
                    geofence.setDuration(SqliteUtils.getLong(cursor, cursor.getColumnIndex("duration")));
                    geofence.setOwner(SqliteUtils.getString(cursor, cursor.getColumnIndex("owner")));

                    return geofence;
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Null means either no matching row or no open database; the two cases are not told apart.
        return null;
    }

    @Override
    public Queue<ModelGeofenceData> getGeofences() {

        LogUtils.log(TAG, ConfigurableLevel.FINE, "getGeofences");

        if (mDatabase != null) {
            Cursor cursor = null;

            try {
                String[] columns = new String[]{"geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner"};
                cursor = mDatabase.query("geofence", columns, null, null, null, null, null);

                // Every row is copied into the list before the finally block closes the cursor, so
                // the returned objects do not depend on it.
                return extractGeofences(cursor, new LinkedList<ModelGeofenceData>());

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Returns null rather than an empty queue when there is no database, so callers must check
        // for null as well as emptiness.
        return null;
    }

    @Override
    public List<ModelGeofenceData> getGeofences(final String owner) {

        if (mDatabase != null) {
            Cursor cursor = null;

            try {
                String[] columns = new String[]{"geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner"};
                // Uses the owner index; an owner with no geofences yields an empty ArrayList, not
                // null.
                cursor = mDatabase.query("geofence", columns, "owner = ?", new String[]{owner}, null, null, null);

                return extractGeofences(cursor, new ArrayList<ModelGeofenceData>());

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    @Override
    public int getNumGeofences(final String owner) {

        if (mDatabase != null) {
            Cursor cursor = null;

            try {
                // An aggregate count always yields exactly one row, so moveToNext succeeds and
                // getInt(0) reads 0 when the owner has no geofences.
                cursor = mDatabase.rawQuery("select count(1) from geofence where owner = ?", new String[]{owner});
                cursor.moveToNext();

                return cursor.getInt(0);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return 0;
    }

    @Override
    public void removeGeofence(final ModelGeofenceData geofence) {

        LogUtils.log(TAG, ConfigurableLevel.FINE, "removing geofence:" + geofence);

        if (mDatabase != null) {
            SQLiteStatement statement = null;
            mDatabase.beginTransaction();

            try {
                // The delete matches on the key's id and owner, so other fields in the passed
                // object have no effect on which row goes.
                ModelGeofenceKey key = geofence.getKey();

                StringBuilder sql = new StringBuilder();

                sql.append("delete from geofence where ");
                sql.append("geofence_id = ? and ");
                sql.append("owner = ?");

                statement = mDatabase.compileStatement(sql.toString());

                int param = 1;

                String id = key.getGeofenceId();
                SqliteUtils.bindString(statement, param++, id);

                String owner = key.getOwner();
                SqliteUtils.bindString(statement, param++, owner);

                // Deleting a row that does not exist affects nothing and raises no error, so the
                // removal is still broadcast.
                statement.execute();

                mDatabase.setTransactionSuccessful();

                broadcastGeofenceRemoved(geofence);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                mDatabase.endTransaction();
            }
        }
    }

    @Override
    public void updateGeofence(final ModelGeofenceData geofence) {

        LogUtils.log(TAG, ConfigurableLevel.FINE, "updating geofence:" + geofence);

        if (mDatabase != null) {
            SQLiteStatement statement = null;
            mDatabase.beginTransaction();

            try {
                StringBuilder sql = new StringBuilder();

                // Only location and timing columns change; geofence_id, owner and sandbox are left
                // as stored.
                sql.append("update geofence set latitude = ?, ");
                sql.append("longitude = ?, ");
                sql.append("radius = ?, ");
                sql.append("accuracy = ?, ");
                sql.append("timestamp = ?, ");
                sql.append("duration = ? ");
                sql.append("where geofence_id = ? and ");
                sql.append("owner = ?");

                statement = mDatabase.compileStatement(sql.toString());

                int param = 1;

                double latitude = geofence.getLatitude();
                SqliteUtils.bindDouble(statement, param++, latitude);

                double longitude = geofence.getLongitude();
                SqliteUtils.bindDouble(statement, param++, longitude);

                int radius = geofence.getRadius();
                SqliteUtils.bindInt(statement, param++, radius);

                double accuracy = geofence.getAccuracy();
                SqliteUtils.bindDouble(statement, param++, accuracy);

                long timestamp = geofence.getTimestamp();
                SqliteUtils.bindLong(statement, param++, timestamp);

                long duration = geofence.getDuration();
                SqliteUtils.bindLong(statement, param++, duration);

                // The row is found by getId and getOwner on the model itself, while removeGeofence
                // goes through getKey.
                String id = geofence.getId();
                SqliteUtils.bindString(statement, param++, id);

                String owner = geofence.getOwner();
                SqliteUtils.bindString(statement, param++, owner);

                // If no row matches the id and owner, nothing changes, yet the update is still
                // broadcast.
                statement.execute();

                mDatabase.setTransactionSuccessful();

                broadcastGeofenceUpdated(geofence);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                mDatabase.endTransaction();
            }
        }
    }
}
