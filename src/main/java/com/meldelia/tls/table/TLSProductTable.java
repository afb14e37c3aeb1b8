package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "product" table. product_id is required text and is kept apart from the
 * autoincrement _id key.
 */
public class TLSProductTable {

    public static final String TABLE_NAME = "product";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_NAME = "name";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_PRODUCT_ID + " text not null, "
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
        // Upgrade drops the table and recreates it empty, discarding all product rows.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
