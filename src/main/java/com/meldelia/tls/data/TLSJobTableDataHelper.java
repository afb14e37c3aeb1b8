/*
 * Replaces the locally cached job list with jobs from a JSON array. Each server field is mapped
 * onto a job table column and written through the content provider. A test-data writer and a plain
 * wipe use the same job URI. Each writer first deletes all job rows, so a call leaves only the
 * rows it inserted. Every method returns without any effect when context is null.
 */
package com.meldelia.tls.data;

import android.content.ContentValues;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.meldelia.tls.contentprovider.TLSContentProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class
 * Save TLS job data to the database
 */
public class TLSJobTableDataHelper {

    private TLSJobTableDataHelper() {

    }

    /**
     * Formats a millisecond timestamp as a two-digit day, two-digit month and four-digit year
     * joined by dashes, in the device's default time zone.
     */
    private static String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    /**
     * A missing field or wrong type throws JSONException at that element. The delete runs first
     * and rows are inserted one by one, so a failure midway leaves only the jobs before it.
     */
    public static void insertData(Context context, JSONArray jsonArr) throws JSONException {

        if (context == null) {
            return;
        }

        //clearing old data
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_JOB, null, null);

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject jsonObj = jsonArr.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("job_id", jsonObj.getInt("JobId"));
            values.put("jk", jsonObj.getString("JobShortcut"));


            // the milliseconds are the part of the date string between the parentheses
            String jsonDate = jsonObj.getString("TimeDisposed");
            // Example: "/Date(1500000000000)/" yields 1500000000000. A string without both
            // parentheses throws instead of producing a time.
            long time = Long.valueOf(jsonDate.substring(jsonDate.indexOf("(") + 1, jsonDate.indexOf(")")));
            // Both a display date and the raw milliseconds are stored. The "time" column is the
            // one UserDataHelper sorts and groups on.
            values.put("date", getDate(time));
            values.put("time", time);
            // The boolean flag is stored as the integer 1 or 0.
            int exact = jsonObj.getBoolean("IsExact")?1:0;
            values.put("timeexact", exact);

            values.put("postal_code", jsonObj.getString("CustomerZipCode"));
            values.put("town", jsonObj.getString("CustomerTown"));
            values.put("type", jsonObj.getString("JobName"));
            values.put("name", jsonObj.getString("CustomerName"));
            values.put("address", jsonObj.getString("CustomerAddress"));
            values.put("contact", jsonObj.getString("ContactName"));
            values.put("phone", jsonObj.getString("ContactTelephone"));
            values.put("installtype", jsonObj.getString("InstallType"));
            values.put("state", jsonObj.getString("JobStatus"));
            values.put("colli", jsonObj.getInt("ProductColli"));
            values.put("productmodel", jsonObj.getString("ProductModel"));
            values.put("productserial", jsonObj.getString("ProductSerialNumber"));
            values.put("producttype", jsonObj.getString("ProductType"));
            values.put("productweight", jsonObj.getString("ProductWeight"));
            values.put("workercount", jsonObj.getInt("WorkerCount"));
            values.put("machineuin", jsonObj.getString("MachineUIN"));
            values.put("note", jsonObj.getString("CommentsTLS"));

            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_JOB, values);
        }
    }

    /**
     * Wipes the job table and writes one fixed sample job. Unlike insertData, it sets no "date",
     * "machineuin" or "note" column.
     */
    public static void insertTestdata(Context context) {

        if (context == null) {
            return;
        }

        Log.d(TLSJobTableDataHelper.class.getName(), "Inserting testdata");
        //clearing old data
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_JOB, null, null);
        ContentValues values = new ContentValues();

        values.put("job_id", 1001);
        values.put("jk", "RF");

        values.put("time", new Date().getTime());
        // Passed as a Boolean here, while insertData writes an int 0 or 1.
        values.put("timeexact", false);

        values.put("postal_code", "8200");
        values.put("town", "Århus N");

        values.put("type", "Ny kopimaskine");
        values.put("name", "Sygehuset");
        values.put("address", "Sygevejen 10");

        values.put("contact", "Overlægen");
        values.put("phone", "555555");

        values.put("installtype", "1001");
        values.put("state", "4");

        values.put("colli", 2);
        values.put("productmodel", "Superduper");

        values.put("productserial", "10101010");
        values.put("producttype", "1001");

        values.put("productweight", "135,5 kg");
        values.put("workercount", 1);

        context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_JOB, values);
    }

    /**
     * Clears only the job table and leaves the reference and user tables untouched.
     */
    public static void deleteAllData(Context context) {

        if (context == null) {
            return;
        }

        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_JOB, null, null);
    }

}
