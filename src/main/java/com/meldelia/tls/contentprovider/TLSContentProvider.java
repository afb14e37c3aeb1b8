/*
 * Serves the app's SQLite tables through content URIs under one authority, mapping each path to a
 * table. Most paths share their table's name, but userjob maps to user_job and userproductitem
 * maps to user_productitem. Each path matches in two forms: a collection form, and a numeric /#
 * form that targets one row by _id. query, update and delete accept both forms, insert accepts
 * only the collection form, and an unmatched URI throws IllegalArgumentException. Each insert,
 * update and delete calls notifyChange on the given URI, and query registers that URI on its
 * cursor so the cursor is told of later changes.
 */
package com.meldelia.tls.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelia.tls.data.DatabaseInitializer;

public class TLSContentProvider extends ContentProvider {

	// database
	private DatabaseInitializer database;

	// Used for the UriMatcher
	private static final int JOB = 10;
	/**
	 * Codes come in pairs: one for a table's whole path and one for its /# row path. They are only
	 * compared in the switches below, so any distinct values work.
	 */
	private static final int JOB_ID = 20;
	private static final int INSTALL = 30;
	private static final int INSTALL_ID = 40;
	private static final int STATE = 50;
	private static final int STATE_ID = 60;
	private static final int NOTE = 70;
	private static final int NOTE_ID = 80;
	private static final int PRODUCT = 90;
	private static final int PRODUCT_ID = 100;
	private static final int PRODUCTITEM = 110;
	private static final int PRODUCTITEM_ID = 120;
	private static final int USERJOB = 310;
	private static final int USERJOB_ID = 320;
	private static final int USERPRODUCTITEM = 330;
	private static final int USERPRODUCTITEM_ID = 340;

	/**
	 * Must match the authority the provider is registered under in the manifest, or the content
	 * URIs below are never routed to this provider.
	 */
	private static final String AUTHORITY =
			"com.meldelia.tls.data.contentprovider";

	/**
	 * The path segments also serve as the prefix of the Uri that insert returns. Two of them
	 * differ from their table names: userjob for user_job and userproductitem for
	 * user_productitem.
	 */
	private static final String PATH_JOB = "job";
	private static final String PATH_INSTALL = "install";
	private static final String PATH_STATE = "state";
	private static final String PATH_NOTE = "note";
	private static final String PATH_PRODUCT = "product";
	private static final String PATH_PRODUCTITEM = "productitem";
	private static final String PATH_USERJOB = "userjob";
	private static final String PATH_USERPRODUCTITEM = "userproductitem";

