package quanovio.com.etphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSceneRunnableTest {

    @Test
    public void handsAJpegFromUdp60001ToDataCenterAsChannel2() throws Exception {
        Bitmap scene = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        ByteBuffer packet = ByteBuffer.allocate(40 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(0, 0x20414753).putInt(8, 0x102).putInt(24, image.length).putInt(28, 0)
                .putLong(32, 1_000_000_000L);
        packet.position(40);
        packet.put(image);

        DataCenter dataCenter = new DataCenter();
        dataCenter.setFlagConnected(true);
        Thread receiver = new Thread(new ReceiveSceneRunnable(dataCenter));
        receiver.start();
        try (DatagramSocket sender = new DatagramSocket()) {
            for (int i = 0; i < 100 && !dataCenter.IsFlagAVAvailable(2); i++) {
                sender.send(new DatagramPacket(packet.array(), packet.capacity(),
                        InetAddress.getLoopbackAddress(), 60001));
                Thread.sleep(50);
            }
        } finally {
            receiver.interrupt();
            receiver.join(1000);
        }

        assertTrue(dataCenter.IsFlagAVAvailable(2));
        dataCenter.PrcSImage(2);
        assertTrue(dataCenter.IsFlagDspImg(2));
        assertEquals(320, dataCenter.GetDspImg(2).getWidth());
        int pixel = dataCenter.GetDspImg(2).getPixel(10, 10);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
