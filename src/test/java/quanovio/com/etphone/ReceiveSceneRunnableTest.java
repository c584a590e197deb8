package quanovio.com.etphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSceneRunnableTest {

    @Test
    public void handsAJpegFromUdp60001ToDataCenterAsChannel2() throws Exception {
        byte[] packet = FakePTU.imagePacket(0x102, Color.BLUE, 1_000_000_000L);

        DataCenter dataCenter = new DataCenter();
        dataCenter.setFlagConnected(true);
        Thread receiver = new Thread(new ReceiveSceneRunnable(dataCenter));
        receiver.start();
        try {
            for (int i = 0; i < 100 && !dataCenter.IsFlagAVAvailable(2); i++) {
                FakePTU.sendUdp(packet, 60001);
                Thread.sleep(50);
            }
        } finally {
            receiver.interrupt();
            receiver.join(1000);
        }

        assertTrue(dataCenter.IsFlagAVAvailable(2));
        dataCenter.PrcSImage(2);
        assertTrue(dataCenter.IsFlagDspImg(2));
        assertEquals(64, dataCenter.GetDspImg(2).getWidth());
        int pixel = dataCenter.GetDspImg(2).getPixel(10, 10);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
