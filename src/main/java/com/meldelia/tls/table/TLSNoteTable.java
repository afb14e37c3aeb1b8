package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "note" table. Each row carries a text note_id, a description and a standard text,
 * and all three are required.
 */
public class TLSNoteTable {

    public static final String TABLE_NAME = "note";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NOTE_ID = "note_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_STANDARD_TEXT = "std_text";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NOTE_ID + " text not null, "
                    + COLUMN_DESCRIPTION + " text not null,"
                    + COLUMN_STANDARD_TEXT + " text not null"
                    + ");";

    // Method is called during creation of the database
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Upgrade wipes every note row, because the table is dropped and then recreated empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
