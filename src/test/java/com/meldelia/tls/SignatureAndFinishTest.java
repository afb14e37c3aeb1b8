package com.meldelia.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the signature tab; job 12: finishing sends the grouped ready jobs to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignatureAndFinishTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void signatureTabSavesNameAndDrawnSignature() throws Exception {
        AppFixture.logIn("jens");
        JobDetailActivity detail = AppFixture.openJob(AppFixture.openJobList(), 1001);

        sign(detail, "Lone Birk", false);
        assertEquals("Lone Birk", userJob(1001, "receivername"));
        assertNull(userJob(1001, "signaturestring"));
        assertFalse(prefs().getBoolean("signaturBitmap1001", false));

        sign(detail, "Lone Birk", true);
        byte[] png = userJobBlob(1001);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertArrayEquals(png, Base64.decode(userJob(1001, "signaturestring"), Base64.DEFAULT));
        assertEquals("Lone Birk", prefs().getString("signaturName", null));
        assertTrue(prefs().getBoolean("signaturBitmap1001", false));
        assertTrue(new File(Environment.getExternalStorageDirectory(), prefs().getString("pictureName", "")).isFile());
    }

    /** 2001 (08:30) and 2003 (08:40) in 2100 chain; 2004 (09:30, 2100) is ready but outside. */
    @Test
    public void finishSendsTheChainedReadyJobsAndClosesTheDetail() throws Exception {
        File store = StandInServer.start();
        AppFixture.logIn("mette");
        ContentValues job2004 = new ContentValues();
        job2004.put("arrive", "09:30");
        job2004.put("depart", "09:50");
        job2004.put("receivername", "Eva Lund");
        job2004.put("signaturestring", "iVBORw0KGgo=");
        job2004.put("ready", 1);
        UserDataHelper.updateOrCreateUserJob(app, "2004", job2004);
        JobListActivity list = AppFixture.openJobList();

        // Arrival, then departure (each the first field still showing 00:00) on 2003's info tab;
        // the grouped write gives 2001 the same times.
        JobDetailActivity detail2003 = AppFixture.openJob(list, 2003);
        detail2003.findViewById(R.id.btnInfo).performClick();
        pickTime(field(detail2003, TextView.class, "00:00"), 8, 25);
        pickTime(field(detail2003, TextView.class, "00:00"), 8, 50);
        sign(detail2003, "Ole Friis", true);
        markReady(detail2003);

        JobDetailActivity detail = AppFixture.openJob(list, 2001);
        markReady(detail);
        finish(detail);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_not_all_fields_filled)));
        assertFalse(new File(store, "sent/2001.xml").exists());

        sign(detail, "Maja Juhl", true);
        String signature2001 = userJob(2001, "signaturestring").trim();
        String signature2003 = userJob(2003, "signaturestring").trim();
        finish(detail);
        StandInServer.await(detail::isFinishing);

        String xml2001 = read(new File(store, "sent/2001.xml"));
        String xml2003 = read(new File(store, "sent/2003.xml"));
        assertTrue(xml2001.contains("<recieverName>Maja Juhl</recieverName>"));
        assertTrue(xml2001.contains("<recieverSignature>" + signature2001 + "</recieverSignature>"));
        assertTrue(xml2003.contains("<recieverName>Ole Friis</recieverName>"));
        assertTrue(xml2003.contains("<recieverSignature>" + signature2003 + "</recieverSignature>"));
        assertFalse(new File(store, "sent/2004.xml").exists());
        for (int sent : new int[] {2001, 2003}) {
            assertEquals(0, count(TLSContentProvider.CONTENT_URI_JOB, sent));
            assertEquals(0, count(TLSContentProvider.CONTENT_URI_USERJOB, sent));
            assertFalse(JobListFragment.jobIsReady(sent));
        }
        assertEquals(1, count(TLSContentProvider.CONTENT_URI_JOB, 2004));
        assertTrue(JobListFragment.jobIsReady(2004));
    }

    /** Types the name, draws a stroke if asked and presses save on the signature tab. */
    private static void sign(JobDetailActivity detail, String name, boolean draw) {
        detail.findViewById(R.id.btnSignature).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // lays the tab out, so the surface has its own size
        ViewGroup tab = AppFixture.detailFragment(detail).detailView;
        field(detail, EditText.class, null).setText(name);
        if (draw) {
            View pad = null; // the drawing surface: the tab's one child that is no layout
            for (int i = 0; i < tab.getChildCount(); i++) {
                pad = tab.getChildAt(i) instanceof ViewGroup ? pad : tab.getChildAt(i);
            }
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 30, 0));
        }
        field(detail, Button.class, detail.getString(R.string.signature_save)).performClick();
    }

    private static void markReady(JobDetailActivity detail) {
        detail.findViewById(R.id.btnReady).performClick();
        field(detail, Button.class, detail.getString(R.string.jobready_readybtn)).performClick();
    }

    static void finish(JobDetailActivity detail) {
        detail.findViewById(R.id.btnFinish).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the time field and sets the time in the picker it opens. */
    private static void pickTime(TextView time, int hour, int minute) {
        time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type (with the text, if given) on the detail's current tab. */
    private static <T extends View> T field(JobDetailActivity detail, Class<T> type, String text) {
        T found = find(AppFixture.detailFragment(detail).detailView, type, text);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " " + text + " on the tab");
        }
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String userJob(int jobId, String column) {
        try (Cursor c = app.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB,
                new String[] {column}, "job_id = ?", new String[] {"" + jobId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private byte[] userJobBlob(int jobId) {
        try (Cursor c = app.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB,
                new String[] {"signature"}, "job_id = ?", new String[] {"" + jobId}, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    private int count(android.net.Uri uri, int jobId) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {"job_id"}, "job_id = ?",
                new String[] {"" + jobId}, null)) {
            return c.getCount();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
