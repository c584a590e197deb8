package quanovio.com.etphone;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The holder of PTU connection.
 * <p>
 * After being started, PTURunnable capture the data from PTU. It will
 *  (1) Update PTU version into DataCenter
 *  (2) Update eye camera gain into DataCenter.
 *  (3) Update profile name into DataCenter.
 *  (4) Update SD file name into DataCenter.
 *  (5) Update camera quality, audio, power, storage and recording statuses into DataCenter
 *
 * When a new command arrives, beside PTU information updating, PTURunnable forward the GUI's
 *  command to PTU via TCP/IP communication, i.e., socket command connection, at Bi-Direction, as listed below.
 *  (1) Set eye camera gain
 *  (2) Set profile name
 *  (3) Start/Stop ET recording
 *
 * PTURunnable communicates with GUI via DataCenter. It is a data adapter between DataCenter and PTU's socket connection. As usual, 
 * 1. GUI reads values of the data members in a real-time channel and assign values to the data members in non-real time channels, such as profile name and eye camera gain.
 * 2. PTURunnable read value(s) in the non-real time channel(s) and update the corresponding value in real-time channel for ones NOT use GUI as command entry or set correspondingly flag.
 * <p>
 * Note:
 * Each time receiving bytes of a TCP packet, TCP/IP won't care how long bytes are included. Therefore, a valid PTU message from ET always has a form:
 *  << 32 bits header>> << 32 bits message size>>
 *  Since the message size is included within the 2nd uint32_t of the TCP package, it is easy to parse it.
 *  In a similar way, when a PTU command is assembled, its message size is also included with 2nd uint32_t.
 * */
class PTURunnable implements Runnable {
    final DataCenterMethods m_DataCenter;

    /**
     * Outgoing command frame: little-endian header at 0, total length at 4, message ID at 8,
     * checksum byte at 12, payload from 16. Both views share one 256-byte array created in run.
     */
    ByteBuffer m_CmdStruc;
    byte [] m_CmdBuffer;
    /**
     * Incoming bytes accumulate from index 0. m_BytesReceivedMsg counts the buffered bytes, and
     * consumed frames are shifted out.
     */
    ByteBuffer m_MsgStruc;
    byte [] m_MsgBuffer;
    int m_BytesReceivedMsg;
    /**
     * Cycles through 0..33 in UpdatePTUStatus. At 0 a keep-alive text is written instead of any
     * command.
     */
    int m_TimerCnt;

    Socket m_SocketCmdTCP;
    OutputStream m_CmdTCPOutput;

    InputStream m_CmdTCPInput;

    DatagramPacket m_UDPPacket;
    byte []m_UDPBuffer;
    ByteBuffer m_UDPHeader;

    /**
     * Replies carry the same IDs as requests. A reply to CMD_START_FILE_RECORDING with bit 30 set
     * carries a recording error.
     */
    static final int CMD_GET_VERSION   = 0x000;
    static final int CMD_GET_EYECAM_GAIN   = 0x129;
    static final int CMD_SET_EYECAM_GAIN   = 0x128;
    static final int CMD_GET_PROFILE_NAME   = 0x131;
    static final int CMD_SET_PROFILE_NAME   = 0x130;
    static final int CMD_START_FILE_RECORDING   = 0x134;
    static final int CMD_STOP_FILE_RECORDING   = 0x135;
    static final int CMD_GET_EYE_QUALITY_FACTOR = 0x136;
    static final int CMD_SET_EYE_QUALITY_FACTOR = 0x137;
    static final int CMD_GET_SCENE_QUALITY_FACTOR = 0x138;
    static final int CMD_SET_SCENE_QUALITY_FACTOR = 0x139;
    static final int CMD_GET_FILE_NAME   = 0x133;
    static final int CMD_GET_POWER_SOURCE = 0x140;
    static final int CMD_GET_BATTERY_CAPACITY = 0x141;
    static final int CMD_GET_SDCARD_STORAGE_CAPACITY = 0x142;

