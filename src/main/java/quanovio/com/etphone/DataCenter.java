/*
 * Shared store and recorder for a multi-threaded capture pipeline. SetVImage fills per-channel
 * rings of MAX_IMG_MEM bitmap slots and SetAudio fills an audio ring of the same length, while
 * DetEImage, CalculatePOG and PrcSImage move per-channel read indices through them. Channels 0 and
 * 1 go through DetEImage and then CalculatePOG, which merges both into m_GazeMsgStruc; the scene
 * channel goes through PrcSImage, which also drains audio with PrcAudio. During file recording,
 * RecETData writes one CSV line per new gaze result and queues gaze entries, and PrcSImage and
 * RecAudioBuf feed AVC and AAC encoders into one MP4 muxer. Settings, command flags and status
 * values sit behind one read/write lock, and SetFileRecordingFlag starts and stops recording
 * through a flag handshake with the gaze and scene paths.
 */
package quanovio.com.etphone;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataCenter implements PTURunnable.DataCenterMethods {
    /**
     * A writer never advances onto the slot its slowest reader points at, so a ring of MAX_IMG_MEM
     * slots holds at most MAX_IMG_MEM - 1 pending frames.
     */
    public static final int MAX_IMG_MEM = 8;  //maximum image memory for each channel
    public static final int MAX_VIDEO_CHANNELS = 3;
    /**
     * Channel positions in m_VChannels and m_ImgMemList; CalculatePOG reads exactly the first
     * MAX_VIDEO_CHANNELS - 1 channels, which are these two.
     */
    public static final int AVINDEX_LEYE = 0;
    public static final int AVINDEX_REYE = 1;
    /**
     * Positions in m_GazeMsgStruc.DoubleArray that JCalculatePOG fills; numbers missing from the
     * sequence are positions this class never reads.
     */
    public static final int MDINDEX_SIGAZEH = 0;
    public static final int MDINDEX_SIGAZEV = 1;
    public static final int MDINDEX_EYELOCATIONX_L = 4;
    public static final int MDINDEX_EYELOCATIONX_R = 5;
    public static final int MDINDEX_EYELOCATIONY_L = 6;
    public static final int MDINDEX_EYELOCATIONY_R = 7;
    public static final int MDINDEX_EYELOCATIONZ_L = 8;
    public static final int MDINDEX_EYELOCATIONZ_R = 9;
    public static final int MDINDEX_GAZEDIRX_L = 10;
    public static final int MDINDEX_GAZEDIRX_R = 11;
    public static final int MDINDEX_GAZEDIRY_L = 12;
    public static final int MDINDEX_GAZEDIRY_R = 13;
    public static final int MDINDEX_GAZEDIRZ_L = 14;
    public static final int MDINDEX_GAZEDIRZ_R = 15;
    public static final int MDINDEX_VGANGLE = 16;
    public static final int MDINDEX_VGGAZEX = 17;
    public static final int MDINDEX_VGGAZEY = 18;
    public static final int MDINDEX_VGGAZEZ = 19;
    public static final int MDINDEX_PUPILH_L = 20;
    public static final int MDINDEX_PUPILH_R = 21;
    public static final int MDINDEX_PUPILV_L = 22;
    public static final int MDINDEX_PUPILV_R = 23;
    public static final int MDINDEX_PUPILRMAJ_L = 24;
    public static final int MDINDEX_PUPILRMAJ_R = 25;
    public static final int MDINDEX_PUPILRMIN_L = 28;
    public static final int MDINDEX_PUPILRMIN_R = 29;
    public static final int MDINDEX_PUPILANGLESMTH_L = 34;
    public static final int MDINDEX_PUPILANGLESMTH_R = 35;
    public static final int MDINDEX_CRH_L = 36;
    public static final int MDINDEX_CRH_R = 37;
    public static final int MDINDEX_CRV_L = 38;
    public static final int MDINDEX_CRV_R = 39;
    public static final int MDINDEX_CRRMAJ_L = 40;
    public static final int MDINDEX_CRRMAJ_R = 41;
    public static final int MDINDEX_CR2H_L = 42;
    public static final int MDINDEX_CR2H_R = 43;
    public static final int MDINDEX_CR2V_L = 44;
    public static final int MDINDEX_CR2V_R = 45;
    public static final int MDINDEX_CR2RMAJ_L = 46;
    public static final int MDINDEX_CR2RMAJ_R = 47;
    /**
     * Positions in m_GazeMsgStruc.IntArray; RecETData writes them to the CSV and zeroes
     * MIINDEX_OVERTIME on the first sample of a recording.
     */
    public static final int MIINDEX_FRAMENO = 0;
    public static final int MIINDEX_OVERTIME = 1;
    public static final int MIINDEX_MARKVALUE = 2;
    public static final int MIINDEX_FLAGSTATUS_L = 3;
    public static final int MIINDEX_FLAGSTATUS_R = 4;
    public static final int MIINDEX_EYELIDUPPERV_L = 5;
    public static final int MIINDEX_EYELIDUPPERV_R = 6;
    public static final int MIINDEX_EYELIDLOWERV_L = 7;
    public static final int MIINDEX_EYELIDLOWERV_R = 8;
    /**
     * A gaze sample counts as valid in PrcSImage and RecETData when either of these bits is set in
     * its eye's status value.
     */
    public static final int STATUS_LEFT_PUPIL_BIT = 0x20;  //Bits in Flag Status of left eye
    public static final int STATUS_RIGHT_PUPIL_BIT = 0x08;  //Bits in Flag Status of right eye
    /**
     * Keep-alive only applies to threads above the core size, and the pool below has core size
     * equal to maximum size.
     */
    private static final int KEEP_ALIVE_TIME = 1;
    /**
     * Per-channel ring positions: RcvIndex is the last slot written, DetIndex the last slot
     * detected, HdlIndex the slot detection reports as handled and PrcIndex the last slot
     * consumed; each moves forward modulo MAX_IMG_MEM.
     */
    private final VCHANNEL_STRUC m_VChannels[] = new VCHANNEL_STRUC[MAX_VIDEO_CHANNELS];
    /**
     * Frame number and timestamp of each ring slot, written together with m_RcvImages in SetVImage
     * and passed to the native calls.
     */
    private final IMG_MEM_STRUC m_ImgMemList[][] = new IMG_MEM_STRUC[MAX_VIDEO_CHANNELS][MAX_IMG_MEM];
    /**
     * Audio ring positions over m_AudioBuffer: SetAudio advances the receive index, PrcAudio the
     * processing index, and equal values mean nothing is pending.
     */
    private int m_AudioRcvIndex = 0;
    private int m_AudioPrcIndex = 0;
    /**
     * Byte size of one AAC encoder input buffer; starts at 2048 and is replaced by InBuf.limit()
     * of the first input buffer RecAudioBuf obtains.
     */
    private int m_AudioIBLimit = 2048;
    /**
     * Write position inside m_AudioPCM and count of bytes written there but not yet submitted to
     * the encoder.
     */
    private int m_AudioPCMPos = 0;
    private int m_AudioPCMSize = 0;
    /**
     * Two halves of m_AudioIBLimit bytes used as a ring of 16-bit little-endian samples;
     * RecAudioBuf submits whichever half is complete.
     */
    private byte[] m_AudioPCM = new byte[4096];
    /**
     * Received audio packets, one per ring slot; SetAudio copies only packets shorter than 1024
     * bytes.
     */
    private final byte[][] m_AudioBuffer = new byte[MAX_IMG_MEM][1024];
    /**
     * Latest bitmap per channel offered for display; replaced only after ClearFlagDspImg has reset
     * the channel's FlagDsp.
     */
    private final Bitmap m_DspImage[] = new Bitmap[MAX_VIDEO_CHANNELS];
    /**
     * Bitmaps per ring slot; a slot stays null until SetVImage first writes it.
     */
    private final Bitmap m_RcvImages[][] = new Bitmap[MAX_VIDEO_CHANNELS][MAX_IMG_MEM];
    /**
     * Directory for the CSV and MP4 files; SetDocPath has to run before recording starts, or the
     * paths begin with the text null.
     */
    private String m_DocPath;
    /**
     * True only after JInitVulkanGPU returned 0; while false no native detection, gaze or scene
     * call is made, so no CSV line is written and no video frame is encoded.
     */
    private boolean m_FlagGPU = false;
    private boolean m_FlagDspTarget = false;
    /**
     * Set on the first toggle of m_FlagDspTarget and never cleared anywhere in this class.
     */
    private boolean m_FlagDspTargetChanged = false;
    private boolean m_FlagConnected = false;
    /**
     * One availability flag per video channel plus one extra entry; IsAllAVAvailable needs every
     * entry set.
     */
    private final boolean[] m_FlagAVAvailable = new boolean[MAX_VIDEO_CHANNELS + 1];
    /**
     * Starts true so the first poll refreshes; setters of display-relevant state raise it again
     * and SetFlagUpdateGUI clears it.
     */
    private boolean m_FlagUpdateGUI = true;
    /**
     * Command request flags; the setters of all but the PTU-version flag ignore changes while
     * disconnected.
     */
    private boolean m_FlagGetPTUVersion = false;
    private boolean m_FlagSetEyeCamGain = false;
    private boolean m_FlagSetProfileName = false;
    private boolean m_FlagStartSDCardRecording = false;
    private boolean m_FlagStopSDCardRecording = false;
    private boolean m_FlagSetEyeCamQuality = false;
    private boolean m_FlagSetSceneCamQuality = false;
    private boolean m_FlagSetHeadphoneVolume = false;
    private boolean m_FlagSetMicGain = false;
    /**
     * m_FlagFileRecording is the requested state; m_FlagCSVRecording is cleared by CalculatePOG
     * once a stop is requested, and m_FlagVideoRecording is raised by RecETData on the first
     * sample and cleared by PrcSImage once video has caught up.
     */
    private boolean m_FlagFileRecording = false;
    private boolean m_FlagCSVRecording = false;
    private boolean m_FlagVideoRecording = false;
    /**
     * Smallest nonzero timestamp passed to SetLTimeStamp; 0 means none has been stored yet.
     */
    private long m_LTimeStamp = 0;
    private int m_PTUVersion = 0;
    private int m_EyeCamGain = 12;
    /**
     * Countdown consumed by EyeCamGainDspCnt; SetEyeCamGain sets it to 100.
     */
    private int m_EyeCamGainDspCnt = 0;
    private String m_ProfileName = "ETDefault";
    private String m_SDFileName;
    private String m_FileName;
    /**
     * Gaze times in ticks of 1e-7 s, as the division by 1.0e7 in RecETData shows: the last result
     * written to CSV and the first result of the recording; a start value of 0 makes the next
     * RecETData call begin the recording.
     */
    private long m_GazeMsgRecTimeStamp = 0;
    private long m_CSVStartRecordingTimeStamp = 0;
    /**
     * Open CSV stream, or null when no recording file is open; a new start waits for it to be
     * null.
     */
    private FileOutputStream m_CSVFileHandle;
    private MediaMuxer m_AVMuxer;
    private MediaCodec m_AudioEncoder;
    private MediaCodec m_VideoEncoder;
    /**
     * Number of video frames and of 8 kHz audio samples queued to the encoders in the current
     * recording; both set presentation times and drive the drift checks in PrcAudio.
     */
    private long m_VFrameRec = 0;
    private long m_AFrameRec = 0;
    /**
     * Muxer track numbers, -1 until AddTrack succeeds for the recording.
     */
    private int m_VideoTrackIndex = -1;
    private int m_AudioTrackIndex = -1;
    /**
     * Reused by every dequeueOutputBuffer call on its encoder; the video one's presentationTimeUs
     * is the latest encoded time that PrcSImage and RecAudioBuf check.
     */
    MediaCodec.BufferInfo m_VideoBufferInfo = new MediaCodec.BufferInfo();
    MediaCodec.BufferInfo m_AudioBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Failed muxer writes in this recording; CheckAutoStopFileRecording ends recording once it
     * exceeds 2.
     */
    private int m_FileRecordingErrCnt = 0;
    private int m_SDCardRecordingErr = 0;
    private int m_EyeCamQuality = 0;
    private int m_EyeCamQualityDspCnt = 0;
    private int m_SceneCamQuality = 0;
    private int m_SceneCamQualityDspCnt = 0;
    private int m_PowerSource = 0;
    /**
     * Battery and SD-card capacities start at 255 until their setters are first called.
     */
    private int m_BatteryCapacity = 255;
    private int m_SDCardCapacity = 255;
    private int m_HeadphoneVolume = 0;
    private int m_MicrophoneGain = 0;
    /**
     * A positive value makes CheckAutoStopFileRecording end file recording.
     */
    private int m_SDRecordingStatus = 0;
    /**
     * Latest output of JCalculatePOG: TimeStamp plus the IntArray and DoubleArray positions named
     * by the MIINDEX and MDINDEX constants; read by RecETData and PrcSImage.
     */
    private final MSG_STRUC m_GazeMsgStruc = new MSG_STRUC();
    /**
     * Gaze entry most recently appended to m_RecGazeInfoStruc; RecETData appends it again once per
     * overtime count before adding the next entry.
     */
    private REC_GAZE_INFO_STRUC m_PreRecGazeInfoStruc = new REC_GAZE_INFO_STRUC();
    /**
     * Filled by the gaze thread (RecETData) and drained by the scene thread (PrcSImage).
     */
    private final List<REC_GAZE_INFO_STRUC> m_RecGazeInfoStruc = Collections.synchronizedList(new
            ArrayList<REC_GAZE_INFO_STRUC>());
    /**
     * Guards settings, command flags, status values, the connection flag and the display-target
     * flag; ring positions, display flags and recording flags are handled without it.
     */
    private final ReentrantReadWriteLock m_TLock = new ReentrantReadWriteLock();
    /**
     * Work queue of the pool below; LaunchBackgroundThreads also puts each runnable into it
     * directly, and ExitBackgroundThreads uses it to take them out.
     */
    private final BlockingQueue<Runnable> m_ReceiveImageWorkQueue = new LinkedBlockingQueue<Runnable>();
    private final ThreadPoolExecutor m_ReceiveImageThreadPool;
    /**
     * Threads registered through SaveThread, interrupted and forgotten by ExitBackgroundThreads.
     */
    private final BlockingQueue<Thread> m_BGThreadsQueue;

    DataCenter() {
        // Ten core threads exceed the nine runnables LaunchBackgroundThreads submits, so each
        // execute call starts a new thread instead of queueing its task.
        m_ReceiveImageThreadPool = new ThreadPoolExecutor(10, 10, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, m_ReceiveImageWorkQueue);
        m_BGThreadsQueue = new LinkedBlockingQueue<Thread>();
        // Ring slot objects are created here, before any thread can call SetVImage or DetEImage.
        Initialize();
    }

    /**
     * m_FlagGPU turns true only on a 0 result and is never reset, so after a failed init every GPU
     * path stays off.
     */
    public void InitGPU(AssetManager Assets) {
        long Result = JInitVulkanGPU(Assets);
        if (Result == 0) {
            m_FlagGPU = true;
        }
    }

    public void SetDocPath(String DocPath) {
        m_DocPath = DocPath;
    }

    /**
     * Submits the nine workers, each holding this object; each call submits a full new set.
     */
    public void LaunchBackgroundThreads() {
        // A SocketException from the PTURunnable constructor skips only that worker; the other
        // eight are still started.
        try {
            PTURunnable PTUThread = new PTURunnable(this);
            m_ReceiveImageThreadPool.execute(PTUThread);
            // The runnable also sits in the work queue, so a pool worker whose task returns takes
            // a queued runnable and runs it again.
            m_ReceiveImageWorkQueue.add(PTUThread);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        ReceiveLEyeRunnable ReceiveLEyeThread = new ReceiveLEyeRunnable(this);
        m_ReceiveImageThreadPool.execute(ReceiveLEyeThread);
        m_ReceiveImageWorkQueue.add(ReceiveLEyeThread);

        ReceiveREyeRunnable ReceiveREyeThread = new ReceiveREyeRunnable(this);
        m_ReceiveImageThreadPool.execute(ReceiveREyeThread);
        m_ReceiveImageWorkQueue.add(ReceiveREyeThread);

        ReceiveSceneRunnable ReceiveSceneThread = new ReceiveSceneRunnable(this);
        m_ReceiveImageThreadPool.execute(ReceiveSceneThread);
        m_ReceiveImageWorkQueue.add(ReceiveSceneThread);

        DetLEyeRunnable DetLThread = new DetLEyeRunnable(this);
        m_ReceiveImageThreadPool.execute(DetLThread);
        m_ReceiveImageWorkQueue.add(DetLThread);

        DetREyeRunnable DetRThread = new DetREyeRunnable(this);
        m_ReceiveImageThreadPool.execute(DetRThread);
        m_ReceiveImageWorkQueue.add(DetRThread);

        PrcSceneRunnable PrcSThread = new PrcSceneRunnable(this);
        m_ReceiveImageThreadPool.execute(PrcSThread);
        m_ReceiveImageWorkQueue.add(PrcSThread);

        CalculatePOGRunnable CalPOGThread = new CalculatePOGRunnable(this);
        m_ReceiveImageThreadPool.execute(CalPOGThread);
        m_ReceiveImageWorkQueue.add(CalPOGThread);

        ReceiveAudioRunnable ReceiveAudioThread = new ReceiveAudioRunnable(this);
        m_ReceiveImageThreadPool.execute(ReceiveAudioThread);
        m_ReceiveImageWorkQueue.add(ReceiveAudioThread);
    }

    public void ExitBackgroundThreads() {
        // The pool's queue is emptied first, so no worker picks up a runnable again once its
        // thread is interrupted.
        for (Runnable Task : m_ReceiveImageWorkQueue) {
            m_ReceiveImageThreadPool.remove(Task);
        }
        // Threads are interrupted one at a time with a 10 ms pause; none is joined, so a thread
        // may still be running after this returns.
        for (Thread BGThread : m_BGThreadsQueue) {
            BGThread.interrupt();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Both lists are emptied so a later LaunchBackgroundThreads starts from fresh queues.
        m_BGThreadsQueue.clear();
        m_ReceiveImageWorkQueue.clear();
    }

    /**
     * Registers the calling runnable's thread so ExitBackgroundThreads can interrupt it.
     */
    @Override
    public void SaveThread(Thread MyThread) {
        m_BGThreadsQueue.add(MyThread);
    }

    /**
     * Gives every channel a new ring-position object and every slot a new metadata object; calling
     * it again replaces them all, which resets every ring to whatever those constructors set.
     */
    public void Initialize() {
        int i, j;
        for (i = 0; i < MAX_VIDEO_CHANNELS; i++) {
            m_VChannels[i] = new VCHANNEL_STRUC();
            for (j = 0; j < MAX_IMG_MEM; j++) {
                m_ImgMemList[i][j] = new IMG_MEM_STRUC();
            }
        }
    }

    /**
     * Each getter of this form copies the field under the read lock and returns the copy after
     * unlocking, so it never sees a setter half done.
     */
    @Override
    public boolean IsFlagDspTarget() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagDspTarget;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * Also called from PrcSImage to turn the target display off when JPrcSImageGPU returns 20 or
     * more.
     */
    @Override
    public void SwitchFlagDspTarget() {
        m_TLock.writeLock().lock();
        try {
            m_FlagDspTarget = !m_FlagDspTarget;
            if (!m_FlagDspTargetChanged) {
                m_FlagDspTargetChanged = true;
            }
            m_FlagUpdateGUI = true;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagConnected() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagConnected;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * Connecting while no file recording runs clears every availability flag, so each stream must
     * report again through SetFlagAVAvailable; a disconnect, or a connect during recording, leaves
     * them unchanged.
     */
    @Override
    public void setFlagConnected(boolean IsConnected) {
        m_TLock.writeLock().lock();
        try {
            m_FlagConnected = IsConnected;
            if (m_FlagConnected == true && !m_FlagFileRecording) {
                for (int i = 0; i <= MAX_VIDEO_CHANNELS; i++) {
                    m_FlagAVAvailable[i] = false;
                }
            }
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    /**
     * Scans all MAX_VIDEO_CHANNELS + 1 entries and stops at the first false one.
     */
    @Override
    public boolean IsAllAVAvailable() {
        boolean Ret = true;
        m_TLock.readLock().lock();
        try {
            for (int i = 0; i <= MAX_VIDEO_CHANNELS; i++) {
                if (m_FlagAVAvailable[i] == false) {
                    Ret = false;
                    break;
                }
            }
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * An index above MAX_VIDEO_CHANNELS returns false without touching the array.
     */
    @Override
    public boolean IsFlagAVAvailable(int Index) {
        boolean Ret = false;
        m_TLock.readLock().lock();
        try {
            if (Index <= MAX_VIDEO_CHANNELS) {
                Ret = m_FlagAVAvailable[Index];
            }
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * Requests a GUI refresh even when the index is above MAX_VIDEO_CHANNELS and nothing was set.
     */
    @Override
    public void SetFlagAVAvailable(int Index) {
        m_TLock.writeLock().lock();
        try {
            if (Index <= MAX_VIDEO_CHANNELS) {
                m_FlagAVAvailable[Index] = true;
            }
            m_FlagUpdateGUI = true;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagUpdateGUI() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagUpdateGUI;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagUpdateGUI(boolean State) {
        m_TLock.writeLock().lock();
        try {
            m_FlagUpdateGUI = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    /**
     * FlagDsp stays true from the moment DetEImage or PrcSImage publishes a bitmap until
     * ClearFlagDspImg.
     */
    public boolean IsFlagDspImg(int Index) {
        return m_VChannels[Index].FlagDsp;
    }

    /**
     * After this, the next DetEImage or PrcSImage call on the channel may publish a new bitmap.
     */
    public void ClearFlagDspImg(int Index) {
        if (m_VChannels[Index].FlagDsp) {
            m_VChannels[Index].FlagDsp = false;
        }
    }

    /**
     * Handles at most one pending eye frame per call: moves DetIndex one slot toward RcvIndex,
     * sets HdlIndex from JDetEImageGPU, or to that same slot when there is no GPU or the bitmap
     * has zero width, and publishes the bitmap if the display has consumed the last one. Example:
     * DetIndex 7 and RcvIndex 1 give NextDetIndex 0 on this call and slot 1 on the next.
     */
    @Override
    public void DetEImage(int Index) {
        if (m_VChannels[Index].DetIndex != m_VChannels[Index].RcvIndex) {
            int NextDetIndex = (m_VChannels[Index].DetIndex + 1) % MAX_IMG_MEM;
            boolean IsDspRemained = m_VChannels[Index].FlagDsp;
            // IsDspRemained tells the native call whether the display still holds an unconsumed
            // frame of this channel.
            if (m_FlagGPU == true && m_RcvImages[Index][NextDetIndex].getWidth() > 0) {
                m_VChannels[Index].HdlIndex = JDetEImageGPU(m_RcvImages[Index][NextDetIndex],
                        Index, NextDetIndex, m_ImgMemList[Index][NextDetIndex].FrameNo,
                        m_ImgMemList[Index][NextDetIndex].TimeStamp, IsDspRemained);
            } else {
                m_VChannels[Index].HdlIndex = NextDetIndex;
            }
            // Only one display bitmap waits per channel; frames detected while it waits are
            // handled but not shown.
            if (!IsDspRemained) {
                if (m_RcvImages[Index][NextDetIndex].getWidth() > 0) {
                    m_DspImage[Index] = m_RcvImages[Index][NextDetIndex];
                    m_VChannels[Index].FlagDsp = true;
                }
            }
            m_VChannels[Index].DetIndex = NextDetIndex;
        }
    }

    /**
     * Merges one left and one right detected slot into a gaze result: works on copies of both
     * PrcIndex values, moves each at most one slot toward its HdlIndex, calls JCalculatePOG with
     * them, and commits the new PrcIndex values afterwards, with or without GPU. Returns the
     * pending count Ret described below.
     */
    @Override
    public int CalculatePOG() {
        int[] PrcIndices = new int[MAX_VIDEO_CHANNELS - 1];
        PrcIndices[0] = m_VChannels[AVINDEX_LEYE].PrcIndex;
        PrcIndices[1] = m_VChannels[AVINDEX_REYE].PrcIndex;
        int Ret = 0;
        // Gaze-side half of the stop handshake: once file recording is off, clearing
        // m_FlagCSVRecording tells SetFileRecordingFlag that no more CSV lines follow.
        if (!m_FlagFileRecording) {
            if (m_FlagCSVRecording) {
                m_FlagCSVRecording = false;
            }
        }
        // Ret counts pending detected frames per eye, at most 2 each: 0 when PrcIndex equals
        // HdlIndex, 1 for exactly one pending frame, 2 for more. Example: left PrcIndex 3 with
        // HdlIndex 4 and right PrcIndex 3 with HdlIndex 3 give Ret 1, so nothing is computed; with
        // left HdlIndex 5, Ret would be 2.
        for (int i = 0; i < MAX_VIDEO_CHANNELS - 1; i++) {
            if (m_VChannels[i].PrcIndex != m_VChannels[i].HdlIndex) {
                PrcIndices[i] = (m_VChannels[i].PrcIndex + 1) % MAX_IMG_MEM;
                Ret++;
                if (PrcIndices[i] != m_VChannels[i].HdlIndex) {
                    Ret++;
                }
            }
        }
        // Computes when both eyes have a new frame, or when one eye has at least two pending, in
        // which case the other eye's current slot is reused.
        if (Ret > 1) {
            if (m_FlagGPU == true) {
                m_GazeMsgStruc.TimeStamp = JCalculatePOG(PrcIndices, m_GazeMsgStruc.IntArray,
                        m_GazeMsgStruc.DoubleArray);
                // Only a positive timestamp counts as a new result and reaches RecETData.
                if (m_GazeMsgStruc.TimeStamp > 0) {
                    RecETData();
                }
            }
            // Indices advance even without GPU, which frees those slots for SetVImage.
            for (int i = 0; i < MAX_VIDEO_CHANNELS - 1; i++) {
                m_VChannels[i].PrcIndex = PrcIndices[i];
            }
        }
        return Ret;
    }

    /**
     * Feeds received audio to the AAC encoder while keeping it near the recorded video: audio more
     * than 400 ms behind gets silence inserted, audio more than 800 ms ahead has packets dropped,
     * and otherwise one packet is encoded per step. Both sides are measured in 8 kHz samples.
     */
    public void PrcAudio() {
        // Example: 45 recorded frames give 45 * 8000 / 30 = 12000 samples, so audio is expected
        // near 1.5 s.
        long VideoAudioPos = m_VFrameRec * 8000 / 30; //8 kHz audio position of the recorded 30fps video
        // At most 16 steps per call keep silence filling and draining from holding the scene
        // thread for long.
        for (int i = 0; i < MAX_IMG_MEM * 2; i++) {
            int NextPrcIndex = (m_AudioPrcIndex + 1) % MAX_IMG_MEM;
            //audio lags video by more than 400 ms: insert silence
            if (m_FlagFileRecording && m_FlagVideoRecording && m_VFrameRec > 0 &&
                    m_AFrameRec + 400 * 8000 / 1000 < VideoAudioPos) {
                // Silence adds 320 samples (40 ms) per step, while the received-packet index
                // stays, so waiting packets are kept until the 3200-sample gap closes. Example:
                // video at 12000 and audio at 8000 samples means 8000 + 3200 < 12000, so silence
                // is added.
                if (RecAudioBuf(-1)) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            // Every received packet has been handled.
            if (m_AudioPrcIndex == m_AudioRcvIndex) break;
            // Audio more than 6400 samples (800 ms) ahead of the video position drops the packet
            // undecoded.
            if (VideoAudioPos + 2 * 400 * 8000 / 1000 < m_AFrameRec) {  //audio discard
                m_AudioPrcIndex = NextPrcIndex;
                continue;
            }
            // RecAudioBuf returns true in every path, so the packet is always consumed; outside
            // recording it does nothing, which discards received audio.
            if (RecAudioBuf(NextPrcIndex)) m_AudioPrcIndex = NextPrcIndex;
        }
    }

    /**
     * Handles the scene channel: completes the video side of a stop request, drains audio, then
     * for one pending frame calls JPrcSImageGPU with current or recorded gaze values, writes
     * finished encoder output to the muxer, queues enough encoder input frames to keep video time
     * level with gaze time, and publishes the bitmap for display.
     */
    @Override
    public void PrcSImage(int Index) {
        // Video-side half of the stop handshake: after CalculatePOG has cleared
        // m_FlagCSVRecording, video recording ends once the encoder's latest output time reaches
        // the last recorded gaze time. Timer converts ticks to microseconds, e.g. 25,000,000 ticks
        // / 10 = 2,500,000 µs.
        if (!m_FlagFileRecording) {
            if (!m_FlagCSVRecording && m_FlagVideoRecording) {
                long Timer = (m_GazeMsgRecTimeStamp - m_CSVStartRecordingTimeStamp) / 10;
                if (m_FlagGPU == true && Timer <= m_VideoBufferInfo.presentationTimeUs) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m_FlagVideoRecording = false;
                }
            }
        }
        // Audio is drained on this thread on every call, before the scene frame is looked at.
        PrcAudio();
        // At most one scene frame is handled per call.
        if (m_VChannels[Index].PrcIndex != m_VChannels[Index].RcvIndex) {
            int NextPrcIndex = (m_VChannels[Index].PrcIndex + 1) % MAX_IMG_MEM;
            boolean IsDspRemained = m_VChannels[Index].FlagDsp;
            if (m_FlagGPU == true && m_RcvImages[Index][NextPrcIndex].getWidth() > 0) {
                // While recording, the timing comes from the last recorded gaze time and the gaze
                // values from the head of m_RecGazeInfoStruc, read without removal, so the native
                // call gets the values that go into the next encoded frame.
                long GazeMsgTimeStamp = m_FlagVideoRecording ? m_GazeMsgRecTimeStamp : m_GazeMsgStruc.TimeStamp;
                boolean Valid = (m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_L] & STATUS_LEFT_PUPIL_BIT) > 0
                        || (m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_R] & STATUS_RIGHT_PUPIL_BIT) > 0;
                double GazeH = m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEH];
                double GazeV = m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEV];
                if (m_FlagVideoRecording && !m_RecGazeInfoStruc.isEmpty()) {
                    REC_GAZE_INFO_STRUC RecInfo = m_RecGazeInfoStruc.get(0);
                    Valid = RecInfo.FlagValid;
                    GazeH = RecInfo.GazeH;
                    GazeV = RecInfo.GazeV;
                }
                long Ret = JPrcSImageGPU(m_RcvImages[Index][NextPrcIndex], NextPrcIndex,
                        m_ImgMemList[Index][NextPrcIndex].FrameNo,
                        m_ImgMemList[Index][NextPrcIndex].TimeStamp, IsDspRemained, Valid,
                        GazeH, GazeV, m_FlagDspTarget ? 1 : 0);

                // Nothing is encoded until the gaze time has reached the recording's start time.
                if (m_FlagVideoRecording && GazeMsgTimeStamp >= m_CSVStartRecordingTimeStamp) {
                    // Finished encoder output is moved into the muxer first; the 1000 µs timeout
                    // keeps each dequeue short.
                    int outIndex = m_VideoEncoder.dequeueOutputBuffer(m_VideoBufferInfo, 1000);
                    while (outIndex >= 0) {
                        ByteBuffer outBuf = m_VideoEncoder.getOutputBuffer(outIndex);
                        if (outBuf != null) {
                            // Codec-config buffers are read through to their end; other buffers
                            // are limited to the offset to offset + size window the encoder
                            // reported.
                            if ((m_VideoBufferInfo.flags &
                                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                outBuf.get(new byte[m_VideoBufferInfo.size]);
                            } else {
                                outBuf.position(m_VideoBufferInfo.offset);
                                outBuf.limit(m_VideoBufferInfo.offset + m_VideoBufferInfo.size);
                            }
                            try {
                                m_AVMuxer.writeSampleData(m_VideoTrackIndex, outBuf,
                                        m_VideoBufferInfo);
                            } catch (Exception e) {
                                // Write failures are counted rather than thrown; the third one
                                // lets CheckAutoStopFileRecording end recording.
                                e.printStackTrace();
                                m_FileRecordingErrCnt++;
                            }
                        }
                        m_VideoEncoder.releaseOutputBuffer(outIndex, false);
                        outIndex = m_VideoEncoder.dequeueOutputBuffer(m_VideoBufferInfo, 1000);
                    }

                    // Frames needed for the elapsed gaze time at 30 fps, with 0.1 frame added
                    // before truncation, plus one. Example: 10,000,000 ticks (1 s) give
                    // (300,000,000 + 1,000,000) / 10,000,000 = 30, plus 1 = 31 frames.
                    long VFrameReq = ((GazeMsgTimeStamp - m_CSVStartRecordingTimeStamp) * 30
                            + 1000000) / 10000000 + 1;
                    // At most four frames are queued per call, so a large gap between gaze time
                    // and video is closed over several calls by repeating frames.
                    for (int i = 0; i <= 3; i++) {
                        if (VFrameReq <= m_VFrameRec) break;
                        int InIndex = -1;
                        // Up to 11 attempts of a 1 ms dequeue and a 1 ms sleep; without a buffer
                        // this pass is skipped and the next one tries again.
                        for (int j = 0; j <= 10; j++) {
                            InIndex = m_VideoEncoder.dequeueInputBuffer(1000);
                            if (InIndex >= 0) break;
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (InIndex < 0) continue;
                        ByteBuffer inBuf = m_VideoEncoder.getInputBuffer(InIndex);
                        if (inBuf != null) {
                            // Each encoded frame takes one entry from m_RecGazeInfoStruc; with the
                            // queue empty it is marked invalid and the last gaze values are kept.
                            Valid = false;
                            if (!m_RecGazeInfoStruc.isEmpty()) {
                                REC_GAZE_INFO_STRUC RecInfo = m_RecGazeInfoStruc.get(0);
                                Valid = RecInfo.FlagValid;
                                GazeH = RecInfo.GazeH;
                                GazeV = RecInfo.GazeV;
                                m_RecGazeInfoStruc.remove(0);
                            }
                            // Only a direct buffer is handed to JDspByteBufferPlotGaze.
                            if (inBuf.isDirect()) {
                                JDspByteBufferPlotGaze(inBuf, Valid, GazeH, GazeV);
                            }
                            // Presentation time from the frame count at 30 fps, e.g. frame 45
                            // gives 1,500,000 µs; the queued size 1280 * 720 * 3 / 2 = 1,382,400
                            // bytes is one 1280x720 YUV 4:2:0 frame, as StartFileRecording
                            // configures.
                            long InTimeStamp = m_VFrameRec * 1000000 / 30;
                            m_VFrameRec++;
                            m_VideoEncoder.queueInputBuffer(InIndex, 0,
                                    1280 * 720 * 3 / 2,
                                    InTimeStamp, 0);
                        }
                    }
                }

                // A native result of 20 or more while the target is shown turns the target display
                // off.
                if (m_FlagDspTarget && Ret >= 20) {
                    SwitchFlagDspTarget();
                }
            }
            // Same display handoff as in DetEImage: only one unconsumed bitmap per channel.
            if (!IsDspRemained) {
                if (m_RcvImages[Index][NextPrcIndex].getWidth() > 0) {
                    m_DspImage[Index] = m_RcvImages[Index][NextPrcIndex];
                    m_VChannels[Index].FlagDsp = true;
                }
            }
            // The slot is released only after processing, so SetVImage cannot reuse it while it is
            // in use here.
            m_VChannels[Index].PrcIndex = NextPrcIndex;
        }
    }

    public boolean IsGPUAvailable() {
        return m_FlagGPU;
    }

    /**
     * Null until a bitmap is first published for the channel.
     */
    public Bitmap GetDspImg(int Index) {
        return m_DspImage[Index];
    }

    /**
     * Keeps the smallest nonzero timestamp offered: with 500 stored, 400 replaces it and 600 does
     * not, and a stored 0 takes any value. The returned value is read after the lock has been
     * released.
     */
    @Override
    public long SetLTimeStamp(long LTimeStamp) {
        m_TLock.writeLock().lock();
        try {
            if (m_LTimeStamp == 0 || m_LTimeStamp > LTimeStamp) {
                m_LTimeStamp = LTimeStamp;
            }
        } finally {
            m_TLock.writeLock().unlock();
        }
        return m_LTimeStamp;
    }

    /**
     * Writes a frame into the next slot unless that slot is the one PrcIndex points at; then the
     * frame is dropped and RcvIndex stays. Example: RcvIndex 6 and PrcIndex 7 drop the frame,
     * leaving seven frames pending.
     */
    @Override
    public void SetVImage(int Index, long FrameNo, long TimeStamp, Bitmap Img) {
        int RcvIdx;
        RcvIdx = (m_VChannels[Index].RcvIndex + 1) % MAX_IMG_MEM;
        if (RcvIdx != m_VChannels[Index].PrcIndex) {
            m_RcvImages[Index][RcvIdx] = Img;
            // The stored frame number is one above the value passed in, and that stored value is
            // what the native calls receive.
            m_ImgMemList[Index][RcvIdx].FrameNo = FrameNo + 1;
            m_ImgMemList[Index][RcvIdx].TimeStamp = TimeStamp;
            m_VChannels[Index].RcvIndex = RcvIdx;
        }
    }

    /**
     * Copies a packet into the next audio slot unless the ring is full, in which case it is
     * dropped. A packet of 1024 bytes or more is not copied, yet the index still advances, so that
     * slot is processed with the bytes it already held.
     */
    @Override
    public void SetAudio(byte[] input, int length) {
        int RcvIdx;
        RcvIdx = (m_AudioRcvIndex + 1) % MAX_IMG_MEM;
        if (RcvIdx != m_AudioPrcIndex) {
            if (length < 1024) {
                System.arraycopy(input, 0, m_AudioBuffer[RcvIdx], 0, length);
            }
            m_AudioRcvIndex = RcvIdx;
        }
    }

    @Override
    public boolean IsFlagGetPTUVersion() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagGetPTUVersion;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagGetPTUVersion(boolean State) {
        m_TLock.writeLock().lock();
        try {
            m_FlagGetPTUVersion = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int PTUVersion() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_PTUVersion;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetPTUVersion(int Version) {
        m_TLock.writeLock().lock();
        try {
            m_PTUVersion = Version;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagSetEyeCamGain() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagSetEyeCamGain;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * While disconnected the flag is left as it is, so a request is not kept for later and a set
     * flag stays set; the profile-name, SD-card start and stop, camera-quality, headphone and
     * microphone flag setters follow the same rule.
     */
    @Override
    public void SetFlagSetEyeCamGain(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagSetEyeCamGain = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int EyeCamGain() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_EyeCamGain;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetEyeCamGain(int EyeCamGain) {
        m_TLock.writeLock().lock();
        try {
            m_EyeCamGain = EyeCamGain;
            m_EyeCamGainDspCnt = 100;
            m_EyeCamQualityDspCnt = 0;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    /**
     * Takes the write lock because every call counts down: after SetEyeCamGain the first call
     * returns 99 and the hundredth and later calls return 0.
     */
    @Override
    public int EyeCamGainDspCnt() {
        int Ret;
        m_TLock.writeLock().lock();
        try {
            if (m_EyeCamGainDspCnt > 0) {
                m_EyeCamGainDspCnt--;
                Ret = m_EyeCamGainDspCnt;
            } else {
                Ret = 0;
            }
        } finally {
            m_TLock.writeLock().unlock();
        }
        return Ret;
    }

    @Override
    public boolean IsFlagSetProfileName() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagSetProfileName;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagSetProfileName(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagSetProfileName = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public String ProfileName() {
        String Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_ProfileName;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetProfileName(String Name) {
        m_TLock.writeLock().lock();
        try {
            m_ProfileName = Name;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public String SDFileName() {
        String Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_SDFileName;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetSDFileName(String Name) {
        m_TLock.writeLock().lock();
        try {
            m_SDFileName = Name;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    /**
     * Base name of the latest recording, set by StartFileRecording to the profile name followed by
     * the start time.
     */
    @Override
    public String FileName() {
        String Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FileName;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFileName(String Name) {
        m_TLock.writeLock().lock();
        try {
            m_FileName = Name;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagStartSDCardRecording() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagStartSDCardRecording;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagStartSDCardRecording(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagStartSDCardRecording = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int SDCardRecordingErr() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_SDCardRecordingErr;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetSDCardRecordingErr(int ErrCode) {
        m_TLock.writeLock().lock();
        try {
            m_SDCardRecordingErr = ErrCode;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagStopSDCardRecording() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagStopSDCardRecording;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagStopSDCardRecording(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagStopSDCardRecording = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagSetEyeCamQuality() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagSetEyeCamQuality;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagSetEyeCamQuality(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagSetEyeCamQuality = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int EyeCamQuality() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_EyeCamQuality;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * Mirrors SetEyeCamGain: starts a 100-call countdown and zeroes the gain countdown.
     */
    @Override
    public void SetEyeCamQuality(int EyeCamQuality) {
        m_TLock.writeLock().lock();
        try {
            m_EyeCamQuality = EyeCamQuality;
            m_EyeCamQualityDspCnt = 100;
            m_EyeCamGainDspCnt = 0;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int EyeCamQualityDspCnt() {
        int Ret;
        m_TLock.writeLock().lock();
        try {
            if (m_EyeCamQualityDspCnt > 0) {
                m_EyeCamQualityDspCnt--;
                Ret = m_EyeCamQualityDspCnt;
            } else {
                Ret = 0;
            }
        } finally {
            m_TLock.writeLock().unlock();
        }
        return Ret;
    }

    @Override
    public boolean IsFlagSetSceneCamQuality() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagSetSceneCamQuality;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagSetSceneCamQuality(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagSetSceneCamQuality = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int SceneCamQuality() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_SceneCamQuality;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * Leaves the eye-camera countdowns alone; a value of 0 makes CheckAutoStopFileRecording end
     * file recording.
     */
    @Override
    public void SetSceneCamQuality(int SceneCamQuality) {
        m_TLock.writeLock().lock();
        try {
            m_SceneCamQuality = SceneCamQuality;
            m_SceneCamQualityDspCnt = 100;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int SceneCamQualityDspCnt() {
        int Ret;
        m_TLock.writeLock().lock();
        try {
            if (m_SceneCamQualityDspCnt > 0) {
                m_SceneCamQualityDspCnt--;
                Ret = m_SceneCamQualityDspCnt;
            } else {
                Ret = 0;
            }
        } finally {
            m_TLock.writeLock().unlock();
        }
        return Ret;
    }

    /**
     * Package-private getters for status values the interface only sets.
     */
    int PowerSource() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_PowerSource;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetPowerSource(int PowerSource) {
        m_TLock.writeLock().lock();
        try {
            m_PowerSource = PowerSource;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    int BatteryCapacity() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_BatteryCapacity;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetBatteryCapacity(int BatteryCapacity) {
        m_TLock.writeLock().lock();
        try {
            m_BatteryCapacity = BatteryCapacity;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    int SDCardCapacity() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_SDCardCapacity;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetSDCardCapacity(int SDCardCapacity) {
        m_TLock.writeLock().lock();
        try {
            m_SDCardCapacity = SDCardCapacity;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagSetHeadphoneVolume() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagSetHeadphoneVolume;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagSetHeadphoneVolume(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagSetHeadphoneVolume = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int HeadphoneVolume() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_HeadphoneVolume;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetHeadphoneVolume(int HeadphoneVolume) {
        m_TLock.writeLock().lock();
        try {
            m_HeadphoneVolume = HeadphoneVolume;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public boolean IsFlagSetMicrophoneGain() {
        boolean Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagSetMicGain;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetFlagSetMicrophoneGain(boolean State) {
        m_TLock.writeLock().lock();
        try {
            if (m_FlagConnected) m_FlagSetMicGain = State;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    @Override
    public int MicrophoneGain() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_MicrophoneGain;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetMicrophoneGain(int MicrophoneGain) {
        m_TLock.writeLock().lock();
        try {
            m_MicrophoneGain = MicrophoneGain;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    int SDRecordingStatus() {
        int Ret;
        m_TLock.readLock().lock();
        try {
            Ret = m_SDRecordingStatus;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    @Override
    public void SetSDRecordingStatus(int SDRecordingStatus) {
        m_TLock.writeLock().lock();
        try {
            m_SDRecordingStatus = SDRecordingStatus;
        } finally {
            m_TLock.writeLock().unlock();
        }
    }

    /**
     * Expands each 8-bit sample of a packet into a signed 16-bit little-endian value written into
     * the m_AudioPCM ring: the byte is bit-inverted, bit 7 is the sign, bits 4 to 6 select a table
     * base, and bits 0 to 3 are shifted left by exponent + 3 and added.
     */
    private int mulaw_decode(byte[] audio_packet) {
        short uLawCompressTable[] =
                {0, 132, 396, 924, 1980, 4092, 8316, 16764};
        int size;
        int i;
        // The sample count is read as a little-endian 32-bit value at byte 24; samples start at
        // byte 52.
        int offset = 24;
        size = (audio_packet[offset] & 0xFF) + (
                (audio_packet[offset + 1] & 0xFF) << 8) + (
                (audio_packet[offset + 2] & 0xFF) << 16) + (
                (audio_packet[offset + 3] & 0xFF) << 24);

        offset = 52;
        // The count is clamped to between 0 and the packet length minus 52, so reads stay within
        // the array.
        if (size < 0) {
            size = 0;
        }
        if (size > audio_packet.length - offset) {
            size = Math.max(0, audio_packet.length - offset);
        }
        for (i = 0; i < size; i++) {
            // Example: a byte whose inversion is 0x95 has the sign set, exponent 1 and low bits 5,
            // giving -(132 + (5 << 4)) = -212.
            short uLawByte = (short) ~(audio_packet[offset + i]);
            int sign = (uLawByte & 0x80);
            int exponent = (uLawByte & 0x70) >> 4;
            int data = uLawCompressTable[exponent] + ((uLawByte & 0x0F) << (exponent + 3));
            if (sign != 0) {
                data = -data;
            }
            m_AudioPCM[m_AudioPCMPos] = (byte) (data & 0xFF);
            m_AudioPCMPos++;
            m_AudioPCM[m_AudioPCMPos] = (byte) ((data >> 8) & 0xFF);
            m_AudioPCMPos++;
            // Wraps at twice m_AudioIBLimit, the size of both halves; since each sample writes two
            // bytes, the position stays even.
            if (m_AudioPCMPos >= m_AudioIBLimit * 2) m_AudioPCMPos = 0;
        }

        // Bytes written, two per sample.
        return size * 2;
    }

    /**
     * Drains finished AAC output into the muxer, appends a decoded packet (index within the ring)
     * or 40 ms of silence (any other index, such as PrcAudio's -1) to m_AudioPCM, and submits one
     * encoder input when a full half is pending. Returns true in every path.
     */
    private boolean RecAudioBuf(int BufIndex) {
        // Audio is handled only during file and video recording and once the video encoder has
        // reported a nonzero presentation time, so audio encoding begins only after video output
        // exists.
        if (m_FlagFileRecording && m_FlagVideoRecording && m_VideoBufferInfo.presentationTimeUs > 0) {
            int OutIndex = m_AudioEncoder.dequeueOutputBuffer(m_AudioBufferInfo, 1000);
            while (OutIndex >= 0) {
                ByteBuffer OutBuf = m_AudioEncoder.getOutputBuffer(OutIndex);
                if (OutBuf != null) {
                    if ((m_AudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        OutBuf.get(new byte[m_AudioBufferInfo.size]);
                    } else {
                        OutBuf.position(m_AudioBufferInfo.offset);
                        OutBuf.limit(m_AudioBufferInfo.offset + m_AudioBufferInfo.size);
                    }
                    try {
                        m_AVMuxer.writeSampleData(m_AudioTrackIndex, OutBuf, m_AudioBufferInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        m_FileRecordingErrCnt++;
                    }
                }
                m_AudioEncoder.releaseOutputBuffer(OutIndex, false);
                OutIndex = m_AudioEncoder.dequeueOutputBuffer(m_AudioBufferInfo, 1000);
            }

            if (BufIndex >= 0 && BufIndex < MAX_IMG_MEM) {
                // Decoded bytes add to the pending count.
                m_AudioPCMSize += mulaw_decode(m_AudioBuffer[BufIndex]);
            } else {
                //40 ms of silence at 8 kHz, 16-bit samples
                for (int i = 0; i < 40 * 8000 / 1000; i++) {
                    // 320 zero samples, 640 bytes, matching the count added below.
                    m_AudioPCM[m_AudioPCMPos] = 0;
                    m_AudioPCMPos++;
                    m_AudioPCM[m_AudioPCMPos] = 0;
                    m_AudioPCMPos++;
                    if (m_AudioPCMPos >= m_AudioIBLimit * 2) m_AudioPCMPos = 0;
                }
                m_AudioPCMSize += 40 * 8000 / 1000 * 2;
            }

            // At most one encoder input is sent per call, once a full half of m_AudioIBLimit bytes
            // is pending.
            if (m_AudioPCMSize >= m_AudioIBLimit) {
                int InIndex = -1;
                for (int j = 0; j <= 10; j++) {
                    InIndex = m_AudioEncoder.dequeueInputBuffer(1000);
                    if (InIndex >= 0) break;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // With no input buffer the bytes stay pending for the next call.
                if (InIndex < 0) return true;
                ByteBuffer InBuf = m_AudioEncoder.getInputBuffer(InIndex);
                if (InBuf != null) {
                    // Presentation time from samples already sent at 8 kHz, e.g. 16000 samples
                    // give 2,000,000 µs.
                    long InTimeStamp = m_AFrameRec * 1000000 / 8000;
                    // The encoder's real buffer size replaces the 2048-byte starting value;
                    // m_AudioPCM is reallocated to twice that size only when it exceeds 2048.
                    if (InBuf.limit() != m_AudioIBLimit) {
                        m_AudioIBLimit = InBuf.limit();
                        if (m_AudioIBLimit > 2048) m_AudioPCM = new byte[m_AudioIBLimit * 2];
                    }
                    // The write position shows which half is complete: at or past the midpoint the
                    // first half was just filled and is sent, below it the second half. Example
                    // with limit 2048: position 2500 sends bytes 0 to 2047, position 300 sends
                    // bytes 2048 to 4095.
                    if (m_AudioPCMPos >= m_AudioIBLimit) {
                        InBuf.put(m_AudioPCM, 0, m_AudioIBLimit);
                    } else {
                        InBuf.put(m_AudioPCM, m_AudioIBLimit, m_AudioIBLimit);
                    }
                    // A half holds limit / 2 samples, e.g. 1024 samples (128 ms) for 2048 bytes.
                    m_AFrameRec += m_AudioIBLimit / 2;
                    m_AudioPCMSize -= m_AudioIBLimit;
                    m_AudioEncoder.queueInputBuffer(InIndex, 0, InBuf.limit(),
                            InTimeStamp, 0);
                }
            }
        }
        return true;
    }

    /**
     * Appends the string and a newline as UTF-8; without an open CSV file it does nothing, and a
     * failed write is printed and skipped so recording carries on.
     */
    private void writeCStringLine(String str) {
        byte[] bstr = (str + "\n").getBytes(StandardCharsets.UTF_8);
        if (m_CSVFileHandle != null && bstr != null) {
            try {
                m_CSVFileHandle.write(bstr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the latest gaze result into one CSV line and gaze-queue entries, only while file and
     * CSV recording are on and a file is open. The first call of a recording fixes the start time
     * and turns video recording on; later calls act only on a strictly newer timestamp.
     */
    private void RecETData() {
        if (!m_FlagFileRecording || !m_FlagCSVRecording || m_CSVFileHandle == null) return;
        if (m_CSVStartRecordingTimeStamp == 0) {
            // Start and last times are both this result, so its CSV time is 0.000 and its overtime
            // column is written as 0.
            m_GazeMsgRecTimeStamp = m_GazeMsgStruc.TimeStamp;
            m_CSVStartRecordingTimeStamp = m_GazeMsgStruc.TimeStamp;
            m_GazeMsgStruc.IntArray[MIINDEX_OVERTIME] = 0;
            //Process Record info
            m_RecGazeInfoStruc.clear();
            m_PreRecGazeInfoStruc = new REC_GAZE_INFO_STRUC();
            m_PreRecGazeInfoStruc.FlagValid = (m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_L] & STATUS_LEFT_PUPIL_BIT) > 0
                    || (m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_R] & STATUS_RIGHT_PUPIL_BIT) > 0;
            m_PreRecGazeInfoStruc.GazeH = m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEH];
            m_PreRecGazeInfoStruc.GazeV = m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEV];
            m_RecGazeInfoStruc.add(m_PreRecGazeInfoStruc);
            m_FlagVideoRecording = true;
        } else if (m_GazeMsgRecTimeStamp < m_GazeMsgStruc.TimeStamp) {
            //Process record info
            for (int i = 0; i < m_GazeMsgStruc.IntArray[MIINDEX_OVERTIME]; i++) {
                // The previous entry is added once per overtime count before the new one, e.g. an
                // overtime count of 2 adds it twice, so PrcSImage has one entry per frame it
                // encodes.
                m_RecGazeInfoStruc.add(m_PreRecGazeInfoStruc);
            }
            m_PreRecGazeInfoStruc = new REC_GAZE_INFO_STRUC();
            m_PreRecGazeInfoStruc.FlagValid = (m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_L] & STATUS_LEFT_PUPIL_BIT) > 0
                    || (m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_R] & STATUS_RIGHT_PUPIL_BIT) > 0;
            m_PreRecGazeInfoStruc.GazeH = m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEH];
            m_PreRecGazeInfoStruc.GazeV = m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEV];
            m_RecGazeInfoStruc.add(m_PreRecGazeInfoStruc);
            m_GazeMsgRecTimeStamp = m_GazeMsgStruc.TimeStamp;
        } else {
            // A result no newer than the last recorded one writes nothing.
            return;
        }

        //Save to file
        double TimeStamp = (m_GazeMsgRecTimeStamp -
                m_CSVStartRecordingTimeStamp) / 1.0e7;
        // Elapsed seconds with three decimals, e.g. 12,345,678 ticks give 1.235.
        String RecData = String.format(Locale.US, "%.3f,",
                TimeStamp);
        StringBuilder builder = new StringBuilder(RecData);
        // Status is the OR of both eyes' values, printed as eight binary digits from bit 7 down,
        // e.g. 0x28 gives 00101000.
        int status = m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_L] |
                m_GazeMsgStruc.IntArray[MIINDEX_FLAGSTATUS_R];
        for (int i = 7; i >= 0; i--) {
            builder.append((status & (1 << i)) > 0 ? "1" : "0");
        }
        builder.append(",");
        builder.append(String.format(Locale.US, "%d,",
                m_GazeMsgStruc.IntArray[MIINDEX_OVERTIME]));
        builder.append(String.format(Locale.US, "%d,",
                m_GazeMsgStruc.IntArray[MIINDEX_MARKVALUE]));
        builder.append(String.format(Locale.US, "%d,",
                m_GazeMsgStruc.IntArray[MIINDEX_FRAMENO]));
        // Columns follow the order of the second header line from writeCSVHeader, and every field,
        // the last included, ends with a comma.
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILH_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILH_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILV_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILV_R]));
        // Values at these positions are doubled; the header names these columns diam and height.
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILRMAJ_L] * 2.0,
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILRMAJ_R] * 2.0));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILRMIN_L] * 2.0,
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILRMIN_R] * 2.0));
        // Converted from radians to degrees, e.g. 0.5 gives 28.65.
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILANGLESMTH_L] * 180.0 / Math.PI,
                m_GazeMsgStruc.DoubleArray[MDINDEX_PUPILANGLESMTH_R] * 180.0 / Math.PI));
        // Eyelid values are integers written with two decimals to match the other columns.
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                (double) m_GazeMsgStruc.IntArray[MIINDEX_EYELIDUPPERV_L],
                (double) m_GazeMsgStruc.IntArray[MIINDEX_EYELIDUPPERV_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                (double) m_GazeMsgStruc.IntArray[MIINDEX_EYELIDLOWERV_L],
                (double) m_GazeMsgStruc.IntArray[MIINDEX_EYELIDLOWERV_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_CRH_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_CRH_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_CRV_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_CRV_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_CRRMAJ_L] * 2.0,
                m_GazeMsgStruc.DoubleArray[MDINDEX_CRRMAJ_R] * 2.0));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_CR2H_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_CR2H_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_CR2V_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_CR2V_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_CR2RMAJ_L] * 2.0,
                m_GazeMsgStruc.DoubleArray[MDINDEX_CR2RMAJ_R] * 2.0));
        builder.append(String.format(Locale.US, "%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEH]));
        builder.append(String.format(Locale.US, "%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_SIGAZEV]));
        builder.append(String.format(Locale.US, "%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_VGANGLE]));
        builder.append(String.format(Locale.US, "%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_VGGAZEX]));
        builder.append(String.format(Locale.US, "%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_VGGAZEY]));
        builder.append(String.format(Locale.US, "%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_VGGAZEZ]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_EYELOCATIONX_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_EYELOCATIONX_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_EYELOCATIONY_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_EYELOCATIONY_R]));
        builder.append(String.format(Locale.US, "%.2f,%.2f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_EYELOCATIONZ_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_EYELOCATIONZ_R]));
        builder.append(String.format(Locale.US, "%.3f,%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_GAZEDIRX_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_GAZEDIRX_R]));
        builder.append(String.format(Locale.US, "%.3f,%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_GAZEDIRY_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_GAZEDIRY_R]));
        builder.append(String.format(Locale.US, "%.3f,%.3f,",
                m_GazeMsgStruc.DoubleArray[MDINDEX_GAZEDIRZ_L],
                m_GazeMsgStruc.DoubleArray[MDINDEX_GAZEDIRZ_R]));
        String RecStr = builder.toString();
        writeCStringLine(RecStr);
    }

    /**
     * Writes two lines: a metadata line ending with the local start time at millisecond
     * resolution, then the column names that RecETData fills in the same order.
     */
    private void writeCSVHeader() {
        String RecStr = String.format(Locale.US, "ETVision: %d.%d.%d.%d,", 3, 0, 2, 0);
        RecStr += "Units: inches,";
        RecStr += "3Space: No,";
        RecStr += "Apple (fps): 30,";
        RecStr += "Start_Recording: ";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        RecStr += sdf.format(new Date());
        writeCStringLine(RecStr);

        RecStr = "start_of_record,";
        RecStr += "status,";
        RecStr += "overtime_count,";
        RecStr += "mark_value,";
        RecStr += "CU_video_field_num,";
        RecStr += "left_pupil_pos_horz,";
        RecStr += "right_pupil_pos_horz,";
        RecStr += "left_pupil_pos_vert,";
        RecStr += "right_pupil_pos_vert,";
        RecStr += "left_pupil_diam,";
        RecStr += "right_pupil_diam,";
        RecStr += "left_pupil_height,";
        RecStr += "right_pupil_height,";
        RecStr += "left_ellipse_angle,";
        RecStr += "right_ellipse_angle,";
        RecStr += "left_eyelid_upper_vert,";
        RecStr += "right_eyelid_upper_vert,";
        RecStr += "left_eyelid_lower_vert,";
        RecStr += "right_eyelid_lower_vert,";
        RecStr += "left_cr_pos_horz,";
        RecStr += "right_cr_pos_horz,";
        RecStr += "left_cr_pos_vert,";
        RecStr += "right_cr_pos_vert,";
        RecStr += "left_cr_diam,";
        RecStr += "right_cr_diam,";
        RecStr += "left_cr2_pos_horz,";
        RecStr += "right_cr2_pos_horz,";
        RecStr += "left_cr2_pos_vert,";
        RecStr += "right_cr2_pos_vert,";
        RecStr += "left_cr2_diam,";
        RecStr += "right_cr2_diam,";
        RecStr += "horz_gaze_coord,";
        RecStr += "vert_gaze_coord,";
        RecStr += "vergence_angle,";
        RecStr += "verg_gaze_coord_x,";
        RecStr += "verg_gaze_coord_y,";
        RecStr += "verg_gaze_coord_z,";
        RecStr += "left_eye_location_x,";
        RecStr += "right_eye_location_x,";
        RecStr += "left_eye_location_y,";
        RecStr += "right_eye_location_y,";
        RecStr += "left_eye_location_z,";
        RecStr += "right_eye_location_z,";
        RecStr += "left_gaze_dir_x,";
        RecStr += "right_gaze_dir_x,";
        RecStr += "left_gaze_dir_y,";
        RecStr += "right_gaze_dir_y,";
        RecStr += "left_gaze_dir_z,";
        RecStr += "right_gaze_dir_z,";
        writeCStringLine(RecStr);
    }

    /**
     * Polls up to 101 times, each a 1 ms dequeue and a 1 ms sleep, for the encoder's output-format
     * change, then adds that format as a muxer track and returns its number. Returns -1 on
     * timeout, or when a data buffer arrives first, and StartFileRecording treats that as failure.
     */
    private int AddTrack(MediaCodec AVCodec, MediaCodec.BufferInfo BufferInfo) {
        int Ret = -1;
        for (int i = 0; i <= 100; i++) {
            int outIndex = AVCodec.dequeueOutputBuffer(BufferInfo, 1000);
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = AVCodec.getOutputFormat();
                Ret = m_AVMuxer.addTrack(newFormat);
                break;
            } else if (outIndex >= 0) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return Ret;
    }

    /**
     * Opens the CSV and sets up both encoders and the MP4 muxer for one recording; returns true
     * only when all of them started, and otherwise leaves no CSV open.
     */
    private boolean StartFileRecording() {
        //Create or renew CSV file
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss", Locale.US);
        String DateStr = sdf.format(new Date());
        // The name uses the local time to the second, so two starts within one second produce the
        // same name, and the second start deletes the first one's files.
        m_FileName = m_ProfileName + DateStr;
        String CSVFileName = m_FileName + ".csv";
        String CSVFilePathName = m_DocPath + "/" + CSVFileName;
        boolean Ret = true;
        File CSVFile = new File(CSVFilePathName);
        // An existing file with the same name is deleted so the recording starts from an empty
        // file.
        if (CSVFile.exists()) {
            try {
                CSVFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            CSVFile.createNewFile();
            // Opened in append mode on the file just created empty.
            m_CSVFileHandle = new FileOutputStream(CSVFile, true);
        } catch (Exception e) {
            e.printStackTrace();
            m_CSVFileHandle = null;
        }
        // Without a CSV file nothing else is set up.
        if (m_CSVFileHandle == null) {
            return false;
        }
        writeCSVHeader();

        //Create or renew AV file
        String AVFileName = m_FileName + ".mp4";
        String AVFilePathName = m_DocPath + "/" + AVFileName;
        File AVFile = new File(AVFilePathName);
        if (AVFile.exists()) {
            try {
                AVFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // H.264 at 1280x720, 30 fps, 4 Mbit/s, a key frame every second, flexible YUV 4:2:0
            // input; PrcSImage queues frames of exactly that size.
            m_VideoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    1280, 720);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4*1000*1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            m_VideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            Ret = false;
        }

        if (Ret) {
            try {
                // AAC-LC at 8 kHz mono, the sample rate PrcAudio and RecAudioBuf count in.
                m_AudioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                        8000, 1);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                m_AudioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException e) {
                // The video encoder is already created at this point, so it is released here.
                m_VideoEncoder.release();
                Ret = false;
            }
        }

        if (Ret) {
            try {
                m_AVMuxer = new MediaMuxer(AVFilePathName,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Encoders are started before AddTrack so their format-change event can arrive,
                // and the muxer starts only after both tracks exist.
                m_VideoEncoder.start();
                m_AudioEncoder.start();

                m_VideoTrackIndex = AddTrack(m_VideoEncoder, m_VideoBufferInfo);
                m_AudioTrackIndex = AddTrack(m_AudioEncoder, m_AudioBufferInfo);
                if (m_VideoTrackIndex < 0 || m_AudioTrackIndex < 0) {
                    m_VideoEncoder.stop();
                    m_VideoEncoder.release();
                    m_AudioEncoder.stop();
                    m_AudioEncoder.release();
                    m_AVMuxer.release();
                    Ret = false;
                } else {
                    m_AVMuxer.start();
                }
            } catch (IOException e) {
                m_VideoEncoder.release();
                m_AudioEncoder.release();
                Ret = false;
            }
        }

        // Any failure closes the CSV again and clears the handle, the condition a later start
        // waits for.
        if (!Ret) {
            try {
                m_CSVFileHandle.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_CSVFileHandle = null;
        }

        return Ret;
    }

    /**
     * Closes the CSV and stops and releases both encoders and the muxer; it uses them
     * unconditionally, so it may only follow a successful StartFileRecording, which the stop path
     * ensures by requiring m_FlagFileRecording.
     */
    private void StopFileRecording() {
        //Release CSV file
        if (m_CSVFileHandle != null) {
            try {
                m_CSVFileHandle.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        m_CSVFileHandle = null;

        //Release AV file
        m_VideoEncoder.stop();
        m_VideoEncoder.release();
        m_AudioEncoder.stop();
        m_AudioEncoder.release();
        m_AVMuxer.stop();
        m_AVMuxer.release();
    }

    public boolean IsFlagFileRecording() {
        boolean Ret = false;
        m_TLock.readLock().lock();
        try {
            Ret = m_FlagFileRecording;
        } finally {
            m_TLock.readLock().unlock();
        }
        return Ret;
    }

    /**
     * Starts or stops recording on the caller's thread, blocking up to about 1 s for a start and
     * about 2 s for an unacknowledged stop. A start while recording and a stop while not recording
     * change nothing but still request a GUI refresh.
     */
    public void SetFileRecordingFlag(boolean Start) {
        if(Start && !m_FlagFileRecording) {
            // Waits up to 100 × 10 ms for the previous recording's flags to clear and its CSV
            // handle to be released; if they do not, no new recording starts.
            for (int i = 0; i < 100; i++) {
                if (m_FlagCSVRecording) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (m_FlagVideoRecording) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (m_CSVFileHandle != null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            boolean Result = !m_FlagCSVRecording && !m_FlagVideoRecording && m_CSVFileHandle == null;
            if (Result) {
                // Counters, track numbers, audio positions and presentation times restart at zero;
                // the zero start time makes the next RecETData call begin the recording.
                m_CSVStartRecordingTimeStamp = 0;
                m_VFrameRec = 0;
                m_AFrameRec = 0;
                m_FileRecordingErrCnt = 0;
                m_VideoTrackIndex = -1;
                m_AudioTrackIndex = -1;
                m_AudioPCMPos = 0;
                m_AudioPCMSize = 0;
                m_VideoBufferInfo.presentationTimeUs = 0;
                m_AudioBufferInfo.presentationTimeUs = 0;
                // Both flags take the result, so a failed start leaves recording off.
                m_FlagCSVRecording = m_FlagFileRecording = StartFileRecording();
            }
        }
        if(!Start && m_FlagFileRecording) {
            // Clearing this first lets CalculatePOG clear m_FlagCSVRecording and PrcSImage clear
            // m_FlagVideoRecording; the loop waits up to 1 s for both.
            m_FlagFileRecording = false;
            for (int i = 0; i < 100; i++) {
                if (m_FlagVideoRecording) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (m_FlagCSVRecording) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // If either path has not acknowledged, both flags are forced off and a 1 s pause
            // follows before the encoders and muxer are released.
            if (m_FlagCSVRecording || m_FlagVideoRecording) {
                m_FlagCSVRecording = false;
                m_FlagVideoRecording = false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            StopFileRecording();
        }
        SetFlagUpdateGUI(true);
    }

    /**
     * Ends file recording when more than two muxer writes failed, the connection is lost, the SD
     * recording status is positive, or the scene camera quality is 0.
     */
    public void CheckAutoStopFileRecording() {
        if (m_FlagFileRecording) {
            if (m_FileRecordingErrCnt > 2
                    || !m_FlagConnected
                    || m_SDRecordingStatus > 0
                    || m_SceneCamQuality == 0)
            SetFileRecordingFlag(false);
        }
    }

    /**
     * A return value of 0 is what InitGPU takes as success.
     */
    public native long JInitVulkanGPU(AssetManager assets);

    /**
     * Handles one scene bitmap with the given gaze values; PrcSImage turns the target display off
     * when the result is 20 or more.
     */
    public native long JPrcSImageGPU(Bitmap SImage, int Index, long FrameNo, long TimeStamp,
                                     boolean FlagDsp, boolean FlagSIGazeValid, double SIGazeH,
                                     double SIGazeV, int FlagDspEImg);

    /**
     * Receives each direct encoder input buffer together with the gaze values taken from the
     * recording queue.
     */
    public native long JDspByteBufferPlotGaze(ByteBuffer CurFrame, boolean FlagSIGazeValid,
                                              double SIGazeH, double SIGazeV);

    /**
     * Its result becomes the channel's HdlIndex, which CalculatePOG advances PrcIndex toward.
     */
    public native int JDetEImageGPU(Bitmap EImage, int Index, int BufIndex, long FrameNo,
                                    long TimeStamp, boolean FlagDsp);

    /**
     * Fills the given int and double arrays from the left and right slot indices and returns the
     * result's timestamp; CalculatePOG records only positive values.
     */
    public native long JCalculatePOG(int[] PrcIndices, int[] IMSigArray, double[] MDSigArray);
}
