/*
 * Holds the schema of the SQLite user_job table, which stores per-job entries such as arrival and
 * departure times, ready and finished flags, product fields, a receiver name and a signature.
 * Other code uses the name constants in queries; onCreate runs the create statement, and onUpgrade
 * drops the table and calls onCreate, so every upgrade empties it.
 */
package com.meldelia.tls.table;

import android.database.sqlite.SQLiteDatabase;

public class UserJobTable {

    public static final String TABLE_NAME = "user_job";

    public static final String COLUMN_ID = "_id";
    /**
     * Integer not null with no key or foreign key, so the schema neither links it to job rows nor
     * stops several rows from sharing one job id.
     */
    public static final String COLUMN_JOB_ID = "job_id";
    /**
     * Declared long not null, which SQLite stores with numeric affinity; inserts must set it since
     * there is no default.
     */
    public static final String COLUMN_CREATED_TIME = "created_time";
    public static final String COLUMN_READY = "ready";
    public static final String COLUMN_FINISHED = "finished";
    public static final String COLUMN_TIME_ARRIVE = "arrive";
    public static final String COLUMN_TIME_DEPART = "depart";
    public static final String COLUMN_INSTALLTYPE = "installtype";
    public static final String COLUMN_STATE = "state";
    /**
     * Colli, workercount and stepcount have no default here, so an insert that omits them leaves
     * NULL.
     */
    public static final String COLUMN_COLLI = "colli";
    public static final String COLUMN_PRODUCTMODEL = "productmodel";
    public static final String COLUMN_PRODUCTSERIAL = "productserial";
    public static final String COLUMN_PRODUCTTYPE = "producttype";
    public static final String COLUMN_PRODUCTWEIGHT = "productweight";
    public static final String COLUMN_WORKERCOUNT = "workercount";
    public static final String COLUMN_STEPCOUNT = "stepcount";
    public static final String COLUMN_NOTE = "note";

    public static final String COLUMN_RECEIVERNAME = "receivername";
    /**
     * Binary column; the signaturestring text column beside it is stored separately, and either
     * may be NULL.
     */
    public static final String COLUMN_SIGNATURE = "signature";
    public static final String COLUMN_SIGNATURESTRING = "signaturestring";


    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_JOB_ID + " integer not null, "
                    + COLUMN_CREATED_TIME + " long not null,"
                    + COLUMN_READY + " integer default 0,"//0==no,1==yes
                    + COLUMN_FINISHED + " integer default 0,"//0==no,1==yes
                    + COLUMN_TIME_ARRIVE + " text," //actual arrival time
                    + COLUMN_TIME_DEPART + " text," //actual depart time
                    + COLUMN_INSTALLTYPE + " text,"
                    + COLUMN_STATE + " text,"
                    + COLUMN_COLLI + " integer,"
                    + COLUMN_PRODUCTMODEL + " text,"
                    + COLUMN_PRODUCTSERIAL + " text,"
                    + COLUMN_PRODUCTTYPE + " text,"
                    + COLUMN_PRODUCTWEIGHT + " text,"
                    + COLUMN_WORKERCOUNT + " integer,"
                    + COLUMN_STEPCOUNT + " integer,"
                    + COLUMN_NOTE + " text,"
                    + COLUMN_RECEIVERNAME + " text,"
                    + COLUMN_SIGNATURE + " blob,"
                    + COLUMN_SIGNATURESTRING + " text"
                    + ");";

    // Method is called during creation of the database
    public static void onCreate(SQLiteDatabase database) {
        // No if-not-exists clause, so this raises an SQLite exception when the table is already
        // present.
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Version numbers are not consulted, so signatures and all other stored rows are lost on
        // any upgrade.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
