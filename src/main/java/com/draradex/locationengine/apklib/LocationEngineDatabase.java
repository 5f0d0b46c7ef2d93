/*
 * Keeps registered clients, keyed by type and package name, together with their string tags in a
 * local SQLite database held by a process-wide singleton. Each public method checks that the
 * database is open, wraps any write in a transaction, and delegates to a package-private overload
 * that takes the database. This lets saveClient read, compare and then insert or update within one
 * transaction. Reads join client rows to tag rows, and extractClients folds the joined rows back
 * into Client objects. Any schema version change, up or down, drops both tables and recreates them
 * empty.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.util.SqliteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationEngineDatabase {

    final static String DATABASE_NAME = "DraradexLocationEngineDatabase.db";
    /**
     * Changing this number wipes all stored clients and tags on the next open, because both
     * onUpgrade and onDowngrade rebuild the schema.
     */
    final static int DATABASE_VERSION = 3;
    final static String TAG = "LocationEngineDatabase";

    /**
     * Synchronized so that concurrent first calls create only one instance. Only the context from
     * the first call is used, and later contexts are ignored.
     */
    public synchronized static LocationEngineDatabase getInstance(final Context context) {

        if (sInstance == null) {
            sInstance = new LocationEngineDatabase(context);
        }

        return sInstance;
    }

    private LocationEngineDatabase(final Context context) {

        mDatabaseHelper = new InternalSQLiteOpenHelper(context);

        // The database is opened eagerly. Schema creation or a version rebuild therefore happens
        // on the first getInstance call, and a failure to open throws from that call.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void addClient(final Client client) {

        if (mDatabase != null) {

            final SQLiteDatabase database = mDatabase;

            database.beginTransaction();

            try {

                addClient(database, client);

                database.setTransactionSuccessful();
            }
            finally {

                database.endTransaction();
            }
        }
    }

    /**
     * The caller must supply the transaction. The unique index on type and package name makes a
     * second insert for the same key throw instead of creating a duplicate row.
     */
    void addClient(final SQLiteDatabase database, final Client client) {

        SQLiteStatement statement = null;

        try {

            final String sql = "insert into client (type, package_name, receiver_class) values (?, ?, ?)";

            statement = database.compileStatement(sql);

            SqliteUtils.bindString(statement, 1, client.getType());
            SqliteUtils.bindString(statement, 2, client.getPackageName());
            SqliteUtils.bindString(statement, 3, client.getReceiverClass());

            statement.execute();

            // Tags are written after the client row, inside the same transaction.
            setTags(database, client);
        }
        finally {

            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Expects the columns in the order type, package_name, receiver_class, key, value. Each tag
     * gives one row, and a client with no tags gives one row whose tag columns are null from the
     * outer join. The first row for a key creates the Client and sets its receiver class; later
     * rows only add tags. For example, rows (geo, p, R, a, 1) and (geo, p, R, b, 2) yield one
     * client with tags {a=1, b=2}, and the LinkedHashMap keeps clients in cursor order.
     */
    Map<ClientKey, Client> extractClients(final Cursor cursor) {

        final Map<ClientKey, Client> clients = new LinkedHashMap<ClientKey, Client>();

        while (cursor.moveToNext()) {

            String type = null;
            String packageName = null;
            int i = 0;

            type = SqliteUtils.getString(cursor, i++);

            packageName = SqliteUtils.getString(cursor, i++);

            ClientKey key = new ClientKey(type, packageName);

            Client client = clients.get(key);

            if (client == null) {

                client = new Client();

                client.setType(type);
                client.setPackageName(packageName);
                client.setReceiverClass(SqliteUtils.getString(cursor, i));

                clients.put(key, client);
            }

            // every row carries receiver_class before the tag columns
            i++;

            // A null tag key means the client has no tags, so its tags map stays null rather than
            // becoming empty.
            String tagKey = SqliteUtils.getString(cursor, i++);

            if (tagKey != null) {

                Map<String, String> tags = client.getTags();

                if (tags == null) {

                    tags = new HashMap<String, String>();

                    client.setTags(tags);
                }

                tags.put(tagKey, SqliteUtils.getString(cursor, i++));
            }
        }

        return clients;
    }

    public Client getClient(final ClientKey key) {

        Client client = null;

        if (mDatabase != null) {
            client = getClient(mDatabase, key);
        }

        return client;
    }

    /**
     * Returns null when no client row matches. Distinct removes identical join rows.
     */
    Client getClient(final SQLiteDatabase database, final ClientKey clientKey) {

        Client client = null;

        Cursor cursor = null;

        try {

            // @formatter:off
            final String query =
                    "select distinct "
                  + "c.type, "
                  + "c.package_name, "
                  + "c.receiver_class, "
                  + "t.key, "
                  + "t.value from client c "
                  + "left outer join tags t on "
                  + "c.type = t.type "
                  + "and c.package_name = t.package_name "
                  + "where c.type = ? "
                  + "and c.package_name = ?";
            // @formatter:on

            final String[] args =
                    new String[] {
                            clientKey.getType(), clientKey.getPackageName()
                    };

            cursor = database.rawQuery(query, args);

            final Map<ClientKey, Client> clients = extractClients(cursor);

            if (clients != null) {
                client = clients.get(clientKey);
            }
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return client;
    }

    /**
     * Returns null when the database is not open; otherwise it returns a possibly empty map of the
     * clients whose type is any of the given types. The array must be non-null. One placeholder is
     * added per type, so {"a", "b"} builds "in (?, ?)" bound to a and b.
     */
    public Map<ClientKey, Client> getClients(final String[] types) {

        Map<ClientKey, Client> clients = null;

        if (mDatabase != null) {

            Cursor cursor = null;

            try {

                final SQLiteDatabase database = mDatabase;
                final int typesLength = types.length;

                final StringBuilder queryBuilder =
                        new StringBuilder("select distinct")
                                .append(" c.type,")
                                .append(" c.package_name,")
                                .append(" c.receiver_class,")
                                .append(" t.key,")
                                .append(" t.value from client c")
                                .append(" left outer join tags t on")
                                .append(" c.type = t.type")
                                .append(" and c.package_name = t.package_name")
                                .append(" where c.type in (");

                final List<String> args = new ArrayList<String>(typesLength);

                for (int i = 0; i < typesLength; i++) {

                    final String type = types[i];

                    if (i > 0) {
                        queryBuilder.append(", ");
                    }

                    queryBuilder.append("?");

                    args.add(type);
                }

                queryBuilder.append(")");

                final String query = queryBuilder.toString();

                cursor = database.rawQuery(query, args.toArray(new String[typesLength]));

                clients = extractClients(cursor);
            }
            finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return clients;
    }

    /**
     * Deletes the client row and its tags in one transaction, so either both deletions commit or
     * neither does. A key with no stored client deletes nothing.
     */
    public void removeClient(final ClientKey key) {

        if (mDatabase != null) {

            final SQLiteDatabase database = mDatabase;

            SQLiteStatement statement = null;

            database.beginTransaction();

            try {

                final String type = key.getType();
                final String packageName = key.getPackageName();

                statement = database.compileStatement("delete from client where type = ? and package_name = ?");

                SqliteUtils.bindString(statement, 1, type);
                SqliteUtils.bindString(statement, 2, packageName);

                statement.execute();
                // The variable is reused for the tag delete, so the first statement is closed here
                // and the finally block closes only the second one.
                statement.close();

                statement = database.compileStatement("delete from tags where type = ? and package_name = ?");

                SqliteUtils.bindString(statement, 1, type);
                SqliteUtils.bindString(statement, 2, packageName);

                statement.execute();

                database.setTransactionSuccessful();
            }
            finally {

                if (statement != null) {
                    statement.close();
                }

                database.endTransaction();
            }
        }
    }

    /**
     * Inserts the client when its key is unknown. Otherwise it rewrites the stored client only
     * when the receiver class, the tag count or any tag value differs from the stored copy. For
     * example, stored {a=1} against new {a=2} has equal counts, the loop finds the differing value
     * and updateClient runs. New tags {a=1} with the same receiver class leave the stored client
     * unchanged.
     */
    public void saveClient(final Client client) {

        if (mDatabase != null) {

            final SQLiteDatabase database = mDatabase;

            database.beginTransaction();

            try {

                final Client storedClient = getClient(database, client.getKey());

                if (storedClient != null) {

                    int updateCount = 0;

                    int tagCount = 0;

                    String value = null;

                    final Map<String, String> clientTags = client.getTags();
                    final Map<String, String> storedClientTags = storedClient.getTags();

                    tagCount = clientTags != null ? clientTags.size() : 0;

                    // equals is called on the new client's receiver class, so that value must be
                    // non-null.
                    updateCount += !client.getReceiverClass().equals(storedClient.getReceiverClass()) ? 1
                            : 0;

                    // A count mismatch alone counts as a change. This covers stored tags being
                    // absent (treated as zero) while the new client has tags.
                    updateCount += tagCount != (storedClientTags != null ? storedClientTags.size() : 0)
                            ? 1
                            : 0;

                    if (updateCount == 0 && clientTags != null) {

                        // The loop stops at the first differing value. Its body runs only when
                        // both maps hold the same nonzero count, so storedClientTags is non-null
                        // inside it.
                        for (final Iterator<String> keyIt = clientTags.keySet().iterator(); keyIt
                                .hasNext() && updateCount == 0; ) {

                            String key = keyIt.next();

                            value = clientTags.get(key);

                            if (!value.equals(storedClientTags.get(key))) {
                                updateCount++;
                            }
                        }
                    }

                    if (updateCount > 0) {

                        updateClient(database, client);
                    }
                }
                else {
                    addClient(database, client);
                }

                database.setTransactionSuccessful();
            }
            finally {

                database.endTransaction();
            }
        }
    }

    /**
     * Replaces the stored tags for the client with the non-blank entries of its map. The delete
     * and the inserts run only when the map has at least one entry.
     */
    void setTags(final SQLiteDatabase database, final Client client) {

        SQLiteStatement statement = null;

        try {

            final Map<String, String> tags = client.getTags();

            if (tags != null && tags.size() > 0) {

                final String type = client.getType();
                final String packageName = client.getPackageName();

                statement = database.compileStatement("delete from tags where type = ? and package_name = ?");

                SqliteUtils.bindString(statement, 1, type);
                SqliteUtils.bindString(statement, 2, packageName);

                statement.execute();
                statement.close();

                statement =
                        database.compileStatement("insert into tags(type, package_name, key, value) values (?, ?, ?, ?)");

                for (final String key : tags.keySet()) {

                    final String value = tags.get(key);

                    // Null or whitespace-only values are not stored, so they are absent on the
                    // next read.
                    if (value != null && value.trim().length() > 0) {

                        // One compiled insert is reused for every tag, with its bindings cleared
                        // between rows.
                        statement.clearBindings();

                        SqliteUtils.bindString(statement, 1, type);
                        SqliteUtils.bindString(statement, 2, packageName);
                        SqliteUtils.bindString(statement, 3, key);
                        SqliteUtils.bindString(statement, 4, value);

                        statement.execute();
                    }
                }
            }
        }
        finally {

            if (statement != null) {
                statement.close();
            }
        }
    }

    public void updateClient(final Client client) {

        if (mDatabase != null) {

            final SQLiteDatabase database = mDatabase;

            database.beginTransaction();

            try {

                updateClient(database, client);

                database.setTransactionSuccessful();
            }
            finally {

                database.endTransaction();
            }
        }
    }

    /**
     * The caller supplies the transaction. Only receiver_class is updated because type and package
     * name form the key; the tags are then rewritten through setTags.
     */
    void updateClient(final SQLiteDatabase database, final Client client) {

        SQLiteStatement statement = null;

        try {

            final String sql = "update client set receiver_class = ? where type = ? and package_name = ?";

            statement = database.compileStatement(sql);

            SqliteUtils.bindString(statement, 1, client.getReceiverClass());
            SqliteUtils.bindString(statement, 2, client.getType());
            SqliteUtils.bindString(statement, 3, client.getPackageName());

            statement.execute();

            setTags(database, client);
        }
        finally {

            if (statement != null) {
                statement.close();
            }
        }
    }

    static LocationEngineDatabase sInstance;

    SQLiteDatabase mDatabase;

    InternalSQLiteOpenHelper mDatabaseHelper;

    static class InternalSQLiteOpenHelper extends SQLiteOpenHelper {

        InternalSQLiteOpenHelper(final Context context) {

            super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Drops both tables and recreates them, discarding every stored client and tag.
         */
        void initializeDatabase(final SQLiteDatabase database) {

            database.execSQL("drop table if exists client");
            database.execSQL("drop table if exists tags");

            this.onCreate(database);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {

            // @formatter:off

            // client

            database.execSQL(
                        "create table client ("
                      + "_id integer primary key autoincrement,"
                      + "type text,"
                      + "package_name text,"
                      + "receiver_class text"
                      + ");");

            // Allows at most one client row per pair of type and package name.
            database.execSQL("create unique index client_type_package_name_idx on client(type, package_name);");

            // tags

            database.execSQL(
                    "create table tags ("
                    + "_id integer primary key autoincrement,"
                    + "type text,"
                    + "package_name text,"
                    + "key text,"
                    + "value text"
                    + ");");

            // Not unique, because a client has one tags row per tag.
            database.execSQL("create index tags_type_package_name_idx on tags(type, package_name);");

            // @formatter:on
        }

        /**
         * Moving to an older version also rebuilds, so stored data never survives a version change
         * in either direction.
         */
        @Override
        public void onDowngrade(final SQLiteDatabase database, final int oldVersion,
                                final int newVersion) {

            initializeDatabase(database);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {

            initializeDatabase(database);
        }
    }
}