    static final int CMD_SET_HEADPHONE_VOLUME = 0x146;
    static final int CMD_GET_HEADPHONE_VOLUME = 0x147;
    static final int CMD_SET_MIC_GAIN = 0x148;
    static final int CMD_GET_MIC_GAIN = 0x149;
    static final int CMD_GET_RECORDING_STATUS = 0x151;

    PTURunnable(DataCenterMethods VDataCenter)throws SocketException {
        m_DataCenter=VDataCenter;
    }

    /**
     * If wifi connection is NOT established, create socket to connect to PTU.
     * After wifi connection is connected, query PTU version.
     */
    private void ConnectPTU()
    {
        if (!m_DataCenter.IsFlagConnected()) {

            try {
                m_SocketCmdTCP = new Socket();
                // Blocks up to 1 s per attempt. On failure the connected flag stays false, and the
                // next loop pass tries again.
                // The address is the system property ptu.address, the PTU's own address by default.
                m_SocketCmdTCP.connect(new InetSocketAddress(
                        System.getProperty("ptu.address", "192.168.152.4"), 60010), 1000);
                // The 10 ms read timeout keeps ReceivePTUMsg from stalling the loop. The timeout
                // surfaces there as an IOException.
                m_SocketCmdTCP.setSoTimeout(10);

                m_CmdTCPOutput = m_SocketCmdTCP.getOutputStream();
                m_CmdTCPInput = m_SocketCmdTCP.getInputStream();

                m_DataCenter.setFlagConnected(m_SocketCmdTCP.isConnected());
                m_DataCenter.SetFlagUpdateGUI(true);
            } catch (IOException e) {
                try {
                    e.printStackTrace();
                    m_SocketCmdTCP.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (m_DataCenter.IsFlagConnected()) {
                m_DataCenter.SetFlagGetPTUVersion(true);
                // Resetting the counter makes the next UpdatePTUStatus write the keep-alive first.
                // The version query follows on the call after.
                m_TimerCnt = 0;
            }
        }
    }

    /**
     * Returns the byte that makes the sum of all bytes a multiple of 256. Example: bytes summing
     * to 500 give 12; with that byte included the sum is 512 and the result is 0, which is how
     * ReceivePTUMsg validates frames.
     */
    private byte CalChecksum( byte [] Vbuffer, int Vsize)
    {
        // Starting at -1 and inverting at the end yields the two's-complement negation of the byte
        // sum.
        int cs = 0xFFFFFFFF;

        for(int i=0; i < Vsize; i++)
            cs += 0x000000FF & Vbuffer[i];

        return (byte)((~cs) & 0x000000FF);
    }

    /**
     * Sends a fixed 20-byte frame whose only payload is one int at offset 16. It does nothing
     * until a connection has produced an output stream. The checksum byte is zeroed before summing
     * so the previous frame's checksum is not counted.
     */
    private void SendTCPCmd(int Vcmd, int Vargument)
    {
        if(m_CmdTCPOutput==null)
            return;

        // total struc length
        m_CmdStruc.putInt(4, 20);
        // message ID (uint32_t)
        m_CmdStruc.putInt(8, Vcmd);

        //argument
        m_CmdStruc.putInt(16, Vargument);

        // checksum byte, 0 at first
        m_CmdBuffer[12] = 0;
        // calculate the checksum of THEN message
        m_CmdBuffer[12] = CalChecksum( m_CmdBuffer, 20);

        // send the message
        try {
            m_CmdTCPOutput.write(m_CmdBuffer, 0, 20);
        } catch (IOException e) {
            // Write errors are only printed. Callers still clear their request flag.
            e.printStackTrace();
        }
    }

    /**
     * Compare parameters and its value which might be changed in PTU, but has effect in the GUI with thees variables kept in DataCenter.
     */
    private void UpdatePTUStatus(){
        // Sends at most one pending request per call, in the priority order of this chain; lower
        // requests wait for later calls. Each flag is cleared once its frame has been written,
        // even if the write failed.
        if( !m_DataCenter.IsFlagConnected()) return;

        if(m_TimerCnt == 0) {
            // Keep-alive probe. A failed write here is the only place a dropped connection is
            // detected. It clears the connected flag, discards partial received bytes and closes
            // the socket.
            try {
                String Msg = "wifi connected to server";
                m_CmdTCPOutput.write(Msg.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                m_DataCenter.setFlagConnected(false);
                m_DataCenter.SetFlagUpdateGUI(true);
                m_BytesReceivedMsg = 0;

                try {
                    m_SocketCmdTCP.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else if( m_DataCenter.IsFlagGetPTUVersion() ){
            /// query PTU version
            /// Prepare the current date in MMddHHmmyyyy.ss format
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ss", Locale.US);
            String CurrentDate = sdf.format(new Date());
            int date_len = CurrentDate.length();
            // The payload is the date text plus a NUL after the 16-byte header. The format yields
            // 15 characters, so the frame is normally 15 + 17 = 32 bytes.
            int total_len = 17 + date_len;

            // total struc length
            m_CmdStruc.putInt( 4, total_len);
            // message ID (uint32_t)
            m_CmdStruc.putInt(8, CMD_GET_VERSION);

            // Save the current date into the message
       		System.arraycopy(CurrentDate.getBytes(StandardCharsets.UTF_8), 0, m_CmdBuffer, 16, date_len);
            // put a \0 in the end
            m_CmdBuffer[16 + date_len] = 0;

            // checksum byte, 0 at first
            m_CmdBuffer[12] = 0;
            // calculate the checksum of THEN message
            m_CmdBuffer[12] = CalChecksum( m_CmdBuffer, total_len);

            // send the message
            try {
                m_CmdTCPOutput.write(m_CmdBuffer, 0, total_len);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Cleared after one attempt. Within this class the request is only raised again on
            // reconnect.
            m_DataCenter.SetFlagGetPTUVersion(false);
        }
        else if (m_DataCenter.IsFlagSetEyeCamGain()){
            // Set eye camera gain
            SendTCPCmd( CMD_SET_EYECAM_GAIN, m_DataCenter.EyeCamGain());

            m_DataCenter.SetFlagSetEyeCamGain(false);
        }
        else if (m_DataCenter.IsFlagSetProfileName()) {
            // Set profile name
            String str_arg = m_DataCenter.ProfileName();
            // A name is accepted only when it is non-empty and the frame stays under 80 bytes,
            // e.g. up to 62 UTF-8 bytes (62 + 17 = 79).
            byte[] name_bytes = str_arg.getBytes(StandardCharsets.UTF_8);
            int name_len = name_bytes.length;
            int total_len = name_len + 17;

            if (total_len < 80 && name_len > 0) {
                // total struc length
                m_CmdStruc.putInt(4, total_len);
                // message ID (uint32_t)
                m_CmdStruc.putInt(8, CMD_SET_PROFILE_NAME);

                // Save the string into the message
                System.arraycopy(name_bytes, 0, m_CmdBuffer, 16, name_len);
                // put a \0 in the end
                m_CmdBuffer[16 + name_len] = 0;

                // checksum byte, 0 at first
                m_CmdBuffer[12] = 0;

                // calculate the checksum of THEN message
                m_CmdBuffer[12] = CalChecksum(m_CmdBuffer, total_len);

                // send the message
                try {
                    m_CmdTCPOutput.write(m_CmdBuffer, 0, total_len);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The flag is cleared even when the name was rejected, so a rejected name is dropped
            // rather than retried.
            m_DataCenter.SetFlagSetProfileName(false);
        }
        else if( m_DataCenter.IsFlagStartSDCardRecording() ){
                // Start SD card recording
            SendTCPCmd( CMD_START_FILE_RECORDING, 0);

            m_DataCenter.SetFlagStartSDCardRecording(false);
        }
        else if( m_DataCenter.IsFlagStopSDCardRecording() ){
            // Stop SD card recording
            SendTCPCmd( CMD_STOP_FILE_RECORDING, 0);

            m_DataCenter.SetFlagStopSDCardRecording(false);

        } else if (m_DataCenter.IsFlagSetEyeCamQuality()) {
            SendTCPCmd( CMD_SET_EYE_QUALITY_FACTOR, m_DataCenter.EyeCamQuality());
            m_DataCenter.SetFlagSetEyeCamQuality(false);

        } else if (m_DataCenter.IsFlagSetSceneCamQuality()) {
            SendTCPCmd( CMD_SET_SCENE_QUALITY_FACTOR, m_DataCenter.SceneCamQuality());
            m_DataCenter.SetFlagSetSceneCamQuality(false);

        } else if (m_DataCenter.IsFlagSetHeadphoneVolume()) {
            SendTCPCmd(CMD_SET_HEADPHONE_VOLUME, m_DataCenter.HeadphoneVolume());
            m_DataCenter.SetFlagSetHeadphoneVolume(false);

        } else if (m_DataCenter.IsFlagSetMicrophoneGain()) {
            SendTCPCmd(CMD_SET_MIC_GAIN, m_DataCenter.MicrophoneGain());
            m_DataCenter.SetFlagSetMicrophoneGain(false);
        }

        // The post-increment compares the old value, so the counter runs 0..33 and then wraps. The
        // keep-alive therefore goes out every 34th call.
        if(m_TimerCnt++>32)
            m_TimerCnt=0;
    }

    /**
     * Receive TCP packet(s) from socket connection, detect message from the received packet(s) and check whether the message is valid message.
     * If yes, parse and store this message.
     * Note:
     * Each time receiving bytes of a TCP packet, TCP/IP won't care how long bytes are included. Therefore, a valid PTU message from ET always has a form
     *  <<32-bits Header>><<32-bits Msg size>>.
     * Since the message size is included within the 2nd uint32_t of the TCP package, it is easy and robust to parse.
     * In the same way, when a PTU command is assembled, its message size is also included with 2nd uint32_t.
     *
     * m_BytesReceivedMsg accumulate how many bytes have been received at the corresponding buffer. Each iteration, m_BytesReceivedMsg is updated by newly recv'd bytes.
     * Usually, m_BytesReceivedMsg>=16 required to a valid ET message contains at least 16 bytes -- 8 bytes header and 8 bytes message body as checksum.
     * 'while (m_BytesReceivedMsg >= 16 && ...)', i.e., 16 bytes of ET message is recv'd, parse ET message to be a valid one.
     * - header must be 0x20414753
     * - message size cannot be less than 16 bytes
     * If partial bits of ET message are recv'd YET, scheduler will release gracefully. On the next iteration, rest bits will be provided form Qeue(rx),
     * if NOT, m_BytesReceivedMsg will accumulate till 16 bytes (copied at the beginning of m_MsgBuffer).
     */
    private void ReceivePTUMsg() {
        if (!m_DataCenter.IsFlagConnected()) return;

        try {
            // Appends after the bytes already buffered, reading at most 256 minus those bytes. On
            // a read timeout the catch runs, and any complete frames already buffered are still
            // parsed.
            int LenRcv = m_CmdTCPInput.read(m_MsgBuffer,m_BytesReceivedMsg, 256-m_BytesReceivedMsg);
            // read returns -1 at end of stream
            if (LenRcv > 0)
                m_BytesReceivedMsg += LenRcv;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Consumes every complete frame in the buffer. A frame shorter than its declared size
        // waits for more bytes on a later call.
        while(m_BytesReceivedMsg >= 16
                && m_MsgStruc.getInt(0) == 0x20414753
                && m_MsgStruc.getInt(4) >= 16
                && m_BytesReceivedMsg >= m_MsgStruc.getInt(4) )
        {
            int MsgLen=m_MsgStruc.getInt(4);
            // Accepts a frame only if the sum of all its bytes, checksum included, is a multiple
            // of 256. Frames failing this are still consumed and dropped below.
            if( 0 == CalChecksum(m_MsgBuffer, MsgLen) )
            {
                int MessageID = 0x7FFFFFFF & m_MsgStruc.getInt(8); // make sure highest bit is 0, so the following switch will not fail

                switch(MessageID){
                    case CMD_GET_VERSION :
                        m_DataCenter.SetPTUVersion(m_MsgStruc.getInt(16));

                        break;

                    case CMD_GET_EYECAM_GAIN :
                        m_DataCenter.SetEyeCamGain(m_MsgStruc.getInt(16));

                        break;

                    case CMD_GET_PROFILE_NAME :
                        // Profile names lose NULs and spaces. Strings are decoded with the
                        // platform default charset.
                        String profileName = (new String(m_MsgBuffer, 16, (MsgLen - 16)))
                                .replace("\0","")         // Remove NULL character from String in Android
                                .replace(" ", "");
                        m_DataCenter.SetProfileName(profileName);
                        break;

                    case CMD_GET_FILE_NAME:
                        // The file name is stored as received, including any NUL terminator.
                        m_DataCenter.SetSDFileName( new String(m_MsgBuffer, 16, (MsgLen - 16) ));
                        break;

                    case CMD_GET_EYE_QUALITY_FACTOR:
                        m_DataCenter.SetEyeCamQuality(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_SCENE_QUALITY_FACTOR:
                        m_DataCenter.SetSceneCamQuality(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_HEADPHONE_VOLUME:
                        m_DataCenter.SetHeadphoneVolume(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_MIC_GAIN:
                        m_DataCenter.SetMicrophoneGain(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_RECORDING_STATUS:
                        m_DataCenter.SetSDRecordingStatus(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_SDCARD_STORAGE_CAPACITY:
                        m_DataCenter.SetSDCardCapacity(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_BATTERY_CAPACITY:
                        m_DataCenter.SetBatteryCapacity(m_MsgStruc.getInt(16));
                        break;

                    case CMD_GET_POWER_SOURCE:
                        m_DataCenter.SetPowerSource(m_MsgStruc.getInt(16));
                        break;

                    // The recording-start reply with bit 30 set carries an error code.
                    case (CMD_START_FILE_RECORDING | 0x40000000):
                        m_DataCenter.SetSDCardRecordingErr(m_MsgStruc.getInt(16));
                }

                // Any frame with a valid checksum raises the GUI update flag, including IDs the
                // switch ignores.
                m_DataCenter.SetFlagUpdateGUI(true);
            }

            // always leave remaining bytes for next iteration, even in ERR case, Just copy data to  beginning of m_MsgBuffer
            m_BytesReceivedMsg -= MsgLen;

            // move the rest of the message to the header of message
            if(m_BytesReceivedMsg > 0)
                System.arraycopy(m_MsgBuffer,MsgLen, m_MsgBuffer, 0, m_BytesReceivedMsg);      }

        // If Msg size / message header is invalid after 16 bytes of ET msg is recved, reset m_BytesReceivedMsg to 0 for recieving next msg
        if( m_BytesReceivedMsg >= 16
                && (   (m_MsgStruc.getInt(0) != 0x20414753)
                || ((m_MsgStruc.getInt(4) == 0) || (m_MsgStruc.getInt(4) >= 256)) )
        )
        {
            // Resynchronises by discarding everything buffered when the start cannot be a frame:
            // wrong header, zero size, or a size that could never fit the 256-byte buffer.
            m_BytesReceivedMsg = 0;
        }
    }

    /**
     * Run PTURunnable on a separated thread.
     * Check and update PTU status, parse PTU message and package PTU command, in general, (1) forward GUI to PTU, and (2) update PTU to GUI.
     *
     */
    @Override
    public void run()  {

        m_UDPBuffer = new byte [65508];
        m_UDPPacket = new DatagramPacket(m_UDPBuffer, m_UDPBuffer.length);
        m_UDPHeader = ByteBuffer.wrap(m_UDPBuffer);
        m_UDPHeader.order(ByteOrder.LITTLE_ENDIAN);

        // initialize the tcp structure for command transfer
        m_CmdBuffer = new byte [256];
        // All frame fields are little-endian. The header at 0 and the checksum word at 12 are
        // written once here. Later commands overwrite only the length, ID, checksum byte and
        // payload, so bytes 13 to 15 stay zero.
        m_CmdStruc = ByteBuffer.wrap(m_CmdBuffer);
        m_CmdStruc.order (ByteOrder.LITTLE_ENDIAN);
        // header of message 0x20414753
        m_CmdStruc.putInt(0, 0x20414753);
        // fill the checksum field with 0
        m_CmdStruc.putInt(12,0);

        // allocate 256 bytes buffer for received message packet
        m_MsgBuffer = new byte[256];
        // Received frames are read little-endian as well, matching the command layout.
        m_MsgStruc = ByteBuffer.wrap(m_MsgBuffer);
        m_MsgStruc.order (ByteOrder.LITTLE_ENDIAN);

       boolean bInterrupted=false;
       m_DataCenter.SaveThread(Thread.currentThread());

       // Each pass connects if needed, sends at most one request, then parses replies. When idle,
       // the read timeout and the 5 ms sleep bound one pass.
       while(!bInterrupted) {
            ConnectPTU();

            UpdatePTUStatus();

            ReceivePTUMsg();

            try {
                TimeUnit.MILLISECONDS.sleep(5);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                bInterrupted=true;
            }
        }

        // The command link closes with the thread.
        try {
            if (m_SocketCmdTCP != null)
                m_SocketCmdTCP.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clears any interrupt status still pending before the thread exits.
        Thread.interrupted();
    }

   /**
    * Shared state between the GUI and the worker threads. Request flags are one-shot: PTURunnable
    * clears each after sending, while the value setters store what the PTU reports.
    */
   interface DataCenterMethods
    {
        void SaveThread(Thread Vthread);
        boolean IsFlagConnected();
        void setFlagConnected(boolean VFlag);
        boolean IsFlagUpdateGUI();
        void SetFlagUpdateGUI(boolean VFlag);
        void SetFlagGetPTUVersion(boolean VFlag);
        boolean IsFlagGetPTUVersion();
        int PTUVersion();
        void SetPTUVersion(int Vversion);
        int EyeCamGain();
        void SetEyeCamGain(int Vgain);
        boolean IsFlagSetEyeCamGain();
        void SetFlagSetEyeCamGain(boolean VFlag);
        String ProfileName();
        void SetProfileName(String Vstring);
        boolean IsFlagSetProfileName();
        void SetFlagSetProfileName(boolean VFlag);
        int SDCardRecordingErr();
        void SetSDCardRecordingErr(int Verr);
        void SetFlagStartSDCardRecording(boolean VFlag);
        boolean IsFlagStartSDCardRecording();
        void SetFlagStopSDCardRecording(boolean VFlag);
        boolean IsFlagStopSDCardRecording();
        String SDFileName();
        void SetSDFileName(String VSDFileName);
        void SetFileName(String VFileName);
        String FileName();
        int EyeCamQuality();
        void SetEyeCamQuality(int VQuality);
        int SceneCamQuality();
        void SetSceneCamQuality(int VQuality);
        boolean IsFlagSetEyeCamQuality();
        void SetFlagSetEyeCamQuality(boolean VFlag);
        boolean IsFlagSetSceneCamQuality();
        void SetFlagSetSceneCamQuality(boolean VFlag);

        int HeadphoneVolume();
        boolean IsFlagSetHeadphoneVolume();
        void SetHeadphoneVolume(int VGain);
        void SetFlagSetHeadphoneVolume(boolean VFlag);

        int MicrophoneGain();
        boolean IsFlagSetMicrophoneGain();
        void SetMicrophoneGain(int VGain);
        void SetFlagSetMicrophoneGain(boolean VFlag);

        int EyeCamQualityDspCnt();
        int SceneCamQualityDspCnt();
        int EyeCamGainDspCnt();

        void SwitchFlagDspTarget();
        boolean IsFlagDspTarget();

        long SetLTimeStamp(long VTimeStamp);
        void SetVImage(int VIdx,long VFrmCnt, long VTimeStamp,Bitmap Vbmp);
        void PrcSImage(int VIdx);
        void DetEImage(int VIdx);
        int CalculatePOG();

        void SetAudio(byte[] Vaudio,int VAudioLen);
        boolean IsFlagAVAvailable(int VIdx);
        boolean IsAllAVAvailable();
        void SetFlagAVAvailable(int VIdx);

        void SetSDRecordingStatus(int Vstatus);

        void SetBatteryCapacity(int VBCapcity);
        void SetSDCardCapacity(int VCapcity);
        void SetPowerSource(int VPwrSrc);
    }
}
