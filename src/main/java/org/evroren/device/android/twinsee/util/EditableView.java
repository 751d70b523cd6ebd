/*
 * Lets the user pick an image from the camera or from a gallery chooser, crops it, and keeps the
 * result as a 256 by 256 bitmap. The constructor shows the source dialog at once. The host must
 * forward its onActivityResult calls here. A result comes in two rounds: first the camera or
 * gallery answer, which starts the crop screen, then the crop answer, which decodes the cropped
 * file into mBitmap. Both temporary files are deleted after the final round or after any cancelled
 * round.
 */
package org.evroren.device.android.twinsee.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.android.camera.CropImage;

import java.io.File;
import java.io.InputStream;

import org.evroren.device.android.twinsee.R;

public class EditableView {
    private static final String LOG_TAG = "EditableView";
    private static final boolean DEBUG = false;

    /**
     * Request codes that onActivityResult uses to tell which round a result belongs to.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int CROP_FROM_CAMERA = 3;

    private Activity mActivity;
    private Fragment mFragment;
    private View mView;
    private Bitmap mBitmap;

    private Uri mCaptureUri;
    private Uri mCropUri;

    public EditableView(final Activity activity, View view) {

        mActivity = activity;
        mView = view;

        // The camera writes its full picture to this file instead of returning it in the result;
        // the name comes from the current time, for example evroren_1000.tmp for a time of 1000
        // milliseconds.
        mCaptureUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "evroren_" + String.valueOf(System.currentTimeMillis()) + ".tmp"));

        // The crop screen writes its output here, in the app cache directory; the time is read
        // again, so this name can differ from the capture name.
        mCropUri = Uri.fromFile(new File(mActivity.getCacheDir(), "evroren_" + String.valueOf(System.currentTimeMillis()) + ".tmp"));

        final String[] items = new String[] {
                mActivity.getString(R.string.twinsee_application_from_camera),
                mActivity.getString(R.string.twinsee_application_from_gallery) };
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.select_dialog_item, items);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Position 0 is the camera entry and any other position is the gallery entry,
                // matching the order of items above.
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
                    mActivity.startActivityForResult(intent, PICK_FROM_CAMERA);
                } else {
                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    mActivity.startActivityForResult(Intent.createChooser(intent,
                            mActivity.getString(R.string.twinsee_application_select_application)), PICK_FROM_FILE);
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public View getView() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getView");
        }

        return mView;
    }

    public Bitmap getBitmap() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getBitmap");
        }

        return mBitmap;
    }

    /**
     * Any result that is not RESULT_OK deletes the temporary files and leaves mBitmap unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onActivityResult");
        }

        if (resultCode != Activity.RESULT_OK) {
            this.dispose();
            return;
        }

        // For a request code not started here, uri stays null and the temporary files are deleted
        // without setting a bitmap.
        Uri uri = null;
        switch (requestCode) {
            // Camera and gallery answers return right after starting the crop, so the temporary
            // files remain until the crop answer arrives.
            case PICK_FROM_CAMERA:
                uri = mCaptureUri;
                this.cropImage(uri);
                return;

            case PICK_FROM_FILE:
                // The gallery chooser reports the picked image through the result intent's data,
                // not through a file this object owns.
                uri = data.getData();
                this.cropImage(uri);
                return;

            case CROP_FROM_CAMERA:
                uri = mCropUri;
                break;
        }

        if (uri == null) {
            this.dispose();
            return;
        }

        // mBitmap becomes null if reading or decoding fails, since getImageBitmap then returns
        // null.
        mBitmap = this.getImageBitmap(uri);
        this.dispose();
    }

    private void cropImage(Uri uri) {
        if (DEBUG) {
            Log.d(LOG_TAG, "cropImage uri=" + uri);
        }

        Intent intent = new Intent();
        intent.setClass(mActivity, CropImage.class);
        intent.setType("image/*");
        intent.setData(uri);
        // Asks for a 256 by 256 output with equal aspect values, so the crop frame is square.
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("aspectX", 256);
        intent.putExtra("aspectY", 256);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropUri);

        // When a fragment is set, the crop starts through it, so the answer reaches the fragment's
        // onActivityResult; otherwise it reaches the activity.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, CROP_FROM_CAMERA);
        } else {
            mActivity.startActivityForResult(intent, CROP_FROM_CAMERA);
        }
    }

    private Bitmap getImageBitmap(Uri uri) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getImageBitmap uri=" + uri);
        }

        Bitmap bitmap;
        // Any exception while opening, decoding or closing the stream is logged and gives null.
        try {
            InputStream istream = mActivity.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(istream);
            istream.close();

        } catch (Exception ex) {
            Log.e(LOG_TAG, "getImageBitmap exception=" + ex);
            return null;
        }

        // Stretches the decoded image to exactly 256 by 256 whatever its proportions, so a 512 by
        // 256 image is squeezed to half its width.
        bitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, true);
        return bitmap;
    }

    /**
     * Deletes the camera and crop temporary files if they exist; it clears mCaptureUri but keeps
     * mCropUri.
     */
    private void dispose() {
        if (DEBUG) {
            Log.d(LOG_TAG, "dispose");
        }

        // Make sure the captured uri is destroyed.
        File file= new File(mCaptureUri.getPath());
        if (file.exists()) {
            file.delete();
        }

        mCaptureUri = null;

        // Make also sure we remove the cropped temporary uri.
        file= new File(mCropUri.getPath());
        if (file.exists()) {
            file.delete();
        }
    }
}
