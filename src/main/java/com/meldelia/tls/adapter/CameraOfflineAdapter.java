/*
 * Shows picture files from the TLSImages folder on external storage in a grid, with one image and
 * one delete button per cell, and deletes a picture only after the user confirms. A delete click
 * stores the picture's full path in pictureName and its list index in picturePosition, then opens
 * a confirmation dialog whose listener is this adapter. On confirmation, onDialogPositiveClick
 * deletes the file, drops the entry from the list, refreshes the grid and starts the
 * DeletePictureDropbox service with the bare file name. The two fields hold only the latest click,
 * so they have to be set before the dialog is answered.
 */
package com.meldelia.tls.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.meldelia.tls.R;
import com.meldelia.tls.rest.DeletePictureDropbox;
import com.meldelia.tls.utill.MessageDialogFragment;
import com.meldelia.tls.utill.RessourceHelper;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter class for the camera grid view
 *
 */
public class CameraOfflineAdapter extends BaseAdapter implements
        MessageDialogFragment.MessageDialogListener {

    private Context context;
    private RessourceHelper rh;
    /**
     * Holds bare file names, not paths. The constructor keeps the caller's own list object, so
     * removals in onDialogPositiveClick also change the caller's list.
     */
    private ArrayList<String> filesArray = new ArrayList<String>();
    private LayoutInflater inflater = null;
    /**
     * Full path of the picture waiting for confirmation; it stays empty until the first delete
     * click.
     */
    private String pictureName = "";
    /**
     * List index of that same picture, set by the same click that sets pictureName.
     */
    private int picturePosition = 0;

    public CameraOfflineAdapter(Context c, ArrayList<String> FilesArray) {
        context = c;
        filesArray = FilesArray;
        rh = new RessourceHelper(c);
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filesArray.size();
    }

    @Override
    public Object getItem(int position) {
        return filesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled cell reuses the holder stored in its tag, so findViewById runs once per
        // inflated cell rather than on every bind.
        ViewHolder holder;

        if (convertView == null) {
            inflater = (LayoutInflater) context
                    .getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the grid adds the returned view itself; an AdapterView
            // does not accept views added through addView.
            convertView = inflater.inflate(R.layout.camera_gridview_item, parent,
                    false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ImageView picturesView = holder.camera_gridview_image;
        final Button deleteBtn = holder.camera_gridview_delete_button;
        final String imageName = filesArray.get(position);
        Log.d("imageName", imageName);

        if (imageName != null) {
            // Set image to image view
            Ion.with(picturesView)
                    .load(Environment.getExternalStorageDirectory() + "/TLSImages/" + imageName);

            // The listener captures this cell's position and name, so a recycled cell gets a fresh
            // listener each time it is bound to a new row.
            deleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deletePic(imageName);
                    // The dialog's buttons are handled only after onClick returns, so
                    // picturePosition is already set when onDialogPositiveClick reads it.
                    picturePosition = position;
                }
            });
        }
        return convertView;

    }

    /**
     * Asks for confirmation before a picture is deleted from the file system
     */
    private void deletePic(String imageName) {
        String title = rh.get(R.string.delete_picture_title);
        String message = rh.get(R.string.delete_picture_message);
        DialogFragment dialog = MessageDialogFragment.newInstance(title, message,
                CameraOfflineAdapter.this);
        Bundle b = new Bundle();
        // The bare name goes into the dialog's arguments so that onDialogPositiveClick can read it
        // back for the remote delete.
        b.putString("imageName", imageName);
        dialog.setArguments(b);
        // The cast requires the adapter to have been built with a FragmentActivity context; any
        // other context throws ClassCastException here.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "delete_pic_dialog");

        // Example: the name a.jpg becomes <external storage root>/TLSImages/a.jpg, which is the
        // same path getView loads the image from.
        pictureName = Environment.getExternalStorageDirectory() + "/TLSImages/" + imageName;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        File dFile = new File(pictureName);
        // delete returns false when the file can't be removed; in that case the list, the grid and
        // the remote copy all stay unchanged.
        boolean deleted = dFile.delete();
        if (deleted) {
            // Removes by int index, not by file name, so the result relies on picturePosition
            // still matching the entry that was deleted.
            filesArray.remove(picturePosition);
            notifyDataSetChanged();
            String imageName = dialog.getArguments().getString("imageName");
            // The service receives only the bare name, such as a.jpg, not the local path.
            Intent intent = new Intent(context, DeletePictureDropbox.class);
            intent.putExtra("intent_delete_picture_at_dropbox", imageName);
            context.startService(intent);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Cancelling leaves pictureName and picturePosition set; the next delete click overwrites
        // them.
        dialog.dismiss();
    }

    /**
     * ViewHolder Class
     *
     */
    static class ViewHolder {

        private ImageView camera_gridview_image;
        private Button camera_gridview_delete_button;

        public ViewHolder(View view) {
            camera_gridview_image = (ImageView) view
                    .findViewById(R.id.camera_gridview_image);
            camera_gridview_delete_button = (Button) view
                    .findViewById(R.id.camera_gridview_delete_button);
        }
    }

}