    /*
     * Content URIs for all tables
     */
	public static final Uri CONTENT_URI_JOB = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_JOB);
	public static final Uri CONTENT_URI_INSTALL = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_INSTALL);
	public static final Uri CONTENT_URI_STATE = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_STATE);
	public static final Uri CONTENT_URI_NOTE = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_NOTE);
	public static final Uri CONTENT_URI_PRODUCT = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_PRODUCT);
	public static final Uri CONTENT_URI_PRODUCTITEM = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_PRODUCTITEM);
	public static final Uri CONTENT_URI_USERJOB = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_USERJOB);
	public static final Uri CONTENT_URI_USERPRODUCTITEM = Uri.parse("content://"
			+ AUTHORITY + "/" + PATH_USERPRODUCTITEM);

	/**
	 * The matcher is built with NO_MATCH, so an unregistered URI makes match return -1 and every
	 * operation falls to its default case.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// URIs for all tables
		sURIMatcher.addURI(AUTHORITY, PATH_JOB, JOB);
		// The # wildcard matches only digits, so job/7 maps to JOB_ID, while job/abc matches
		// nothing and throws.
		sURIMatcher.addURI(AUTHORITY, PATH_JOB + "/#", JOB_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_INSTALL, INSTALL);
		sURIMatcher.addURI(AUTHORITY, PATH_INSTALL + "/#", INSTALL_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_STATE, STATE);
		sURIMatcher.addURI(AUTHORITY, PATH_STATE + "/#", STATE_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_NOTE, NOTE);
		sURIMatcher.addURI(AUTHORITY, PATH_NOTE + "/#", NOTE_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_PRODUCT, PRODUCT);
		sURIMatcher.addURI(AUTHORITY, PATH_PRODUCT + "/#", PRODUCT_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_PRODUCTITEM, PRODUCTITEM);
		sURIMatcher.addURI(AUTHORITY, PATH_PRODUCTITEM + "/#", PRODUCTITEM_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_USERJOB, USERJOB);
		sURIMatcher.addURI(AUTHORITY, PATH_USERJOB + "/#", USERJOB_ID);
		sURIMatcher.addURI(AUTHORITY, PATH_USERPRODUCTITEM, USERPRODUCTITEM);
		sURIMatcher.addURI(AUTHORITY, PATH_USERPRODUCTITEM + "/#", USERPRODUCTITEM_ID);
	}

	@Override
	public boolean onCreate() {
		// Each operation below gets its database from this object through getWritableDatabase.
		database = new DatabaseInitializer(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		checkColumns(projection);

		// Set the table
		int uriType = sURIMatcher.match(uri);
		// Row forms call appendWhere, and SQLiteQueryBuilder combines that clause with the
		// caller's selection by AND. For example, note/5 with selection done=1 returns only rows
		// that satisfy both _id=5 and done=1.
		switch (uriType) {
			case INSTALL_ID:
				queryBuilder.setTables("install");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case USERJOB_ID:
				queryBuilder.setTables("user_job");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case JOB_ID:
				queryBuilder.setTables("job");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			// Collection forms set only the table, so the caller's selection alone filters the
			// rows.
			case INSTALL:
				queryBuilder.setTables("install");
				break;
			case JOB:
				queryBuilder.setTables("job");
				break;
			case USERJOB:
				queryBuilder.setTables("user_job");
				break;
			case PRODUCTITEM:
				queryBuilder.setTables("productitem");
				break;
			case STATE:
				queryBuilder.setTables("state");
				break;
			case PRODUCT:
				queryBuilder.setTables("product");
				break;
			case USERPRODUCTITEM:
				queryBuilder.setTables("user_productitem");
				break;
			case NOTE:
				queryBuilder.setTables("note");
				break;
			case PRODUCTITEM_ID:
				queryBuilder.setTables("productitem");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case STATE_ID:
				queryBuilder.setTables("state");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case PRODUCT_ID:
				queryBuilder.setTables("product");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case USERPRODUCTITEM_ID:
				queryBuilder.setTables("user_productitem");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case NOTE_ID:
				queryBuilder.setTables("note");
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Reads also go through the writable database.
		SQLiteDatabase db = database.getWritableDatabase();
		// No GROUP BY or HAVING is applied. Projection and sortOrder pass through unchanged, and a
		// null projection returns every column.
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		// As with any provider query, the caller owns the returned cursor and must close it.
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only collection URIs are accepted here; a row URI such as job/7 has no case and throws.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		// The starting value is never returned, because every case either assigns the insert
		// result or throws.
		long id = 0;
		String table = "";
		switch (uriType) {
			case JOB:
				// SQLiteDatabase.insert returns -1 when the row can't be inserted, and that id
				// goes into the returned Uri unchanged.
				id = sqlDB.insert("job", null, values);
				table = PATH_JOB;
				break;
			case INSTALL:
				id = sqlDB.insert("install", null, values);
				table = PATH_INSTALL;
				break;
			case USERJOB:
				// The path is userjob, but the table is user_job.
				id = sqlDB.insert("user_job", null, values);
				table = PATH_USERJOB;
				break;
			case PRODUCTITEM:
				id = sqlDB.insert("productitem", null, values);
				table = PATH_PRODUCTITEM;
				break;
			case STATE:
				id = sqlDB.insert("state", null, values);
				table = PATH_STATE;
				break;
			case PRODUCT:
				id = sqlDB.insert("product", null, values);
				table = PATH_PRODUCT;
				break;
			case USERPRODUCTITEM:
				id = sqlDB.insert("user_productitem", null, values);
				table = PATH_USERPRODUCTITEM;
				break;
			case NOTE:
				id = sqlDB.insert("note", null, values);
				table = PATH_NOTE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified whether or not the insert succeeded.
		getContext().getContentResolver().notifyChange(uri, null);
		// The result is relative, with no scheme or authority, and it uses the path name. For
		// example, a new user_job row with id 42 gives userjob/42, and a failed insert gives
		// userjob/-1.
		return Uri.parse(table + "/" + id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Row URIs narrow the caller's selection to a single _id, while collection URIs pass
		// selection and selectionArgs to SQLite unchanged.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsDeleted = 0;
		String id;
		switch (uriType) {
			case INSTALL_ID:
				id = uri.getLastPathSegment();
				// With no selection, only the row whose id is in the path is deleted. Otherwise
				// the clause becomes "_id=7 and " followed by the caller's selection text in
				// parentheses, so an OR in it stays inside the row's id.
				if (TextUtils.isEmpty(selection)) {
					// No selection arguments are passed, since the clause "_id=7" has no ?
					// placeholders.
					rowsDeleted = sqlDB.delete("install", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("install", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			// Same pattern as install, applied to user_job; each row case below follows it with
			// its own table.
			case USERJOB_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("user_job", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("user_job", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case JOB_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("job", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("job", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case INSTALL:
				// A null or empty selection on a collection URI deletes every row in the table;
				// the same holds for each collection case below.
				rowsDeleted = sqlDB.delete("install", selection,
						selectionArgs);
				break;
			case JOB:
				rowsDeleted = sqlDB.delete("job", selection,
						selectionArgs);
				break;
			case USERJOB:
				rowsDeleted = sqlDB.delete("user_job", selection,
						selectionArgs);
				break;
			case PRODUCTITEM_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("productitem", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("productitem", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case PRODUCTITEM:
				rowsDeleted = sqlDB.delete("productitem", selection,
						selectionArgs);
				break;
			case STATE_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("state", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("state", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case STATE:
				rowsDeleted = sqlDB.delete("state", selection,
						selectionArgs);
				break;
			case PRODUCT_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("product", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("product", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case PRODUCT:
				rowsDeleted = sqlDB.delete("product", selection,
						selectionArgs);
				break;
			case USERPRODUCTITEM_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("user_productitem", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("user_productitem", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case USERPRODUCTITEM:
				rowsDeleted = sqlDB.delete("user_productitem", selection,
						selectionArgs);
				break;
			case NOTE_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete("note", "_id=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete("note", "_id=" + id + " and ("
							+ selection + ")", selectionArgs);
				}
				break;
			case NOTE:
				rowsDeleted = sqlDB.delete("note", selection,
						selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers of the given URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		// The count comes from SQLite, so 0 means the id or selection matched nothing.
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

		// Follows the same shape as delete: row URIs wrap the caller's selection as _id=<id> and
		// (<selection>), and collection URIs pass it through unchanged.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = 0;
		String id;
		switch (uriType) {
			case INSTALL_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("install", values,
							"_id=" + id, null);
				} else {
					// Example: install/3 with selection state=? and args [1] becomes the clause
					// _id=3 and (state=?) with 1 bound to the placeholder.
					rowsUpdated = sqlDB.update("install", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case USERJOB_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("user_job", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("user_job", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case JOB_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("job", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("job", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case INSTALL:
				// A null or empty selection updates every row in install; the same holds for each
				// collection case below.
				rowsUpdated = sqlDB.update("install", values,
						selection, selectionArgs);
				break;
			case USERJOB:
				rowsUpdated = sqlDB.update("user_job", values,
						selection, selectionArgs);
				break;
			case JOB:
				rowsUpdated = sqlDB.update("job", values,
						selection, selectionArgs);
				break;
			case PRODUCTITEM_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("productitem", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("productitem", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case PRODUCTITEM:
				rowsUpdated = sqlDB.update("productitem", values,
						selection, selectionArgs);
				break;
			case STATE_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("state", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("state", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case STATE:
				rowsUpdated = sqlDB.update("state", values,
						selection, selectionArgs);
				break;
			case PRODUCT_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("product", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("product", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case PRODUCT:
				rowsUpdated = sqlDB.update("product", values,
						selection, selectionArgs);
				break;
			case USERPRODUCTITEM_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("user_productitem", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("user_productitem", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case USERPRODUCTITEM:
				rowsUpdated = sqlDB.update("user_productitem", values,
						selection, selectionArgs);
				break;
			case NOTE_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = sqlDB.update("note", values,
							"_id=" + id, null);
				} else {
					rowsUpdated = sqlDB.update("note", values,
							"_id=" + id + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case NOTE:
				rowsUpdated = sqlDB.update("note", values,
						selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies even when no row changed; the returned count tells callers whether anything was
		// updated.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	private void checkColumns(String[] projection) {}

}
