/*
 * Checks that BaseServiceImpl.serialize and deserialize round-trip one attribute of each kind
 * (string, long, bitmap and void) through a single data stream, read back in the order they were
 * written.
 */
package org.evroren.device.android.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric keep real pixel data, so the bitmap's pixels can be
 * compared after the round trip and not just its size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseServiceImplTest {

    @Test
    public void attributesReadBackAsWritten() throws Exception {

        // A 3 by 2 bitmap with one red pixel at (2, 1) and every other pixel left at 0, so both a
        // set pixel and an unset one can be checked after decoding.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(2, 1, Color.RED);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The accented é and, in the next record, the negative -7 check that characters outside
        // ASCII and signed longs come back unchanged.
        BaseServiceImpl.serialize(new BaseService.AttributeNameStringValue("s", "caf\u00e9"), out);
        BaseServiceImpl.serialize(new BaseService.AttributeNameLongValue("l", -7L), out);
        BaseServiceImpl.serialize(new BaseService.AttributeNameBitmapValue("b", bitmap), out);
        BaseServiceImpl.serialize(new BaseService.AttributeNameVoidValue("v"), out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        BaseService.AttributeNameValue string = BaseServiceImpl.deserialize(in);
        assertTrue(string instanceof BaseService.AttributeNameStringValue);
        assertEquals("s", string.name);
        assertEquals("caf\u00e9", string.value);

        BaseService.AttributeNameValue number = BaseServiceImpl.deserialize(in);
        assertTrue(number instanceof BaseService.AttributeNameLongValue);
        assertEquals("l", number.name);
        assertEquals(-7L, number.value);

        BaseService.AttributeNameValue image = BaseServiceImpl.deserialize(in);
        assertTrue(image instanceof BaseService.AttributeNameBitmapValue);
        assertEquals("b", image.name);
        Bitmap readBitmap = (Bitmap) image.value;
        assertEquals(3, readBitmap.getWidth());
        assertEquals(2, readBitmap.getHeight());
        assertEquals(Color.RED, readBitmap.getPixel(2, 1));
        assertEquals(0, readBitmap.getPixel(0, 0));

        BaseService.AttributeNameValue none = BaseServiceImpl.deserialize(in);
        assertTrue(none instanceof BaseService.AttributeNameVoidValue);
        assertEquals("v", none.name);
        assertNull(none.value);

        // Each deserialize must consume exactly its own record: after the four reads the stream is
        // at its end, so read() gives -1.
        assertEquals(-1, in.read());
    }
}
