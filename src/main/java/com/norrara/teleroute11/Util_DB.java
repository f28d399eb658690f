/*
 * Holds the local SQLite schema as CREATE TABLE statements and hands out one shared writable
 * connection. getInstance builds the single helper for the process, openDatabase opens and caches
 * the connection, and close drops it so the next open starts fresh. onCreate and onUpgrade do
 * nothing, so a table exists only after other code runs its statement string on the opened
 * database, as Util_GlobalSettings does for Global_Settings. Each statement uses IF NOT EXISTS, so
 * running it again is harmless but never adds new columns to an existing table.
 */
package com.norrara.teleroute11;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Util_DB extends SQLiteOpenHelper {

    /**
     * Static, so every caller shares the one connection; openDatabase fills it and close clears
     * it.
     */
    private static SQLiteDatabase db;
    /**
     * The single helper built by getInstance; later calls reuse it, together with the Context
     * given on the first call.
     */
    private static Util_DB instance;
    /**
     * File name of the database; changing it makes the app open a different, empty database file.
     */
    public static final String DATABASE_NAME = "tr.db";
    /**
     * INTEGER PRIMARY KEY makes tr_act_id SQLite's rowid, filled in automatically when an insert
     * leaves it out. CHAR(19) for tme_in and tme_out fits the 19-character 'yyyy-MM-dd HH:mm:ss'
     * text from Util_Lib.sqlNow; SQLite does not enforce CHAR lengths, so longer text is still
     * stored.
     */
    public String ACTIVITY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Activity ( "
            + " tr_act_id         INTEGER PRIMARY KEY,"
            + " act_type          CHAR(20),"
            + " truck_id          INT,"
            + " driver_id         INT,"
            + " lic_num           INT,"
            + " tme_in            CHAR(19),"
            + " tme_out           CHAR(19),"
            + " img_unique_id     CHAR(20),"
            + " img_uri           CHAR(255),"
            + " station           INT,"
            + " weight            INT,"
            + " sub_type_1        INT,"
            + " sub_type_2        INT,"
            + " gx                DOUBLE,"
            + " gy                DOUBLE,"
            + " workorder_id      INT,"
            + " customer_id       INT,"
            + " route_id          INT,"
            + " stop_num          INT,"
            + " fuel_pumped       INT,"
            + " fuel_cost         INT,"
            + " truck_od          INT,"
            + " link_id           INT,"
            + " note              CHAR(255),"
            + " txt               CHAR(255),"
            + " unique_act_id     BIGINT DEFAULT 0)";

    /**
     * tr_password defaults to the empty string rather than NULL when an insert leaves it out.
     */
    public String ROUTEHEADERS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Route_headers ( "
            + " route_id          INT, "
            + " name              CHAR(40), "
            + " rh_days_of_week   INT, "
            + " driver_id         INT, "
            + " truck_id          INT,"
            + " tr_password       CHAR(20) DEFAULT '')";

    /**
     * addr_gx and addr_gy are stored as text here but as DOUBLE gx and gy in Activity, so code
     * moving coordinates between the two tables must convert them.
     */
    public String ROUTELINKS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Route_links ( "
            + " route_link_id     INT, "
            + " route_id          INT, "
            + " link_type         CHAR(10), "
            + " customer_id       INT, "
            + " name              CHAR(40), "
            + " addr_street       CHAR(40), "
            + " addr_city         CHAR(20), "
            + " addr_zip          CHAR(10), "
            + " addr_gx           CHAR(20), "
            + " addr_gy           CHAR(20), "
            + " stop_num          INT, "
            + " days_of_week      INT, "
            + " dont_run_why      INT, "
            + " pickup_interval   INT, "
            + " note              TEXT, "
            + " note_cst          TEXT,"
            + " containers        TEXT,"
            + " balance           CHAR(12),"
            + " phones            CHAR(68) )";

    /**
     * These lookup tables each pair a numeric id with a display name and have no primary key, so
     * duplicate ids are not rejected.
     */
    public String EXTRATRASH_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Extra_trash ( "
            + " extra_trash_id    INT, "
            + " name              CHAR(30) )";

    public String EXTRAWO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Extras_workorders ( "
            + " extras_wo_id      INT, "
            + " name              CHAR(30) )";

    public String FUELSTATIONS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Fuel_stations ( "
            + " fuel_station_id   INT, "
            + " name              CHAR(30) )";

    public String TRUCKS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Trucks ( "
            + " truck_id          INT, "
            + " name              CHAR(30) )";

    public String DRIVERS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Drivers ( "
            + " driver_id         INT, "
            + " name              CHAR(30) )";

    public String STATION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Stations ( "
            + " station_id        INT, "
            + " name              CHAR(30) )";

    public String YARDS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Yards ( "
            + " yard_id           INT, "
            + " name              CHAR(40) )";

    public String WOT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Workorder_text ( "
            + " wot_id            INT, "
            + " name              CHAR(30) )";

    /**
     * Key-value store read and written by Util_GlobalSettings; key_str has no unique constraint,
     * so keys stay unique only because setGlobalSetting updates an existing key instead of
     * inserting it again.
     */
    public String GLOBAL_SETTINGS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Global_Settings ( "
            + " key_str           CHAR(255), "
            + " value_str         CHAR(255) )";

    public String EVENTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Events ( "
            + " tr_event_id       INTEGER PRIMARY KEY, "
            + " action            CHAR(24), "
            + " route_link_id     INT,"
            + " workorder_id      INT,"
            + " note              TEXT,"
            + " extra_trash       TEXT )";

    public String IMAGES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Images ( "
            + " tr_img_id         INTEGER PRIMARY KEY, "
            + " uri               CHAR(255), "
            + " img_unique_id     CHAR(36), "
            + " tme_in            DATETIME, "
            + " data_id           INT) ";

    /**
     * The defaults let an insert give only some fields: message and direction fall back to empty
     * strings, and isRead and sent fall back to 0.
     */
    public String MESSAGES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Messages ( "
            + " tr_message_id     INTEGER PRIMARY KEY, "
            + " message           CHAR(255) DEFAULT '', "
            + " direction         CHAR(1) DEFAULT '', "
            + " driver_id         INT, "
            + " urgent            INT, "
            + " email_rec         DATETIME, "
            + " isRead            INT DEFAULT 0, "
            + " sent              INT DEFAULT 0) ";

    /**
     * deleted and completed are plain INT columns with no default, so rows inserted without them
     * hold NULL rather than 0.
     */
    public String WORKORDERS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Workorders ( "
            + " tr_workorder_id   INTEGER PRIMARY KEY, "
            + " name              CHAR(40), "
            + " workorder_id      INT, "
            + " customer_id       INT, "
            + " driver_id         INT, "
            + " truck_id          INT, "
            + " addr_attn         CHAR(30), "
            + " addr_street       CHAR(40), "
            + " addr_city         CHAR(20), "
            + " addr_state        CHAR(2), "
            + " addr_zip          CHAR(10), "
            + " addr_gx           CHAR(20), "
            + " addr_gy           CHAR(20), "
            + " date              DATETIME, "
            + " action            CHAR(30), "
            + " action_name       CHAR(30), "
            + " scheduled_date    DATETIME, "
            + " note              TEXT, "
            + " cnt_id            INT, "
            + " cnt_serial        CHAR(50), "
            + " cnt_type          INT, "
            + " cnt_size          CHAR(8), "
            + " cnt_yards         INT, "
            + " cnt2_id           INT, "
            + " cnt2_serial       CHAR(50), "
            + " cnt2_type         INT, "
            + " cnt2_size         CHAR(8), "
            + " cnt2_yards        INT, "
            + " act_src_yrd       INT, "
            + " act_drop          INT, "
            + " act_service       INT, "
            + " act_landfill      INT, "
            + " act_dst_yrd       INT, "
            + " evt_src_yrd       INT, "
            + " evt_dropped       INT, "
            + " evt_serviced      INT, "
            + " evt_landfill      INT, "
            + " evt_dst_yrd       INT, "
            + " sequence          INT, "
            + " deleted           INT, "
            + " completed         INT) ";


    /**
     * Private, so getInstance is the only way to build the helper; with version 1 and an empty
     * onUpgrade, raising the number would run no migration.
     */
    private Util_DB(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * synchronized, so two threads calling at the same moment cannot build two helpers.
     */
    public static synchronized Util_DB getInstance(Context context) {
        if (instance == null) {
            instance = new Util_DB(context);
        }
        return instance;
    }

    /**
     * Uses the static instance, so getInstance must have been called first. The first writable
     * connection is cached and returned on every later call until close.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (db == null) {
            db = instance.getWritableDatabase();
        }
        return db;
    }

    @Override
    public synchronized void close() {
        // Closes the cached connection, if one was opened, so the next openDatabase opens anew.
        if(db != null) {
            db.close();
            db = null;
        }
    }

    // Escape input for SQL (** DOES NOT WORK ON % AND _ FOR LIKE STATEMENTS) Must be used when inputting user-entered values into SQL query.
    public String sqlQuote(String input) {
        // For example O'Brien becomes 'O''Brien', surrounding quotes included, so callers must not
        // add their own; a null input throws NullPointerException.
        return "'" + input.replaceAll("'", "''") + "'";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
