package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "user_productitem" table, which stores one value per job and item.
 */
public class UserProductItemTable {

    public static final String TABLE_NAME = "user_productitem";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOB_ID = "job_id";
    public static final String COLUMN_CREATED_TIME = "created_time";

    /**
     * The item id is stored in a column named "ready" and the value in a column named "arrive".
     * Raw SQL has to use these column names, not the constant names.
     */
    public static final String COLUMN_ITEM_ID = "ready";
    public static final String COLUMN_VALUE = "arrive";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_CREATED_TIME + " long not null,"
                    + COLUMN_JOB_ID + " integer not null, "
                    + COLUMN_ITEM_ID + " text not null,"
                    + COLUMN_VALUE + " text"
                    + ");";

    // Method is called during creation of the database
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Upgrade drops every stored item value along with the table before recreating it.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
