/*
 * Replaces reference data (install types, states, notes, and products with their items) using JSON
 * arrays supplied by the caller. Each insert method deletes its table or tables through the
 * content provider, then inserts one row per array element. The server "Id" is copied into a
 * table-specific id column. All methods return early on a null context. A JSONException stops a
 * run after the delete, leaving only the rows inserted so far.
 */
package com.meldelia.tls.data;

import android.content.ContentValues;
import android.content.Context;

import com.meldelia.tls.contentprovider.TLSContentProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TLS stamdata contains pre data for products and jobs
 *
 * Helper class for consuming data
 */
public class TLSStamdataHelper {

    private TLSStamdataHelper() {

    }

    /**
     * Each element needs an integer "Id" and a string "Name". For example, {"Id":3,"Name":"X"}
     * becomes a row with install_id 3 and name "X".
     */
    public static void insertInstallData(Context context, JSONArray jsonArr) throws JSONException {

        if (context == null) {
            return;
        }

        //clearing old data
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_INSTALL, null, null);

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObj = jsonArr.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("install_id", jsonObj.getInt("Id"));
            values.put("name", jsonObj.getString("Name"));
            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_INSTALL, values);
        }
    }

    /**
     * Each element's "Text" is stored in the "state" column, keyed by its "Id" as state_id.
     */
    public static void insertStateData(Context context, JSONArray jsonArr) throws JSONException {
        if (context == null) {
            return;
        }

        //clearing old data
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_STATE, null, null);

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObj = jsonArr.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("state_id", jsonObj.getInt("Id"));
            values.put("state", jsonObj.getString("Text"));
            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_STATE, values);
        }
    }

    /**
     * Each note keeps both its description and its standard text, side by side in one row.
     */
    public static void insertNoteData(Context context, JSONArray jsonArr) throws JSONException {
        if (context == null) {
            return;
        }

        //clearing old data
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_NOTE, null, null);

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObj = jsonArr.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("note_id", jsonObj.getInt("Id"));
            values.put("description", jsonObj.getString("Description"));
            values.put("std_text", jsonObj.getString("StandardText"));
            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_NOTE, values);
        }
    }

    public static void insertProductData(Context context, JSONArray jsonArr) throws JSONException {
        if (context == null) {
            return;
        }

        //clearing old data
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_PRODUCTITEM, null, null);
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_PRODUCT, null, null);

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObj = jsonArr.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("product_id", jsonObj.getInt("Id"));
            values.put("name", jsonObj.getString("Name"));
            // Every product must contain an "ItemList" array, which may be empty. If it is
            // missing, JSONException is thrown.
            JSONArray items = jsonObj.getJSONArray("ItemList");

            for (int x = 0; x < items.length(); x++) {

                JSONObject item = items.getJSONObject(x);

                ContentValues itemValues = new ContentValues();
                // Each item row repeats its parent product's "Id" as product_id, which links it to
                // the product row.
                itemValues.put("product_id", jsonObj.getInt("Id"));
                itemValues.put("productitem_id", item.getInt("Id"));
                itemValues.put("name", item.getString("Name"));

                context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_PRODUCTITEM, itemValues);

            }

            // The product row is inserted only after all its items. An exception inside the item
            // loop therefore leaves items stored without their product.
            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_PRODUCT, values);
        }
    }

    /**
     * Only the install table is cleared here. State, note, product and item rows stay.
     */
    public static void deleteAllData(Context context) {

        if (context == null) {
            return;
        }

        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_INSTALL, null, null);
    }
}
