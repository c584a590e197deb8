/*
 * Robolectric test used as a launcher: it builds and starts MainActivity on a 360x640dp xhdpi
 * screen, calls AppRun.runFor with the run time in milliseconds, then draws the window's decor
 * view into an ARGB bitmap, saves it as a PNG, and tears the activity down.
 */
package quanovio.com.etphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The start: runs MainActivity for the seconds given by -Dseconds, then draws its window into
 * target/etphone.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Long.getLong reads the system property seconds and falls back to 20, so with no
        // -Dseconds this passes 20 * 1000 = 20000.
        AppRun.runFor(Long.getLong("seconds", 20) * 1000);

        View window = controller.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing happens after the run, so the PNG shows the view tree in the state the app
        // reached by then.
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory; if the target folder does not
        // exist, FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/etphone.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity is paused, stopped and destroyed only after the picture is saved, so the
        // drawn window is still the live one.
        controller.pause().stop().destroy();
        System.out.println("The window is drawn in target/etphone.png");
    }
}
