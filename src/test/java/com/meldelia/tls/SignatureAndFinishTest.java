/*
 * Tests two user flows against the app's content provider and default preferences. The first flow
 * saves a receiver name on the signature tab, then a drawn signature. The second flow marks jobs
 * ready and finishes them, and jobs sharing a chain go to the server started by StandInServer as
 * sent/<id>.xml files in its store folder. The second test also checks that sent jobs leave the
 * local tables while a ready job outside the chain stays.
 */
package com.meldelia.tls;

import static com.meldelia.tls.AppFixture.field;
import static com.meldelia.tls.AppFixture.finish;
import static com.meldelia.tls.AppFixture.markReady;
import static com.meldelia.tls.AppFixture.pickTime;
import static com.meldelia.tls.AppFixture.pressReady;
import static com.meldelia.tls.AppFixture.read;
import static com.meldelia.tls.AppFixture.sign;
import static com.meldelia.tls.AppFixture.userJob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import com.meldelia.tls.contentprovider.TLSContentProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The signature tab, and finishing, which sends the grouped ready jobs to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignatureAndFinishTest {

    /**
     * One application context serves every preference read and content-resolver query below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void signatureTabSavesNameAndDrawnSignature() throws Exception {
        AppFixture.logIn("jens");
        JobDetailActivity detail = AppFixture.openJob(AppFixture.openJobList(), 1001);

        // Signing without a drawing stores only the name: no signature text and no per-job bitmap
        // flag.
        sign(detail, "Lone Birk", false);
        assertEquals("Lone Birk", userJob(1001, "receivername"));
        assertNull(userJob(1001, "signaturestring"));
        assertFalse(prefs().getBoolean("signaturBitmap1001", false));

        sign(detail, "Lone Birk", true);
        byte[] png = userJobBlob(1001);
        // The blob starts with the PNG file signature bytes.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertArrayEquals(png, Base64.decode(userJob(1001, "signaturestring"), Base64.DEFAULT));
        assertEquals("Lone Birk", prefs().getString("signaturName", null));
        assertTrue(prefs().getBoolean("signaturBitmap1001", false));
        // The default of "" would resolve to the storage directory itself, which is not a file, so
        // a missing pictureName preference fails here.
        assertTrue(new File(Environment.getExternalStorageDirectory(), prefs().getString("pictureName", "")).isFile());
    }

    /** 2001 (08:30) and 2003 (08:40) in 2100 chain; 2004 (09:30, 2100) is ready but outside. */
    @Test
    public void finishSendsTheChainedReadyJobsAndClosesTheDetail() throws Exception {
        // Starts the server process only on the first call in a run and returns the same store
        // folder every time.
        File store = StandInServer.start();
        AppFixture.logIn("mette");
        ContentValues job2004 = new ContentValues();
        job2004.put("arrive", "09:30");
        job2004.put("depart", "09:50");
        job2004.put("receivername", "Eva Lund");
        job2004.put("signaturestring", "iVBORw0KGgo=");
        // Job 2004 is already complete and ready in chain 2100, but its 09:30 arrival keeps it out
        // of the 08:30–08:40 group.
        markReady(2004, job2004);
        JobListActivity list = AppFixture.openJobList();

        // Arrival, then departure (each the first field still showing 00:00) on 2003's info tab;
        // the grouped write gives 2001 the same times.
        JobDetailActivity detail2003 = AppFixture.openJob(list, 2003);
        detail2003.findViewById(R.id.btnInfo).performClick();
        // Each lookup takes the first field still showing 00:00, so this sets arrival to 08:25 and
        // the next call sets departure to 08:50.
        pickTime(field(detail2003, TextView.class, "00:00"), 8, 25);
        pickTime(field(detail2003, TextView.class, "00:00"), 8, 50);
        sign(detail2003, "Ole Friis", true);
        pressReady(detail2003);

        JobDetailActivity detail = AppFixture.openJob(list, 2001);
        pressReady(detail);
        finish(detail);
        // Finishing fails while 2001 is unsigned: an error toast appears and nothing is written to
        // the store.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_not_all_fields_filled)));
        assertFalse(new File(store, "sent/2001.xml").exists());

        sign(detail, "Maja Juhl", true);
        // Trimmed so that surrounding whitespace in the stored text cannot break the match with
        // the XML element below.
        String signature2001 = userJob(2001, "signaturestring").trim();
        String signature2003 = userJob(2003, "signaturestring").trim();
        finish(detail);
        // Sending runs in the background, so the main looper is idled until the detail activity is
        // finishing, for at most ten seconds.
        StandInServer.await(detail::isFinishing);

        String xml2001 = read(new File(store, "sent/2001.xml"));
        String xml2003 = read(new File(store, "sent/2003.xml"));
        assertTrue(xml2001.contains("<recieverName>Maja Juhl</recieverName>"));
        assertTrue(xml2001.contains("<recieverSignature>" + signature2001 + "</recieverSignature>"));
        assertTrue(xml2003.contains("<recieverName>Ole Friis</recieverName>"));
        assertTrue(xml2003.contains("<recieverSignature>" + signature2003 + "</recieverSignature>"));
        assertFalse(new File(store, "sent/2004.xml").exists());
        // Each sent job must be gone from both the job and user-job tables and no longer count as
        // ready.
        for (int sent : new int[] {2001, 2003}) {
            assertEquals(0, count(TLSContentProvider.CONTENT_URI_JOB, sent));
            assertEquals(0, count(TLSContentProvider.CONTENT_URI_USERJOB, sent));
            assertFalse(JobListFragment.jobIsReady(sent));
        }
        // The job outside the chain keeps its row and its ready state.
        assertEquals(1, count(TLSContentProvider.CONTENT_URI_JOB, 2004));
        assertTrue(JobListFragment.jobIsReady(2004));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Returns the first matching row's signature blob, or null when the job has no user-job row.
     */
    private byte[] userJobBlob(int jobId) {
        try (Cursor c = app.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB,
                new String[] {"signature"}, "job_id = ?", new String[] {"" + jobId}, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /**
     * Returns the number of rows whose job_id matches; zero means the job was removed.
     */
    private int count(android.net.Uri uri, int jobId) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {"job_id"}, "job_id = ?",
                new String[] {"" + jobId}, null)) {
            return c.getCount();
        }
    }
}
