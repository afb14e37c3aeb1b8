/*
 * Holds the schema of the SQLite job table: table and column name constants for other code to use
 * in queries, and the create statement built from them. onCreate runs that statement on the
 * database it is given, and onUpgrade drops the table and then calls onCreate, so an upgrade
 * rebuilds the table empty.
 */
package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

public class TLSJobTable {

    public static final String TABLE_NAME = "job";

    /**
     * Autoincrement key, so SQLite hands out ever-increasing row ids and does not reuse ids of
     * deleted rows.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Stored as integer not null, so every insert must supply it; the schema does not make it
     * unique.
     */
    public static final String COLUMN_JOB_ID = "job_id";
    public static final String COLUMN_JK = "jk";
    /**
     * Plain nullable text, kept apart from the time column.
     */
    public static final String COLUMN_DATE = "date";
    /**
     * Declared as long not null; SQLite has no long type, so the column gets numeric affinity, and
     * inserts must set it because it has no default.
     */
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_TIMEEXACT = "timeexact";
    public static final String COLUMN_POSTAL_CODE = "postal_code";
    public static final String COLUMN_TOWN = "town";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_CONTACT = "contact";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_INSTALLTYPE = "installtype";
    public static final String COLUMN_STATE = "state";
    /**
     * Colli, timeexact and workercount default to 0, so rows inserted without them read back 0
     * rather than NULL.
     */
    public static final String COLUMN_COLLI = "colli";
    public static final String COLUMN_PRODUCTMODEL = "productmodel";
    public static final String COLUMN_PRODUCTSERIAL = "productserial";
    public static final String COLUMN_PRODUCTTYPE = "producttype";
    public static final String COLUMN_PRODUCTWEIGHT = "productweight";
    public static final String COLUMN_WORKERCOUNT = "workercount";
    public static final String COLUMN_MACHINEUIN = "machineuin";
    public static final String COLUMN_NOTECUSTOMER = "note_customer";
    public static final String COLUMN_NOTEACCESS = "note_access";
    public static final String COLUMN_NOTE = "note";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_JOB_ID + " integer not null, "
                    + COLUMN_JK + " text,"
                    + COLUMN_TIME + " long not null,"
                    + COLUMN_DATE + " text,"
                    + COLUMN_TIMEEXACT + " integer default 0,"//;1==yes
                    + COLUMN_POSTAL_CODE + " text,"
                    + COLUMN_TOWN + " text,"
                    + COLUMN_TYPE + " text,"
                    + COLUMN_NAME + " text,"
                    + COLUMN_ADDRESS + " text,"
                    + COLUMN_CONTACT + " text,"
                    + COLUMN_PHONE + " text,"
                    + COLUMN_INSTALLTYPE + " text,"
                    + COLUMN_STATE + " text,"
                    + COLUMN_COLLI + " integer default 0,"
                    + COLUMN_PRODUCTMODEL + " text,"
                    + COLUMN_PRODUCTSERIAL + " text,"
                    + COLUMN_PRODUCTTYPE + " text,"
                    + COLUMN_PRODUCTWEIGHT + " text,"
                    + COLUMN_WORKERCOUNT + " integer default 0,"
                    + COLUMN_MACHINEUIN + " text,"
                    + COLUMN_NOTE + " text"
                    + ");";

    // Method is called during creation of the database
    public static void onCreate(SQLiteDatabase database) {
        // A plain create table with no if-not-exists clause, so running it where the table already
        // exists raises an SQLite exception.
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Both version numbers are ignored, so any upgrade discards every stored job row.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Recreating right after the drop leaves the table in the same shape as on a fresh
        // install.
        onCreate(database);
    }
}
