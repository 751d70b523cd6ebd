/*
 * Crops and scales the picture in onCreate, before anything is shown, and keeps the result in a
 * field that the save button later writes out. crop calls decode twice on the same uri: first for
 * the size only, then for the pixels. save writes to the output uri read once from the extras. The
 * cancelled result set first stays in place unless save succeeds.
 */
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evroren.device.android.twinsee.R;

/**
 * Crops the image of the intent's data uri to the centre square, scaled to the outputX x outputY
 * extras, and shows it. Save writes it as PNG to the uri of the MediaStore.EXTRA_OUTPUT extra and
 * returns RESULT_OK; discard, Back or an unreadable image return RESULT_CANCELED.
 */
public class CropImage extends Activity {
    private static final String LOG_TAG = "CropImage";
    private static final boolean DEBUG = false;

    private Bitmap mCroppedBitmap;
    private Uri mOutputUri;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: data=" + getIntent().getData());
        }
        super.onCreate(savedInstanceState);

        // Set before any step that can fail, so that finishing early on a null crop, discard or
        // Back reports cancellation. Only a successful save replaces it.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.cropimage);

        Bundle extras = getIntent().getExtras();
        mOutputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        // crop returns null when the image can't be opened or decoded, and the activity then ends
        // with the cancelled result.
        mCroppedBitmap = crop(getIntent().getData(), extras.getInt("outputX"), extras.getInt("outputY"));
        if (mCroppedBitmap == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.image)).setImageBitmap(mCroppedBitmap);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //
    // Private methods
    //

    private Bitmap crop(Uri uri, int outputX, int outputY) {
        if (DEBUG) {
            Log.d(LOG_TAG, "crop: uri=" + uri + " outputX=" + outputX + " outputY=" + outputY);
        }

        try {
            // A camera picture may be far larger than the output: read its size first and decode
            // it subsampled, keeping the short side at least as large as the output.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and
            // returns no bitmap.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            int side = Math.min(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example: a 3000 x 2000 picture and a 256 x 256 output give side 2000. Halving gives
            // 1000 and then 500, both above 256, so the size doubles twice; 2000/8 = 250 is not
            // above 256, so inSampleSize stops at 4 and the bitmap decodes at 750 x 500.
            while (side / (options.inSampleSize * 2) > Math.max(outputX, outputY)) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(uri, options);
            // The pixel decode returns null when the stream is not a decodable image.
            if (bitmap == null) {
                return null;
            }

            side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Centre square of the short side: for 750 x 500 the side is 500 and the offsets are x
            // 125, y 0.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            // A non-square output stretches the square, since both sizes are applied as given.
            return Bitmap.createScaledBitmap(square, outputX, outputY, true);

        } catch (IOException exception) {
            // An unopenable uri also lands here, because openInputStream throws
            // FileNotFoundException, an IOException.
            Log.e(LOG_TAG, "crop: exception=" + exception);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            // Closed even when decoding throws, so neither of the two decodes leaves its stream
            // open.
            inputStream.close();
        }
    }

    private void save() {
        if (DEBUG) {
            Log.d(LOG_TAG, "save: outputUri=" + mOutputUri);
        }

        try {
            OutputStream outputStream = getContentResolver().openOutputStream(mOutputUri);
            try {
                // PNG is lossless, so compress ignores the quality of 100.
                mCroppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } finally {
                outputStream.close();
            }
            // Reached only when both the write and the close succeeded.
            setResult(RESULT_OK);

        } catch (IOException exception) {
            Log.e(LOG_TAG, "save: exception=" + exception);
        }

        // Finishes on failure too, leaving the cancelled result.
        finish();
    }
}
