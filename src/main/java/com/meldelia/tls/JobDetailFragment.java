/*
 * Shows one job in a fragment with a row of tab buttons and swipe navigation. Each tab rebuilds
 * the shared detailView, either directly as key-value rows or through a DetailComponent, and the
 * shown tab index (0–5) is kept in AppHelper's currentDetailView so onFling can step from it.
 * onCreateView loads the job from the content provider into jobData; everything later reads that
 * object. Finishing gathers the grouped ready jobs, merges each into a SendData, validates it,
 * renders XML and posts it through TLSRESTService; onRESTResult deletes each sent job locally and
 * sends the next until the queue is empty. Mailing builds a PDF in a background task, then opens
 * an email chooser with the PDF and, if chosen, the job's images.
 */
package com.meldelia.tls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;
import com.meldelia.tls.detailcomponents.DetailComponent;
import com.meldelia.tls.detailcomponents.InfoDetailComponent;
import com.meldelia.tls.detailcomponents.JobData;
import com.meldelia.tls.detailcomponents.PropertiesDetailComponent;
import com.meldelia.tls.detailcomponents.ReadyDetailComponent;
import com.meldelia.tls.detailcomponents.ReadyListDetailComponent;
import com.meldelia.tls.detailcomponents.SendData;
import com.meldelia.tls.detailcomponents.SignatureDetailComponent;
import com.meldelia.tls.rest.CallbackActivity;
import com.meldelia.tls.rest.TLSRESTService;
import com.meldelia.tls.utill.BuildPDF;
import com.meldelia.tls.utill.RessourceHelper;
import com.meldelia.tls.utill.SPHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A fragment representing a single Job detail screen.
 * This fragment is contained in either a {@link JobListActivity}
 * or a {@link JobDetailActivity}.
 */
public class JobDetailFragment extends Fragment implements GestureDetector.OnGestureListener, CallbackActivity {
	/**
	 * The job loaded by fillData. It stays null when the URI yields no row, and onCreateView then
	 * skips all view setup; nearly every other method dereferences it, so they run only after a
	 * successful load.
	 */
	private JobData jobData;

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	/**
	 * Progress dialog first created by fillData and then reused across the whole send chain:
	 * doSendData only opens a new one when this one is no longer showing, and the chain's end or
	 * failure dismisses it.
	 */
	private ProgressDialog dialog;

	/**
	 * The container that every tab builder clears and refills. The camera and mail holders beside
	 * it are hidden on each reset and shown only by their own buttons. All three are assigned only
	 * in onCreateView and only when a job was loaded.
	 */
	LinearLayout detailView = null;
	LinearLayout camera_fragment_holder = null;
	LinearLayout mail_holder = null;
	/**
	 * Label with the number of ready jobs, refreshed by updateReadyCount.
	 */
	TextView twReadyCount;

	/**
	 * Created in onCreate with this fragment as listener and handed to the host activity; only its
	 * onFling callback does anything.
	 */
	private GestureDetector swipeDetector;

	/**
	 * Component behind the currently built tab, forwarded onResume. buildJobView does not replace
	 * it, so on the job tab it still refers to the last component built.
	 */
	DetailComponent dc = null;

	private RessourceHelper resHelper;

	// Buttons
	Button btnJob;
	Button btnInfo;
	Button btnDetail;
	Button btnReady;
	Button btnReadylist;
	Button btnSignature;
	Button btnFinish;
	Button btnCamera;
	Button btnMail;

	/**
	 * Queue of jobs still to be sent in the finish chain; finishJob fills it and takes the first
	 * entry, onRESTResult takes the next after each success. jobIdToDelete holds the id of the job
	 * whose send is in flight, so the reply handler knows which rows to delete.
	 */
	List<SendData> dataForReadyJobs = null;
	String jobIdToDelete;

	/**
	 * Item names rebuilt by every buildProductItems call in the same order as the values list that
	 * call returns, so index i of both refers to the same product item.
	 */
	private ArrayList<String> itemNameList;
	private SharedPreferences preferences;

	/**
	 * Loads the single job row at uri while an indeterminate progress dialog is shown, copying
	 * each column by name into a new JobData, then stores the job id as text under "jobId" in the
	 * default preferences. When the cursor is null or has no row, jobData keeps its previous
	 * value.
	 */
	private void fillData(Uri uri) {
		String progressBarMessage = resHelper.get(R.string.retrieving_data);
		dialog = ProgressDialog.show(getActivity(), "", progressBarMessage, true);
		// The index comments only document the list; every value below is read by column name with
		// getColumnIndexOrThrow, so the order is free but a missing column throws
		// IllegalArgumentException.
		String[] projection = {
				"_id", // 0
				"job_id", // 1
				"jk", // 2
				"time", // 3
				"postal_code", // 4
				"town", // 5
				"type", // 6
				"name", // 7
				"address", // 8
				"contact", // 9
				"phone", // 10
				"installtype", // 11
				"state", // 12
				"colli", // 13
				"productmodel", // 14
				"productserial", // 15
				"producttype", // 16
				"productweight", // 17
				"workercount", // 18
				"note" // 19
		};

		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				jobData = new JobData();
				jobData.jobId = cursor.getInt(cursor.getColumnIndexOrThrow("job_id"));
				jobData.jk = cursor.getString(cursor.getColumnIndexOrThrow("jk"));
				// The time column holds epoch milliseconds; getSendDataForReadyJobs turns the Date
				// back into the same number with getTime for grouping.
				long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
				jobData.time = new Date(time);
				jobData.postalCode = cursor.getString(cursor.getColumnIndexOrThrow("postal_code"));
				jobData.town = cursor.getString(cursor.getColumnIndexOrThrow("town"));
				jobData.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
				jobData.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				jobData.address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				jobData.contact = cursor.getString(cursor.getColumnIndexOrThrow("contact"));
				jobData.phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
				// JobData.productId is filled from the producttype column.
				jobData.productId = cursor.getString(cursor.getColumnIndexOrThrow("producttype"));
				jobData.productSerial = cursor.getString(cursor.getColumnIndexOrThrow("productserial"));
				jobData.productModel = cursor.getString(cursor.getColumnIndexOrThrow("productmodel"));
				jobData.productWeight = cursor.getString(cursor.getColumnIndexOrThrow("productweight"));
				jobData.colli = cursor.getInt(cursor.getColumnIndexOrThrow("colli"));
				jobData.workerCount = cursor.getInt(cursor.getColumnIndexOrThrow("workercount"));
				jobData.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
			}

