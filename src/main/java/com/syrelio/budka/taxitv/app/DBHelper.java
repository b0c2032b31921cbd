/*
 * Defines the on-device SQLite schema for two tables, event logs and media records, and keeps
 * existing installs in step with it. The platform helper opens the database file and calls
 * onCreate when the file is new, onUpgrade when the stored version is lower than DATABASE_VERSION,
 * and onDowngrade when it is higher. onCreate builds both tables at the current schema in one go.
 * onUpgrade replays only the column additions an older file lacks. onDowngrade discards every
 * table and rebuilds through onCreate. The public name constants and MediaAllColumns let other
 * code build queries against the same column names.
 */
package com.syrelio.budka.taxitv.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file in the app's private database directory; changing it makes the
     * helper open a new empty file, so onCreate runs there and the old data stays unread.
     */
    private static final String DATABASE_NAME        = "db_vc22.db";
    /**
     * Schema version stored in the file. Raising it makes existing files pass through onUpgrade,
     * and each new step there must check oldVersion below the new number. A file written at a
     * higher version goes through onDowngrade instead.
     */
    private static final int DATABASE_VERSION        = 13;

    // Events table
    public static final String TABLE_EVENTS_V2 = "events_v2";
    /**
     * INTEGER PRIMARY KEY makes this column an alias of SQLite's rowid, so an insert that leaves
     * it out receives the next row number automatically.
     */
    public static final String EVENTS_COLUMNS_ID = "_id";
    public static final String EVENTS_COLUMNS_EVENT_ID = "event_id";
    public static final String EVENTS_COLUMNS_SESSION_ID = "session_id";
    public static final String EVENTS_COLUMNS_TYPE = "type";
    public static final String EVENTS_COLUMNS_LEVEL = "level";
    public static final String EVENTS_COLUMNS_TITLE = "title";
    public static final String EVENTS_COLUMNS_DESCRIPTION = "description";
    public static final String EVENTS_COLUMNS_DATE_CREATED = "date_created";
    public static final String EVENTS_COLUMNS_VALUE = "value";

    // Old events table, only dropped on downgrade
    private static final String TABLE_EVENTS = "events";

    // Media table
    public static final String TABLE_MEDIA = "media";
    public static final String MEDIA_COLUMNS_ID = "_id";
    public static final String MEDIA_COLUMNS_NAME = "name";
    public static final String MEDIA_COLUMNS_TYPE = "type";
    public static final String MEDIA_COLUMNS_PATH = "path";
    public static final String MEDIA_COLUMNS_FILENAME = "filename";
    public static final String MEDIA_COLUMNS_URL = "url";
    public static final String MEDIA_COLUMNS_INTERVAL = "interval";
    public static final String MEDIA_COLUMNS_IS_CONTENT_READY = "is_content_ready";
    public static final String MEDIA_COLUMNS_DATE_START = "date_start";
    public static final String MEDIA_COLUMNS_DATE_END = "date_end";
    public static final String MEDIA_COLUMNS_TIME_START = "time_start";
    public static final String MEDIA_COLUMNS_TIME_END = "time_end";
    /**
     * Stored as media_order rather than order, which keeps the bare reserved word ORDER out of SQL
     * statements.
     */
    public static final String MEDIA_COLUMNS_ORDER = "media_order";
    public static final String MEDIA_IS_CONTENT_MISSING = "is_content_missing";
    public static final String MEDIA_COLUMNS_WIDGET_TYPE = "widget_type";
    public static final String MEDIA_COLUMNS_CATEGORY = "category";
    public static final String MEDIA_COLUMNS_DATE_UPDATE = "date_update";
    public static final String MEDIA_COLUMNS_SCALE_TYPE = "scale_type";
    public static final String MEDIA_COLUMNS_PLAYBACK_ID = "playback_id";
    public static final String MEDIA_COLUMNS_CHECKSUM = "checksum";
    public static final String MEDIA_COLUMNS_COUNT_SUCCEEDED_START_SHOWING = "count_succeeded_start_showing";
    public static final String MEDIA_COLUMNS_COUNT_SUCCEEDED_END_SHOWING = "count_succeeded_end_showing";
    public static final String MEDIA_COLUMNS_COUNT_FAILED_START_SHOWING = "count_failed_start_showing";
    public static final String MEDIA_COLUMNS_COUNT_FAILED_END_SHOWING = "count_failed_end_showing";
    public static final String MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_START_SHOWING = "time_last_succeeded_start_showing";
    public static final String MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_END_SHOWING = "time_last_succeeded_end_showing";
    public static final String MEDIA_COLUMNS_TIME_LAST_FAILED_START_SHOWING = "time_last_failed_start_showing";
    public static final String MEDIA_COLUMNS_TIME_LAST_FAILED_END_SHOWING = "time_last_failed_end_showing";
    public static final String MEDIA_COLUMNS_IS_SKIP = "is_skip";
    public static final String MEDIA_COLUMNS_TOTAL_DISPLAY_TIME = "total_display_time";

    /**
     * Lists all 30 media columns in the order onCreate declares them, for queries that need every
     * column, such as a projection passed to a query call. Any column added to the table must be
     * added here too, or those reads will not return it.
     */
    public static final String[] MediaAllColumns = {
                    MEDIA_COLUMNS_ID, MEDIA_COLUMNS_NAME, MEDIA_COLUMNS_TYPE, MEDIA_COLUMNS_PATH,
                    MEDIA_COLUMNS_FILENAME, MEDIA_COLUMNS_URL, MEDIA_COLUMNS_INTERVAL, MEDIA_COLUMNS_IS_CONTENT_READY,
                    MEDIA_COLUMNS_DATE_START, MEDIA_COLUMNS_DATE_END, MEDIA_COLUMNS_TIME_START, MEDIA_COLUMNS_TIME_END,
                    MEDIA_COLUMNS_ORDER, MEDIA_IS_CONTENT_MISSING, MEDIA_COLUMNS_WIDGET_TYPE, MEDIA_COLUMNS_CATEGORY,
                    MEDIA_COLUMNS_DATE_UPDATE, MEDIA_COLUMNS_SCALE_TYPE, MEDIA_COLUMNS_PLAYBACK_ID, MEDIA_COLUMNS_CHECKSUM,
                    MEDIA_COLUMNS_COUNT_SUCCEEDED_START_SHOWING, MEDIA_COLUMNS_COUNT_SUCCEEDED_END_SHOWING,
                    MEDIA_COLUMNS_COUNT_FAILED_START_SHOWING, MEDIA_COLUMNS_COUNT_FAILED_END_SHOWING,
                    MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_START_SHOWING, MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_END_SHOWING,
                    MEDIA_COLUMNS_TIME_LAST_FAILED_START_SHOWING, MEDIA_COLUMNS_TIME_LAST_FAILED_END_SHOWING,
                    MEDIA_COLUMNS_IS_SKIP, MEDIA_COLUMNS_TOTAL_DISPLAY_TIME
    };

    /**
     * Passing a null cursor factory selects the default cursor. No database is opened here; the
     * helper opens it, and runs onCreate, onUpgrade or onDowngrade, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the event table with IF NOT EXISTS, so repeating the call on a file that already has
     * the table changes nothing. event_id, session_id, type and level are NOT NULL with no
     * default, so every insert must supply them, while the other text columns fall back to an
     * empty string. Any failure of the statement is caught and ignored, so onCreate still goes on
     * to create the media table.
     */
    private void createEventsV2Table(SQLiteDatabase db) {
        try {
            // Table for keeping events
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS "
                            +
                            TABLE_EVENTS_V2 +
                            " ("
                            + EVENTS_COLUMNS_ID + " INTEGER PRIMARY KEY, "
                            + EVENTS_COLUMNS_EVENT_ID + " TEXT NOT NULL, "
                            + EVENTS_COLUMNS_SESSION_ID + " TEXT NOT NULL, "
                            + EVENTS_COLUMNS_TYPE + " TEXT NOT NULL, "
                            + EVENTS_COLUMNS_LEVEL + " TEXT NOT NULL, "
                            + EVENTS_COLUMNS_TITLE + " TEXT NOT NULL DEFAULT '', "
                            + EVENTS_COLUMNS_DESCRIPTION + " TEXT NOT NULL DEFAULT '', "
                            + EVENTS_COLUMNS_DATE_CREATED + " TEXT NOT NULL DEFAULT '', "
                            + EVENTS_COLUMNS_VALUE + " TEXT NOT NULL DEFAULT ''"
                            + ");"
            );
        } catch (Throwable e) {
        }
    }

    /**
     * Runs only for a file with no stored version, and creates both tables at version 13 directly,
     * so a fresh install never passes through onUpgrade. Every column added by an upgrade step
     * must also appear here with the same type and default. In media only name and url are NOT
     * NULL with no default, and the date and time window columns are the only ones that may hold
     * NULL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create table for event logs
        createEventsV2Table(db);
        // Table for keeping media records
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "
                        +
                        TABLE_MEDIA +
                        " ("
                        + MEDIA_COLUMNS_ID + " INTEGER PRIMARY KEY, "
                        + MEDIA_COLUMNS_NAME + " TEXT NOT NULL, "
                        + MEDIA_COLUMNS_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_PATH + " TEXT NOT NULL DEFAULT '', "
                        + MEDIA_COLUMNS_FILENAME + " TEXT NOT NULL DEFAULT '', "
                        + MEDIA_COLUMNS_URL + " TEXT NOT NULL, "
                        + MEDIA_COLUMNS_INTERVAL + " INT NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_IS_CONTENT_READY + " INT NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_DATE_START + " TEXT DEFAULT NULL, "
                        + MEDIA_COLUMNS_DATE_END + " TEXT DEFAULT NULL, "
                        + MEDIA_COLUMNS_TIME_START + " TEXT DEFAULT NULL, "
                        + MEDIA_COLUMNS_TIME_END + " TEXT DEFAULT NULL, "
                        + MEDIA_COLUMNS_ORDER + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_IS_CONTENT_MISSING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_WIDGET_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_CATEGORY + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_DATE_UPDATE + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_SCALE_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_PLAYBACK_ID + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_CHECKSUM + " TEXT NOT NULL DEFAULT '', "
                        + MEDIA_COLUMNS_COUNT_SUCCEEDED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_COUNT_SUCCEEDED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_COUNT_FAILED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_COUNT_FAILED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_TIME_LAST_FAILED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_TIME_LAST_FAILED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_IS_SKIP + " INT NOT NULL DEFAULT 0, "
                        + MEDIA_COLUMNS_TOTAL_DISPLAY_TIME + " INTEGER NOT NULL DEFAULT 0"
                        + " );"
        );
    }

    /**
     * Drops the media table, the legacy events table and the current event table, discarding all
     * stored rows, and then rebuilds from onCreate. Each DROP uses IF EXISTS, so a file that lacks
     * one of these tables does not stop the others from being dropped.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Remove all files records
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
        //Remove all events
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        // Must be dropped here as well, because onCreate uses IF NOT EXISTS and would otherwise
        // keep the old table's layout.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS_V2);

        // Recreates both tables at the version 13 layout, leaving them empty.
        onCreate(db);
    }

    /**
     * Each block tests oldVersion on its own, with no else, so an old file receives every later
     * step in order. For example, oldVersion 10 skips the first two blocks, because playback_id
     * and checksum already exist, and then adds the eight counters and timestamps, is_skip and
     * total_display_time, which is ten columns. Each column is NOT NULL with a default, which
     * SQLite requires for ALTER TABLE ADD COLUMN on a NOT NULL column, so existing rows get that
     * default.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_PLAYBACK_ID + " INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_CHECKSUM + " TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_COUNT_SUCCEEDED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_COUNT_SUCCEEDED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_COUNT_FAILED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_COUNT_FAILED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_TIME_LAST_SUCCEEDED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_TIME_LAST_FAILED_START_SHOWING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_TIME_LAST_FAILED_END_SHOWING + " INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 12) {
            // Declared INTEGER here but INT in onCreate. SQLite gives both the same integer
            // affinity, so upgraded and fresh files store this column alike.
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_IS_SKIP + " INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 13) {
            db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_COLUMNS_TOTAL_DISPLAY_TIME + " INTEGER NOT NULL DEFAULT 0");
        }
    }

}
