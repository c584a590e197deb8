/*
 * Holds the per-connection state that a ReceiveImageRunnable reaches through a callback interface:
 * the three latest bitmaps, device status values, and request flags paired with their values.
 * setReceiveImageThread records the working thread under a lock shared with ImageManager.
 * handleReceiveImageState forwards progress to the shared manager, which turns it into a
 * main-thread message carrying this task. Most request flags can change only while m_FlagConnected
 * is true. recycle restores every data field to its initial value, so the manager can reuse the
 * task with the same runnable.
 */
package quanovio.com.etphone;

import android.graphics.Bitmap;

import java.net.SocketException;

public class ImageTask implements ReceiveImageRunnable.TaskRunnableReceiveImageMethods {
    /**
     * Static, so all tasks share one manager reference; it is also the lock for the thread fields,
     * the same object ImageManager synchronizes on.
     */
    private static ImageManager m_sImageManager;
    private Runnable m_ReceiveImageRunnable;
    /**
     * m_CurrentThread is read through the locked getter, while the package-visible m_ThreadThis is
     * read directly by ImageManager.cancelAll; setCurrentThread writes both to the same value.
     */
    private Thread m_CurrentThread;
    Thread m_ThreadThis;

    private String m_ProfileName;
    private String m_FileName;
    private Bitmap m_ReceivedImageLEye;
    private Bitmap m_ReceivedImageREye;
    private Bitmap m_ReceivedImageScene;

    /**
     * Package-visible connection state that gates the request-flag setters except
     * setFlagGetPTUVersion; setFlagConnected itself is not gated.
     */
    boolean m_FlagConnected = false;
    private boolean m_FlagGetPTUVersion = false;
    private boolean m_FlagSetEyeCamGain = false;
    private boolean m_FlagSetProfileName = false;
    private boolean m_FlagStartSDCardRecording = false;
    private boolean m_FlagStopSDCardRecording = false;
    private boolean m_FlagSetEyeCamQuality = false;
    private boolean m_FlagSetSceneCamQuality = false;
    private boolean m_FlagSetHeadphoneVolume = false;
    private boolean m_FlagSetMicGain = false;

    private int m_PTUVersion = 0;
    private int m_EyeCamGain = 0;
    private int m_SDCardRecordingErr = 0;
    private int m_EyeCamQuality = 0;
    private int m_SceneCamQuality = 0;
    private int m_PowerSource = 0;
    /**
     * Both capacities start at 255 rather than 0, and recycle restores the same value.
     */
    private int m_BatteryCapacity = 255;
    private int m_SDCardCapacity = 255;
    private int m_HeadphoneVolume = 0;
    private int m_MicGain = 0;
    private int m_RecordingStatus = 0;

    ImageTask() {
        try {
            // The runnable is given this task so it can call back into the interface methods
            // below.
            m_ReceiveImageRunnable = new ReceiveImageRunnable(this);
        } catch (SocketException e) {
            // If the runnable cannot be built, the exception is only printed and
            // m_ReceiveImageRunnable stays null.
            e.printStackTrace();
        }
        // The static field is set again by initializeReceiveImageTask before the runnable is
        // submitted.
        m_sImageManager = ImageManager.getInstance();
    }

    void initializeReceiveImageTask(ImageManager imageManager) {
        // Because the field is static, this sets the manager for every task, not just this one.
        m_sImageManager = imageManager;
    }

    void handleState(int state) {
        // The manager posts this state together with this task to the main looper, where the
        // receiver reads results through the getters.
        m_sImageManager.handleState(this, state);
    }

    // Receive image data
    Bitmap getImageLEye() {
        return m_ReceivedImageLEye;
    }

    Bitmap getImageREye() {
        return m_ReceivedImageREye;
    }

    Bitmap getImageScene() {
        return m_ReceivedImageScene;
    }

    // This method returns the power source.
    int getPowerSource() {
        return m_PowerSource;
    }

    // This method returns the battery capacity.
    int getBatteryCapacity() {
        return m_BatteryCapacity;
    }

    // This method returns the SD Card capacity.
    int getSDCardCapacity() {
        return m_SDCardCapacity;
    }

    // This method returns the recording status.
    int getRecordingStatus() {
        return m_RecordingStatus;
    }

    // Returns the runnable that receives the images.
    Runnable getReceiveImageRunnable() {
        return m_ReceiveImageRunnable;
    }

    /**
     * Locks on the shared manager so removeReceiveImageTask sees each update from
     * setCurrentThread; it keeps interrupting until this returns null.
     */
    public Thread getCurrentThread() {
        synchronized(ImageTask.m_sImageManager)
        {
            return m_CurrentThread;
        }
    }

