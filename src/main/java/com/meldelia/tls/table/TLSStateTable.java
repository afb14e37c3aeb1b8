package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "state" table. The state_id and state columns are both required text.
 */
public class TLSStateTable {

    public static final String TABLE_NAME = "state";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATE_ID = "state_id";
    public static final String COLUMN_STATE = "state";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_STATE_ID + " text not null, "
                    + COLUMN_STATE + " text not null"
                    + ");";

    // Method is called during creation of the database
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Every state row is lost on upgrade, since the table is dropped and created again.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
