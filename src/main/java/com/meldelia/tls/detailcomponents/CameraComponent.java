/*
 * Lets the user photograph the current job and browse that job's saved photos in a grid. A button
 * click goes through CameraComponentPermissionsDispatcher, which calls startCamera only once the
 * camera and storage permissions are held. startCamera has createImageFile name an empty file
 * under TLSImages, creates it, and hands its content URI to the camera app. When the camera
 * returns OK, onActivityResult passes the name and path kept in fields to UploadToDropboxService.
 * onResume rebuilds the grid from getListFiles on every resume, and tapping a cell swaps the grid
 * for a full-size view until that view is tapped.
 */
package com.meldelia.tls.detailcomponents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.meldelia.tls.R;
import com.meldelia.tls.adapter.CameraOfflineAdapter;
import com.meldelia.tls.rest.UploadToDropboxService;
import com.meldelia.tls.utill.AlertDialogHelper;
import com.meldelia.tls.utill.SPHelper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@SuppressLint("SimpleDateFormat")
@RuntimePermissions
public class CameraComponent extends Fragment {
	

	/**
	 * Views looked up in onCreateView; the grid and the big picture take turns being visible,
	 * never both at once after a tap.
	 */
	private GridView camera_component_gridview;
	private Button camera_component_button;
	private ImageView camera_component_big_pic;
	/**
	 * Default shared preferences, set in onActivityCreated before the button listener is attached;
	 * createImageFile reads the job id from it, so it must be set before any capture starts.
	 */
	private SharedPreferences preferences;

