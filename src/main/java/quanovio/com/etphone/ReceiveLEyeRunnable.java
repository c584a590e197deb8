/*
 * Runs a background loop that reads left-eye image datagrams from UDP port 60002. It copies the
 * payload after a 40-byte little-endian header into a fixed buffer, decodes it as a Bitmap, and
 * hands it to the data center. The frame number comes from the packet timestamp at 30 frames per
 * 1_000_000_000 timestamp units. run sets up the socket, buffers and header view, then polls
 * RcvLEyeImg every 10 ms until interrupted; base timestamp and frame number persist between polls.
 */
package quanovio.com.etphone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReceiveLEyeRunnable implements Runnable {

    final PTURunnable.DataCenterMethods m_DataCenter;

    /**
     * Stream base timestamp; 0 means unset, and it is reset whenever a packet is older than it.
     */
    long m_TimeStamp = 0;
    /**
     * Index of the last accepted frame counted from m_TimeStamp.
     */
    long m_FrameNo = 0;
    DatagramSocket m_SocketLEyeUDP = null;
    DatagramPacket m_UDPPacket = null;
    byte[] m_UDPBuffer = null;
    ByteBuffer m_UDPHeader = null;
    byte[] m_LEyeBuffer = null;

    ReceiveLEyeRunnable(PTURunnable.DataCenterMethods argDataCenter) {
        m_DataCenter = argDataCenter;
    }

    private void RcvLEyeImg() {
        long l64TimeStamp;

        // Earliest acceptable timestamp is half a frame past the last one, e.g. with m_FrameNo 2
        // it is m_TimeStamp + (2_000_000_000 + 500_000_100) / 30 = m_TimeStamp + 83_333_336.
        l64TimeStamp = m_TimeStamp + (m_FrameNo * 1_000_000_000 + 500_000_100) / 30;
        if (!m_DataCenter.IsFlagConnected() || m_SocketLEyeUDP == null) {
            return;
        }
        int nCntPkt = 0;
        int bRcvFrm = 0;
        while (true) {
            // At most 16 datagrams per call; the 1 ms receive timeout throws an IOException that
            // ends the call early.
            if (nCntPkt >= 16) {
                break;
            }

            try {
                m_SocketLEyeUDP.receive(m_UDPPacket);
                int nLength = m_UDPPacket.getLength();
                if (nLength <= 0)
                    break;
                // 40-byte header: magic, stream type, image size/offset and timestamp
                if (bRcvFrm == 0 && nLength > 40 && m_UDPHeader.getInt(0) == 0x20414753) {
                    if (m_UDPHeader.getInt(8) == 0x100 || m_UDPHeader.getInt(8) == 0x8100) {
                        int nImgOffset = m_UDPHeader.getInt(28);
                        int nImgSize = m_UDPHeader.getInt(24);
                        long l64RTimeStamp = m_UDPHeader.getLong(32);

                        // Restarts counting on the first packet or when the sender's clock goes
                        // backward, using the data center's return value as the new base.
                        if (m_TimeStamp == 0 || m_TimeStamp > l64RTimeStamp) {
                            l64TimeStamp = m_TimeStamp = m_DataCenter.SetLTimeStamp(l64RTimeStamp);
                            m_FrameNo = 0;
                        }

                        // Rejects stale packets and any offset or size that would copy outside the
                        // 640*480 buffer or decode past the bytes just written.
                        if (l64RTimeStamp >= l64TimeStamp
                                && nImgOffset >= 0 && nImgOffset <= m_LEyeBuffer.length - (nLength - 40)
                                && nImgSize >= 0 && nImgSize <= nImgOffset + nLength - 40) {
                            System.arraycopy(m_UDPBuffer, 40, m_LEyeBuffer, nImgOffset, nLength - 40);
                            // Rounds elapsed time to the nearest frame: 50_000_000 elapsed gives
                            // (1_500_000_000 + 500_000_000) / 1_000_000_000 = 2, then the
                            // timestamp snaps to m_TimeStamp + 66_666_666.
                            m_FrameNo = (l64RTimeStamp - m_TimeStamp) * 30 + 500_000_000;
                            m_FrameNo /= 1_000_000_000;
                            l64TimeStamp = m_TimeStamp + (m_FrameNo * 1_000_000_000) / 30;
                            bRcvFrm = 1;
                            l64TimeStamp /= 100;
                            Bitmap bmOrg = BitmapFactory.decodeByteArray(m_LEyeBuffer, 0, nImgSize);

                            // A failed decode drops the image, yet the frame number has already
                            // advanced.
                            if (bmOrg != null) {
                                m_DataCenter.SetVImage(DataCenter.AVINDEX_LEYE, m_FrameNo, l64TimeStamp, bmOrg);
                                if (!m_DataCenter.IsFlagAVAvailable(DataCenter.AVINDEX_LEYE))
                                    m_DataCenter.SetFlagAVAvailable(DataCenter.AVINDEX_LEYE);
                            }
                        }

                    }
                }
            }
 catch (IOException e) {
                e.printStackTrace();
                break;
            }

            nCntPkt++;
        }
    }

    @Override
    public void run() {
        boolean bInterrupted = false;
        try {
            // If the socket cannot be opened it stays null and each poll returns at once.
            m_SocketLEyeUDP = new DatagramSocket(60002);
            m_SocketLEyeUDP.setSoTimeout(1);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        m_UDPBuffer = new byte[65508];
        m_UDPPacket = new DatagramPacket(m_UDPBuffer, m_UDPBuffer.length);
        m_LEyeBuffer = new byte[640 * 480];

        // The header view shares the receive array, so it always reads the latest datagram's first
        // 40 bytes.
        m_UDPHeader = ByteBuffer.wrap(m_UDPBuffer);
        m_UDPHeader.order(ByteOrder.LITTLE_ENDIAN);

        m_DataCenter.SaveThread(Thread.currentThread());

        // The loop ends only when sleep is interrupted; an interrupt raised earlier makes the next
        // sleep throw immediately.
        while (!bInterrupted) {
            RcvLEyeImg();

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                bInterrupted = true;
            }
        }

        if (m_SocketLEyeUDP != null)
            m_SocketLEyeUDP.close();
        // Clears the interrupt status before the thread exits.
        Thread.interrupted();
    }
}
