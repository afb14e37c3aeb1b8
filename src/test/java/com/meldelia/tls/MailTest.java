/*
 * Robolectric tests for the Mail button on the detail of job 1, which setUp opens after logging
 * in. makeReady fills the Info tab's required fields through views and collect and presses ready;
 * the send test also signs the job, chooses yes in the mail fragment, confirms the dialog and then
 * waits for the chooser intent. The expected result is a PDF file named after the job id in
 * external storage, sent by ACTION_SEND_MULTIPLE together with the job's photos from TLSImages.
 * Before that point, Mail answers an unready job, and then a ready but unsigned one, with
 * different toasts.
 */
package com.meldelia.tls;

import static com.meldelia.tls.AppFixture.field;
import static com.meldelia.tls.AppFixture.pickTime;
import static com.meldelia.tls.AppFixture.pressReady;
import static com.meldelia.tls.AppFixture.sign;
import static com.meldelia.tls.AppFixture.tab;
import static com.meldelia.tls.AppFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Mail button's choice, and the PDF and send intent of a ready, signed job. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    private JobDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        AppFixture.logIn("jens");
        detail = AppFixture.openJob(AppFixture.openJobList(), 1);
    }

    @Test
    public void readySignedJobSendsItsPdfAndItsPhotos() throws Exception {
        File images = new File(Environment.getExternalStorageDirectory(), "TLSImages");
        // A subdirectory inside TLSImages must be skipped: only the one photo file appears among
        // the attachments.
        new File(images, "sub").mkdirs();
        Files.write(new File(images, "1_01122024120000.jpg").toPath(), new byte[] {1});
        // This photo's name starts with "12_", which shares the leading digit with job 1, yet it
        // is not attached; only "1_..." is.
        Files.write(new File(images, "12_02022024080000.jpg").toPath(), new byte[] {2});
        makeReady();
        sign(detail, "Lone Birk", true);

        tab(detail, R.id.btnMail);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mail_holder).getVisibility());
        View mail = detail.getSupportFragmentManager().findFragmentByTag("MailfragmentContainer").getView();
        tap(mail.findViewById(R.id.radio_mail_yes));
        // The yes choice is kept per job in the default shared preferences under a key holding the
        // job id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(detail).getBoolean("mail_radio_state_1_yes", false));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "1.pdf").toPath());
        // Every PDF file starts with the ASCII bytes "%PDF", so this checks that a real PDF was
        // written.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The photos come first and the PDF last, each given as a content URI of the app's file
        // provider under external_files.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.meldelia.tls.provider/external_files/TLSImages/1_01122024120000.jpg"),
                Uri.parse("content://com.meldelia.tls.provider/external_files/1.pdf")), streams);
    }

    @Test
    public void unreadyOrUnsignedJobGetsTheMatchingToast() throws Exception {
        // Readiness is checked before the signature: an unready job gets the not-ready toast, and
        // only after makeReady does the missing signature toast appear.
        tab(detail, R.id.btnMail);
        assertEquals(detail.getString(R.string.error_not_ready_pdf), ShadowToast.getTextOfLatestToast());

        makeReady();
        tab(detail, R.id.btnMail);
        assertEquals(detail.getString(R.string.pdf_send_email_error_sign_missing), ShadowToast.getTextOfLatestToast());
    }

    /** Fills the Info tab's required fields and presses the Ready tab's ready button. */
    private void makeReady() {
        tab(detail, R.id.btnInfo);
        // Indices follow layout order; steps (3) and men (5) are left empty, so readiness does not
        // need them.
        List<EditText> fields = views(EditText.class); // model, serial, colli, steps, weight, men
        fields.get(0).setText("LJ-410");
        fields.get(1).setText("SN0001X");
        fields.get(2).setText("2");
        fields.get(4).setText("24");
        // The same lookup by the text "00:00" serves both times, because picking 08:00 changes the
        // arrival field's text and leaves departure as the field still showing 00:00.
        pickTime(field(detail, TextView.class, "00:00"), 8, 0); // arrival
        pickTime(field(detail, TextView.class, "00:00"), 9, 30); // departure
        pressReady(detail);
        assertTrue(JobListFragment.jobIsReady(1));
    }

    private <T extends View> List<T> views(Class<T> type) {
        // Gathers every view of the given type under detailView, depth first in child order, so
        // list indices match layout order.
        List<T> found = new ArrayList<>();
        collect(detail.findViewById(R.id.detailView), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, which
        // have no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
