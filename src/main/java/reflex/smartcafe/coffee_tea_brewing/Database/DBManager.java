/*
 * SQLiteOpenHelper calls onCreate only when smartcafe.db does not exist yet, so the four tables
 * are made once. executeQuery opens the writable database on each call and reports success as a
 * boolean instead of throwing.
 */
package reflex.smartcafe.coffee_tea_brewing.Database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import reflex.smartcafe.coffee_tea_brewing.IDUtils.IDLog;

/**
 * The app's local database: saved recipes and brew records, each with a merge table that holds
 * the same rows without the isUploaded flag.
 */
public class DBManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "smartcafe.db";
    /**
     * Both column lists end in ", " so each create statement can append its own flag columns.
     * Every shared column is TEXT, and _id is the primary key.
     */
    private static final String RECIPE_COLUMNS = "_id TEXT PRIMARY KEY, record_id TEXT, date TEXT, name TEXT, coffee TEXT, coffee_unit TEXT, water TEXT, water_unit TEXT,"
            + " ratio TEXT, coffee_grind TEXT, coffee_grind_unit TEXT, coffee_grind_size TEXT, alert_data TEXT, user_id TEXT, ";
    private static final String RECORDING_COLUMNS = "_id TEXT PRIMARY KEY, record_id TEXT, date TEXT, flow_rate TEXT, flow_weight TEXT, flow_rate_readings TEXT,"
            + " weight_readings TEXT, user_id TEXT, ";

    public DBManager(Context context) {
        // Version 1: SQLite calls onUpgrade only when this number is raised above the version
        // stored in the file.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table local_recipes(" + RECIPE_COLUMNS + "isUploaded INTEGER, isDeleted INTEGER)");
        db.execSQL("create table local_recipes_merge(" + RECIPE_COLUMNS + "isDeleted INTEGER)");
        db.execSQL("create table local_recording(" + RECORDING_COLUMNS + "isUploaded INTEGER, isDeleted INTEGER)");
        db.execSQL("create table local_recording_merge(" + RECORDING_COLUMNS + "isDeleted INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs one statement; false when it fails.
     */
    public boolean executeQuery(String query) {
        // Failures while opening the database are caught too, since SQLiteException extends
        // SQLException. Inserting an _id that already exists breaks the primary key and returns
        // false.
        try {
            getWritableDatabase().execSQL(query);
            return true;
        } catch (SQLException e) {
            IDLog.d("executeQuery Error: " + e.getMessage());
            return false;
        }
    }
}