    public void setCurrentThread(Thread thread) {
        synchronized(ImageTask.m_sImageManager)
        {
            // Both fields get the same thread in one locked step, so cancelAll and
            // removeReceiveImageTask interrupt the same thread.
            m_CurrentThread = m_ThreadThis = thread;
        }
    }

    // Resets the task's state so it can be reused.
    void recycle() {
        // Only data, flags and status values are reset, to the same values as the field
        // initializers; the runnable and the thread fields are left as they are.
        m_ReceivedImageLEye = null;
        m_ReceivedImageREye = null;
        m_ReceivedImageScene = null;
        m_FlagConnected = false;
        m_FlagGetPTUVersion = false;
        m_FlagSetEyeCamGain = false;
        m_FlagSetProfileName = false;
        m_FlagStartSDCardRecording = false;
        m_FlagStopSDCardRecording = false;
        m_FlagSetEyeCamQuality = false;
        m_FlagSetSceneCamQuality = false;
        m_FlagSetHeadphoneVolume = false;
        m_FlagSetMicGain = false;
        m_ProfileName = null;
        m_FileName = null;
        m_PTUVersion = 0;
        m_EyeCamGain = 0;
        m_SDCardRecordingErr = 0;
        m_EyeCamQuality = 0;
        m_SceneCamQuality = 0;
        m_PowerSource = 0;
        m_BatteryCapacity = 255;
        m_SDCardCapacity = 255;
        m_HeadphoneVolume = 0;
        m_MicGain = 0;
        m_RecordingStatus = 0;
    }

    @Override
    public void setReceiveImageThread(Thread thread) {
        // Goes through setCurrentThread so the shared lock is taken.
        setCurrentThread(thread);
    }

    @Override
    public void handleReceiveImageState(int state) {
        handleState(state);
    }

    @Override
    public void setImageLEye(Bitmap image) {
        this.m_ReceivedImageLEye = image;
    }

    @Override
    public void setImageREye(Bitmap image) {
        this.m_ReceivedImageREye = image;
    }

    @Override
    public void setImageScene(Bitmap image) {
        this.m_ReceivedImageScene = image;
    }

    @Override
    public boolean isFlagConnected() {
        return m_FlagConnected;
    }

    @Override
    public void setFlagConnected(boolean flagConnected) {
        // Not gated; once this is false, every gated request flag keeps its current value,
        // including one already true.
        this.m_FlagConnected = flagConnected;
    }

    @Override
    public boolean getFlagGetPTUVersion() {
        return m_FlagGetPTUVersion;
    }

    @Override
    public void setFlagGetPTUVersion(boolean flagGetPTUVersion) {
        // Unlike the other request flags, this one is set without checking m_FlagConnected.
        this.m_FlagGetPTUVersion = flagGetPTUVersion;
    }

    @Override
    public int getPTUVersion() {
        return m_PTUVersion;
    }

    @Override
    public void setPTUVersion(int Version) {
        this.m_PTUVersion = Version;
    }

    @Override
    public boolean getFlagSetEyeCamGain() {
        return m_FlagSetEyeCamGain;
    }

    @Override
    public void setFlagSetEyeCamGain(boolean flagEyeCamGain) {
        // While disconnected the call is ignored either way: a request cannot be raised, and one
        // already raised cannot be cleared until reconnect or recycle. For example, with
        // m_FlagConnected false, setFlagSetEyeCamGain(true) leaves the flag false.
        if(m_FlagConnected) {
            this.m_FlagSetEyeCamGain = flagEyeCamGain;
        }
    }

    @Override
    public int getEyeCamGain() {
        return m_EyeCamGain;
    }

    @Override
    public void setEyeCamGain(int EyeCamGain) {
        // The value is stored whatever the connection state; only its flag is gated.
        this.m_EyeCamGain = EyeCamGain;
    }

    @Override
    public boolean getFlagSetProfileName() {
        return m_FlagSetProfileName;
    }

    @Override
    public void setFlagSetProfileName(boolean FlagSetProfileName) {
        // Gated like the eye camera gain flag, while setProfileName below stores its value
        // unconditionally.
        if(m_FlagConnected) {
            this.m_FlagSetProfileName = FlagSetProfileName;
        }
    }

    @Override
    public String getProfileName() {
        return m_ProfileName;
    }

    @Override
    public void setProfileName(String ProfileName) {
        this.m_ProfileName = ProfileName;
    }

