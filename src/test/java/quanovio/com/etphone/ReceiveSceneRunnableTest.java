/*
 * Runs the image receivers on their own threads against a DataCenter, with no activity. One test
 * sends a blue JPEG to port 60001 and checks it comes out as channel 2's display image; the other
 * binds each receiver's port first and checks that the receiver keeps running without throwing
 * until it is interrupted.
 */
package quanovio.com.etphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSceneRunnableTest {

    @Test
    public void handsAJpegFromUdp60001ToDataCenterAsChannel2() throws Exception {
        byte[] packet = FakePTU.imagePacket(0x102, Color.BLUE, 1_000_000_000L);

        DataCenter dataCenter = new DataCenter();
        // RcvSceneImg returns at once unless the data center reports a connection.
        dataCenter.setFlagConnected(true);
        Thread receiver = new Thread(new ReceiveSceneRunnable(dataCenter));
        receiver.start();
        try {
            // The packet is resent every 50 ms, up to 5 s, because one sent before the receiver
            // binds its socket is lost; sending stops once channel 2 is flagged.
            for (int i = 0; i < 100 && !dataCenter.IsFlagAVAvailable(2); i++) {
                FakePTU.sendUdp(packet, 60001);
                Thread.sleep(50);
            }
        } finally {
            // The interrupt ends run's sleep loop, which closes the socket and frees port 60001
            // for the next test.
            receiver.interrupt();
            receiver.join(1000);
        }

        assertTrue(dataCenter.IsFlagAVAvailable(2));
        // Channel 2's display flag and image are checked only after PrcSImage(2).
        dataCenter.PrcSImage(2);
        assertTrue(dataCenter.IsFlagDspImg(2));
        // The picture keeps the sent bitmap's width of 64.
        assertEquals(64, dataCenter.GetDspImg(2).getWidth());
        int pixel = dataCenter.GetDspImg(2).getPixel(10, 10);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void eachImageReceiverWhosePortIsTakenRunsOnUntilInterrupted() throws Exception {
        DataCenter dataCenter = new DataCenter();
        dataCenter.setFlagConnected(true);
        Runnable[] receivers = {new ReceiveLEyeRunnable(dataCenter), new ReceiveREyeRunnable(dataCenter),
                new ReceiveSceneRunnable(dataCenter)};
        int[] ports = {60002, 60003, 60001};
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        for (int i = 0; i < receivers.length; i++) {
            // With the port already bound, the receiver's own socket cannot be made; the scene
            // receiver then keeps a null socket, so each RcvSceneImg call returns early.
            try (DatagramSocket taken = new DatagramSocket(ports[i])) {
                Thread receiver = new Thread(receivers[i]);
                // Any exception thrown out of a receiver thread is collected here, and the list
                // must end empty.
                receiver.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
                receiver.start();
                Thread.sleep(200);
                assertTrue(receiver.isAlive());
                receiver.interrupt();
                receiver.join(1000);
                assertFalse(receiver.isAlive());
            }
        }
        assertEquals(List.of(), failures);
    }
}
