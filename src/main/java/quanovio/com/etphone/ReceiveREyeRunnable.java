/*
 * Runs a background loop that reads right-eye image datagrams from UDP port 60003, places each
 * payload after its 40-byte little-endian header into a fixed buffer, decodes it as a Bitmap and
 * passes it to the data center. The frame number is the packet timestamp rounded to 30 frames per
 * 1_000_000_000 units. run must create the socket, buffers and header view before RcvREyeImg runs,
 * then calls it every 10 ms until interrupted, keeping base timestamp and frame number between
 * calls.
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

public class ReceiveREyeRunnable implements Runnable{

    final PTURunnable.DataCenterMethods m_DataCenter;

    /**
     * Base timestamp of the stream; 0 means unset.
     */
    long m_TimeStamp = 0;
    /**
     * Last accepted frame index relative to m_TimeStamp.
     */
    long m_FrameNo = 0;
    DatagramSocket m_SocketREyeUDP = null;
    DatagramPacket m_UDPPacket = null;
    byte[] m_UDPBuffer = null;
    ByteBuffer m_UDPHeader = null;
    byte[] m_REyeBuffer = null;

    ReceiveREyeRunnable(PTURunnable.DataCenterMethods argDataCenter) {
        m_DataCenter = argDataCenter;
    }

    private void RcvREyeImg() {
        long l64TimeStamp;

        // A packet must be at least half a frame newer: for m_FrameNo 1 the threshold is
        // m_TimeStamp + (1_000_000_000 + 500_000_100) / 30 = m_TimeStamp + 50_000_003.
        l64TimeStamp = m_TimeStamp + (m_FrameNo * 1_000_000_000 + 500_000_100) / 30;
        if (!m_DataCenter.IsFlagConnected() || m_SocketREyeUDP == null) {
            return;
        }
        int nCntPkt = 0;
        int bRcvFrm = 0;
        while (true) {
            // Caps each call at 16 datagrams; a 1 ms timeout surfaces as an IOException and stops
            // the call.
            if (nCntPkt >= 16) {
                break;
            }

            try {
                m_SocketREyeUDP.receive(m_UDPPacket);
                int nLength = m_UDPPacket.getLength();
                if (nLength <= 0)
                    break;
                // 40-byte header: magic, stream type, image size/offset and timestamp
                if (bRcvFrm == 0 && nLength > 40 && m_UDPHeader.getInt(0) == 0x20414753) {
                    if (m_UDPHeader.getInt(8) == 0x101 || m_UDPHeader.getInt(8) == 0x8101) {
                        int nImgOffset = m_UDPHeader.getInt(28);
                        int nImgSize = m_UDPHeader.getInt(24);
                        long l64RTimeStamp = m_UDPHeader.getLong(32);

                        // Resets base and count on the first packet or a backward jump in sender
                        // time; the base is whatever SetLTimeStamp returns.
                        if (m_TimeStamp == 0 || m_TimeStamp > l64RTimeStamp) {
                            l64TimeStamp = m_TimeStamp = m_DataCenter.SetLTimeStamp(l64RTimeStamp);
                            m_FrameNo = 0;
                        }

                        // Guards against stale data and against copying or decoding outside the
                        // 640*480 buffer.
                        if (l64RTimeStamp >= l64TimeStamp
                                && nImgOffset >= 0 && nImgOffset <= m_REyeBuffer.length - (nLength - 40)
                                && nImgSize >= 0 && nImgSize <= nImgOffset + nLength - 40) {
                            System.arraycopy(m_UDPBuffer, 40, m_REyeBuffer, nImgOffset, nLength - 40);
                            // Nearest-frame rounding: 100_000_000 elapsed gives (3_000_000_000 +
                            // 500_000_000) / 1_000_000_000 = 3, snapping the timestamp to
                            // m_TimeStamp + 100_000_000.
                            m_FrameNo = (l64RTimeStamp - m_TimeStamp) * 30 + 500_000_000;
                            m_FrameNo /= 1_000_000_000;
                            l64TimeStamp = m_TimeStamp + (m_FrameNo * 1_000_000_000) / 30;
                            bRcvFrm = 1;
                            // The data center receives the snapped timestamp divided by 100.
                            l64TimeStamp /= 100;
                            Bitmap bmOrg = BitmapFactory.decodeByteArray(m_REyeBuffer, 0, nImgSize);

                            if (bmOrg != null) {
                                m_DataCenter.SetVImage(DataCenter.AVINDEX_REYE, m_FrameNo, l64TimeStamp, bmOrg);
                                if (!m_DataCenter.IsFlagAVAvailable(DataCenter.AVINDEX_REYE))
                                    m_DataCenter.SetFlagAVAvailable(DataCenter.AVINDEX_REYE);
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

            // A failed open leaves the socket null, so every poll returns early.
            m_SocketREyeUDP = new DatagramSocket(60003);
            m_SocketREyeUDP.setSoTimeout(1);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        m_UDPBuffer = new byte[65508];
        m_UDPPacket = new DatagramPacket(m_UDPBuffer, m_UDPBuffer.length);

        m_REyeBuffer = new byte[640 * 480];
        // Shares the receive array, so header reads reflect the most recent datagram.
        m_UDPHeader = ByteBuffer.wrap(m_UDPBuffer);
        m_UDPHeader.order(ByteOrder.LITTLE_ENDIAN);

        m_DataCenter.SaveThread(Thread.currentThread());

        // Stops only after sleep is interrupted.
        while (!bInterrupted) {
            RcvREyeImg();

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                bInterrupted = true;
            }
        }

        if (m_SocketREyeUDP != null)
            m_SocketREyeUDP.close();
        // Leaves the thread's interrupt flag cleared on exit.
        Thread.interrupted();
    }
}
