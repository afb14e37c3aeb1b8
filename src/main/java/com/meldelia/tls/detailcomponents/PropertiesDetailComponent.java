/*
 * Shows a product-type spinner for a job and, under it, one numeric edit row for each item of the
 * chosen product, saving the choice and the typed values through the content provider and
 * UserDataHelper. build fills the spinner from getProductTypes. Spinner selections drive
 * buildProductItems, which replaces the rows, records producttype on the user job and attaches
 * text watchers that call updateProductItem. When JobListFragment.jobIsReady reports the job
 * ready, a change is held in fields and displayChangesAlert is shown, and changesAccepted or
 * changesRejected then applies it or rolls it back. The flags fieldsLoaded, fieldsInitialized and
 * spinnerChanged, together with spinPos and spinPosRequested, coordinate these callbacks.
 */
package com.meldelia.tls.detailcomponents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.tls.JobDetailFragment;
import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.R;
import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;

import java.util.ArrayList;
import java.util.List;

public class PropertiesDetailComponent extends DetailComponent implements AdapterView.OnItemSelectedListener {

    /**
     * Rows added by buildProductItems; each entry's kvp is taken out of detailView at the start of
     * the next rebuild.
     */
    private List<ETItem> etItems = new ArrayList<>();

    /**
     * Parallel arrays indexed by spinner position; slot 0 holds a blank name with a null id, so
     * position 0 means no product type.
     */
    private String[] spinProductTypeData;
    private String[] spinProductTypeIds;
    private Spinner spinProductType;

    private boolean fieldsLoaded = false;
    private boolean fieldsInitialized = false;
    /**
     * spinPos is the position whose rows are shown; spinPosRequested is the position picked but
     * possibly still awaiting confirmation.
     */
    private int spinPos, spinPosRequested;

    /**
     * Tells changesAccepted whether the pending change is a product type (true) or an item value
     * (false); updateProductItem clears it.
     */
    private boolean spinnerChanged = false;
    private String productTypeId, productId, value;

    public PropertiesDetailComponent(JobDetailFragment callback, Context context, LinearLayout detailView, JobData jobData) {
        super(callback, context, detailView, jobData);
    }

    public void build() {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 5, 0, 0);

        LinearLayout kvp = new LinearLayout(context);
        kvp.setLayoutParams(llp);
        kvp.setOrientation(LinearLayout.HORIZONTAL);

        kvp.addView(buildKey(R.string.jobproperties_producttype, -1, 400));

        spinProductType = new Spinner(context);
        spinProductType.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must run before the adapter is built, because it fills spinProductTypeData and returns
        // the position to preselect.
        int productTypesSelectIdx = getProductTypes();