	/**
	 * Path and name of the most recent photo file, written by createImageFile and read by
	 * onActivityResult; each new capture overwrites both.
	 */
	private String pathToPicture;
	private String imageFileName;
	/**
	 * Matches startActivityForResult to onActivityResult; permission results arrive through a
	 * separate callback, so sharing the value 1 with the dispatcher's request code causes no
	 * clash.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	private File image;
	/**
	 * Kept as a field so the grid's item click listener can look up the tapped file name.
	 */
	private ListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.camera_component, container, false);
		
		camera_component_gridview = (GridView) view.findViewById(R.id.camera_component_gridview);
		camera_component_button = (Button) view.findViewById(R.id.camera_component_button);
		camera_component_big_pic = (ImageView) view.findViewById(R.id.camera_component_big_pic);
    	
		return view;
	}

	/**
	 * Goes through the dispatcher rather than calling startCamera directly, so the camera opens
	 * only after all three permissions are granted.
	 */
	private void initCamera() {
		CameraComponentPermissionsDispatcher.startCameraWithCheck(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The upload starts only for a taken photo, not for a cancelled capture's empty file. It
		// uses the name and path last set by createImageFile.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(getActivity(), UploadToDropboxService.class);
			// The service receives the photo through these two extras, file name and absolute
			// path.
			intent.putExtra("upload_service_filename",	imageFileName);
			intent.putExtra("upload_service_filepath",	pathToPicture);
			getActivity().startService(intent);
			
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		camera_component_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initCamera();
			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,	@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Lets the dispatcher turn the user's answer into startCamera or showDeniedForCamera.
		CameraComponentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
	


	@NeedsPermission({ "android.permission.CAMERA","android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE" })
	void startCamera() {
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// resolveActivity returns null when no installed app handles image capture; then nothing
		// happens and no file is created.
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

			File photoFile = null;

			try {
				// The empty file is made before capture so the camera app has a target to write
				// into; mkdirs creates TLSImages on first use.
				photoFile = createImageFile();
				photoFile.getParentFile().mkdirs();
				photoFile.createNewFile();

			} catch (IOException ex) {
				ex.printStackTrace();
			}
			if (photoFile != null) {

				// The camera app gets a content URI from FileProvider instead of a raw file path;
				// the authority is the package name plus ".provider" and must match the app's
				// declared provider.
				Uri photoURI = FileProvider.getUriForFile(getActivity(),
						getActivity().getPackageName() + ".provider", photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Called on the fragment, not the activity, so the result comes back to this
				// fragment's onActivityResult.
				startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	@OnShowRationale({ "android.permission.CAMERA","android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE" })
	void showRationaleForCamera(PermissionRequest request) {
		// The dialog gets the request so its buttons can call proceed or cancel.
		new AlertDialogHelper(getActivity()).showRationaleDialog(getString(R.string.grant_camera_permission), request);
	}

	@OnPermissionDenied({ "android.permission.CAMERA","android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE" })
	void showDeniedForCamera() {
		Toast.makeText(getActivity(), R.string.permission_denied,	Toast.LENGTH_SHORT).show();
	}

	private File createImageFile() throws IOException {

		// The pattern gives 14 digits, so names look like "<jobId>_" plus 14 digits plus ".jpg";
		// without a stored jobId the name starts with "_".
		String id = preferences.getString("jobId", "");
		DateFormat df = new SimpleDateFormat("ddMMyyyyHHmmss");

		String date = df.format(Calendar.getInstance().getTime());
		imageFileName = id + "_" + date + ".jpg";
		// Same folder that getListFiles and the grid's click handler read from.
		String storageDir = Environment.getExternalStorageDirectory() + "/TLSImages";

		image = new File(storageDir, imageFileName);
		pathToPicture = image.getAbsolutePath();
		return image;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Rebuilt on each resume, so a photo taken in the camera app appears when the fragment
			// comes back.
			ArrayList<String> images = getListFiles();

			adapter = new CameraOfflineAdapter(getActivity(), images);
			camera_component_gridview.setAdapter(adapter);

			camera_component_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getListFiles yields bare file names, so the full path is rebuilt from the
					// TLSImages folder below.
					String picUrl = adapter.getItem(position).toString();

					// A tap acts only while the grid is showing; the big picture's own click
					// listener swaps back.
					if (camera_component_big_pic.getVisibility() == View.GONE) {

						camera_component_big_pic.setVisibility(View.VISIBLE);
						camera_component_gridview.setVisibility(View.GONE);

						String storageDir = Environment.getExternalStorageDirectory() + "/TLSImages";

						// decodeFile loads the full-size bitmap and returns null if the file can't
						// be decoded, which leaves the view blank.
						camera_component_big_pic.setImageBitmap(BitmapFactory.decodeFile(storageDir + "/" + picUrl));
						camera_component_big_pic.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (camera_component_big_pic.getVisibility() == View.VISIBLE) {
									camera_component_big_pic.setVisibility(View.GONE);
									camera_component_gridview.setVisibility(View.VISIBLE);
								}

							}
						});

					}

				}
			});

		} catch (NullPointerException n) {
			n.printStackTrace();
		}

		
	}

	/**
	 * Returns only names of non-empty .jpg files in TLSImages whose name starts with "<jobId>_". The
	 * empty files created before a cancelled capture are skipped. If the folder is missing,
	 * listFiles returns null and the result is an empty list.
	 */
	private ArrayList<String> getListFiles() {
		// Read through SPHelper, while createImageFile reads default preferences; the prefix match
		// only finds this job's photos if both return the same id.
		String id = new SPHelper(getActivity()).loadText("jobId");

		File parentDire = new File(Environment.getExternalStorageDirectory() + "/TLSImages");

		ArrayList<String> inFiles = new ArrayList<String>();

		try {
			File[] files = parentDire.listFiles();

			for (File file : files) {
				// The "<jobId>_" prefix that createImageFile gives, so job "4" does not match job "42".
				if (file.getName().endsWith(".jpg") && file.getName().startsWith(id + "_") && file.length() > 0) {
					inFiles.add(file.getName());
				}
			}

		} catch (NullPointerException n) {
			n.printStackTrace();
		}

		return inFiles;
	}

}