    @Override
    public String getFileName() {
        return m_FileName;
    }

    @Override
    public void setFileName(String FileName) {
        // The file name has no flag of its own and is always stored.
        this.m_FileName = FileName;
    }

    @Override
    public boolean getFlagStartSDCardRecording() {
        return m_FlagStartSDCardRecording;
    }

    @Override
    public void setFlagStartSDCardRecording(boolean FlagStartSDCardRecording) {
        // Start and stop recording use separate flags, so both can be true at once.
        if(m_FlagConnected) {
            this.m_FlagStartSDCardRecording = FlagStartSDCardRecording;
        }
    }

    @Override
    public int getSDCardRecordingErr() {
        return m_SDCardRecordingErr;
    }

    @Override
    public void setSDCardRecordingErr(int SDCardRecordingErr) {
        // Reset to 0 by recycle along with the other status values.
        this.m_SDCardRecordingErr = SDCardRecordingErr;
    }

    @Override
    public boolean getFlagStopSDCardRecording() {
        return m_FlagStopSDCardRecording;
    }

    @Override
    public void setFlagStopSDCardRecording(boolean FlagStopSDCardRecording) {
        // Ignored unless connected, like the start flag.
        if(m_FlagConnected) {
            this.m_FlagStopSDCardRecording = FlagStopSDCardRecording;
        }
    }

    @Override
    public boolean getFlagSetEyeCamQuality() {
        return m_FlagSetEyeCamQuality;
    }

    @Override
    public void setFlagSetEyeCamQuality(boolean FlagSetEyeCamQuality) {
        // Ignored unless connected; the quality value itself is stored separately by
        // setEyeCamQuality.
        if(m_FlagConnected) {
            this.m_FlagSetEyeCamQuality = FlagSetEyeCamQuality;
        }
    }

    @Override
    public int getEyeCamQuality() {
        return m_EyeCamQuality;
    }

    @Override
    public void setEyeCamQuality(int EyeCamQuality) {
        this.m_EyeCamQuality = EyeCamQuality;
    }

    @Override
    public boolean getFlagSetSceneCamQuality() {
        return m_FlagSetSceneCamQuality;
    }

    @Override
    public void setFlagSetSceneCamQuality(boolean FlagSetSceneCamQuality) {
        // Same connection gate as the eye camera quality flag.
        if(m_FlagConnected) {
            this.m_FlagSetSceneCamQuality = FlagSetSceneCamQuality;
        }
    }

    @Override
    public int getSceneCamQuality() {
        return m_SceneCamQuality;
    }

    @Override
    public void setSceneCamQuality(int SceneCamQuality) {
        this.m_SceneCamQuality = SceneCamQuality;
    }

    @Override
    public void setPowerSource(int powerSource) {
        // Power, battery and SD card values have no request flag and are stored directly.
        this.m_PowerSource = powerSource;
    }

    @Override
    public void setBatteryCapacity(int batteryCapacity) {
        this.m_BatteryCapacity = batteryCapacity;
    }

    @Override
    public void setSDCardCapacity(int SDCardCapacity) {
        this.m_SDCardCapacity = SDCardCapacity;
    }

    @Override
    public boolean getFlagSetHeadphoneVolume() {
        return m_FlagSetHeadphoneVolume;
    }

    @Override
    public void setFlagSetHeadphoneVolume(boolean FlagSetHeadphoneVolume) {
        // Ignored unless connected, like the other gated request flags.
        if(m_FlagConnected) {
            this.m_FlagSetHeadphoneVolume = FlagSetHeadphoneVolume;
        }
    }

    @Override
    public int getHeadphoneVolume() {
        return m_HeadphoneVolume;
    }

    @Override
    public void setHeadphoneVolume(int HeadphoneVolume) {
        this.m_HeadphoneVolume = HeadphoneVolume;
    }

    @Override
    public boolean getFlagSetMicGain() {
        return m_FlagSetMicGain;
    }

    @Override
    public void setFlagSetMicGain(boolean FlagSetMicGain) {
        // Ignored unless connected; setMicGain below always stores its value.
        if(m_FlagConnected) {
            this.m_FlagSetMicGain = FlagSetMicGain;
        }
    }

    @Override
    public int getMicGain() {
        return m_MicGain;
    }

    @Override
    public void setMicGain(int MicGain) {
        this.m_MicGain = MicGain;
    }

    @Override
    public void setRecordingStatus(int recordingStatus) {
        // The main thread reads this through getRecordingStatus after receiving a state message.
        this.m_RecordingStatus = recordingStatus;
    }
} // end ImageTask
