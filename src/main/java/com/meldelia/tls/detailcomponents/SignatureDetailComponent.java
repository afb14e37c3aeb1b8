package com.meldelia.tls.detailcomponents;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.meldelia.tls.JobDetailFragment;
import com.meldelia.tls.R;
import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Detail section for the receiver's signature: the receiver name, a surface the finger draws the
 * signature on, and a save button. Saving writes the user job row and
 * the preferences that the finish and mail dialogs and the PDF read.
 */
public class SignatureDetailComponent extends DetailComponent {

	private static final int SIGNATURE_HEIGHT = 300;
	// Used when the surface has not been laid out yet and so has no size of its own.
	private static final int FALLBACK_WIDTH = 800;

	private EditText etName;
	private SignatureView signatureView;

	public SignatureDetailComponent(JobDetailFragment callback, Context context, LinearLayout detailView, JobData jobData) {
		super(callback, context, detailView, jobData);
	}

	@Override
	public void build() {
		LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 8, 26, 0);

		LinearLayout kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildKey(R.string.signature_name, 20, 300));
		etName = buildEdit(getReceiverName());
		etName.setSingleLine(true);
		kvp.addView(etName);
		detailView.addView(kvp);

		LayoutParams llp1 = new LayoutParams(LayoutParams.MATCH_PARENT, SIGNATURE_HEIGHT);
		llp1.setMargins(16, 16, 26, 0);
		signatureView = new SignatureView(context);
		signatureView.setLayoutParams(llp1);
		detailView.addView(signatureView);

		LayoutParams llp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp2.setMargins(0, 26, 26, 0);
		llp2.gravity = Gravity.RIGHT;

		Button saveButton = new Button(context);
		saveButton.setLayoutParams(llp2);
		saveButton.setBackgroundResource(R.color.button_color_light);
		saveButton.setText(R.string.signature_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSignature();
			}
		});
		detailView.addView(saveButton);
	}

	/**
	 * Returns the receiver name stored for this job, or null when there is none.
	 */
	private String getReceiverName() {
		String name = null;
		final String[] projection = new String[] {"_id", "job_id", "receivername"};
		String selection = "job_id = ?";
		String[] selectionArgs = {"" + jobData.jobId};
		Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, projection, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndexOrThrow("receivername"));
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * The name is always saved. The signature is saved only when something was drawn, so an empty
	 * surface leaves any earlier signature as it was and a job without one still lacks it.
	 */
	private void saveSignature() {
		String name = etName.getText().toString();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("signaturName", name);

		ContentValues values = new ContentValues();
		values.put("receivername", name);

		if (signatureView.hasSignature()) {
			byte[] png = signatureView.toPng();
			values.put("signature", png);
			values.put("signaturestring", Base64.encodeToString(png, Base64.DEFAULT));

			editor.putBoolean("signaturBitmap" + jobData.jobId, true);
			// The PDF reads the file at external storage + "/" + pictureName.
			String pictureName = "signature_" + jobData.jobId + ".png";
			if (writeFile(new File(Environment.getExternalStorageDirectory(), pictureName), png)) {
				editor.putString("pictureName", pictureName);
			}
		}
		editor.apply();

		UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId, values);
	}

	private boolean writeFile(File file, byte[] data) {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e(getClass().getName(), "Could not write " + file, e);
			return false;
		}
	}

	/**
	 * Records finger strokes into one path and draws it in black on white. It remembers whether
	 * anything has been drawn.
	 */
	private static class SignatureView extends View {
		private final Path path = new Path();
		private final Paint paint = new Paint();
		private boolean signed = false;

		SignatureView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(5f);
		}

		boolean hasSignature() {
			return signed;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the stroke.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(x, y);
				signed = true;
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				signed = true;
				break;
			default:
				break;
			}
			invalidate();
			return true;
		}

		/**
		 * Renders the surface into a PNG, at a fixed fallback size when it has not been laid out.
		 */
		byte[] toPng() {
			int width = getWidth() > 0 ? getWidth() : FALLBACK_WIDTH;
			int height = getHeight() > 0 ? getHeight() : SIGNATURE_HEIGHT;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			draw(canvas);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			bitmap.recycle();
			return out.toByteArray();
		}
	}
}
