package org.evroren.device.android.evroren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jivesoftware.smack.util.StringUtils;

/**
 * JID and avatar helpers.
 */
public class Utils {

    /**
     * Width and height of an avatar, in pixels.
     */
    public static final int AVATAR_SIZE = 128;

    /**
     * The JID without its resource: "user@domain/resource" gives "user@domain".
     */
    public static String toBareJid(String jid) {

        return StringUtils.parseBareAddress(jid);
    }

    /**
     * The user name of a JID, unescaped: "facebook.com\2fjohn@domain" gives "facebook.com/john".
     */
    public static String toUsername(String jid) {

        return StringUtils.unescapeNode(StringUtils.parseName(jid));
    }

    /**
     * The bitmap scaled to the avatar size.
     */
    public static Bitmap scaleAvatar(Bitmap bitmap) {

        return Bitmap.createScaledBitmap(bitmap, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    /**
     * The largest power of two by which the image of the bounds in options can be subsampled while
     * both sides stay at least the avatar size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {

        int inSampleSize = 1;
        while (options.outWidth / (2 * inSampleSize) >= AVATAR_SIZE && options.outHeight / (2 * inSampleSize) >= AVATAR_SIZE) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
