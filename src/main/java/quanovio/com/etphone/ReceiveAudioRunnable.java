/*
 * Listens on UDP port 60004 for audio datagrams and passes matching packets to the data center.
 * run opens the socket and a 1024-byte buffer read through a little-endian view, then calls
 * RcvAudio every 10 ms. Each call drains up to 16 datagrams, skips short or malformed ones, and
 * marks AV slot 3 available after handing audio over.
 */
package quanovio.com.etphone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class ReceiveAudioRunnable implements Runnable
{
    final PTURunnable.DataCenterMethods m_DataCenter;

    DatagramSocket m_SocketAudioUDP =null;

    DatagramPacket m_UDPPacket;
    byte []m_UDPBuffer;
    ByteBuffer m_UDPHeader;

    ReceiveAudioRunnable(PTURunnable.DataCenterMethods VDataCenter)
    {
        m_DataCenter=VDataCenter;
    }

    private void RcvAudio()
    {
        // Does nothing while the data center reports no connection, or when run could not create
        // the socket.
        if(!m_DataCenter.IsFlagConnected() || m_SocketAudioUDP==null)
            return;

        for(int ic=0;ic<16;ic++)
        {
            try
            {
                m_SocketAudioUDP.receive(m_UDPPacket);
            } catch (IOException e)
            {
                e.printStackTrace();
                // With the 1 ms timeout an empty socket throws here, so the batch ends instead of
                // waiting.
                break;
            }

            int packetLength=m_UDPPacket.getLength();

            // Packets of 40 bytes or less are skipped, so the header fields read below come from
            // the datagram just received.
            if( packetLength<=40 )
               continue;

            // check the header of udp packet for audio
            // is matched
            if( m_UDPHeader.getInt(0) == 0x20414753		// UDP_TAG
					&& (   m_UDPHeader.getInt(8) == 0x103	// UDP_TYPE_AUDIO
					|| m_UDPHeader.getInt(8) == 0x8103 ))	// UDP_TYPE_IMAGE_AND_AUDIO
            {
                int DataSize = m_UDPHeader.getInt(28);		// total_packet_size
                int DataOffset = m_UDPHeader.getInt(24);	// 	packet_offset

                // skip packets whose offset lies beyond the received data or the buffer
                if (DataOffset < 0 || DataSize < 0
                        || DataOffset > m_UDPBuffer.length - 52
                        || DataOffset > (long) DataSize + packetLength - 40)
                    continue;

                // The length passed is the packet offset plus 52, e.g. DataOffset 100 gives 152.
                m_DataCenter.SetAudio(m_UDPBuffer,DataOffset + 52);
                if( !m_DataCenter.IsFlagAVAvailable(3) )
                    m_DataCenter.SetFlagAVAvailable(3);
            }
        }
    }

    @Override
    public void run()
    {
        try {
            m_SocketAudioUDP = new DatagramSocket(60004);
            // The 1 ms timeout keeps RcvAudio from blocking the loop; if construction fails the
            // socket stays null and RcvAudio returns early.
            m_SocketAudioUDP.setSoTimeout(1);
		} catch (SocketException e) {
            e.printStackTrace();
		} 

        m_UDPBuffer = new byte [1024];
        m_UDPPacket = new DatagramPacket(m_UDPBuffer, m_UDPBuffer.length);
        m_UDPHeader = ByteBuffer.wrap(m_UDPBuffer);
        m_UDPHeader.order(ByteOrder.LITTLE_ENDIAN);

        boolean bInterrupted=false;

        m_DataCenter.SaveThread(Thread.currentThread());
        while(!bInterrupted)
        {
            RcvAudio();

            try
            {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                bInterrupted=true;
            }
        }

        if (m_SocketAudioUDP != null)
            m_SocketAudioUDP.close();

        Thread.interrupted();
    }
}
