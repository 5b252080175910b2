/*
 * Activity with no content of its own that launches the camera, a gallery picker or the video
 * recorder, chosen by the OPTION extra, and returns the picked or recorded file path to its caller
 * in the URI extra. Capture targets are new timestamped files under Pictures/Thru on shared
 * storage. They are kept in the static FileUri so the result handler can fall back to them.
 * onActivityResult turns the returned data into a file system path with getRealPathFromURI and
 * finishes with RESULT_OK, or else finishes with RESULT_CANCELED.
 */
package com.jalledex.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.thruincandroid.application.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ConfirmImageActivity extends SherlockActivity {

    /**
     * Intent extra key for the action; its value must be MAKE_PICTURE, SELECT_PICTURE or
     * MAKE_VIDEO, and any other value launches nothing.
     */
    public static final String OPTION = "Option";
    public static final int MAKE_PICTURE = 1;
    public static final int SELECT_PICTURE = 2;
    public static final int MAKE_VIDEO = 3;
    private int option;
    private Activity mContext;
    private static final int CAMERA_REQUEST = 1888;
    private static final int VIDEO_REQUEST = 1889;
    /**
     * Static gate: only an instance that finds it false starts an action, which stops a recreated
     * instance from launching a second one. This class sets it to true and never clears it.
     */
    public static boolean showcamera = false;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Static so the capture target survives the activity being recreated while the camera app
     * runs.
     */
    public static Uri FileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_fragment_layout);
        mContext = this;
        Intent intent = getIntent();
        // The extras must hold OPTION as an Integer; the unboxing fails otherwise.
        option = (Integer) intent.getExtras().get(OPTION);

        if (!showcamera) {
            showcamera = true;
            Intent cameraIntent;
            // PackageManager to check if any camera is present in the device
            PackageManager pm = getPackageManager();
            switch (option) {
                case MAKE_PICTURE:
                    // Either feature flag counts as having a camera. With neither, a toast appears
                    // and nothing is launched, so the activity stays open.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        FileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUri); // set the image file name
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);

                    } else {
                        Toast.makeText(getApplicationContext(), "The device has no camera", Toast.LENGTH_LONG).show();
                    }
                    break;
                case SELECT_PICTURE:
                    Intent intentWithImageOrVideo = new Intent();
                    // Both patterns are passed in a single type string.
                    intentWithImageOrVideo.setType("image/*" + " video/*");
                    intentWithImageOrVideo.setAction(Intent.ACTION_GET_CONTENT);
                    // SELECT_PICTURE doubles as the request code, and onActivityResult matches it
                    // alongside the two camera codes.
                    startActivityForResult(Intent.createChooser(intentWithImageOrVideo, "Select Picture"), SELECT_PICTURE);
                    break;
                case MAKE_VIDEO:
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                        cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        FileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO); // create a file to save the video

                        // Quality 1 requests high-quality video; 0 would mean low quality.
                        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUri); // set the video file name
                        startActivityForResult(cameraIntent, VIDEO_REQUEST);

                    } else {
                        Toast.makeText(getApplicationContext(), "The device has no camera", Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Intent i = new Intent();
        // Results for any other request code are ignored, and the activity stays open.
        switch (requestCode) {
            case (CAMERA_REQUEST):
            case (SELECT_PICTURE):
            case (VIDEO_REQUEST):
                if (resultCode == RESULT_OK) {
                    // For a gallery pick this resolves the content URI through MediaStore. For a
                    // capture that returns no data it yields FileUri's path, such as
                    // .../Pictures/Thru/IMG_yyyyMMdd_HHmmss.jpg.
                    String resultString = getRealPathFromURI(result);
                    i.putExtra("URI", resultString);
                    mContext.setResult(RESULT_OK, i);
                    mContext.finish();
                } else {
                    // A cancelled or failed action returns no URI extra.
                    setResult(RESULT_CANCELED);
                    mContext.finish();
                }
                break;

        }
    }

    /**
     * Returns the DATA column of the row behind the intent's URI. When the query yields a cursor,
     * its answer is final even if it is null. Only a missing intent, a missing data string or a
     * null cursor falls back to FileUri's path, which is null if no capture file was ever made.
     */
    public String getRealPathFromURI(Intent data) {
        String result = null;
        if (data != null && data.getDataString() != null) {
            Uri realUri = Uri.parse(data.getDataString());
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(realUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(proj[0]);
                // No DATA column or no row leaves the path null.
                if (column_index >= 0 && cursor.moveToFirst())
                    result = cursor.getString(column_index);
                return result;
            }
        }
        if (FileUri != null) {
            result = FileUri.getPath();
        }
        return result;
    }

    /**
     * Create a file Uri for saving an image or video; null when no file can be made.
     */
    private static Uri getOutputMediaFileUri(int type) {
        File mediaFile = getOutputMediaFile(type);
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Thru");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A failed mkdirs yields null, which getOutputMediaFileUri passes on as a null output
            // URI.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            // Any type other than the two MEDIA_TYPE constants yields no file.
            return null;
        }

        return mediaFile;
    }
}
