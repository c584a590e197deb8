package quanovio.com.etphone;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;

/** MainActivity started and connected to the tests' box, which has had its version request. */
abstract class AppWithBox {
    FakePTU box;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ByteBuffer versionRequest;

    @Before
    public void connect() throws Exception {
        box = new FakePTU();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        box.accept();
        versionRequest = box.expect(PTURunnable.CMD_GET_VERSION);
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        box.close();
        Thread.sleep(100);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The colour that an image view shows at this part of its width, halfway down. */
    static int colourAt(ImageView view, float across) {
        Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return picture.getPixel((int) (picture.getWidth() * across), picture.getHeight() / 2);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
