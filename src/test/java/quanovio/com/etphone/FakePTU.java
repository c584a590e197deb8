/*
 * Plays the box end of the app's links for tests: it accepts the app's TCP connection, pulls the
 * app's little-endian frames out of a byte stream that may carry junk or split them, and builds
 * frames, image packets and audio packets to send back over TCP or UDP. accept has to run after
 * the constructor and before nextFrame, expect, sendInt or sendText, because it sets the client
 * and the streams those use. Every frame shares a 16-byte header: magic at 0, total length at 4,
 * message ID at 8 and a checksum byte at 12.
 */
package quanovio.com.etphone;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The tests' box: the end of the app's TCP command link, at the app's ptu.address on port 60010,
 * and its UDP packets.
 */
final class FakePTU implements Closeable {
    /**
     * Created unbound so the constructor can turn on address reuse before binding; tests also
     * reach it directly to set their own accept timeout.
     */
    final ServerSocket server = new ServerSocket();
    /**
     * Null until accept succeeds, which is why close checks it.
     */
    Socket client;
    /**
     * Tests write raw bytes through this to send bad or split frames that sendInt would never
     * build.
     */
    OutputStream out;
    private InputStream in;
    /**
     * Holds received bytes that have not yet been returned as frames; count is how many of its
     * leading bytes are valid.
     */
    private final byte[] buffer = new byte[4096];
    private int count;

    FakePTU() throws IOException {
        // Lets the next test's box bind port 60010 again straight after this one closes it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("ptu.address")), 60010));
    }

    void accept() throws IOException {
        // accept gives up with a SocketTimeoutException if the app has not connected within 5 s.
        server.setSoTimeout(5000);
        client = server.accept();
        // A 50 ms read timeout keeps nextFrame looping, so it can check its deadline instead of
        // blocking on a silent link.
        client.setSoTimeout(50);
        in = client.getInputStream();
        out = client.getOutputStream();
    }

    /** The next whole frame from the app (its message ID and bytes), or null after the wait. */
    ByteBuffer nextFrame(long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The view covers only the valid bytes, so nothing left over from earlier frames is
            // parsed.
            ByteBuffer view = ByteBuffer.wrap(buffer, 0, count).order(ByteOrder.LITTLE_ENDIAN);
            int start = 0;
            // Skips junk one byte at a time until the magic is found, stopping once fewer than 16
            // bytes remain past start.
            while (count - start >= 16 && view.getInt(start) != 0x20414753) {
                start++;
            }
            // A frame is whole once its 16-byte header is in and the bytes from start cover the
            // length at 4; a 20-byte frame with only 10 bytes read waits for more.
            if (count - start >= 16 && count - start >= view.getInt(start + 4)) {
                int length = view.getInt(start + 4);
                ByteBuffer frame = ByteBuffer.wrap(Arrays.copyOfRange(buffer, start, start + length))
                        .order(ByteOrder.LITTLE_ENDIAN);
                // Drops the skipped junk and the returned frame together; for example count 40,
                // start 4 and length 20 leave 16 bytes at the front.
                System.arraycopy(buffer, start + length, buffer, 0, count - start - length);
                count -= start + length;
                return frame;
            }
            // The deadline is checked only after parsing fails, so a frame already buffered is
            // returned even when the wait is over.
            if (System.currentTimeMillis() > end) {
                return null;
            }
            try {
                // A read of -1 at end of stream adds nothing, so a closed link makes this wait out
                // the deadline and return null.
                int read = in.read(buffer, count, buffer.length - count);
                if (read > 0) {
                    count += read;
                }
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
    }

    /** The next frame with this ID, skipping others. */
    ByteBuffer expect(int id) throws IOException {
        // Each nextFrame call waits up to 3 s, so frames with other IDs keep the search going and
        // only 3 s with no frame at all ends it.
        for (ByteBuffer frame; (frame = nextFrame(3000)) != null; ) {
            if (frame.getInt(8) == id) {
                return frame;
            }
        }
        throw new AssertionError("no frame " + Integer.toHexString(id));
    }

    static byte[] frame(int id, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0, 0x20414753).putInt(4, 16 + payload.length).putInt(8, id);
        frame.position(16);
        frame.put(payload);
        // The checksum sums every byte while byte 12 is still zero and stores the negation, so the
        // whole frame sums to 0 mod 256; a sum of 0x1A3 stores 0x5D, and 0x1A3 + 0x5D = 0x200.
        int sum = 0;
        for (byte b : frame.array()) {
            sum += b & 0xFF;
        }
        frame.put(12, (byte) -sum);
        return frame.array();
    }

    void sendInt(int id, int value) throws IOException {
        // A 4-byte little-endian payload, so the frame is 20 bytes long.
        out.write(frame(id, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()));
    }

    void sendText(int id, String text) throws IOException {
        // The text goes as UTF-8 followed by one NUL byte.
        out.write(frame(id, (text + "\0").getBytes(StandardCharsets.UTF_8)));
    }

    /** An image packet of one colour's JPEG: magic, type at 8, size at 24, offset 0, time stamp. */
    static byte[] imagePacket(int type, int color, long timeStamp) {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        // A 40-byte header then the JPEG; header bytes other than magic, type, size, offset and
        // time stamp stay zero.
        ByteBuffer packet = ByteBuffer.allocate(40 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(0, 0x20414753).putInt(8, type).putInt(24, image.length).putInt(28, 0)
                .putLong(32, timeStamp);
        packet.position(40);
        packet.put(image);
        return packet.array();
    }

    /** An audio packet: magic, type 0x103, 320 mu-law samples (count at 24, size at 28) from 52. */
    static byte[] audioPacket() {
        ByteBuffer packet = ByteBuffer.allocate(52 + 320).order(ByteOrder.LITTLE_ENDIAN);
        // The 320 sample bytes after the 52-byte header are left zero.
        packet.putInt(0, 0x20414753).putInt(8, 0x103).putInt(24, 320).putInt(28, 52 + 320);
        return packet.array();
    }

    static void sendUdp(byte[] packet, int port) throws IOException {
        // A new socket for each packet, closed by the try block once it is sent.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    @Override
    public void close() throws IOException {
        if (client != null) {
            client.close();
        }
        server.close();
    }
}
