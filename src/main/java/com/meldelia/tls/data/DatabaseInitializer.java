/*
 * Builds and migrates the SQLite database behind the content provider by passing each lifecycle
 * callback on to eight table classes in a fixed order. SQLiteOpenHelper calls onCreate when the
 * database file does not exist yet, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
package com.meldelia.tls.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelia.tls.table.TLSInstallTable;
import com.meldelia.tls.table.TLSJobTable;
import com.meldelia.tls.table.TLSNoteTable;
import com.meldelia.tls.table.TLSProductItemTable;
import com.meldelia.tls.table.TLSProductTable;
import com.meldelia.tls.table.TLSStateTable;
import com.meldelia.tls.table.UserJobTable;
import com.meldelia.tls.table.UserProductItemTable;

/**
 * Create and upgrade the content provider database
 */
public class DatabaseInitializer extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tls_data.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs the next time
     * the database is opened.
     */
    private static final int DATABASE_VERSION = 6;

    public DatabaseInitializer(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Tables are created one after another in this listed order on the same database handle.
        TLSJobTable.onCreate(database);
        TLSInstallTable.onCreate(database);
        TLSStateTable.onCreate(database);
        TLSNoteTable.onCreate(database);
        TLSProductTable.onCreate(database);
        TLSProductItemTable.onCreate(database);
        UserJobTable.onCreate(database);
        UserProductItemTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // All eight tables get the same old and new version pair, so how far each one migrates
        // depends only on its own onUpgrade logic.
        TLSJobTable.onUpgrade(database, oldVersion, newVersion);
        TLSInstallTable.onUpgrade(database, oldVersion, newVersion);
        TLSStateTable.onUpgrade(database, oldVersion, newVersion);
        TLSNoteTable.onUpgrade(database, oldVersion, newVersion);
        TLSProductTable.onUpgrade(database, oldVersion, newVersion);
        TLSProductItemTable.onUpgrade(database, oldVersion, newVersion);
        UserJobTable.onUpgrade(database, oldVersion, newVersion);
        UserProductItemTable.onUpgrade(database, oldVersion, newVersion);
    }

}
