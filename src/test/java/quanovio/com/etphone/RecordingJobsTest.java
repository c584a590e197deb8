/*
 * Tests target mode and file recording against FakePTU, using Robolectric's MediaCodec shadow with
 * encoders that copy their input to their output, so a recorded MP4 can be split back into raw
 * frames and PCM. Streams sends the box's eye, scene and audio UDP packets in real time on its own
 * thread; startStreams starts it after reporting the profile name and scene quality, and close
 * stops it before AppWithBox destroys the activity and closes the box. Samples reads a recorded
 * file back into video frames and audio blocks.
 */
package quanovio.com.etphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.MediaFormat;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Jobs 10 to 12: target mode, and file recording of the box's streams. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest extends AppWithBox {
    /**
     * One YUV 4:2:0 frame at 1280 by 720: 921,600 Y bytes followed by U and V at a quarter of that
     * each, 1,382,400 bytes in all.
     */
    private static final int FRAME = 1280 * 720 * 3 / 2;
    private Streams streams;

    /** The host's encoders: each copies its input, a YUV frame or a block of PCM, to its output. */
    @Before
    public void addEncoders() {
        // The video encoder takes and gives one whole frame per buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        // The audio encoder takes 2048 bytes of PCM and puts the 4-byte marker in front, giving
        // 2052.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(2048, 4 + 2048, (in, out) -> out.put(AAC).put(in)));
    }

    private static final byte[] AAC = {'A', 'A', 'C', ':'};

    /** What the muxer got: video frames of FRAME bytes, and the audio blocks' PCM behind AAC. */
    private static final class Samples {
        byte[] m_FirstFrame;
        int m_Frames;
        final ByteArrayOutputStream m_Pcm = new ByteArrayOutputStream();

        /**
         * Walks the file: a marker starts a 2048-byte PCM block, and anything else is taken as a
         * FRAME-byte video frame.
         */
        Samples(File mp4) throws Exception {
            byte[] all = Files.readAllBytes(mp4.toPath());
            int at = 0;
            while (at < all.length) {
                // copyOfRange pads with zeros past the end, so checking for the marker near the
                // file's end cannot throw.
                if (Arrays.equals(AAC, Arrays.copyOfRange(all, at, at + 4))) {
                    m_Pcm.write(all, at + 4, 2048);
                    at += 4 + 2048;
                } else {
                    if (m_FirstFrame == null) {
                        m_FirstFrame = Arrays.copyOfRange(all, at, at + FRAME);
                    }
                    m_Frames++;
                    at += FRAME;
                }
            }
            // The file has to divide exactly into frames and blocks, with no bytes left over.
            assertEquals(all.length, at);
        }
    }

    /** The box's UDP streams in real time: eyes and scene at 30 frames a second, audio every 40 ms. */
    private static final class Streams extends Thread {
        /**
         * Volatile, as the test thread changes these while run reads them.
         */
        volatile boolean m_Audio = true;
        volatile boolean m_Running = true;

        @Override
        public void run() {
            byte[][] images = {FakePTU.imagePacket(0x100, Color.RED, 0),
                    FakePTU.imagePacket(0x101, Color.GREEN, 0),
                    FakePTU.imagePacket(0x102, Color.rgb(100, 100, 100), 0)};
            int[] ports = {60002, 60003, 60001};
            long start = System.nanoTime();
            long audioNo = 0;
            try {
                for (long frame = 0; m_Running; frame++) {
                    for (int i = 0; i < 3; i++) {
                        // Rewrites bytes 32 to 39 in place, so frame n is stamped 1_000_000_000 +
                        // n * 1_000_000_000 / 30; frame 3 gets 1_100_000_000.
                        ByteBuffer.wrap(images[i]).order(ByteOrder.LITTLE_ENDIAN)
                                .putLong(32, 1_000_000_000L + frame * 1_000_000_000L / 30);
                        FakePTU.sendUdp(images[i], ports[i]);
                    }
                    // Sends each audio packet whose 40 ms slot has been reached by this frame's
                    // time; frame 3 is at 100 ms, so the packets for 0, 40 and 80 ms have gone.
                    for (; audioNo * 40 <= frame * 1000 / 30; audioNo++) {
                        // audioNo still advances while audio is off, so turning it back on does
                        // not send a burst of missed packets.
                        if (m_Audio) {
                            FakePTU.sendUdp(FakePTU.audioPacket(), 60004);
                        }
                    }
                    // Each wait is measured from the start time, so a late frame does not push
                    // back the ones after it.
                    long wait = start + (frame + 1) * 1_000_000_000L / 30 - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1_000_000);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    private void startStreams(boolean audio) throws Exception {
        // The profile name "Bob" is what begins the recorded file names.
        box.sendText(PTURunnable.CMD_GET_PROFILE_NAME, "Bob");
        box.sendInt(PTURunnable.CMD_GET_SCENE_QUALITY_FACTOR, 50);
        streams = new Streams();
        streams.m_Audio = audio;
        streams.start();
        AppRun.runFor(2500);
    }

    @After
    @Override
    public void close() throws Exception {
        // Null in tests that never start the streams.
        if (streams != null) {
            streams.m_Running = false;
            // Joining before super.close means no UDP is sent once the activity is destroyed.
            streams.join();
        }
        super.close();
    }

    private File recorded(String end) {
        File[] found = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(end));
        assertEquals(1, found.length);
        // A name is "Bob_", four digits, five more "_" and two-digit fields, then the ending with
        // its dot escaped.
        assertTrue(found[0].getName(), found[0].getName().matches("Bob_\\d{4}(_\\d\\d){5}" + end.replace(".", "\\.")));
        return found[0];
    }

    @Test
    public void targetButtonTurnsTargetModeOnAndATapOnTheTargetTurnsItOff() throws Exception {
        AppRun.runFor(2500);
        // The scene view is shown once the first refresh has run with the box connected.
        assertEquals(View.VISIBLE, view(R.id.imageViewScene).getVisibility());

        view(R.id.fabTarget).performClick();
        AppRun.runFor(500);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(view(R.id.fabTarget).isShown());
        assertEquals(View.VISIBLE, view(R.id.imageViewTarget).getVisibility());
        // In target mode the action bar, the button, the scene view and the eye gain bar are
        // hidden and the target view is shown.
        assertEquals(View.INVISIBLE, view(R.id.imageViewScene).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.seekBarEyeGain).getVisibility());

        // A tap on the target brings the normal layout back.
        view(R.id.imageViewTarget).performClick();
        AppRun.runFor(500);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(view(R.id.fabTarget).isShown());
        assertEquals(View.INVISIBLE, view(R.id.imageViewTarget).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageViewScene).getVisibility());
    }

    @Test
    public void fileButtonRecordsTheGazeCsvAndTheMp4AndStops() throws Exception {
        startStreams(true);
        view(R.id.imageButtonFileRecord).performClick();
        AppRun.runFor(2000);
        // While recording, the file field holds the base name without an ending.
        assertTrue(text(view(R.id.editTextFile)).matches("Bob_\\d{4}(_\\d\\d){5}"));
        assertEquals(0xFFFFB300, colourAt(view(R.id.imageButtonFileRecord), 0.05f));   // PAUSE
        view(R.id.imageButtonFileRecord).performClick();
        AppRun.runFor(300);
        assertEquals(0xFF2E7D32, colourAt(view(R.id.imageButtonFileRecord), 0.05f));   // FILE again

        List<String> csv = Files.readAllLines(recorded(".csv").toPath());
        assertTrue(csv.get(0).startsWith("ETVision: 3.0.2.0,Units: inches,"));
        assertTrue(csv.get(1).startsWith("start_of_record,status,overtime_count,"));
        assertTrue(csv.size() > 30);
        // The first data row is at time 0.000.
        assertTrue(csv.get(2).startsWith("0.000,00000000,0,0,"));
        double last = 0;
        // After it, each row's time must be later than the row before.
        for (String row : csv.subList(3, csv.size())) {
            double time = Double.parseDouble(row.substring(0, row.indexOf(',')));
            assertTrue(row, time > last);
            last = time;
        }

        Samples mp4 = new Samples(recorded(".mp4"));
        // Two seconds at 30 frames a second gives more than 30 frames.
        assertTrue(mp4.m_Frames > 30);
        // the scene's grey level, then U and V at 128
        assertTrue(Math.abs((mp4.m_FirstFrame[0] & 0xFF) - 100) <= 3);
        // The first U byte starts right after the 1280 by 720 Y plane.
        assertEquals(128, mp4.m_FirstFrame[1280 * 720] & 0xFF);
        // the box's mu-law samples, 0x00 each, as 16-bit PCM: -32124
        byte[] pcm = mp4.m_Pcm.toByteArray();
        assertTrue(pcm.length > 0);
        // -32124 is 0x8284, stored little-endian, low byte first.
        assertEquals((byte) 0x84, pcm[0]);
        assertEquals((byte) 0x82, pcm[1]);
    }

    @Test
    public void fileButtonNeedsAllStreamsNoSdRecordingAndSceneQualityAndStopsOnADisconnect()
            throws Exception {
        startStreams(false);
        View button = view(R.id.imageButtonFileRecord);
        // Without audio the file button stays disabled; turning audio on enables it within 300 ms.
        assertFalse(button.isEnabled());
        streams.m_Audio = true;
        AppRun.runFor(300);
        assertTrue(button.isEnabled());

        // A reported SD recording disables the file button, and so does a scene quality of 0.
        box.sendInt(PTURunnable.CMD_GET_RECORDING_STATUS, 1);
        AppRun.runFor(300);
        assertFalse(button.isEnabled());
        box.sendInt(PTURunnable.CMD_GET_RECORDING_STATUS, 0);
        box.sendInt(PTURunnable.CMD_GET_SCENE_QUALITY_FACTOR, 0);
        AppRun.runFor(300);
        assertFalse(button.isEnabled());
        box.sendInt(PTURunnable.CMD_GET_SCENE_QUALITY_FACTOR, 50);
        AppRun.runFor(300);
        assertTrue(button.isEnabled());

        button.performClick();
        AppRun.runFor(500);
        // Dropping the link in the middle of a recording must still leave a non-empty MP4.
        box.close();
        AppRun.runFor(2500);
        // not connected and no longer recording: the controls hide
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertTrue(recorded(".mp4").length() > 0);
    }

    @Test
    public void audioThatStopsIsFilledWithSilenceToKeepUpWithTheVideo() throws Exception {
        startStreams(true);
        // Audio stops before the recording begins, so the whole recording lacks incoming audio.
        streams.m_Audio = false;
        AppRun.runFor(300);
        view(R.id.imageButtonFileRecord).performClick();
        AppRun.runFor(2000);
        view(R.id.imageButtonFileRecord).performClick();

        Samples mp4 = new Samples(recorded(".mp4"));
        byte[] pcm = mp4.m_Pcm.toByteArray();
        // 8 kHz, 16-bit: audio may trail the video by 400 ms, by 128 ms blocks that are pending or
        // still in the encoder, and by the frames that video encodes after the stop to catch up
        double audioSeconds = pcm.length / 16000.0;
        double videoSeconds = mp4.m_Frames / 30.0;
        // The audio must reach the video's length less 400 ms and four 128 ms blocks.
        assertTrue(audioSeconds + " s of " + videoSeconds, audioSeconds >= videoSeconds - 0.4 - 4 * 0.128);
        // Every byte must be zero, so the padding is silence.
        for (byte b : pcm) {
            assertEquals(0, b);
        }
    }
}
