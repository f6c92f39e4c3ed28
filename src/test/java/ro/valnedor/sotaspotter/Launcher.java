/*
 * Runs the app from launch to its main screen under Robolectric. The main activity starts the
 * terms screen, which is accepted, and the question that follows is answered no. The sync the app
 * requested then runs against the local SOTA server, and the drawn main screen is saved as a PNG.
 * Native graphics mode makes the drawing produce real pixels.
 */
package ro.valnedor.sotaspotter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (README: "Start the app"): the stand-in server on this machine, the
 * launcher activity under Robolectric, the first-run screens answered as a new user would, the sync the
 * app requests, and a screenshot of the main screen in target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + Device.server().url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent terms = shadowOf(main).getNextStartedActivity();
        TermsAndConditionsActivity termsActivity =
                Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        termsActivity.findViewById(R.id.terms_and_conditions_accept).performClick();

        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Device.runRequestedSync(main);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size. With a 360 by 640 dp screen at xhdpi's scale of
        // 2, a full-screen window is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file is written under the directory the test runs from.
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
