/*
 * Stores per-job user input (progress, times, signatures and chosen product items) in user tables
 * through the content provider. Writes are insert-or-update, keyed by job id. Jobs at one postal
 * code whose times form a chain with gaps of at most 15 minutes are treated as a group. The
 * grouped update methods write the same values to every job in that group. Rows carry their
 * creation time, so deleteOldUserData can drop everything written before today.
 */
package com.meldelia.tls.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.detailcomponents.JobData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Helper class for putting and getting user information
 * from the content provider
 */
public class UserDataHelper {

    private UserDataHelper() {
    }

    /**
     * Changes values in place by adding job_id and a fresh created_time, so the caller's object
     * keeps them afterwards. An update also refreshes created_time, which keeps a row from being
     * removed by deleteOldUserData as long as it is rewritten each day.
     */
    public static void updateOrCreateUserJob(Context context, String jobId, ContentValues values) {
        values.put("job_id", jobId);
        values.put("created_time", new Date().getTime());

        final String[] userData = new String[]{
                "_id",
                "created_time",
                "colli",
                "installtype",
                "job_id",
                "productmodel",
                "productserial",
                "producttype",
                "productweight",
                "ready",
                "state",
                "stepcount",
                "arrive",
                "depart",
                "workercount",
                "note",
                "receivername",
                "signature",
                "signaturestring"};

        String clause = "job_id = ?";
        String[] args = new String[]{jobId};
        // The query only tests whether a row exists. None of the projected columns are read.
        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, userData, clause, args, null);

