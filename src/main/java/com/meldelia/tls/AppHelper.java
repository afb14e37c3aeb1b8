/*
 * Keeps one shared instance with two public fields that screens read and write, and writes an
 * error text plus an optional XML text to timestamped files in the app's external files directory.
 * getInstance creates the instance lazily under the class lock. The job list uses
 * lastTimeRESTCalled to limit how often it fetches from the server. writeLogToStorage writes only
 * when external storage is mounted read-write.
 */
package com.meldelia.tls;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppHelper {

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private AppHelper() {

    }

    /**
     * Singleton
     */
    private static AppHelper instance = null;


    /**
     * Singleton accessor
     * @return the AppHelper instance
     */
    public static synchronized AppHelper getInstance() {
        // The method is synchronized, so two threads calling at once cannot each create their own
        // instance.
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }




    /**
     * -1 means the job list has not been fetched yet; otherwise it holds the epoch milliseconds of
     * the last fetch attempt, as set by JobListFragment.
     */
    public long lastTimeRESTCalled = -1;

    public int currentDetailView = 0;



    public void writeLogToStorage(Context context, String xml, String error) {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED sets both flags, so read-only or missing storage returns without
        // writing anything.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            System.out.println("Environment.MEDIA_MOUNTED");
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            System.out.println("Environment.MEDIA_MOUNTED_READ_ONLY");
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            System.out.println("ELSE");
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if(mExternalStorageAvailable && mExternalStorageWriteable){

            File sd = context.getExternalFilesDir(null);
            sd.mkdirs();
            Date now = new Date();
            // Both files use the same Date, so the .log and .xml files share one 17-digit name
            // stem.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

            File log = new File(sd.getAbsolutePath() + File.separator + sdf.format(now) + ".log");
            try {
                // If the file already exists, FileOutputStream still truncates and overwrites it.
                log.createNewFile();
                FileOutputStream fout = new FileOutputStream(log);
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(fout);
                    osw.write(error);
                    osw.flush();
                    osw.close();
                } finally {
                    // Closes the raw stream even when the write throws.
                    fout.close();
                }
            } catch (IOException e) {
                // A failed log write is only printed, and the XML file is still attempted.
                e.printStackTrace();
            }
            // With null xml, only the .log file is written.
            if(xml!=null){
                File xmlfile = new File(sd.getAbsolutePath() + File.separator + sdf.format(now) + ".xml");
                try {
                    xmlfile.createNewFile();
                    FileOutputStream fout = new FileOutputStream(xmlfile);
                    try {
                        OutputStreamWriter osw = new OutputStreamWriter(fout);
                        osw.write(xml);
                        osw.flush();
                        osw.close();
                    } finally {
                        fout.close();
                    }
                } catch (IOException e) {}
            }

        }
    }
}
