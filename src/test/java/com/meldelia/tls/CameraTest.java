/*
 * Drives a job screen's photo flow under Robolectric: the capture intent, the upload service, the
 * grid and big picture, the delete dialog and the delete service. setUp calls AppFixture.logIn,
 * creates the TLSImages folder and opens the job list that each test starts from. writePhoto plays
 * the camera app by writing a small JPEG into that folder. The activity only queues service
 * intents; run checks which service each intent names and handles it on the test thread, and the
 * file under StandInServer's directory is then checked.
 */
package com.meldelia.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;

import com.meldelia.tls.detailcomponents.CameraComponent;
import com.meldelia.tls.rest.DeletePictureDropbox;
import com.meldelia.tls.rest.UploadToDropboxService;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Photos taken through the camera intent, sent to the picture store, listed per job, deleted. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * The capture URI, the upload path and the deletion all point into this folder.
     */
    private File images;
    private JobListActivity list;

    @Before
    public void setUp() throws Exception {
        AppFixture.logIn("jens");
        images = new File(Environment.getExternalStorageDirectory(), "TLSImages");
        // Created here so writePhoto also works in a test that never takes a photo.
        images.mkdirs();
        list = AppFixture.openJobList();
    }

    @Test
    public void photoIsTakenUploadedShownBigAndDeleted() throws Exception {
        File store = StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's package manager resolves no intent unless told to, so an activity is
        // registered for ACTION_IMAGE_CAPTURE before the camera button is tapped.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        AppFixture.tapJob(list, 1);
        ActivityController<JobDetailActivity> screen = Robolectric.buildActivity(JobDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        JobDetailActivity detail = screen.get();
        View camera = openCamera(detail);

        camera.findViewById(R.id.camera_component_button).performClick();
        Intent capture = shadowOf(detail).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.meldelia.tls.provider", output.getAuthority());
        String name = output.getLastPathSegment();
        // The name is the job id, an underscore and fourteen digits, so for job 1 it starts with
        // "1_".
        assertTrue(name, name.matches("1_\\d{14}\\.jpg"));
        // The URI's path names the same file inside TLSImages, which is where writePhoto then
        // writes.
        assertEquals("/external_files/TLSImages/" + name, output.getPath());

        // The camera app writes the photo into the uri's file while the job screen waits behind it.
        screen.pause().stop();
        byte[] jpeg = writePhoto(name);
        // The result carries no data, so the app has to rely on the output URI it chose itself.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        screen.restart().resume();
        // Idling the main looper runs the work posted while resuming before the started service is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent upload = shadowOf(detail).getNextStartedService();
        assertEquals(name, upload.getStringExtra("upload_service_filename"));
        assertEquals(new File(images, name).getAbsolutePath(), upload.getStringExtra("upload_service_filepath"));
        // run both asserts the target class and performs the upload synchronously.
        run(UploadToDropboxService.class, upload);
        File stored = new File(store, "dropbox/TLSImages/" + name);
        // Byte-for-byte equality with what writePhoto returned shows the file was sent unchanged.
        assertArrayEquals(jpeg, Files.readAllBytes(stored.toPath()));

        GridView grid = camera.findViewById(R.id.camera_component_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // Tapping item 0 swaps the grid for the big picture view.
        grid.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_component_big_pic).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        // A one-element array lets the anonymous observer write into it; the -1 stays if the
        // observer is never called.
        int[] countWhenTold = {-1};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                countWhenTold[0] = grid.getAdapter().getCount();
            }
        });
        // The delete button comes from a freshly built cell for position 0, built with a null
        // convertView.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.camera_gridview_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is a DialogFragment, found by tag once idle has let its transaction
        // commit.
        DialogFragment ask = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("delete_pic_dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(images, name).exists());
        assertEquals(0, countWhenTold[0]); // the grid is told once the photo has left its list
        // getNextStartedService consumes intents in order, so the upload intent taken above no
        // longer stands before the delete intent.
        Intent delete = shadowOf(detail).getNextStartedService();
        assertEquals(name, delete.getStringExtra("intent_delete_picture_at_dropbox"));
        run(DeletePictureDropbox.class, delete);
        assertFalse(stored.exists());

        // A cancelled capture leaves the empty file it was given, and nothing is uploaded.
        camera.findViewById(R.id.camera_component_button).performClick();
        shadowOf(detail).receiveResult(capture, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is empty after the delete intent was taken, so a null here means the cancel
        // started nothing.
        assertNull(shadowOf(detail).getNextStartedService());
    }

    @Test
    public void gridShowsOnlyThePhotosOfTheOpenJob() throws Exception {
        // Job 1 must not list job 12's photo, nor job 12 list job 1's photo whose time holds "12".
        writePhoto("1_01122024120000.jpg");
        writePhoto("12_02022024080000.jpg");

        GridView grid = openCamera(AppFixture.openJob(list, 1)).findViewById(R.id.camera_component_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // getItem returns the bare file name, and the prefix "1_" keeps "12_" names out of job 1's
        // list.
        assertEquals("1_01122024120000.jpg", grid.getAdapter().getItem(0));

        grid = openCamera(AppFixture.openJob(list, 12)).findViewById(R.id.camera_component_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("12_02022024080000.jpg", grid.getAdapter().getItem(0));
    }

    /** Taps the camera button and returns the view of the CameraComponent it starts. */
    private static View openCamera(JobDetailActivity detail) {
        AppFixture.tab(detail, R.id.btnCamera);
        // The cast throws if tapping btnCamera put a different fragment under the
        // "fragmentContainer" tag.
        return ((CameraComponent) detail.getSupportFragmentManager().findFragmentByTag("fragmentContainer")).getView();
    }

    private byte[] writePhoto(String name) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed as JPEG at quality 90 gives real JPEG bytes. The same bytes are
        // returned so the upload can be compared against them.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(new File(images, name).toPath(), jpeg.toByteArray());
        return jpeg.toByteArray();
    }

    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        // Fails before any work is done if the activity started a different service than the one
        // being run.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // create followed by handleIntent runs the service's work on the test thread, so its
        // effect can be checked on the next line.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }
}
