/*
 * Creates and migrates the local SQLite cache "umano.db" at schema version 20 through a single
 * shared helper. onCreate builds ten tables: playlists, clips and their playlist_clips join,
 * notifications, sets, clip and playlist action queues, catalogs, channels and their
 * catalog_channels join. It also adds two indexes on the join tables. onUpgrade handles only
 * single-step moves from versions 16, 17, 18 and 19; every other version pair drops all tables and
 * recreates the schema.
 */
package com.sothree.umano.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClipDatabaseHelper extends SQLiteOpenHelper {

    private static ClipDatabaseHelper instance;

    /**
     * Created lazily on first call; the context passed then is kept, and contexts passed later are
     * ignored.
     */
    public static ClipDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ClipDatabaseHelper(context);
        }
        return instance;
    }

    private ClipDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares 20 with the version stored in the file and calls onCreate for
        // a new file or onUpgrade once with both numbers; raising it without a matching branch
        // sends existing databases to the wipe branch.
        super(context, "umano.db", null, 20);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE playlists (id TEXT PRIMARY KEY,type TEXT,title TEXT," +
                        "continuation_token TEXT,data_version INTEGER, timestamp INTEGER);");
        db.execSQL("CREATE TABLE clips(id TEXT PRIMARY KEY,blob TEXT);");
        db.execSQL("CREATE TABLE playlist_clips (playlist_id TEXT,clip_id TEXT,idx INTEGER);");
        db.execSQL("CREATE INDEX playlist_clips_playlist_id_idx ON playlist_clips(playlist_id);");
        db.execSQL("CREATE TABLE notifications (idx INTEGER,blob TEXT);");
        db.execSQL("CREATE TABLE sets (idx INTEGER,blob TEXT);");
        db.execSQL("CREATE TABLE clip_actions (" +
                "type TEXT," +
                "clip_id TEXT KEY," +
                "timestamp INTEGER," +
                "extras TEXT" +
                ");");
        db.execSQL("CREATE TABLE playlist_actions (type TEXT,clip_id TEXT,timestamp INTEGER " +
                "DEFAULT(0));");
        db.execSQL(
                "CREATE TABLE catalogs (id TEXT PRIMARY KEY,type TEXT,title TEXT," +
                        "continuation_token TEXT,network_fetch_time INTEGER);");
        db.execSQL("CREATE TABLE channels (self_link TEXT PRIMARY KEY,blob TEXT);");
        db.execSQL("CREATE TABLE catalog_channels(catalog_id TEXT,channel_id TEXT,idx INTEGER);");
        db.execSQL(
                "CREATE INDEX catalog_channels_catalog_id_idx ON catalog_channels(catalog_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only exact version pairs match, so a device going straight from 18 to 20 gets a single
        // onUpgrade(18, 20) call, which reaches the final branch and loses all cached data.
        if (oldVersion == 19 && newVersion == 20) {
            // Brings a version 19 playlist_actions table up to the column set onCreate creates.
            db.execSQL("ALTER TABLE playlist_actions ADD timestamp INTEGER DEFAULT(0)");
        } else if (oldVersion == 18 && newVersion == 19) {
            // Empties the cached tables but keeps their structure; playlist_actions is not
            // cleared.
            db.execSQL("DELETE FROM playlists");
            db.execSQL("DELETE FROM clips");
            db.execSQL("DELETE FROM playlist_clips");
            db.execSQL("DELETE FROM notifications");
            db.execSQL("DELETE FROM sets");
            db.execSQL("DELETE FROM clip_actions");
            db.execSQL("DELETE FROM catalogs");
            db.execSQL("DELETE FROM channels");
            db.execSQL("DELETE FROM catalog_channels");
        } else if (oldVersion == 17 && newVersion == 18) {
            // Adds the same two indexes onCreate creates, so upgraded and fresh databases match.
            db.execSQL("CREATE INDEX playlist_clips_playlist_id_idx ON playlist_clips(playlist_id);");
            db.execSQL("CREATE INDEX catalog_channels_catalog_id_idx ON catalog_channels(catalog_id);");
        } else if (oldVersion == 16 && newVersion == 17) {
            // Removes only playlists of the two channel types and leaves all other rows.
            db.execSQL("DELETE FROM playlists WHERE type = \"" + PlaylistType.CHANNEL + "\" OR " +
                    "type = \"" + PlaylistType.CHANNEL_POPULAR + "\"");
        } else {
            Log.w("DatabaseHelper", "Upgrading database from version " +
                    oldVersion + " to " + newVersion + ", which will destroy all old data");
            dropAllTables(db);
            onCreate(db);
        }
    }

    /**
     * Drops the same ten tables onCreate creates; IF EXISTS lets it run on a partial schema, and
     * each index is dropped with its table.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS playlists");
        db.execSQL("DROP TABLE IF EXISTS clips");
        db.execSQL("DROP TABLE IF EXISTS playlist_clips");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS sets");
        db.execSQL("DROP TABLE IF EXISTS clip_actions");
        db.execSQL("DROP TABLE IF EXISTS catalogs");
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS catalog_channels");
        db.execSQL("DROP TABLE IF EXISTS playlist_actions");
    }
}