			cursor.close();
		}

		// The stored id is what getListFiles matches image names against, and buildMail reads a
		// "jobId" text back through SPHelper to build its keys.
		if (jobData != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("jobId", jobData.jobId + "");
			editor.apply();
		}

		// The query runs on the calling thread, so the dialog is shown and dismissed within this
		// one call.
		dialog.dismiss();
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public JobDetailFragment() {
	}

	/**
	 * Besides the helpers, registers the swipe detector with the host. JobListActivity.mTwoPane
	 * decides which host class is tried first; a ClassCastException falls back to the other class,
	 * and a host of any third type makes the fallback cast throw too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		resHelper = new RessourceHelper(getActivity());
		swipeDetector = new GestureDetector(getActivity(), this);
		if (JobListActivity.mTwoPane) {
			try {
				((JobListActivity) getActivity()).setSwipeDetector(swipeDetector);
			} catch (ClassCastException e) {
				((JobDetailActivity) getActivity()).setSwipeDetector(swipeDetector);
			}
		}
		else {
			try {
				((JobDetailActivity) getActivity()).setSwipeDetector(swipeDetector);
			} catch (ClassCastException e) {
				((JobListActivity) getActivity()).setSwipeDetector(swipeDetector);
			}
		}
	}

	/**
	 * Formats as "address\npostalCode town"; used for the job tab's address row and the PDF.
	 */
	private String buildAddress() {
		return jobData.address + "\n" + jobData.postalCode + " " + jobData.town;
	}

	/**
	 * Appends one horizontal row to detailView: an icon picked by the key resource, the key's text
	 * as a title of fixed 300 px width, and the value with layout weight 1 taking the rest of the
	 * width. Paddings are raw pixels. When clickable, tapping the value opens an ACTION_VIEW
	 * intent with a geo: query.
	 */
	private void buildKVP(int key, final String value, boolean clickable) {
		LinearLayout kvp = new LinearLayout(getActivity());
		kvp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		kvp.setPadding(16, 8, 16, 8);
		kvp.setOrientation(LinearLayout.HORIZONTAL);

		ImageView iw = new ImageView(getActivity());
		iw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		iw.setPadding(16, 0, 34, 16);
		// Only four keys get an image; the others still get the ImageView with its padding but no
		// background.
		switch (key) {
		case R.string.jobdetail_jobid:
			iw.setBackgroundResource(R.drawable.job_icon);
			break;
		case R.string.jobdetail_name:
			iw.setBackgroundResource(R.drawable.man_icon_small);
			break;
		case R.string.jobdetail_contact:
			iw.setBackgroundResource(R.drawable.phone_icon);
			break;
		case R.string.jobdetail_note:
			iw.setBackgroundResource(R.drawable.note_icon);
			break;
		default:
			break;
		}

		kvp.addView(iw);

		TextView title = new TextView(getActivity());
		title.setTextAppearance(getActivity(), R.style.DetailHeader);
		title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		title.setWidth(300);
		title.setText(key);
		title.setPadding(50, 0, 16, 16);
		kvp.addView(title);

		TextView val = new TextView(getActivity());
		val.setTextAppearance(getActivity(), R.style.DetailValue);
		val.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		val.setText(value);
		val.setPadding(16, 0, 16, 16);
		if (clickable) {
			val.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The raw value, including the newline buildAddress puts between street and
					// town, becomes the q parameter of the geo: URI.
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + value)));
				}
			});
		}
		kvp.addView(val);

		detailView.addView(kvp);
	}

	/**
	 * Puts every tab button back to its unselected background; each builder calls this and then
	 * marks its own button, so exactly one tab looks pressed. The four text tabs use a colour, the
	 * icon tabs their normal drawable.
	 */
	private void resetButtons() {
		btnJob.setBackgroundResource(R.color.tabs_background);
		btnInfo.setBackgroundResource(R.color.tabs_background);
		btnDetail.setBackgroundResource(R.color.tabs_background);
		btnReady.setBackgroundResource(R.color.tabs_background);
		btnReadylist.setBackgroundResource(R.drawable.button_list);
		btnSignature.setBackgroundResource(R.drawable.button_sign);
		btnFinish.setBackgroundResource(R.drawable.button_exit);
		btnCamera.setBackgroundResource(R.drawable.camera);
		btnMail.setBackgroundResource(R.drawable.mail);
	}

	/**
	 * The null check covers calls before onCreateView has found the views; once detailView is set,
	 * the two holders are set too.
	 */
	private void resetDetailView() {
		if (detailView != null) {
			detailView.removeAllViewsInLayout();
			camera_fragment_holder.setVisibility(View.GONE);
			mail_holder.setVisibility(View.GONE);
		}
	}

	/**
	 * Tab 0 is built here directly from jobData instead of through a DetailComponent; only the
	 * address row is clickable.
	 */
	private void buildJobView() {
		AppHelper.getInstance().currentDetailView = 0;

		resetDetailView();
		resetButtons();
		btnJob.setBackgroundResource(R.drawable.button_pressed_light);

		buildKVP(R.string.jobdetail_jobid, "" + jobData.jobId, false);
		buildKVP(R.string.jobdetail_type, jobData.type, false);
		buildKVP(R.string.jobdetail_name, jobData.name, false);
		buildKVP(R.string.jobdetail_address, buildAddress(), true);
		buildKVP(R.string.jobdetail_contact, jobData.contact, false);
		buildKVP(R.string.jobdetail_phone, jobData.phone, false);
		// The note row is left out when the note is null or empty.
		if (!TextUtils.isEmpty(jobData.note))
			buildKVP(R.string.jobdetail_note, jobData.note, false);
	}

	/**
	 * Every component tab follows the same order: record its index, clear the container, reset and
	 * highlight buttons, then build a component given this fragment, the activity, the container
	 * and jobData. The indices match buildDetailView(int) and the 0–5 range onFling wraps around.
	 */
	private void buildInfoView() {
		AppHelper.getInstance().currentDetailView = 1;
		resetDetailView();
		resetButtons();
		btnInfo.setBackgroundResource(R.drawable.button_pressed_light);
		dc = new InfoDetailComponent(this, getActivity(), detailView, jobData);
		dc.build();
	}

	private void buildDetailView() {
		AppHelper.getInstance().currentDetailView = 2;
		resetDetailView();
		resetButtons();
		btnDetail.setBackgroundResource(R.drawable.button_pressed_light);
		dc = new PropertiesDetailComponent(this, getActivity(), detailView, jobData);
		dc.build();
	}

	private void buildReadyView() {
		AppHelper.getInstance().currentDetailView = 3;
		resetDetailView();
		resetButtons();
		btnReady.setBackgroundResource(R.drawable.button_pressed_light);
		dc = new ReadyDetailComponent(this, getActivity(), detailView, jobData);
		dc.build();
	}

	/**
	 * Tab 4 marks itself with a pressed drawable rather than the shared light background.
	 */
	private void buildReadylistView() {
		AppHelper.getInstance().currentDetailView = 4;
		resetDetailView();
		resetButtons();
		btnReadylist.setBackgroundResource(R.drawable.list_2_pressed);
		dc = new ReadyListDetailComponent(this, getActivity(), detailView, jobData);
		dc.build();
	}

	/**
	 * Name of the job's PDF, always jobId plus ".pdf"; sendMail looks for a file of that name in
	 * the external storage root.
	 */
	private String pdfName;

	/**
	 * Runs from CreatePDF.doInBackground. For a ready job it collects labelled values into
	 * parallel title and value arrays for the job, the product info and the ready state, and
	 * passes them with the product items, signature name and picture path to BuildPDF. A job that
	 * is not ready only gets a toast.
	 */
	private void buildMail() {

		if (JobListFragment.jobIsReady(jobData.jobId)) {

			SharedPreferences preferencesForPDFSending = PreferenceManager.getDefaultSharedPreferences(getActivity());

			String number = resHelper.get(R.string.pdf_nr);
			String type = resHelper.get(R.string.pdf_type);
			String name = resHelper.get(R.string.pdf_name);
			String address = resHelper.get(R.string.pdf_address);
			String contact = resHelper.get(R.string.pdf_contact);
			String phone = resHelper.get(R.string.pdf_phone);

			String jobValueTitle[] = { number, type, name, address, contact, phone };
			// Parallel to jobValueTitle: entry i of this array is the value printed under label i.
			String jobValueResult[] = { "" + jobData.jobId, jobData.type, jobData.name, buildAddress(), jobData.contact, jobData.phone };

			SPHelper store = new SPHelper(getActivity());

			// The preference keys below are built from this stored id rather than from
			// jobData.jobId.
			String jobID = store.loadText("jobId");

			String modelNumber = "";
			String serialNumber = "";

			String serialNumberPreference = jobID + "serial_sp";
			String serialNumberFromPreferences = store.loadText(serialNumberPreference);

			Log.d("serialNumber", serialNumberFromPreferences);
			Log.d("key", serialNumberPreference);

			// An empty stored text means nothing was entered for this job, so the value from the
			// job row is used. Example: with stored id "42" and nothing under "42serial_sp", the
			// serial comes from jobData.productSerial.
			if (serialNumberFromPreferences.equals("")){
				serialNumber = jobData.productSerial;
			} else {
				serialNumber = serialNumberFromPreferences;
			}

			String modelNumberPreference = jobID + "model_number_sp";
			String modelNumberFromPreferences = store.loadText(modelNumberPreference);
			Log.d ("modelNumberPref", modelNumberFromPreferences);

			if (modelNumberFromPreferences.equals("")) {
				modelNumber = jobData.productModel;
			} else {
				modelNumber = modelNumberFromPreferences;
			}

			String model = resHelper.get(R.string.joblist_header_model);
			String serial = resHelper.get(R.string.joblist_header_serial);

			String infoValueTitle[] = {model, serial};
			String infoValueResult[] = {modelNumber, serialNumber};

            String statusFromPreferences = preferences.getString("readyType", "");
            // The ready note is stored under the bare job id as key, the state under the shared
            // "readyType" key.
            String noteFromPreferences = preferences.getString(jobID, "");

            String state = resHelper.get(R.string.jobready_state);
            String note = resHelper.get(R.string.jobready_note);

            String readyValueTitle[] = {state, note};
            String readyValueResult[] = {statusFromPreferences, noteFromPreferences};

            String signatureName = preferences.getString("signaturName", "");
			// Picture path is the external storage root plus the stored "pictureName".
			String camPath = Environment.getExternalStorageDirectory() + "/" + preferences.getString("pictureName", "");

			String simpleJobInfo = resHelper.get(R.string.jobdetail_btn_info);
			String simpleJobProperties = resHelper.get(R.string.jobproperties_producttype);

			String jobDetailsText = "Job data\n" + number + jobData.jobId + "\n" + type + jobData.type +
					"\n" + name + jobData.name + "\n" + address + jobData.address + "\n" + contact + jobData.contact +
					"\n" + phone + jobData.phone + "\n\n";

			String infoDetailsText = simpleJobInfo  + "\n" + model + jobData.productModel + "\n" + serial + serialNumber + "\n\n";

			String propertyDetailsText = simpleJobProperties + "\n" + getPropertyItems() + "\n";

			String readyDetailsText = resHelper.get(R.string.jobdetail_btn_ready) + "\n" + getReadyDetailsInfo() + "\n\n";

			String signatureDetailsText = resHelper.get(R.string.jobdetail_btn_signature) + "\nNavn: " + jobData.contact + "\n\n";

			// Java evaluates arguments left to right, so the itemNameList passed to BuildPDF is
			// the one left by the getPropertyItems call above; the buildProductItems call after it
			// then builds its own new name list for the same productId.
			String productId = preferencesForPDFSending.getString("propertyType", "");
			pdfName = jobData.jobId + ".pdf";

			new BuildPDF(getActivity(), pdfName, jobValueTitle, jobValueResult, infoValueTitle, infoValueResult,
                    readyValueTitle, readyValueResult, itemNameList, buildProductItems(productId),
					signatureName, camPath).build();
		}else {
			String readyFirst = resHelper.get(R.string.error_not_ready_pdf);
			Toast.makeText(getActivity(), readyFirst, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds a text block: a header with the stored "propertyData", then one "name: value" line
	 * per product item of the stored "propertyType". A null value prints as "null".
	 */
	private String getPropertyItems() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String productId = preferences.getString("propertyType", "");
		String productType = preferences.getString("propertyData", "");

		StringBuilder sb = new StringBuilder();
		sb.append(resHelper.get(R.string.jobproperties_producttype) + " " + productType + "\n");

		// buildProductItems runs again for the loop test and for the value on every pass, each
		// time rebuilding itemNameList in the same order, so name i and value i keep matching.
		for (int i = 0; i < buildProductItems(productId).size(); i++) {
			sb.append(itemNameList.get(i) + ": " + buildProductItems(productId).get(i));
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Returns "<state label> <readyType>\n<note label> <readyData>" from the default preferences,
	 * each empty when unset.
	 */
	private String getReadyDetailsInfo() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String stateFromPreferences = preferences.getString("readyType", "");
		String noteFromPreferences = preferences.getString("readyData", "");

		String state = resHelper.get(R.string.jobready_state) + " ";
		String note = resHelper.get(R.string.jobready_note) + " ";

		return state + stateFromPreferences + "\n" + note + noteFromPreferences;
	}

	/**
	 * Collects files in TLSImages whose names start with the current job id from preferences and
	 * "_", as CameraComponent names them.
	 */
	private List<File> getListFiles() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String path = Environment.getExternalStorageDirectory() + "/TLSImages";
		File parentDir = new File(path);
		List<File> inFiles = new ArrayList<File>();
		// listFiles returns null when the folder does not exist or cannot be read; that case gives
		// an empty list.
		File[] files = parentDir.listFiles();
		if (files == null) {
			return inFiles;
		}
		for (File file : files) {
			// The underscore keeps job ids apart: for job 42, "42_1.jpg" matches but "420_1.jpg"
			// does not.
			if (!file.isDirectory() && file.getName().startsWith(preferences.getString("jobId", "") + "_")) {
				inFiles.add(file);
			}
		}
		return inFiles;
	}

	/**
	 * Attaches the job's images (when asked) and the PDF from external storage. On API 24 and up,
	 * content URIs from the app's ".provider" FileProvider are used instead of file URIs.
	 */
	private void sendMail(String subject, String message, boolean gotImages) {
		pdfName = jobData.jobId + ".pdf";

		File f = new File(Environment.getExternalStorageDirectory(), pdfName);

        Uri imgUri = null;
		Uri uri = null;

		ArrayList<Uri> uris = new ArrayList<>();

		// Each getListFiles call rescans the folder, so the loop bound and each element come from
		// fresh scans of the same directory.
		if (gotImages){
			getListFiles();
			for (int i = 0; i < getListFiles().size(); i++) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					imgUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", getListFiles().get(i));
				} else {
					imgUri = Uri.fromFile(getListFiles().get(i));
				}
				uris.add (imgUri);
				Log.d("uri EMAIL", imgUri + "");

			}
		}

		// The PDF is always attached, and always after any images.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", f);
		} else {
			uri = Uri.fromFile(f);
		}

        uris.add(uri);

		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "recipient@mail.example" });
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		// Only the last setType call counts, so the intent goes out typed "image/jpeg".
		sendIntent.setType("text/plain");
		sendIntent.setType("image/jpeg");
		startActivity(Intent.createChooser(sendIntent, "Send email"));
	}

	/**
	 * Returns the recorded value of each product item belonging to productId, in cursor order, and
	 * refills itemNameList in the same order; an item with no recorded value gives a null entry.
	 * The UserDataHelper calls run even for a null productId, which then yields null and leaves
	 * itemNameList empty.
	 */
	private ArrayList<String> buildProductItems(String productId) {
		ArrayList<String> result = null;
		ArrayList<String> productItemValueResultList = new ArrayList<>();
		itemNameList = new ArrayList<>();

		// Delete UserProductItems when the productId has changed
		UserDataHelper.deleteUserProductItemsIfProductIdChanged(getActivity(), "" + jobData.jobId, productId);

		// Update the productId field in UserJob table...
		ContentValues userJobValues = new ContentValues();
		userJobValues.put("producttype", productId);
		UserDataHelper.updateOrCreateUserJob(getActivity(), "" + jobData.jobId, userJobValues);

		if (productId != null) {
			// Fetch all productitem belonging to selected productId
			String[] projection = {
					"_id", // 0
					"product_id", // 1
					"productitem_id", // 2
					"name" // 3
			};
			String selection = "product_id = ?";
			String[] selectionArgs = { productId };

			Cursor cursor = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_PRODUCTITEM, projection, selection, selectionArgs, null);

			if (cursor != null) {
				// A fresh cursor sits before the first row, so moveToNext visits every row,
				// including the first.
				while (cursor.moveToNext()) {
					String itemId = cursor.getString(cursor.getColumnIndexOrThrow("productitem_id"));
					String itemName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					productItemValueResultList.add(getProductItemValue(itemId));
					itemNameList.add(itemName);
				}

				cursor.close();
			}
			result = productItemValueResultList;
		}

		return result;
	}

	/**
	 * In the user product item table, the "ready" column holds the product item id and "arrive"
	 * holds its entered value; this returns the value of the first matching row for the current
	 * job, or null when there is none.
	 */
	private String getProductItemValue(String itemId) {

		String result = null;

		String[] projection = {
				"_id", // 0
				"job_id", // 1
				"ready", // 2
				"arrive" // 3
		};
		String selection = "job_id = ? AND ready = ?";
		String[] selectionArgs = { jobData.jobId + "", itemId };

		Cursor cursor = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, projection, selection, selectionArgs, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getString(cursor.getColumnIndexOrThrow("arrive"));
		}
		if (cursor != null)
			cursor.close();

		return result;
	}

	private Bitmap getSignature() {
		String[] projection = { "_id", // 0
				"job_id", // 1
				"signature" // 2
		};
		String selection = "job_id = ?";
		String[] selectionArgs = { jobData.jobId + "" };

		Cursor cursor = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, projection, selection, selectionArgs, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					byte[] signatureByte = cursor.getBlob(cursor.getColumnIndexOrThrow("signature"));
					Bitmap bitmap = null;
					if (signatureByte != null && signatureByte.length > 0) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inDither = false;
						options.inPurgeable = true;
						bitmap = BitmapFactory.decodeByteArray(signatureByte, 0, signatureByte.length, options);
					}
					return bitmap;
				}
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Tab 5, the last one in swipe order.
	 */
	private void buildSignatureView() {
		AppHelper.getInstance().currentDetailView = 5;
		resetDetailView();
		resetButtons();
		btnSignature.setBackgroundResource(R.drawable.sign_pressed);
		dc = new SignatureDetailComponent(this, getActivity(), detailView, jobData);
		dc.build();
	}

	/**
	 * Lists the localized labels of the fields still missing before a job counts as ready, in this
	 * fixed order. Times, weight and colli also count as missing when they are "0"; serial and
	 * model only when null or empty. Example: serial "" and weight "0" give the serial label
	 * followed by the weight label.
	 */
	private List<String> validateReadyData(SendData data) {

		List<String> missingFields = new ArrayList<String>();

		if (data.machineSerial == null || data.machineSerial.length() == 0) {
			missingFields.add(getResources().getString(R.string.jobinfo_serial));
		}
		if (data.machineModel == null || data.machineModel.length() == 0) {
			missingFields.add(getResources().getString(R.string.jobinfo_model));
		}
		if (data.arrivalTime == null || data.arrivalTime.length() == 0 || data.arrivalTime.equalsIgnoreCase("0")) {
			missingFields.add(getResources().getString(R.string.jobinfo_timearrived));
		}
		if (data.departureTime == null || data.departureTime.length() == 0 || data.departureTime.equalsIgnoreCase("0")) {
			missingFields.add(getResources().getString(R.string.jobinfo_timedeparted));
		}
		if (data.machineWeight == null || data.machineWeight.length() == 0 || data.machineWeight.equalsIgnoreCase("0")) {
			missingFields.add(getResources().getString(R.string.jobinfo_weight));
		}
		if (data.machineColli == null || data.machineColli.length() == 0 || data.machineColli.equalsIgnoreCase("0")) {
			missingFields.add(getResources().getString(R.string.jobinfo_colli));
		}
		return missingFields;
	}

	/**
	 * Checks before sending: receiver name and signature are required here, while weight and colli
	 * are not checked. getSendDataData leaves times null for "00:00" or malformed input, so those
	 * cases land here as missing.
	 */
	private List<String> validateSendData(SendData data) {

		List<String> missingFields = new ArrayList<String>();

		if (data.recieverName == null || data.recieverName.length() == 0) {
			missingFields.add(getResources().getString(R.string.signature_name));
		}
		if (data.recieverSignature == null || data.recieverSignature.length() == 0) {
			missingFields.add("Underskrift");
		}
		if (data.machineSerial == null || data.machineSerial.length() == 0) {
			missingFields.add(getResources().getString(R.string.jobinfo_serial));
		}
		if (data.machineModel == null || data.machineModel.length() == 0) {
			missingFields.add(getResources().getString(R.string.jobinfo_model));
		}
		if (data.arrivalTime == null || data.arrivalTime.length() == 0 || data.arrivalTime.equalsIgnoreCase("0")) {
			missingFields.add(getResources().getString(R.string.jobinfo_timearrived));
		}
		if (data.departureTime == null || data.departureTime.length() == 0 || data.departureTime.equalsIgnoreCase("0")) {
			missingFields.add(getResources().getString(R.string.jobinfo_timedeparted));
		}
		return missingFields;
	}

	/**
	 * Asks UserDataHelper for the ready jobs grouped with this one by id, time in milliseconds and
	 * postal code, and builds a SendData for each in that order. If the selected job is not among
	 * them it is appended last, so the list always holds it.
	 */
	private List<SendData> getSendDataForReadyJobs() {
		List<Integer> readyJobIds = UserDataHelper.getGrupedReadyUserJobs(getActivity(), "" + jobData.jobId, jobData.time.getTime(), jobData.postalCode);
		List<SendData> res = new ArrayList<SendData>();
		boolean sentSelectedJob = false;
		for (Integer readyJobId : readyJobIds) {
			// The Integer is unboxed for the comparison, so ids compare by number rather than by
			// object identity.
			if (readyJobId == jobData.jobId) {
				sentSelectedJob = true;
			}
			res.add(getSendDataData(readyJobId));
		}

		if (!sentSelectedJob) {
			res.add(getSendDataData(jobData.jobId));
		}

		return res;
	}

	/**
	 * Merges three sources into one SendData: the UserJob row with what the user entered, the Job
	 * row as fallback for fields left empty, and the UserProductItem rows as the property map.
	 * Missing rows just leave the fields untouched.
	 */
	private SendData getSendDataData(int jobId) {
		SendData data = new SendData();
		data.jobId = "" + jobId;

		String[] projectionUJ = { "_id", "job_id", "arrive", "depart", "productserial",
				"productmodel", "colli", "stepcount", "productweight", "workercount",
				"installtype", "receivername", "state", "note", "producttype", "signaturestring" };
		String selectionUJ = "job_id = ?";
		String[] selectionArgsUJ = { jobId + "" };

		Cursor cursor = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, projectionUJ, selectionUJ, selectionArgsUJ, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			// Time conversion
			String tmpTime = cursor.getString(cursor.getColumnIndexOrThrow("arrive"));
			if (tmpTime != null && !tmpTime.equalsIgnoreCase("00:00")) {
				StringTokenizer st = new StringTokenizer(tmpTime, ":");
				if (st.countTokens() == 2) {

					// A non-numeric part makes Integer.valueOf throw NumberFormatException.
					int hour = Integer.valueOf(st.nextToken());
					int min = Integer.valueOf(st.nextToken());
					Calendar cal = new GregorianCalendar();
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, min);
					tmpTime = "" + cal.getTimeInMillis();
					data.arrivalTime = tmpTime;
				} else {
					data.arrivalTime = null;
				}
			} else {
				data.arrivalTime = null;
			}

			// Time conversion
			tmpTime = cursor.getString(cursor.getColumnIndexOrThrow("depart"));
			if (tmpTime != null && !tmpTime.equalsIgnoreCase("00:00")) {
				StringTokenizer st = new StringTokenizer(tmpTime, ":");
				if (st.countTokens() == 2) {

					int hour = Integer.valueOf(st.nextToken());
					int min = Integer.valueOf(st.nextToken());
					Calendar cal = new GregorianCalendar();
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, min);
					tmpTime = "" + cal.getTimeInMillis();
					data.departureTime = tmpTime;
				} else {
					data.departureTime = null;
				}
			} else {
				data.departureTime = null;
			}

			data.machineSerial = cursor.getString(cursor.getColumnIndexOrThrow("productserial"));
			data.machineModel = cursor.getString(cursor.getColumnIndexOrThrow("productmodel"));
			data.machineColli = cursor.getString(cursor.getColumnIndexOrThrow("colli"));
			data.stepCount = cursor.getString(cursor.getColumnIndexOrThrow("stepcount"));
			data.machineWeight = cursor.getString(cursor.getColumnIndexOrThrow("productweight"));
			data.installationType = cursor.getString(cursor.getColumnIndexOrThrow("installtype"));
			data.recieverName = cursor.getString(cursor.getColumnIndexOrThrow("receivername"));
			data.workerCount = cursor.getString(cursor.getColumnIndexOrThrow("workercount"));
			data.postponeCause = cursor.getString(cursor.getColumnIndexOrThrow("state"));
			data.readyNote = cursor.getString(cursor.getColumnIndexOrThrow("note"));
			data.machineType = cursor.getString(cursor.getColumnIndexOrThrow("producttype"));
			data.machineSerial = cursor.getString(cursor.getColumnIndexOrThrow("productserial"));
			data.recieverSignature = cursor.getString(cursor.getColumnIndexOrThrow("signaturestring"));

			// Trimming makes a signature of only whitespace count as empty in validateSendData.
			if (data.recieverSignature != null) {
				data.recieverSignature = data.recieverSignature.trim();
			}
		}

		if (cursor != null)
			cursor.close();

		String[] projectionTLS = { "_id", "job_id", "productserial", "productmodel", "colli", "productweight",
				"workercount", "installtype", "producttype", "machineuin", "contact" };
		String selectionTLS = "job_id = ?";
		String[] selectionArgsTLS = { jobId + "" };

		cursor = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_JOB, projectionTLS, selectionTLS, selectionArgsTLS, null);

		// For these fields the literal text "null" counts as empty as well, so it is replaced by
		// the job row's value.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (data.machineSerial == null || data.machineSerial.equalsIgnoreCase("null") || data.machineSerial.length() == 0) {
				data.machineSerial = cursor.getString(cursor.getColumnIndexOrThrow("productserial"));
			}
			if (data.machineModel == null || data.machineModel.equalsIgnoreCase("null") || data.machineModel.length() == 0) {
				data.machineModel = cursor.getString(cursor.getColumnIndexOrThrow("productmodel"));
			}
			if (data.machineColli == null || data.machineColli.equalsIgnoreCase("null") || data.machineColli.length() == 0) {
				data.machineColli = cursor.getString(cursor.getColumnIndexOrThrow("colli"));
			}
			if (data.machineWeight == null || data.machineWeight.equalsIgnoreCase("null") || data.machineWeight.length() == 0) {
				data.machineWeight = cursor.getString(cursor.getColumnIndexOrThrow("productweight"));
			}
			if (data.workerCount == null || data.workerCount.equalsIgnoreCase("null") || data.workerCount.length() == 0) {
				data.workerCount = cursor.getString(cursor.getColumnIndexOrThrow("workercount"));
			}
			if (data.installationType == null || data.installationType.equalsIgnoreCase("null") || data.installationType.length() == 0) {
				data.installationType = cursor.getString(cursor.getColumnIndexOrThrow("installtype"));
			}
			if (data.machineType == null || data.machineType.equalsIgnoreCase("null") || data.machineType.length() == 0) {
				data.machineType = cursor.getString(cursor.getColumnIndexOrThrow("producttype"));
			}
			// The receiver name falls back to the job's contact; here the "null" text is not
			// checked.
			if (data.recieverName == null || data.recieverName.length() == 0) {
				data.recieverName = cursor.getString(cursor.getColumnIndexOrThrow("contact"));
			}
			// The machine UIN is always taken from the job row.
			data.machineUIN = cursor.getString(cursor.getColumnIndexOrThrow("machineuin"));
		}

		if (cursor != null)
			cursor.close();

		String[] projectionUPI = { "_id", "job_id", "ready", "arrive" };
		String selectionUPI = "job_id = ?";
		String[] selectionArgsUPI = { jobId + "" };

		cursor = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, projectionUPI, selectionUPI, selectionArgsUPI, null);

		// properties is only assigned when the job has product item rows.
		if (cursor != null && cursor.getCount() > 0) {
			Map<String, String> map = new HashMap<String, String>();

			while (cursor.moveToNext()) {
				// Keyed by product item id with the entered value; a duplicate item id keeps the
				// row read last. HashMap order is unspecified, which decides the slot order in
				// generateXML.
				map.put(cursor.getString(cursor.getColumnIndexOrThrow("ready")), cursor.getString(cursor.getColumnIndexOrThrow("arrive")));
			}
			data.properties = map;
		}

		if (cursor != null)
			cursor.close();

		return data;
	}

	/**
	 * Reshapes a SimpleDateFormat string for the XML payload: moves the hour back by one (hour 0
	 * becomes 23 of the day before), writes the milliseconds as five digits, and turns an offset
	 * like "+0200" into "+01:00", also one hour less. Example: "…T14:05:09.7+0200" (7 ms) becomes
	 * "…T13:05:09.00700+01:00", and "+0000" becomes "-01:00".
	 */
	public static String addZeroesToMillisColonToTimeZone(String timeString) {
		// Splits the string into the date up to and including "T", the two hour digits, and
		// everything after them.
		String firstPart = timeString.substring(0, timeString.indexOf("T") + 1);
		String hour = timeString.substring(timeString.indexOf("T") + 1, timeString.indexOf("T") + 3);
		String timeZoneFirstPart = timeString.substring(timeString.indexOf("T") + 3);
		int hourInt = Integer.valueOf(hour);
		hourInt--;

		// Hour 0 rolls back to 23 of the day before.
		if (hourInt < 0) {
			hourInt = 23;
			// Day minus one relies on the lenient calendar: day 1 of a month becomes day 0, which
			// rolls to the last day of the month before, and month 1 rolls back into the previous
			// year. "%tF" prints it as yyyy-MM-dd.
			Calendar day = new GregorianCalendar(Integer.valueOf(firstPart.substring(0, 4)),
					Integer.valueOf(firstPart.substring(5, 7)) - 1, Integer.valueOf(firstPart.substring(8, 10)) - 1);
			firstPart = String.format(Locale.US, "%tF", day) + "T";
		}

		hour = "";
		if (hourInt < 10) {
			hour = "0";
		}

		hour += hourInt;

		timeString = firstPart + hour + timeZoneFirstPart;

		timeZoneFirstPart = timeString.substring(0, timeString.indexOf(".") + 1);
		// The milliseconds are whatever lies between the dot and the five-character offset at the
		// end.
		String millis = timeString.substring(timeString.indexOf(".") + 1, timeString.length() - 5);
		String timeZoneSecondPart = timeString.substring(timeString.length() - 5);

		// The "S" pattern letter prints milliseconds without leading zeros, so 7 ms comes out as
		// "7"; it is padded on the left to "007" and then on the right to "00700".
		while (millis.length() < 3) {
			millis = "0" + millis;
		}
		int zeroesToAdd = 5 - millis.length();

		for (int i = 0; i < zeroesToAdd; i++) {
			millis += "0";
		}
		timeString = timeZoneFirstPart + millis + timeZoneSecondPart;

		// Drops the last two offset digits (the minutes), keeping e.g. "…+02" or "…-05", so the
		// signed hour part can be reparsed and joined to the minutes with a colon.
		firstPart = timeString.substring(0, timeString.length() - 2);
		String temp = firstPart.substring(firstPart.length() - 3);
		firstPart = firstPart.substring(0, firstPart.length() - 3);

		// temp is the signed hour part of the offset, such as "+02" or "-05"; minus one hour then
		// gives 1 or -6.
		int timeZone = Integer.valueOf(temp.replace("+", ""));
		timeZone -= 1;

		// A sign and two digits, so +0000 gives "-01" and +1100 gives "+10".
		firstPart += String.format(Locale.US, "%+03d", timeZone);

		// The two minute digits of the original offset are kept unchanged, so "-0530" ends as
		// "-06:30".
		timeZoneSecondPart = timeString.substring(timeString.length() - 2);

		return firstPart + ":" + timeZoneSecondPart;
	}

	/**
	 * Only these three characters trigger wrapping; quotes are fine in element text.
	 */
	private boolean containsInvalidChars(String suspect) {
		if (suspect.contains("&") || suspect.contains("<") || suspect.contains(">"))
			return true;
		return false;
	}

	/**
	 * Text with &, < or > is wrapped whole in a CDATA section, anything else is returned as is.
	 * Example: "A&B" becomes "<![CDATA[A&B]]>".
	 */
	private String putInCData(String suspect) {
		StringBuilder sb = new StringBuilder();
		if (containsInvalidChars(suspect)) {
			sb.append("<![CDATA[");
			// A "]]>" inside the text would end the section early, so split it across two sections
			sb.append(suspect.replace("]]>", "]]]]><![CDATA[>"));
			sb.append("]]>");
		} else {
			sb.append(suspect);
		}
		return sb.toString();
	}

	/**
	 * Renders one SendData as a terminalReturnData record. Arrival and departure must hold epoch
	 * millisecond strings, since Long.valueOf throws on null; doSendData runs validateSendData
	 * first, which rejects null times.
	 */
	private String generateXML(SendData data) {

		StringBuilder sb = new StringBuilder();
		// A single "S" prints milliseconds without padding and "Z" prints the offset as +HHMM, the
		// exact shape addZeroesToMillisColonToTimeZone expects.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ", Locale.getDefault());

		// The user id comes from the app's private preferences file, not the default preferences;
		// a missing id prints as the text "null".
		SharedPreferences preferences = getActivity().getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
		String userID = preferences.getString(MainActivity.PREFERENCES_USER_ID, null);

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<DataSet1 xmlns=\"http://www.tempuri.org/DataSet1.xsd\">");
		sb.append("<terminalReturnData>");

		sb.append("<jobID>");
		sb.append(data.jobId);
		sb.append("</jobID>");

		sb.append("<createdLocal>");
		sb.append(addZeroesToMillisColonToTimeZone(sdf.format(new Date())));
		sb.append("</createdLocal>");

		sb.append("<createdBy>");
		sb.append(userID);
		sb.append("</createdBy>");

		sb.append("<arrivalTime>");
		// createdLocal above uses the current time; these two use the converted times from
		// getSendDataData.
		sb.append(addZeroesToMillisColonToTimeZone(sdf.format(new Date(Long.valueOf(data.arrivalTime)))));
		sb.append("</arrivalTime>");

		sb.append("<departureTime>");
		sb.append(addZeroesToMillisColonToTimeZone(sdf.format(new Date(Long.valueOf(data.departureTime)))));
		sb.append("</departureTime>");

		sb.append("<machineSerial>");
		// Only serial, model, receiver name, ready note and property values pass through
		// putInCData; all other fields are appended raw.
		sb.append(putInCData(data.machineSerial));
		sb.append("</machineSerial>");

		sb.append("<machineModel>");
		sb.append(putInCData(data.machineModel));
		sb.append("</machineModel>");

		sb.append("<machineColli>");
		sb.append(data.machineColli);
		sb.append("</machineColli>");

		sb.append("<stepCount>");
		// Step count, worker count and postpone cause write 0 when null; a null ready note leaves
		// the element empty.
		sb.append((data.stepCount != null) ? data.stepCount : 0);
		sb.append("</stepCount>");

		sb.append("<machineWeight>");
		sb.append(data.machineWeight);
		sb.append("</machineWeight>");

		sb.append("<workerCount>");
		sb.append((data.workerCount != null) ? data.workerCount : 0);
		sb.append("</workerCount>");

		sb.append("<installationType>");
		sb.append(data.installationType);
		sb.append("</installationType>");

		sb.append("<recieverName>");
		sb.append(putInCData(data.recieverName));
		sb.append("</recieverName>");

		sb.append("<postponeCause>");
		if (data.postponeCause != null) {
			sb.append(data.postponeCause);
		} else {
			sb.append(0);
		}
		sb.append("</postponeCause>");

		sb.append("<readyNote>");
		if (data.readyNote != null) {
			sb.append(putInCData(data.readyNote));
		}
		sb.append("</readyNote>");

		sb.append("<machineType>");
		sb.append(data.machineType);
		sb.append("</machineType>");

		sb.append("<machineUIN>");
		sb.append(data.machineUIN);
		sb.append("</machineUIN>");

		sb.append("<recieverSignature>");
		sb.append(data.recieverSignature);
		sb.append("</recieverSignature>");

		// Always ten property slots; unused ones get 0 and an empty value
		Map<String, String> map = data.properties;
		// properties must not be null here. Entries beyond ten are not written, and slots follow
		// the map's iteration order.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();

		for (int i = 1; i <= 10; i++) {
			Map.Entry<String, String> entry = null;
			if (it.hasNext()) {
				entry = it.next();
			}
			sb.append("<property");
			sb.append(i);
			sb.append(">");
			if (entry != null) {
				sb.append(entry.getKey());
			} else {
				sb.append(0);
			}
			sb.append("</property");
			sb.append(i);
			sb.append(">");

			sb.append("<property");
			sb.append(i);
			sb.append("Value>");
			if (entry != null) {
				sb.append(putInCData(entry.getValue()));
			}
			sb.append("</property");
			sb.append(i);
			sb.append("Value>");
		}

		sb.append("</terminalReturnData></DataSet1>");

		return sb.toString();
	}

	/**
	 * Builds a fresh SendData for the current job and checks the fields required to be ready. On
	 * failure it shows one toast with the error text followed by the missing labels joined by ",
	 * ", such as "serial, colli", and returns false.
	 */
	public boolean validateCurrentJob() {
		boolean result = true;

		SendData currentJobData = getSendDataData(jobData.jobId);

		List<String> missingData = validateReadyData(currentJobData);
		if (missingData.size() != 0) {
			StringBuilder sbLocal = new StringBuilder();
			boolean first = true;
			for (String mfield : missingData) {
				if (!first) {
					sbLocal.append(", ");
				}
				sbLocal.append(mfield);
				first = false;
			}
			String fillAllData = resHelper.get(R.string.error_not_all_fields_filled);
			Toast.makeText(getActivity(), fillAllData + sbLocal.toString(), Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	/**
	 * Starts the send chain for a ready job. The first entry is removed and its id stored in
	 * jobIdToDelete before sending, so onRESTResult deletes the job that was actually sent.
	 */
	public void finishJob() {
		if (JobListFragment.jobIsReady(jobData.jobId)) {
			dataForReadyJobs = getSendDataForReadyJobs();

			if (dataForReadyJobs != null && dataForReadyJobs.size() > 0) {
				// The rest stays in dataForReadyJobs for onRESTResult to send one at a time.
				SendData sendData = dataForReadyJobs.remove(0);
				if (sendData != null) {
					jobIdToDelete = sendData.jobId;
					doSendData(sendData);
				}
			}
		} else {
			String afterJobFinished = resHelper.get(R.string.error_job_not_ready);
			Toast.makeText(getActivity(), afterJobFinished, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Offers mailing only for a ready job whose "signaturBitmap" + jobId flag is set in the
	 * default preferences. Attach starts CreatePDF with images, the neutral button without them,
	 * and cancel just closes the dialog.
	 */
	private void sendMailDialog(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String signatureKey = "signaturBitmap" + jobData.jobId;
		boolean signature = preferences.getBoolean(signatureKey, false);

		String mailTitle = resHelper.get(R.string.pdf_send_email_title);
		String mailMessage = resHelper.get(R.string.pdf_send_email_attach_pictures);
		String mailAttachButton = resHelper.get(R.string.pdf_send_email_attach);
		String mailDontAttachButton = resHelper.get(R.string.pdf_send_email_dont_attach);

		if (JobListFragment.jobIsReady(jobData.jobId)) {
			if (signature){
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				dialogBuilder.setTitle(mailTitle);
				dialogBuilder.setMessage("\n" + mailMessage + "\n");
				dialogBuilder.setPositiveButton(mailAttachButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						new CreatePDF(true).execute();
					}
				});

				dialogBuilder.setNeutralButton(mailDontAttachButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new CreatePDF(false).execute();
					}
				});

				dialogBuilder.setNegativeButton(resHelper.get(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog b = dialogBuilder.create();
				b.show();
			} else {
				Toast.makeText(getActivity(), resHelper.get(R.string.pdf_send_email_error_sign_missing), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getActivity(), resHelper.get(R.string.error_not_ready_pdf), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks whether the named person has signed before finishing: the stored "signaturName", or the
	 * job's contact when that is empty. Yes starts finishJob; No opens the signature tab.
	 */
	private void finishDialog() {
		String nameTemp = preferences.getString("signaturName", "");
		String name;
		if (nameTemp.equals(""))
			name = jobData.contact;
		else
			name = nameTemp;

		new AlertDialog.Builder(getActivity())
				.setTitle("Afslut")
				.setMessage("\n" + resHelper.get(R.string.pdf_send_email_has_signed) + "\n" + name + "?\n")
				.setPositiveButton(getResources().getString(R.string.changes_alert_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishJob();
					}
				}).setNegativeButton(getResources().getString(R.string.changes_alert_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buildSignatureView();
						dialog.dismiss();
					}
				}).show();
	}

	String xmlSent;

	/**
	 * The XML is kept in xmlSent so a failed reply can log exactly what was sent. Nothing is sent
	 * without stored credentials, and then the method returns without any message. Whenever
	 * nothing is sent, the chain's progress dialog closes.
	 */
	private void doSendData(SendData sendData) {
		List<String> missingData;
		missingData = validateSendData(sendData);
		// Any missing field stops the send; otherwise the XML is built before the online check, so
		// xmlSent always holds the last XML produced.
		if (missingData.size() == 0) {
			String xmlStr = generateXML(sendData);
			xmlSent = xmlStr;
			if (TLSRESTService.getInstance().isOnline(getActivity())) {

				SharedPreferences settings = getActivity().getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);

				String user = settings.getString(MainActivity.PREFERENCES_USERNAME, null);
				String pass = settings.getString(MainActivity.PREFERENCES_PASSWORD, null);

				if (user != null && pass != null) {
					// Relies on the dialog created by fillData; it is only replaced when no longer
					// showing, so one dialog spans the chain.
					if (!dialog.isShowing())
						dialog = ProgressDialog.show(getActivity(), "", resHelper.get(R.string.progress_bar_sending_data), true);

					// The callback is registered on the shared service before every call, so the
					// reply reaches this fragment's onRESTResult.
					TLSRESTService.getInstance().setCallbackActivity(this);
					TLSRESTService.getInstance().callREST_sendData(getActivity(), user, pass, xmlStr);
				} else {
					dialog.dismiss();
				}

			} else {
				dialog.dismiss();
				Toast.makeText(getActivity(), resHelper.get(R.string.error_internet_job_not_send), Toast.LENGTH_LONG).show();
			}
		} else {
			// Stopping here leaves any remaining entries in dataForReadyJobs unsent.
			dialog.dismiss();
			StringBuilder sbLocal = new StringBuilder();
			boolean first = true;
			for (String mfield : missingData) {
				if (!first) {
					sbLocal.append(", ");
				}
				sbLocal.append(mfield);
				first = false;
			}
			Toast.makeText(getActivity(), resHelper.get(R.string.error_not_all_fields_filled) + sbLocal.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the PDF off the UI thread in doInBackground, then opens the mail chooser in
	 * onPostExecute on the UI thread. The non-cancelable progress dialog stays up in between;
	 * hasAttachedPictures decides whether the job's images go with the PDF.
	 */
	public class CreatePDF extends AsyncTask<Void, Void, Void> {

		boolean hasAttachedPictures = false;

		public CreatePDF(boolean hasAttachedPictures) {
			this.hasAttachedPictures = hasAttachedPictures;
		}

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(resHelper.get(R.string.loading));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			buildMail();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The chooser opens only if the task was not cancelled; the progress dialog closes in
			// either case.
			if (!isCancelled()) {
				if (hasAttachedPictures){
					sendMail(jobData.jobId + " - " + jobData.name, resHelper.get(R.string.pdf_send_email_body), true);
				} else {
					sendMail(jobData.jobId + " - " + jobData.name, resHelper.get(R.string.pdf_send_email_body), false);
				}
			}
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The text is the same for every count; zero shows grey in a normal typeface, one or more
	 * shows black. A negative count matches no branch and leaves the label as it was.
	 */
	public void updateReadyCount() {
		String readyFor = resHelper.get(R.string.jobs_ready);
		int readyCount = JobListFragment.getReadyJobCount();

		if (readyCount == 0) {
			twReadyCount.setText(JobListFragment.getReadyJobCount() + " " + readyFor);
			twReadyCount.setTypeface(null, Typeface.NORMAL);
			twReadyCount.setTextColor(getResources().getColor(R.color.grey));
		}
		if (readyCount == 1) {
			twReadyCount.setText(JobListFragment.getReadyJobCount() + " " + readyFor);
			twReadyCount.setTextColor(Color.BLACK);
		}
		// The typeface is only reset in the zero branch.
		if (readyCount > 1) {
			twReadyCount.setText(JobListFragment.getReadyJobCount() + " " + readyFor);
			twReadyCount.setTextColor(Color.BLACK);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_job_detail, container, false);

		// Load the job referenced by the item id argument.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// The job URI is the job content URI, a slash, and the item id argument.
			Uri contentUri = Uri.parse(TLSContentProvider.CONTENT_URI_JOB + "/" + getArguments().getString(ARG_ITEM_ID));
			fillData(contentUri);
		}

		// Without a job the list selection is cleared and the bare layout is returned with no
		// buttons wired.
		if (jobData == null) {
			JobListActivity.unselectItem();
		} else {
			twReadyCount = ((TextView) rootView.findViewById(R.id.readyCount));
			updateReadyCount();

			detailView = (LinearLayout) rootView.findViewById(R.id.detailView);
			camera_fragment_holder = (LinearLayout) rootView.findViewById(R.id.camera_fragment_holder);
			mail_holder = (LinearLayout) rootView.findViewById(R.id.mail_holder);

			// Buttons
			btnJob = ((Button) rootView.findViewById(R.id.btnJob));
			btnJob.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buildJobView();
				}
			});

			btnInfo = ((Button) rootView.findViewById(R.id.btnInfo));
			btnInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buildInfoView();
				}
			});

			btnDetail = ((Button) rootView.findViewById(R.id.btnDetail));
			btnDetail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buildDetailView();
				}
			});

			btnReady = ((Button) rootView.findViewById(R.id.btnReady));
			btnReady.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buildReadyView();
				}
			});

			btnReadylist = ((Button) rootView.findViewById(R.id.btnReadylist));
			btnReadylist.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buildReadylistView();
				}
			});

			btnSignature = ((Button) rootView.findViewById(R.id.btnSignature));
			btnSignature.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buildSignatureView();
				}
			});

			btnFinish = ((Button) rootView.findViewById(R.id.btnFinish));
			btnFinish.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishDialog();
				}
			});

			btnCamera = ((Button) rootView.findViewById(R.id.btnCamera));
			btnCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetDetailView();
					resetButtons();
					camera_fragment_holder.setVisibility(View.VISIBLE);
					mail_holder.setVisibility(View.GONE);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// The "orientation" preference picks the host: true means JobListActivity,
					// false means JobDetailActivity; a host of the other type makes the cast throw
					// ClassCastException.
					boolean result = preferences.getBoolean("orientation", true);

					if (result) {
						((JobListActivity) getActivity()).startCameraFragment();
					} else {
						((JobDetailActivity) getActivity()).startCameraFragment();
					}
				}
			});


			btnMail = ((Button) rootView.findViewById(R.id.btnMail));
			btnMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetDetailView();
					resetButtons();
					mail_holder.setVisibility(View.VISIBLE);

					// The host is picked by the "orientation" preference, as for the camera.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("orientation", true)) {
						((JobListActivity) getActivity()).startMailFragment();
					} else {
						((JobDetailActivity) getActivity()).startMailFragment();
					}
					// The mail fragment is started before the attach dialog is shown.
					sendMailDialog();
				}
			});


			// The detail screen always opens on tab 0.
			AppHelper.getInstance().currentDetailView = 0;

			buildDetailView(AppHelper.getInstance().currentDetailView);

		}
		return rootView;
	}

	/**
	 * Lets the current tab's component refresh when the fragment comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (dc != null) {
			dc.onResume();
		}
	}

	/**
	 * Removes the sent job's rows from the Job, UserJob and UserProductItem tables, all matched by
	 * jobIdToDelete.
	 */
	private void deleteJob() {
		String selection = "job_id = ?";
		String[] selectionArgs = { jobIdToDelete };
		getActivity().getContentResolver().delete(TLSContentProvider.CONTENT_URI_JOB, selection, selectionArgs);

		selection = "job_id = ?";
		getActivity().getContentResolver().delete(TLSContentProvider.CONTENT_URI_USERJOB, selection, selectionArgs);

		selection = "job_id = ?";
		getActivity().getContentResolver().delete(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM, selection, selectionArgs);
	}

	/**
	 * Success needs HTTP 200 and a non-null body. The sent job is then deleted locally, removed
	 * from the job lists, and the next queued job is sent; a failure shows a toast, logs the XML
	 * and reply, and ends the chain without retrying.
	 */
	@Override
	public void onRESTResult(int code, String result) {
		if (code == HttpURLConnection.HTTP_OK && result != null) {
			deleteJob();

			// jobIdToDelete is the id text set in finishJob or below; Integer.valueOf turns it
			// back into a number.
			JobListFragment.removeJob(Integer.valueOf(jobIdToDelete));
			JobListFragment.removeReadyJob(getActivity(), Integer.valueOf(jobIdToDelete));

			String sendingSuccess = resHelper.get(R.string.job_done);
			Toast.makeText(getActivity(), sendingSuccess, Toast.LENGTH_SHORT).show();

			// The progress dialog stays open while the chain continues.
			if (dataForReadyJobs.size() > 0) {
				SendData data = dataForReadyJobs.remove(0);
				jobIdToDelete = data.jobId;
				doSendData(data);
			} else {
				dialog.dismiss();
				// In two-pane layout only the list selection is cleared; otherwise the detail
				// activity is closed.
				if (JobListActivity.mTwoPane) {
					JobListActivity.unselectItem();
				} else {
					getActivity().finish();
				}
			}

		} else {
			Toast.makeText(getActivity(), resHelper.get(R.string.error_job_not_send), Toast.LENGTH_LONG).show();

			// Saves exactly what was sent together with the server's reply.
			AppHelper.getInstance().writeLogToStorage(getActivity(), xmlSent, result);

			Log.e(getClass().getName(), "Send FEJL = " + result);

			dialog.dismiss();
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Steps through the tabs on a fast horizontal fling and always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// The speed is checked in either direction (400 pixels per second) and vertical speed is
		// ignored.
		if (velocityX > 400 || velocityX < -400) {

			int current = AppHelper.getInstance().currentDetailView;

			// A right-to-left swipe (start x greater than end x) goes to the next tab. Example:
			// from tab 5 it gives 6, which wraps to 0.
			if (e1.getRawX() > e2.getRawX()) {
				current++;
			} else {
				current--;
			}
			// Wrap around between the first (job) and last (signature) view
			if (current < 0) {
				current = 5;
			} else if (current > 5) {
				current = 0;
			}

			// The fling can arrive after the fragment is detached; then no view is built.
			if (getActivity() != null)
				buildDetailView(current);
		}

		return false;
	}

	/**
	 * Maps a tab index to its builder; an index outside 0–5 does nothing. The no-argument
	 * buildDetailView is tab 2's own builder.
	 */
	private void buildDetailView(int current) {
		switch (current) {
		case 0:
			buildJobView();
			break;
		case 1:
			buildInfoView();
			break;
		case 2:
			buildDetailView();
			break;
		case 3:
			buildReadyView();
			break;
		case 4:
			buildReadylistView();
			break;
		case 5:
			buildSignatureView();
			break;
		}
	}

	/**
	 * The remaining gesture callbacks do nothing, so only flings change tabs.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
