/*
 * Wraps an Android Bitmap as a named datum of type "bitmap". As text the bitmap becomes
 * Base64-encoded PNG, and it is rebuilt from such text in two decode passes: the first reads only
 * the bounds, the second decodes the pixels at a sample size computed from them and stores the
 * result.
 */
package org.evroren.device.android.evroren.datatype;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.util.StringUtils;
import org.evroren.device.android.evroren.util.Utils;

public class BitmapData extends PrimitiveData<Bitmap> {

    public BitmapData() {}

    public BitmapData(String name, Bitmap value) {
        super(name, value);
    }

    @Override
    public String getType() {
        return "bitmap";
    }

    @Override
    public Bitmap getBitmapValue() {
        return mValue;
    }

    @Override
    public boolean getBooleanValue() {

        return false;
    }

    @Override
    public long getLongValue() {

        return 0L;
    }

    @Override
    public String getStringValue() {
        // A null bitmap yields the empty string rather than an encoding.
        if (mValue == null) {

            return "";
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument and the 0 does not lower
            // image quality.
            mValue.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);

            return StringUtils.encodeBase64(byteArrayOutputStream.toByteArray());
        }
    }

    @Override
    Bitmap fromXml(String value) {
        byte[] bitmapData = StringUtils.decodeBase64(value);

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight, which the sample-size step reads. If the bytes cannot be decoded, the later
        // decode returns null and mValue becomes null.
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

        // Calculate inSampleSize
        options.inSampleSize = Utils.calculateInSampleSize(options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        mValue = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

        return mValue;
    }
}
