package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (the real TwinseeApplicationImpl and the launcher RosterActivity)
 * against the server named by the system properties evroren.server.host, evroren.server.port and
 * evroren.server.secure, and saves each screen shown as build-dir/screens/Activity.png. Not run by
 * default; see README.md, "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        assertNotNull("-Devroren.server.host is not set", System.getProperty("evroren.server.host"));

        RosterActivity roster = AppTestHelper.launch().get();
        save(roster);

        final SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();
        final View progressBar = signIn.findViewById(R.id.sign_in_activity_progress_bar);
        assertTrue(AppTestHelper.idleUntil(() -> progressBar.getVisibility() == View.GONE));
        save(signIn);

        AppTestHelper.getTwinseeContext().stop();
    }

    private static void save(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File file = new File(System.getProperty("build.dir", "target"), "screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        System.out.println("Start: " + file.getAbsolutePath());
    }
}
