/*
 * Tests MainActivity's life cycle. The first test starts it with no box listening, checks its
 * views and the controls hidden after the first refresh, then destroys it and shows that its UDP
 * ports are free and that nothing tries to connect. The second has the box report before the
 * window is made visible and checks that the menu's status items show those reports once it
 * exists.
 */
package quanovio.com.etphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanovio.com.etphone.AppWithBox.text;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsViewsAndMenuHidesTheControlsWithoutAPTUAndStopsOnDestroy() throws Exception {
        // setup runs the whole start through to a visible window, so the menu exists from here on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        int[] ids = {R.id.imageViewTarget, R.id.imageViewLEye, R.id.imageViewREye, R.id.imageViewScene,
                R.id.fabTarget, R.id.seekBarEyeGain, R.id.seekBarEyeQuality, R.id.seekBarSceneQuality,
                R.id.textViewLEye, R.id.textViewREye, R.id.textViewScene, R.id.textViewProfile,
                R.id.editTextProfile, R.id.imageButtonSetProfile, R.id.imageButtonSDFile,
                R.id.editTextSDFile, R.id.imageButtonSDRecord, R.id.textViewFile, R.id.editTextFile,
                R.id.imageButtonFileRecord, R.id.seekBarHeadphoneVolume, R.id.textViewHeadphoneVolume,
                R.id.seekBarMicrophoneGain, R.id.textViewMicrophoneGain};
        // Each layout ID must resolve to a view in the started activity.
        for (int id : ids) {
            assertNotNull(activity.findViewById(id));
        }
        assertNotNull(activity.m_StatusBattery_ImageView);
        assertNotNull(activity.m_StatusSDCard_TextView);
        assertNotNull(activity.m_StatusWiFi_TextView);
        // The headphone volume bar starts GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.seekBarHeadphoneVolume).getVisibility());

        // the first refresh comes 2 s after the start
        AppRun.runFor(2500);

        // With no box connected, the scene view and the SD record button stay INVISIBLE after the
        // refresh, and the status items stay hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewScene).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButtonSDRecord).getVisibility());
        assertFalse(activity.m_StatusWiFi.isVisible());
        assertFalse(activity.m_StatusBattery.isVisible());
        assertTrue(activity.getSupportActionBar().isShowing());

        // onDestroy stops the workers: the UDP ports are free and nothing connects to a box; a
        // refresh that comes after it, with the eye gain overlay due, leaves the views alone
        ((SeekBar) activity.findViewById(R.id.seekBarEyeGain)).setProgress(33);
        controller.pause().stop().destroy();
        // Sends message 1 to the timer handler straight after destroy, and idle runs it now on the
        // main looper, so a crash on destroyed views fails the test.
        activity.m_TimerHandler.obtainMessage(1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the worker threads time to leave their loops and close their sockets.
        Thread.sleep(300);
        // Binding each of ports 60001 to 60004 throws if a receiver still holds it.
        for (int port = 60001; port <= 60004; port++) {
            new DatagramSocket(port).close();
        }
        try (FakePTU box = new FakePTU()) {
            // With a 500 ms timeout, accept must time out because the destroyed app no longer
            // dials port 60010.
            box.server.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, box.server::accept);
        }
    }

    @Test
    public void reportsThatComeBeforeTheMenuExistsAreShownOnceItDoes() throws Exception {
        // The box listens before the activity starts, so the app's first connection attempt finds
        // it.
        try (FakePTU box = new FakePTU()) {
            // Stops short of visible(), so neither the window nor its menu exist yet.
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
            MainActivity activity = controller.get();
            box.accept();
            // The app's version request has to arrive before the box sends its reports.
            box.expect(PTURunnable.CMD_GET_VERSION);
            box.sendInt(PTURunnable.CMD_GET_VERSION, 1);
            box.sendInt(PTURunnable.CMD_GET_BATTERY_CAPACITY, 65);
            box.sendInt(PTURunnable.CMD_GET_SDCARD_STORAGE_CAPACITY, 30);
            // a slow start: the first refresh is due before the window, and its menu, are made
            Thread.sleep(2500);
            // visible() makes the window and its menu, and runFor then lets the refresh reach
            // them.
            controller.visible();
            AppRun.runFor(3000);

            // A reported version of 1 is shown as "v1.0".
            assertEquals("v1.0", text(activity.m_StatusWiFi_TextView));
            assertTrue(activity.m_StatusWiFi.isVisible());
            assertTrue(activity.m_StatusBattery.isVisible());
            assertEquals("65%", text(activity.m_StatusBattery_TextView));
            assertTrue(activity.m_StatusSDCard.isVisible());
            assertEquals("30%", text(activity.m_StatusSDCard_TextView));
            // Destroyed inside the try block, so the app stops before the box closes.
            controller.pause().stop().destroy();
        }
    }
}
