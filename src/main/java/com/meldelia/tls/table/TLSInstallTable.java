package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema and column names for the "install" table. The _id column is an autoincrement integer key,
 * while install_id is stored separately as required text.
 */
public class TLSInstallTable {

    public static final String TABLE_NAME = "install";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_INSTALL_ID = "install_id";
    public static final String COLUMN_NAME = "name";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_INSTALL_ID + " text not null, "
                    + COLUMN_NAME + " text not null"
                    + ");";

    // Method is called during creation of the database
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // The upgrade drops the table and rebuilds it empty, so every stored install row is lost
        // whatever the old and new versions are.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