        // A null cursor is treated like no match, so the row is inserted.
        if (cursor == null || cursor.getCount() == 0) {
            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_USERJOB, values);
        } else {
            context.getContentResolver().update(TLSContentProvider.CONTENT_URI_USERJOB, values, clause, args);
        }

        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Returns the jobs at a postal code in ascending time order, from the "time" sort. When
     * onlyReadyJobs is set, jobs that JobListFragment.jobIsReady rejects are skipped. The list is
     * empty when nothing matches or the cursor is null.
     */
    private static List<JobData> getJobsOnPostalCode(Context context, String postalCode, boolean onlyReadyJobs) {

        List<JobData> res = new ArrayList<>();

        String[] dataTLS = new String[]{
                "_id",
                "job_id",
                "postal_code",
                "time"
        };

        String clauseTLS = "postal_code = ?";
        // String concatenation turns a null postalCode into the text "null".
        String[] argsTLS = new String[]{"" + postalCode};
        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_JOB, dataTLS, clauseTLS, argsTLS, "time");

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long jobTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                int aJobId = cursor.getInt(cursor.getColumnIndexOrThrow("job_id"));

                if (onlyReadyJobs && !JobListFragment.jobIsReady(aJobId)) {
                    continue;
                }

                JobData jd = new JobData();
                jd.jobId = aJobId;
                jd.time = new Date(jobTime);
                res.add(jd);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    // Groups jobs whose times form a chain with gaps of at most 15 minutes, forward and backward from time
    private static List<Integer> getGroupedUserJobs(Context context, long time, String postalCode, boolean onlyReadyJobs) {

        List<Integer> groupIds = new ArrayList<>();

        List<JobData> jobsWithSamePostalCode = getJobsOnPostalCode(context, postalCode, onlyReadyJobs);

        // 1000 * 60 * 15 = 900000 ms, which fits easily in int arithmetic before widening to long.
        long min15 = 1000 * 60 * 15;
        long lastTime = time;

        for (JobData jd : jobsWithSamePostalCode) {

            long jobTime = jd.time.getTime();
            int aJobId = jd.jobId;


            // Forward pass over ascending times. A job joins if it is at or after time and within
            // 15 minutes of the last joined job. For example, with time 10:00 and jobs at 10:10,
            // 10:20 and 10:40: 10:10 joins (not later than 10:15), 10:20 joins (not later than
            // 10:25), and 10:40 does not. Once one job fails, every later job is further away and
            // also fails.
            if (jobTime >= time && jobTime <= lastTime + min15) {
                groupIds.add(aJobId);
                lastTime = jobTime;
            }
        }


        lastTime = time;
        // Backward pass from the latest job to the earliest, collecting the chain at or before
        // time. A job exactly at time passes both checks, so the contains test keeps it from being
        // listed twice.
        for (int i = jobsWithSamePostalCode.size() - 1; i >= 0; i--) {
            JobData jd = jobsWithSamePostalCode.get(i);
            long jobTime = jd.time.getTime();
            int aJobId = jd.jobId;

            if (jobTime <= time && jobTime >= lastTime - min15) {
                if (!groupIds.contains(aJobId)) {
                    groupIds.add(aJobId);
                }
                lastTime = jobTime;
            }
        }

        return groupIds;
    }

    /**
     * jobId is not used. The group comes from time and postal code alone, and only ready jobs
     * count.
     */
    public static List<Integer> getGrupedReadyUserJobs(Context context, String jobId, long time, String postalCode) {
        return getGroupedUserJobs(context, time, postalCode, true);
    }

    public static void updateGrupedReadyUserJobs(Context context, String jobId, long time, String postalCode, ContentValues values) {

        // The explicit jobId is written first, then each grouped id. A job that is itself in the
        // group is written twice with the same values.
        List<Integer> groupIds = getGrupedReadyUserJobs(context, jobId, time, postalCode);

        //set job id of actual job
        values.put("job_id", jobId);
        updateOrCreateUserJob(context, jobId, values);
        //set job id of grouped jobs
        for (Integer aJobId : groupIds) {
            // Every grouped job receives the same values with only job_id swapped. After the loop,
            // values holds the last grouped id and the latest created_time.
            values.remove("job_id");
            values.put("job_id", aJobId);
            updateOrCreateUserJob(context, "" + aJobId, values);
        }

    }

    public static void updateOrCreateGrupedUserJobs(Context context, String jobId, long time, String postalCode, ContentValues values) {

        // Unlike the ready variant, every job at the postal code counts toward the chain, ready or
        // not.
        List<Integer> groupIds = getGroupedUserJobs(context, time, postalCode, false);

        //set job id of actual job
        values.put("job_id", jobId);
        updateOrCreateUserJob(context, jobId, values);
        //set job id of grouped jobs
        for (Integer aJobId : groupIds) {
            values.remove("job_id");
            values.put("job_id", aJobId);
            updateOrCreateUserJob(context, "" + aJobId, values);
        }

    }

    /**
     * Removes user rows created before midnight today.
     */
    public static void deleteOldUserData(Context context) {
        // Hour and minute minimums are 0, so the cutoff is local midnight today. For example, a
        // call at 14:30 deletes rows from both user tables whose created_time is earlier than
        // 00:00:00.000 today.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String clause = "created_time < ?";
        String[] args = new String[]{"" + cal.getTimeInMillis()};

        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_USERJOB, clause, args);
        context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, clause, args);
    }

    /**
     * Clears a job's chosen product items when the stored producttype differs from productId,
     * ignoring case. For example, stored "1001" and productId "1002" delete the items and blank
     * producttype. Data is kept when the stored value is null or equal. It is also deleted when no
     * user job row exists.
     */
    public static void deleteUserProductItemsIfProductIdChanged(Context context, String jobId, String productId) {

        String[] data = new String[]{"_id", "job_id", "producttype"};
        String clause = "job_id = ?";
        String[] args = new String[]{jobId};

        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, data, clause, args, null);

        boolean deleteData = true;

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String prodId = cursor.getString(cursor.getColumnIndexOrThrow("producttype"));
                if (prodId == null || prodId.equalsIgnoreCase(productId)) {
                    deleteData = false;
                }
            }
        }

        if (cursor != null)
            cursor.close();

        if (deleteData) {
            clause = "job_id = ?";
            args = new String[]{jobId};
            context.getContentResolver().delete(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, clause, args);
            ContentValues values = new ContentValues();
            // Setting producttype to an empty string removes the job's recorded product choice
            // without deleting the user job row.
            values.put("producttype", "");
            context.getContentResolver().update(TLSContentProvider.CONTENT_URI_USERJOB, values, clause, args);
        }
    }

    /**
     * Rows are keyed by job id plus productId, which is stored in the "ready" column. values gains
     * job_id, created_time and ready in place, and an update refreshes created_time.
     */
    public static void updateOrCreateUserProductItem(Context context, String jobId, String productId, ContentValues values) {

        values.put("job_id", jobId);
        values.put("created_time", new Date().getTime());
        values.put("ready", productId);

        String[] userData = new String[]{
                "_id",
                "created_time",
                "job_id",
                "ready",
                "arrive",
        };

        String clause = "job_id = ? AND ready = ?";
        String[] args = new String[]{jobId, productId};
        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, userData, clause, args, null);

        if (cursor == null || cursor.getCount() == 0) {
            context.getContentResolver().insert(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, values);
        } else {
            context.getContentResolver().update(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, values, clause, args);
        }

        if (cursor != null) {
            cursor.close();
        }
    }
}
