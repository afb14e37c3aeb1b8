package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "productitem" table. product_id is plain text with no foreign-key constraint, so
 * nothing in the database ties an item to an existing product row.
 */
public class TLSProductItemTable {

    public static final String TABLE_NAME = "productitem";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PRODUCTITEM_ID = "productitem_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_NAME = "name";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_PRODUCTITEM_ID + " text not null, "
                    + COLUMN_PRODUCT_ID + " text not null,"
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
        // Upgrade drops the table, so every stored product item is lost before the table is
        // recreated.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