        ArrayAdapter<String> installAdapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                spinProductTypeData);
        installAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinProductType.setAdapter(installAdapter);
        spinProductType.setOnItemSelectedListener(this);
        spinProductType.setSelection(productTypesSelectIdx);

        kvp.addView(spinProductType);

        detailView.addView(kvp);
    }

    /**
     * Returns the spinner position of the product stored on the user job, or 0 if none is stored
     * or none matches. Example: products p1 and p2 with "P2" stored give arrays of length 3 and,
     * by the case-insensitive match, index 2.
     */
    private int getProductTypes() {

        // get user producttype
        String[] projection1 = { "_id",
                "job_id",
                "producttype" };
        String selection = "job_id = ?";
        String[] selectionArgs = { "" + jobData.jobId };

        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB,
                projection1, selection, selectionArgs, null);

        String userProdId = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first matching user job row is read.
                if (cursor.moveToFirst()) {
                    userProdId = cursor.getString(cursor.getColumnIndexOrThrow("producttype"));
                }
            }
            cursor.close();
        }

        // get all products
        spinProductTypeData = new String[0];
        spinProductTypeIds = new String[0];

        String[] projection2 = {
                "_id",
                "product_id",
                "name" };

        cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_PRODUCT,
                projection2, null, null, null);

        int selectIdx = 0;
        if (cursor != null) {
            // One extra slot so that real products start at index 1.
            spinProductTypeData = new String[cursor.getCount() + 1];
            spinProductTypeData[0] = "";
            spinProductTypeIds = new String[cursor.getCount() + 1];
            spinProductTypeIds[0] = null;

            int cnt = 1;
            while( cursor.moveToNext() ) {
                String prodId = cursor.getString(cursor.getColumnIndexOrThrow("product_id"));
                String prodName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                spinProductTypeData[cnt] = prodName;
                spinProductTypeIds[cnt] = prodId;
                if (userProdId != null && userProdId.equalsIgnoreCase(prodId)) {
                    selectIdx = cnt;
                }
                cnt++;
            }
            cursor.close();
        }
        return selectIdx;
    }

    /**
     * Reads the "arrive" column of the row whose job_id is this job and whose "ready" column
     * equals itemId; returns null when no such row exists.
     */
    private String getProductItemValue(String itemId) {
        // get values
        String valueStr = null;
        String[] projection = {
                "_id",
                "job_id",
                "ready",
                "arrive"
        };
        String selection = "job_id = ? AND ready = ?";
        String[] selectionArgs = { "" + jobData.jobId, itemId };

        Cursor cursor = context.getContentResolver().query(
                TLSContentProvider.CONTENT_URI_USERPRODUCTITEM,
                projection, selection, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                valueStr = cursor.getString(cursor.getColumnIndexOrThrow("arrive"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return valueStr;
    }

    /**
     * Takes the text from whichever view has focus in the activity, not from the watcher's own
     * field. For a ready job the item id and text are held for changesAccepted; otherwise they are
     * written at once.
     */
    private void updateProductItem(String jobId, String productId) {
        spinnerChanged = false;
        EditText et = (EditText)((Activity)context).getCurrentFocus();
        if(JobListFragment.jobIsReady(jobData.jobId)) {
            this.productId = productId;
            this.value = et.getText().toString();
            displayChangesAlert();
        }
        else {
            ContentValues values = new ContentValues();
            values.put("arrive", et.getText().toString());
            UserDataHelper.updateOrCreateUserProductItem(context, jobId, productId, values);
        }
    }

    /**
     * Replaces the item rows with those of productId and stores productId as the job's
     * producttype; a null productId (position 0) stores null and adds no rows.
     */
    private void buildProductItems(String productId) {
        // clear view
        for (ETItem etItem : etItems) {
            detailView.removeView(etItem.kvp);
        }

        // update userJob.producttype value

        UserDataHelper.deleteUserProductItemsIfProductIdChanged(context, "" + jobData.jobId, productId);

        ContentValues values = new ContentValues();
        values.put("producttype", productId);
        UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId, values);

        // rebuild view
        if(productId != null) {
            // query product for productitems
            String[] projection = {
                    "_id",
                    "product_id",
                    "productitem_id",
                    "name"
            };
            String selection = "product_id = ?";
            String[] selectionArgs = { productId };

            Cursor cursor = context.getContentResolver().query(
                    TLSContentProvider.CONTENT_URI_PRODUCTITEM,
                    projection, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String itemId = cursor.getString(cursor.getColumnIndexOrThrow("productitem_id"));
                    String itemName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                    TextView tw = buildKey(itemName, -1, 400);

                    ETItem etItem = new ETItem();
                    etItem.itemId = itemId;
                    // The watcher is attached only after the field is created with its stored
                    // value, so that value is not written back through updateProductItem.
                    etItem.editText = buildEdit(getProductItemValue(itemId));
                    etItem.editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                    ETTextWatcher etTextWatcher = new ETTextWatcher();
                    etTextWatcher.etItem = etItem;
                    etItem.editText.addTextChangedListener(etTextWatcher);

                    etItems.add(etItem);

                    LinearLayout kvp = new LinearLayout(context);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, 5, 0, 0);
                    kvp.setLayoutParams(llp);
                    kvp.setOrientation(LinearLayout.HORIZONTAL);
                    kvp.addView(tw);
                    kvp.addView(etItem.editText);

                    etItem.kvp = kvp;
                    detailView.addView(kvp);
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View item, int pos, long l) {
        // Set on every selection, including the first one and those caused by setSelection.
        spinnerChanged = true;
        // The first callback builds the rows for the preselected position without asking for
        // confirmation.
        if (!fieldsLoaded) {
            this.spinPos = pos;
            this.spinPosRequested = pos;

            buildProductItems(spinProductTypeIds[pos]);
            saveProductTypePreference(pos);
            fieldsLoaded = true;
        }
        // Once initialized, a ready job holds the new position and asks for confirmation; any
        // other job applies it at once.
        if (fieldsInitialized) {
            if (JobListFragment.jobIsReady(jobData.jobId)) {
                this.productTypeId = spinProductTypeIds[pos];
                this.spinPosRequested = pos;
                // The preference is saved before the answer; changesRejected saves the old
                // position again.
                saveProductTypePreference(pos);
                displayChangesAlert();
            }
            else {
                this.spinPos = pos;
                this.spinPosRequested = pos;

                buildProductItems(spinProductTypeIds[pos]);
                saveProductTypePreference(pos);
            }
        }
        else {
            // The first callback only arms the flag, so that later selections count as changes;
            // changesRejected also relies on this branch to re-arm it.
            fieldsInitialized = true;
        }
    }

    /**
     * Stores the id and the name at pos in the default shared preferences; position 0 stores a
     * null id and an empty name.
     */
    private void saveProductTypePreference(int pos) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("propertyType", spinProductTypeIds[pos]);
        editor.putString("propertyData", spinProductTypeData[pos]);
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing.
    }

    private class ETItem {
        public String itemId;
        public EditText editText;
        public LinearLayout kvp;
    }

    /**
     * Each text change to an item field calls updateProductItem for that field's item.
     */
    private class ETTextWatcher implements TextWatcher {

        public ETItem etItem;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateProductItem("" + jobData.jobId, etItem.itemId);
        }
    }

    @Override
    void changesAccepted() {
        super.changesAccepted();

        if (spinnerChanged) {
            this.spinPos = this.spinPosRequested;
            // productTypeId was set in onItemSelected when the ready job's selection was held.
            buildProductItems(this.productTypeId);
            spinnerChanged = false;
        }
        else {
            ContentValues values = new ContentValues();
            values.put("arrive", this.value);
            UserDataHelper.updateOrCreateUserProductItem(context, "" + jobData.jobId, this.productId, values);
        }
    }

    @Override
    void changesRejected() {
        // With the flag off, the selection callback caused by setSelection only re-arms the flag
        // and does not raise another alert.
        this.fieldsInitialized = false; // prevent further changed events
        this.spinPosRequested = this.spinPos;
        this.spinProductType.setSelection(this.spinPos);
        saveProductTypePreference(this.spinPos);
        buildProductItems(this.spinProductTypeIds[this.spinPos]);

        // After a rejected item edit the spinner keeps its position, so the flag is restored here
        // and not by a selection callback.
        if (!this.spinnerChanged) {
            this.fieldsInitialized = true;
        }
    }

    @Override
    void displayChangesAlert() {
        if(fieldsInitialized) {
            super.displayChangesAlert();
        }
    }
}
