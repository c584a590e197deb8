/*
 * Runs the app against FakePTU through AppWithBox, so each test here begins with the app connected
 * and its version request already read. Tests push reports with sendInt and sendText, advance the
 * main looper in real time with AppRun.runFor so the app's refresh shows them, and read the app's
 * commands back with expect. Between them they cover the version request's format, the status and
 * setting reports, the commands sent by the bars and the profile button, SD recording and its
 * error, the UDP streams, a dropped link, and frame parsing.
 */
package quanovio.com.etphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2 to 9: the app against the tests' box, joined as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class PTUJobsTest extends AppWithBox {

    @Test
    public void connectsAsksTheVersionAndShowsTheReports() throws Exception {
        // The version request is 32 bytes: the 16-byte header and a 16-byte payload.
        assertEquals(32, versionRequest.getInt(4));
        // The first 15 payload bytes are ASCII: twelve digits, a dot and two digits.
        String date = new String(versionRequest.array(), 16, 15, StandardCharsets.US_ASCII);
        assertTrue(date, date.matches("\\d{12}\\.\\d{2}"));
        // The payload's last byte is zero, ending the text.
        assertEquals(0, versionRequest.get(31));
        // The app's frame must also sum to 0 mod 256, the same checksum that FakePTU.frame builds.
        int sum = 0;
        for (byte b : versionRequest.array()) {
            sum += b & 0xFF;
        }
        assertEquals(0, sum & 0xFF);

        // A reported version of 3 is shown as "v3.0".
        box.sendInt(PTURunnable.CMD_GET_VERSION, 3);
        box.sendInt(PTURunnable.CMD_GET_POWER_SOURCE, 1);
        box.sendInt(PTURunnable.CMD_GET_BATTERY_CAPACITY, 100);
        box.sendInt(PTURunnable.CMD_GET_SDCARD_STORAGE_CAPACITY, 95);
        box.sendText(PTURunnable.CMD_GET_PROFILE_NAME, "Bob");
        box.sendText(PTURunnable.CMD_GET_FILE_NAME, "Bob_1.mp4");
        box.sendInt(PTURunnable.CMD_GET_EYECAM_GAIN, 20);
        box.sendInt(PTURunnable.CMD_GET_SCENE_QUALITY_FACTOR, 40);
        box.sendInt(PTURunnable.CMD_GET_MIC_GAIN, 9);
        // 2.5 s covers the first refresh, which the reports must wait for.
        AppRun.runFor(2500);

        assertEquals("v3.0", text(activity.m_StatusWiFi_TextView));
        assertTrue(activity.m_StatusWiFi.isVisible());
        assertTrue(activity.m_StatusBattery.isVisible());
        assertEquals("100%", text(activity.m_StatusBattery_TextView));
        // The battery icon's colour is read halfway across its width.
        assertEquals(0xFF2962FF, colourAt(activity.m_StatusBattery_ImageView, 0.5f));   // charging, full
        assertEquals("95%", text(activity.m_StatusSDCard_TextView));
        assertNotNull(activity.m_StatusSDCard_ImageView.getColorFilter());     // red above 90
        assertEquals("Bob", text(view(R.id.editTextProfile)));
        // Only the start is checked, so text after the file name is allowed.
        assertTrue(text(view(R.id.editTextSDFile)).startsWith("Bob_1.mp4"));
        assertEquals("Gain: 20", text(view(R.id.textViewLEye)));
        // The right eye's label is shown once an eye gain is reported.
        assertEquals(View.VISIBLE, view(R.id.textViewREye).getVisibility());
        assertEquals(20, ((SeekBar) view(R.id.seekBarEyeGain)).getProgress());
        assertEquals("Quality: 40", text(view(R.id.textViewScene)));
        assertEquals(40, ((SeekBar) view(R.id.seekBarSceneQuality)).getProgress());
        assertEquals("Microphone Gain: 9", text(view(R.id.textViewMicrophoneGain)));

        // Past the first refresh, 300 ms is enough for these new reports to reach the views.
        box.sendInt(PTURunnable.CMD_GET_POWER_SOURCE, 0);
        box.sendInt(PTURunnable.CMD_GET_BATTERY_CAPACITY, 50);
        box.sendInt(PTURunnable.CMD_GET_SDCARD_STORAGE_CAPACITY, 50);
        // An eye quality report replaces the left eye's "Gain: 20" label with "Quality: 30".
        box.sendInt(PTURunnable.CMD_GET_EYE_QUALITY_FACTOR, 30);
        AppRun.runFor(300);
        assertEquals("50%", text(activity.m_StatusBattery_TextView));
        assertEquals(0xFFFFD600, colourAt(activity.m_StatusBattery_ImageView, 0.5f));   // on battery, 40 to 59
        // At 50% the SD icon loses the colour filter it had at 95%.
        assertNull(activity.m_StatusSDCard_ImageView.getColorFilter());
        assertEquals("Quality: 30", text(view(R.id.textViewLEye)));
        assertEquals(30, ((SeekBar) view(R.id.seekBarEyeQuality)).getProgress());

        // A reported 255 hides the SD item entirely.
        box.sendInt(PTURunnable.CMD_GET_SDCARD_STORAGE_CAPACITY, 255);
        AppRun.runFor(300);
        assertFalse(activity.m_StatusSDCard.isVisible());
    }

    @Test
    public void barsAndTheProfileButtonSendTheirCommands() throws Exception {
        // The bars are driven only after the first refresh has run.
        AppRun.runFor(2500);
        ((SeekBar) view(R.id.seekBarEyeGain)).setProgress(33);
        // Each bar's change sends its set command with the new value at byte 16, where the payload
        // starts.
        assertEquals(33, box.expect(PTURunnable.CMD_SET_EYECAM_GAIN).getInt(16));
        ((SeekBar) view(R.id.seekBarEyeQuality)).setProgress(44);
        assertEquals(44, box.expect(PTURunnable.CMD_SET_EYE_QUALITY_FACTOR).getInt(16));
        ((SeekBar) view(R.id.seekBarSceneQuality)).setProgress(55);
        assertEquals(55, box.expect(PTURunnable.CMD_SET_SCENE_QUALITY_FACTOR).getInt(16));
        ((SeekBar) view(R.id.seekBarMicrophoneGain)).setProgress(7);
        assertEquals(7, box.expect(PTURunnable.CMD_SET_MIC_GAIN).getInt(16));
        ((SeekBar) view(R.id.seekBarHeadphoneVolume)).setProgress(4);
        // The headphone bar at progress 4 sends 5.
        assertEquals(5, box.expect(PTURunnable.CMD_SET_HEADPHONE_VOLUME).getInt(16));

        EditText profile = view(R.id.editTextProfile);
        profile.setText("Alice");
        view(R.id.imageButtonSetProfile).performClick();
        ByteBuffer frame = box.expect(PTURunnable.CMD_SET_PROFILE_NAME);
        // 22 bytes: the 16-byte header, five letters and the NUL.
        assertEquals(22, frame.getInt(4));
        assertEquals("Alice\0", new String(frame.array(), 16, 6, StandardCharsets.UTF_8));

        // an emptied field sends nothing and gets the current name back
        assertTrue(profile.requestFocus());
        // Taking focus empties the profile field.
        assertEquals("", text(profile));
        view(R.id.imageButtonSetProfile).performClick();
        // An empty name brings back "Alice" instead of sending anything.
        assertEquals("Alice", text(profile));
        // Drains the app's frames for 300 ms, and none of them may be a profile name command.
        for (ByteBuffer next; (next = box.nextFrame(300)) != null; ) {
            assertTrue(next.getInt(8) != PTURunnable.CMD_SET_PROFILE_NAME);
        }

        // the length counts the name's UTF-8 bytes, two for its last letter
        profile.setText("Zo\u00eb");
        view(R.id.imageButtonSetProfile).performClick();
        frame = box.expect(PTURunnable.CMD_SET_PROFILE_NAME);
        // 21 bytes: 16 for the header, one each for Z and o, two for the last letter and one for
        // the NUL.
        assertEquals(21, frame.getInt(4));
        assertEquals("Zo\u00eb\0", new String(frame.array(), 16, 5, StandardCharsets.UTF_8));
    }

    /**
     * Walks the window's views breadth-first and collects each snackbar's text view, so a test can
     * count the snackbars on screen.
     */
    private List<TextView> snackbars() {
        List<TextView> found = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View next = views.remove(0);
            if (next.getId() == com.google.android.material.R.id.snackbar_text) {
                found.add((TextView) next);
            }
            if (next instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) next).getChildCount(); i++) {
                    views.add(((ViewGroup) next).getChildAt(i));
                }
            }
        }
        return found;
    }

    @Test
    public void sdButtonStartsAndStopsRecordingAndShowsAnErrorOnce() throws Exception {
        AppRun.runFor(2500);
        ImageView record = view(R.id.imageButtonSDRecord);
        // The first click, with no recording reported, sends the start command.
        record.performClick();
        box.expect(PTURunnable.CMD_START_FILE_RECORDING);
        // A recording status of 1 switches the button to its pause icon, read at 5% of its width.
        box.sendInt(PTURunnable.CMD_GET_RECORDING_STATUS, 1);
        AppRun.runFor(300);
        assertEquals(0xFF37474F, colourAt(record, 0.05f));   // the pause icon
        record.performClick();
        box.expect(PTURunnable.CMD_STOP_FILE_RECORDING);

        // A status of 0 puts the button back, so the next click sends start again.
        box.sendInt(PTURunnable.CMD_GET_RECORDING_STATUS, 0);
        AppRun.runFor(300);
        record.performClick();
        box.expect(PTURunnable.CMD_START_FILE_RECORDING);
        // A reply under the start command's ID with bit 30 set, carrying this value, must bring up
        // exactly one snackbar.
        box.sendInt(PTURunnable.CMD_START_FILE_RECORDING | 0x40000000, 0x80000300);
        AppRun.runFor(500);
        List<TextView> shown = snackbars();
        assertEquals(1, shown.size());
        assertTrue(text(shown.get(0)).startsWith("SD Card Not Detected!"));

        // A later report and refresh must leave that same snackbar in place and add no second one.
        box.sendInt(PTURunnable.CMD_GET_BATTERY_CAPACITY, 70);
        AppRun.runFor(500);
        assertEquals(1, snackbars().size());
        assertSame(shown.get(0), snackbars().get(0));
    }

    @Test
    public void showsTheEyeAndSceneStreamsAndTakesTheAudio() throws Exception {
        // Scene quality is reported first, as the file button also depends on it.
        box.sendInt(PTURunnable.CMD_GET_SCENE_QUALITY_FACTOR, 50);
        AppRun.runFor(2500);
        ImageView fileRecord = view(R.id.imageButtonFileRecord);
        // Before any stream arrives the file button is disabled.
        assertFalse(fileRecord.isEnabled());

        // Each round's time stamp is 50_000_000 units later, one and a half frames at the scene
        // receiver's 30 frames per 1_000_000_000 units, more than the half frame it needs past its
        // last frame.
        for (int i = 0; i < 20; i++) {
            long timeStamp = 1_000_000_000L + i * 50_000_000L;
            FakePTU.sendUdp(FakePTU.imagePacket(0x100, Color.RED, timeStamp), 60002);
            FakePTU.sendUdp(FakePTU.imagePacket(0x101, Color.GREEN, timeStamp), 60003);
            FakePTU.sendUdp(FakePTU.imagePacket(0x102, Color.BLUE, timeStamp), 60001);
            FakePTU.sendUdp(FakePTU.audioPacket(), 60004);
            // The looper runs between rounds so that received images get shown.
            AppRun.runFor(50);
        }

        int left = colourAt(view(R.id.imageViewLEye), 0.5f);
        int right = colourAt(view(R.id.imageViewREye), 0.5f);
        int scene = colourAt(view(R.id.imageViewScene), 0.5f);
        // JPEG does not keep exact colours, so only the main channel is checked against a
        // threshold.
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.green(left) < 50);
        assertTrue(Integer.toHexString(right), Color.green(right) > 200 && Color.red(right) < 50);
        assertTrue(Integer.toHexString(scene), Color.blue(scene) > 200 && Color.red(scene) < 50);
        // all four streams, audio among them, enable the file button
        assertTrue(fileRecord.isEnabled());
    }

    @Test
    public void aDroppedLinkIsNoticedAndTheStatusItemsHide() throws Exception {
        // The reports come before the first refresh, so the status items are visible when it runs.
        box.sendInt(PTURunnable.CMD_GET_VERSION, 2);
        box.sendInt(PTURunnable.CMD_GET_BATTERY_CAPACITY, 80);
        box.sendInt(PTURunnable.CMD_GET_SDCARD_STORAGE_CAPACITY, 40);
        AppRun.runFor(2500);
        assertTrue(activity.m_StatusWiFi.isVisible());
        assertTrue(activity.m_StatusSDCard.isVisible());

        // Closing the box drops the TCP link under the app.
        box.close();
        // Within 1.5 s the app must notice and hide all three status items and the SD record
        // button.
        AppRun.runFor(1500);
        assertFalse(activity.m_StatusWiFi.isVisible());
        assertFalse(activity.m_StatusBattery.isVisible());
        assertFalse(activity.m_StatusSDCard.isVisible());
        assertEquals(View.INVISIBLE, view(R.id.imageButtonSDRecord).getVisibility());
    }

    @Test
    public void framesWithABadChecksumAreDroppedBadHeadersResyncAndSplitFramesParse() throws Exception {
        byte[] bad = FakePTU.frame(PTURunnable.CMD_GET_VERSION, new byte[] {7, 0, 0, 0});
        // Raising the checksum byte by one leaves the frame summing to 1 mod 256, so the app must
        // drop it and the version text stays empty.
        bad[12]++;
        box.out.write(bad);
        AppRun.runFor(2500);
        assertEquals("", text(activity.m_StatusWiFi_TextView));

        // These bytes hold no magic, so the app has to skip past them to find the next frame.
        box.out.write("no frame starts in these bytes".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(200);
        box.sendInt(PTURunnable.CMD_GET_VERSION, 4);
        AppRun.runFor(300);
        assertEquals("v4.0", text(activity.m_StatusWiFi_TextView));

        byte[] split = FakePTU.frame(PTURunnable.CMD_GET_VERSION, new byte[] {5, 0, 0, 0});
        // Only the first 10 bytes go out, fewer than the 16-byte header.
        box.out.write(split, 0, 10);
        box.out.flush();
        // Gives the app time to read the partial header on its own before the rest arrives.
        Thread.sleep(200);
        box.out.write(split, 10, split.length - 10);
        AppRun.runFor(300);
        assertEquals("v5.0", text(activity.m_StatusWiFi_TextView));
    }
}
