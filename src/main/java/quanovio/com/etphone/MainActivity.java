/*
 * Drives the main screen of an app that shows two eye images and a scene image, with controls for
 * camera, audio, profile and recording, using one DataCenter instance as the shared store between
 * the widgets and the rest of the program. Widget listeners write requested values into DataCenter
 * and set matching request flags; they do not change the display themselves. A java.util.Timer
 * fires every 40 ms and posts a message to a main-thread Handler, which reads DataCenter and
 * refreshes the controls, status icons and the three images. onCreate wires every view before the
 * timer starts, and onCreateOptionsMenu sets the GUI-update flag so the status items get filled
 * once the menu exists.
 */
package quanovio.com.etphone;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters here: onCreate builds the views and starts the timer and DataCenter
 * threads, onConfigurationChanged redoes the layout, and onDestroy stops the threads and the timer
 * before it drops the view references.
 */
public class MainActivity extends AppCompatActivity
{
    static
    {
        // Runs once when the class is first initialized, before any instance exists, so the native
        // library named etphone is loaded before onCreate creates DataCenter.
        System.loadLibrary("etphone");
    }

    /**
     * Created in onCreate and never set back to null, so the timer handler uses it without a
     * check; the widget listeners still test it.
     */
    private DataCenter m_DataCenter = null;
    /**
     * Last usable window size seen by InitializeDisplay; starting both at zero makes the first
     * call with a real size lay out every view.
     */
    private int m_ScreenWidth = 0;
    private int m_ScreenHeight = 0;

    /**
     * The timer runs its task on its own thread; the Handler moves each tick onto the main thread,
     * where touching views is allowed.
     */
    Timer      m_Timer = null;
    TimerTask  m_TimerTask = null;
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts the
     * message.
     */
    Handler    m_TimerHandler = null;

    ActionBar             m_actionBarMain = null;

    private ImageView               m_TargetImgView = null;
    private FloatingActionButton    m_fabTarget = null;
    private ImageView               m_LEyeImgView = null;
    private ImageView               m_REyeImgView = null;
    private ImageView               m_SceneImgView = null;
    private SeekBar                 m_EyeGainSeekBar = null;
    private SeekBar                 m_EyeQualitySeekBar = null;
    private SeekBar                 m_SceneQualitySeekBar = null;
    private TextView                m_LEyeTextView = null;
    private TextView                m_REyeTextView = null;
    private TextView                m_SceneTextView = null;
    private TextView                m_ProfileTextView = null;
    private EditText                m_ProfileEditText = null;
    private ImageButton             m_ProfileImageButton = null;
    private ImageButton             m_SDFileImageButton = null;
    private EditText                m_SDFileEditText = null;
    private ImageButton             m_SDRecordImageButton = null;
    private TextView                m_FileTextView = null;
    private EditText                m_FileEditText = null;
    private ImageButton             m_FileRecordImageButton = null;
    private TextView                m_HeadphoneVolumeTextView = null;
    private SeekBar                 m_HeadphoneVolumeSeekBar = null;
    private TextView                m_MicrophoneGainTextView = null;
    private SeekBar                 m_MicrophoneGainSeekBar = null;

    /**
     * These come from onCreateOptionsMenu, which may run after the first timer ticks, so UpdateGUI
     * checks each of them for null before use.
     */
    MenuItem            m_StatusBattery = null;
    ImageView           m_StatusBattery_ImageView = null;
    TextView            m_StatusBattery_TextView = null;
    MenuItem            m_StatusSDCard = null;
    ImageView           m_StatusSDCard_ImageView = null;
    TextView            m_StatusSDCard_TextView = null;
    MenuItem            m_StatusWiFi = null;
    TextView            m_StatusWiFi_TextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // DataCenter exists before super.onCreate, so no later step in this method finds it null.
        m_DataCenter = new DataCenter();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getSupportActionBar returns null when the theme supplies no action bar; every later use
        // of m_actionBarMain checks for that.
        m_actionBarMain = getSupportActionBar();
        if(m_actionBarMain != null)
        {
            m_actionBarMain.setDisplayShowHomeEnabled(true);
            m_actionBarMain.setIcon(R.drawable.ic_launcher_foreground);
        }

        m_TargetImgView = findViewById(R.id.imageViewTarget);
        m_LEyeImgView = findViewById(R.id.imageViewLEye);
        m_REyeImgView = findViewById(R.id.imageViewREye);
        m_SceneImgView = findViewById(R.id.imageViewScene);
        m_fabTarget = findViewById(R.id.fabTarget);
        m_EyeGainSeekBar = findViewById(R.id.seekBarEyeGain);
        m_EyeQualitySeekBar = findViewById(R.id.seekBarEyeQuality);
        m_SceneQualitySeekBar = findViewById(R.id.seekBarSceneQuality);
        m_LEyeTextView = findViewById(R.id.textViewLEye);
        m_REyeTextView = findViewById(R.id.textViewREye);
        m_SceneTextView = findViewById(R.id.textViewScene);
        // The overlay texts start hidden and appear only when the timer handler sees a display
        // count above 98.
        m_LEyeTextView.setVisibility(View.INVISIBLE);
        m_REyeTextView.setVisibility(View.INVISIBLE);
        m_SceneTextView.setVisibility(View.INVISIBLE);
        m_ProfileTextView = findViewById(R.id.textViewProfile);
        m_ProfileEditText = findViewById(R.id.editTextProfile);
        m_ProfileImageButton = findViewById(R.id.imageButtonSetProfile);
        m_SDFileImageButton = findViewById(R.id.imageButtonSDFile);
        m_SDFileEditText = findViewById(R.id.editTextSDFile);
        m_SDRecordImageButton = findViewById(R.id.imageButtonSDRecord);
        // Both file name fields only show names read back from DataCenter in UpdateGUI; nothing in
        // this class enables them for typing.
        m_SDFileEditText.setEnabled(false);
        m_FileTextView = findViewById(R.id.textViewFile);
        m_FileEditText = findViewById(R.id.editTextFile);
        m_FileRecordImageButton = findViewById(R.id.imageButtonFileRecord);
        m_FileEditText.setEnabled(false);

        m_HeadphoneVolumeSeekBar = findViewById(R.id.seekBarHeadphoneVolume);
        m_HeadphoneVolumeTextView = findViewById(R.id.textViewHeadphoneVolume);
        // The headphone volume controls are hidden from the start, and ShowGUI does not include
        // them, so they stay hidden; their listener below still reacts to progress changes.
        if(m_HeadphoneVolumeTextView != null)
        {
            m_HeadphoneVolumeTextView.setVisibility(View.GONE);
        }
        if(m_HeadphoneVolumeSeekBar != null)
        {
            m_HeadphoneVolumeSeekBar.setVisibility(View.GONE);
        }

        m_MicrophoneGainSeekBar = findViewById(R.id.seekBarMicrophoneGain);
        m_MicrophoneGainTextView = findViewById(R.id.textViewMicrophoneGain);

        // Sizes the views from the current window before the first layout pass; the portrait scene
        // margin uses a seek bar height measured inside this call.
        InitializeDisplay();

        // The button and a tap on the target image both toggle the same DataCenter flag; UpdateGUI
        // reads that flag and swaps the normal controls for the target image.
        m_fabTarget.setOnClickListener(view ->
        {
            if(m_DataCenter != null)
            {
                m_DataCenter.SwitchFlagDspTarget();
            }
        });

        m_TargetImgView.setOnClickListener(view ->
        {
            if(m_DataCenter != null)
            {
                m_DataCenter.SwitchFlagDspTarget();
            }
        });

        // onProgressChanged fires for user drags and for setProgress calls from the timer handler
        // alike, since fromUser is ignored. The inequality check keeps a programmatic sync to the
        // value DataCenter already holds from raising the request flag again; the other two camera
        // seek bars follow the same pattern.
        m_EyeGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(m_DataCenter != null)
                {
                    if(m_DataCenter.EyeCamGain() != progress)
                    {
                        m_DataCenter.SetEyeCamGain(progress);
                        m_DataCenter.SetFlagSetEyeCamGain(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        m_EyeQualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(m_DataCenter != null)
                {
                    if(m_DataCenter.EyeCamQuality() != progress)
                    {
                        m_DataCenter.SetEyeCamQuality(progress);
                        m_DataCenter.SetFlagSetEyeCamQuality(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        m_SceneQualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(m_DataCenter != null)
                {
                    if(m_DataCenter.SceneCamQuality() != progress)
                    {
                        m_DataCenter.SetSceneCamQuality(progress);
                        m_DataCenter.SetFlagSetSceneCamQuality(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Tapping the scene image takes focus from the profile field, which runs the focus-loss
        // path below and closes the keyboard; the scene view is made focusable in touch mode near
        // the end of onCreate for this.
        m_SceneImgView.setOnClickListener(view ->
        {
            m_SceneImgView.requestFocus();
        });

        // Gaining focus clears the field so a new name is typed from scratch; losing focus hides
        // the soft keyboard and, if the field was left empty, puts the stored profile name back.
        // Example: focus the field, type nothing, tap the scene image, and it shows
        // DataCenter.ProfileName() again.
        m_ProfileEditText.setOnFocusChangeListener((view, b) ->
        {
            if(view.getId() == R.id.editTextProfile)
            {
                if(b)
                {
                    m_ProfileEditText.setText("");
                }
                else
                {
                    // The keyboard is hidden through the window token of the view that is losing
                    // focus.
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if(m_ProfileEditText.getText().toString().length() == 0)
                    {
                        if(m_DataCenter != null)
                        {
                            String profile = m_DataCenter.ProfileName();
                            m_ProfileEditText.setText(profile);
                        }
                    }
                }
            }
        });

        m_ProfileImageButton.setOnClickListener(view ->
        {
            // Focus moves to the scene image before the text is read, so the focus-loss path has
            // already run: an empty field has been refilled with the stored name.
            if(m_SceneImgView != null)
            {
                m_SceneImgView.requestFocus();
            }

            if(m_ProfileEditText != null)
            {
                String profileName = m_ProfileEditText.getText().toString();
                if(m_DataCenter != null)
                {
                    // Only a nonempty name that differs from the stored one is sent. Example: the
                    // stored name is A and the field holds A after a refill, so no flag is set;
                    // typing B sets the name to B and raises its flag.
                    if(!profileName.isEmpty() && !profileName.equals(m_DataCenter.ProfileName()))
                    {
                        m_DataCenter.SetProfileName(profileName);
                        m_DataCenter.SetFlagSetProfileName(true);
                    }
                }
            }
        });

        m_SDRecordImageButton.setOnClickListener(view ->
        {
            // The status is read once at the start of the click and decides which of the two
            // requests is sent.
            int sdcardStatus = m_DataCenter.SDRecordingStatus();
            if(m_SceneImgView != null)
            {
                m_SceneImgView.requestFocus();
            }

            // Only a status of exactly 1 requests a stop; 0 and every other value request a start,
            // while UpdateGUI treats any status above 0 as recording when it picks the icon.
            if(sdcardStatus == 1)
            {       // stop recording
                m_DataCenter.SetFlagStopSDCardRecording(true);
            }
            else
            {       // start recording
                m_DataCenter.SetFlagStartSDCardRecording(true);
            }
        });

        m_FileRecordImageButton.setOnClickListener(view ->
        {
            if(m_SceneImgView != null)
            {
                m_SceneImgView.requestFocus();
            }

            // Flips the file-recording flag directly; the icon and the SD button state follow on
            // the next UpdateGUI pass that finds the GUI-update flag set.
            m_DataCenter.SetFileRecordingFlag(!m_DataCenter.IsFlagFileRecording());
        });

        m_HeadphoneVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Example: progress 0 is stored as volume 1 and progress 15 as 16, and the label
                // shows the same shifted value.
                int vol = progress + 1;     // 1 - 16 (instead of 0 - 15)
                if(m_DataCenter != null)
                {
                    if(m_DataCenter.HeadphoneVolume() != vol)
                    {
                        m_DataCenter.SetHeadphoneVolume(vol);
                        m_DataCenter.SetFlagSetHeadphoneVolume(true);
                    }
                }

                if(m_HeadphoneVolumeTextView != null)
                {
                    String desc = "Headphone Volume: " + vol;
                    m_HeadphoneVolumeTextView.setText(desc);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        m_MicrophoneGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Gain is stored unshifted, matching the 0 to 15 range UpdateGUI accepts when it
                // pushes the stored gain back into this bar.
                int gain = progress;      // 0 - 15
                if(m_DataCenter != null)
                {
                    if(m_DataCenter.MicrophoneGain() != gain)
                    {
                        m_DataCenter.SetMicrophoneGain(gain);
                        m_DataCenter.SetFlagSetMicrophoneGain(true);
                    }
                }

                if(m_MicrophoneGainTextView != null)
                {
                    String desc = "Microphone Gain: " + gain;
                    m_MicrophoneGainTextView.setText(desc);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        m_Timer = new Timer();

        // update the display
        m_TimerHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A refresh queued before onDestroy, or posted by a tick still running when the
                // timer is cancelled, arrives after the views are released and leaves them alone.
                if(isDestroyed())
                {
                    return;
                }
                // The three display counts are read once at the start of the tick and used for
                // every overlay decision below.
                int eyeGainCnt = m_DataCenter.EyeCamGainDspCnt();
                int eyeQualityCnt = m_DataCenter.EyeCamQualityDspCnt();
                int sceneQualityCnt = m_DataCenter.SceneCamQualityDspCnt();
                m_DataCenter.CheckAutoStopFileRecording();

                UpdateDisplay();

                // A gain count above 98 shows the gain on both eye overlays and realigns both eye
                // seek bars with DataCenter; those setProgress calls reach the listeners, which
                // see equal values and raise no flag.
                if(eyeGainCnt > 98)
                {
                    String viewStr = "Gain: " + m_DataCenter.EyeCamGain();
                    if(m_LEyeTextView != null)
                    {
                        m_LEyeTextView.setText(viewStr);
                        m_LEyeTextView.setVisibility(View.VISIBLE);
                    }
                    if(m_REyeTextView != null)
                    {
                        m_REyeTextView.setText(viewStr);
                        m_REyeTextView.setVisibility(View.VISIBLE);
                    }

                    if(m_EyeGainSeekBar.getProgress() != m_DataCenter.EyeCamGain())
                    {
                        m_EyeGainSeekBar.setProgress(m_DataCenter.EyeCamGain());
                    }
                    if(m_EyeQualitySeekBar.getProgress() != m_DataCenter.EyeCamQuality())
                    {
                        m_EyeQualitySeekBar.setProgress(m_DataCenter.EyeCamQuality());
                    }
                }

                // Quality is handled after gain and writes the same two text views, so when both
                // counts exceed 98 in one tick the quality text is the one left showing.
                if(eyeQualityCnt > 98)
                {
                    String viewStr = "Quality: " + m_DataCenter.EyeCamQuality();
                    if(m_LEyeTextView != null)
                    {
                        m_LEyeTextView.setText(viewStr);
                        m_LEyeTextView.setVisibility(View.VISIBLE);
                    }
                    if(m_REyeTextView != null)
                    {
                        m_REyeTextView.setText(viewStr);
                        m_REyeTextView.setVisibility(View.VISIBLE);
                    }

                    if(m_EyeGainSeekBar.getProgress() != m_DataCenter.EyeCamGain())
                    {
                        m_EyeGainSeekBar.setProgress(m_DataCenter.EyeCamGain());
                    }
                    if(m_EyeQualitySeekBar.getProgress() != m_DataCenter.EyeCamQuality())
                    {
                        m_EyeQualitySeekBar.setProgress(m_DataCenter.EyeCamQuality());
                    }
                }

                // The eye overlays stay visible while either count is at least 1 and are hidden
                // only once both have dropped below 1. Example: gain count 0 with quality count 5
                // keeps the text; both at 0 hides it.
                if(m_LEyeTextView != null)
                {
                    if(m_LEyeTextView.getVisibility() == View.VISIBLE)
                    {
                        if(eyeGainCnt < 1 && eyeQualityCnt < 1)
                        {
                            m_LEyeTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                if(m_REyeTextView != null)
                {
                    if(m_REyeTextView.getVisibility() == View.VISIBLE)
                    {
                        if(eyeGainCnt < 1 && eyeQualityCnt < 1)
                        {
                            m_REyeTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // The scene overlay follows the same rule with its single count: above 98 shows
                // the text and syncs the bar, below 1 hides it, values in between leave it as it
                // is.
                if(sceneQualityCnt > 98)
                {
                    String viewStr = "Quality: " + m_DataCenter.SceneCamQuality();
                    if(m_SceneTextView != null)
                    {
                        m_SceneTextView.setText(viewStr);
                        m_SceneTextView.setVisibility(View.VISIBLE);
                    }

                    if(m_SceneQualitySeekBar.getProgress() != m_DataCenter.SceneCamQuality())
                    {
                        m_SceneQualitySeekBar.setProgress(m_DataCenter.SceneCamQuality());
                    }
                }

                if(m_SceneTextView != null)
                {
                    if(m_SceneTextView.getVisibility() == View.VISIBLE)
                    {
                        if(sceneQualityCnt < 1)
                        {
                            m_SceneTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };

        // prepare to start a thread for updating the display
        m_TimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer thread, so it only posts a message and touches no view;
                // handleMessage does not inspect the what value 1 and treats every message as a
                // refresh.
                m_TimerHandler.obtainMessage(1).sendToTarget();
            }
        };
        // First tick after 2000 ms, then every 40 ms, about 25 refreshes a second; Timer.schedule
        // with a period is fixed-delay, so a late tick pushes the later ones back instead of
        // bunching them.
        m_Timer.schedule(m_TimerTask, 2000, 40);

        // Making the scene image focusable in touch mode lets it take focus from the text fields
        // when tapped or when a button calls requestFocus; taking focus now keeps the profile
        // field from starting out focused and clearing itself.
        if(m_SceneImgView != null)
        {
            m_SceneImgView.setFocusable(true);
            m_SceneImgView.setFocusableInTouchMode(true);
            m_SceneImgView.requestFocus();
        }

        if(m_DataCenter != null)
        {
            // The app-specific external files directory becomes the document path handed to
            // DataCenter.
            String docPath = getExternalFilesDir(null).toString();
            // GPU setup gets the asset manager and the document path is set before the background
            // threads are launched, so both are in place when the threads start.
            m_DataCenter.InitGPU(getAssets());
            m_DataCenter.SetDocPath(docPath);
            m_DataCenter.LaunchBackgroundThreads();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu, keeps references to the three status items and the views inside their
        // action layouts, and hides all three until UpdateGUI decides what to show.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        m_StatusBattery = menu.findItem(R.id.menu_battery);
        m_StatusBattery.setVisible(false);
        RelativeLayout batteryLayout = (RelativeLayout)m_StatusBattery.getActionView();
        if(batteryLayout != null)
        {
            m_StatusBattery_ImageView = batteryLayout.findViewById(R.id.menu_battery_imageview);
            m_StatusBattery_TextView = batteryLayout.findViewById(R.id.menu_battery_textview);
        }
        m_StatusSDCard = menu.findItem(R.id.menu_sdcard);
        m_StatusSDCard.setVisible(false);
        RelativeLayout sdcardLayout = (RelativeLayout)m_StatusSDCard.getActionView();
        if(sdcardLayout != null)
        {
            m_StatusSDCard_ImageView = sdcardLayout.findViewById(R.id.menu_sdcard_imageview);
            m_StatusSDCard_TextView = sdcardLayout.findViewById(R.id.menu_sdcard_textview);
        }
        m_StatusWiFi = menu.findItem(R.id.menu_wifi);
        m_StatusWiFi.setVisible(false);
        RelativeLayout wifiLayout = (RelativeLayout)m_StatusWiFi.getActionView();
        if(wifiLayout != null)
        {
            m_StatusWiFi_TextView = wifiLayout.findViewById(R.id.menu_wifi_textview);
        }
        // Earlier GUI passes may have run while the status references were still null, so this
        // requests one more full pass, which fills the status items.
        m_DataCenter.SetFlagUpdateGUI(true);
        return true;
    }

    /**
     * Android calls this instead of recreating the activity only for changes the activity declares
     * it handles; InitializeDisplay then changes the layout only if the usable size changed, as on
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration cfg)
    {
        super.onConfigurationChanged(cfg);

        InitializeDisplay();
    }

    @Override
    protected void onDestroy()
    {
        // Background threads are told to exit first and the timer is cancelled next, before the
        // view references are dropped; a tick posted in between is caught by the isDestroyed check
        // in the handler, and m_DataCenter and m_TimerHandler stay set.
        if(m_DataCenter != null)
        {
            m_DataCenter.ExitBackgroundThreads();
        }

        if(m_Timer != null)
        {
            m_Timer.cancel();
        }
        m_Timer = null;
        m_TimerTask = null;

        m_actionBarMain = null;

        m_TargetImgView = null;
        m_LEyeImgView = null;
        m_REyeImgView = null;
        m_SceneImgView = null;
        m_fabTarget = null;
        m_EyeGainSeekBar = null;
        m_EyeQualitySeekBar = null;
        m_SceneQualitySeekBar = null;
        m_LEyeTextView = null;
        m_REyeTextView = null;
        m_SceneTextView = null;
        m_ProfileTextView = null;
        m_ProfileEditText = null;
        m_ProfileImageButton = null;
        m_SDFileImageButton = null;
        m_SDFileEditText = null;
        m_SDRecordImageButton = null;
        m_FileTextView = null;
        m_FileEditText = null;
        m_FileRecordImageButton = null;
        m_HeadphoneVolumeTextView = null;
        m_HeadphoneVolumeSeekBar = null;
        m_MicrophoneGainTextView = null;
        m_MicrophoneGainSeekBar = null;

        m_StatusBattery = null;
        m_StatusBattery_ImageView = null;
        m_StatusBattery_TextView = null;
        m_StatusSDCard = null;
        m_StatusSDCard_ImageView = null;
        m_StatusSDCard_TextView = null;
        m_StatusWiFi = null;
        m_StatusWiFi_TextView = null;

        super.onDestroy();
    }

    /**
     * Derives every view size from the usable window size, with unit size (width − 16) / 16,
     * halved in landscape. Portrait 1080 × 2000 gives size 66, eye images 528 × 330, target 864 ×
     * 1600 and scene 1080 × 540; landscape 2000 × 1000 gives size 124 halved to 62, eye images 496
     * × 310 and scene 2000 × 1000.
     */
    private void InitializeDisplay()
    {
        // usable window size without the system bars
        WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
        Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        int scrWidth = metrics.getBounds().width() - insets.left - insets.right;
        int scrHeight = metrics.getBounds().height() - insets.top - insets.bottom;

        // Nothing changes when the size is the same as last time, so a configuration change
        // without a size change leaves all layout params as they are, including a target size
        // already clamped by UpdateGUI.
        if((m_ScreenWidth != scrWidth) || (m_ScreenHeight != scrHeight))
        {
            m_ScreenWidth = scrWidth;
            m_ScreenHeight = scrHeight;

            // All sizes and margins here are raw pixels, since layout params take pixel values.
            int space = 16;
            int size = (m_ScreenWidth - space) / 16;
            if(m_ScreenWidth > m_ScreenHeight)
            {
                size /= 2;
            }

            ConstraintLayout.LayoutParams targetParam = (ConstraintLayout.LayoutParams)m_TargetImgView.getLayoutParams();
            targetParam.topMargin = 2 * space;
            // The target covers 4/5 of each dimension; UpdateGUI clamps either side to 1280 when
            // it shows the target.
            targetParam.width = m_ScreenWidth * 4 / 5;
            targetParam.height = m_ScreenHeight * 4 / 5;
            m_TargetImgView.setLayoutParams(targetParam);

            ConstraintLayout.LayoutParams lEyeParam = (ConstraintLayout.LayoutParams) m_LEyeImgView.getLayoutParams();
            lEyeParam.topMargin = space / 2;
            lEyeParam.width = 8 * size;
            lEyeParam.height = 5 * size;
            m_LEyeImgView.setLayoutParams(lEyeParam);

            ConstraintLayout.LayoutParams rEyeParam = (ConstraintLayout.LayoutParams) m_REyeImgView.getLayoutParams();
            rEyeParam.width = 8 * size;
            rEyeParam.height = 5 * size;
            m_REyeImgView.setLayoutParams(rEyeParam);

            // Measuring unconstrained makes getMeasuredHeight valid before layout. The portrait
            // scene margin below depends on it.
            m_EyeGainSeekBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ConstraintLayout.LayoutParams gainParam = (ConstraintLayout.LayoutParams) m_EyeGainSeekBar.getLayoutParams();
            gainParam.width = 8 * size;
            m_EyeGainSeekBar.setLayoutParams(gainParam);

            ConstraintLayout.LayoutParams qualityParam = (ConstraintLayout.LayoutParams) m_EyeQualitySeekBar.getLayoutParams();
            qualityParam.width = 8 * size;
            m_EyeQualitySeekBar.setLayoutParams(qualityParam);

            ConstraintLayout.LayoutParams sceneQualityParam = (ConstraintLayout.LayoutParams)m_SceneQualitySeekBar.getLayoutParams();
            sceneQualityParam.width = m_ScreenWidth;
            m_SceneQualitySeekBar.setLayoutParams(sceneQualityParam);

            // In landscape the scene gets a half-space top margin; in portrait the margin clears
            // the eye image height of 5 × size, the measured gain bar height and one space.
            // Example: size 66 and a bar measured at 48 px give 330 + 48 + 16 = 394.
            ConstraintLayout.LayoutParams sceneParam = (ConstraintLayout.LayoutParams)m_SceneImgView.getLayoutParams();
            if(m_ScreenWidth > m_ScreenHeight)
            {
                sceneParam.topMargin = space / 2;
            }
            else
            {
                sceneParam.topMargin = 5 * size
                                        + m_EyeGainSeekBar.getMeasuredHeight() + space;
            }
            sceneParam.width = m_ScreenWidth;
            sceneParam.height = m_ScreenWidth / 2;
            m_SceneImgView.setLayoutParams(sceneParam);
        }
    }

    /**
     * Shows or hides the listed controls as one group; the target image, action bar, floating
     * button, overlay texts and headphone controls are not in the list and are set elsewhere.
     */
    private void ShowGUI(boolean bShow)
    {
        int iVis = View.INVISIBLE;
        if(bShow)
        {
            iVis = View.VISIBLE;
        }

        if(m_LEyeImgView != null)
        {
            m_LEyeImgView.setVisibility(iVis);
        }
        if(m_REyeImgView != null)
        {
            m_REyeImgView.setVisibility(iVis);
        }
        if(m_SceneImgView != null)
        {
            m_SceneImgView.setVisibility(iVis);
        }

        if(m_EyeGainSeekBar != null)
        {
            m_EyeGainSeekBar.setVisibility(iVis);
        }
        if(m_EyeQualitySeekBar != null)
        {
            m_EyeQualitySeekBar.setVisibility(iVis);
        }
        if(m_SceneQualitySeekBar != null)
        {
            m_SceneQualitySeekBar.setVisibility(iVis);
        }
        if(m_ProfileTextView != null)
        {
            m_ProfileTextView.setVisibility(iVis);
        }
        if(m_ProfileEditText != null)
        {
            m_ProfileEditText.setVisibility(iVis);
        }
        if(m_ProfileImageButton != null)
        {
            m_ProfileImageButton.setVisibility(iVis);
        }
        if(m_SDFileImageButton != null)
        {
            m_SDFileImageButton.setVisibility(iVis);
        }
        if(m_SDFileEditText != null)
        {
            m_SDFileEditText.setVisibility(iVis);
        }
        if(m_SDRecordImageButton != null)
        {
            m_SDRecordImageButton.setVisibility(iVis);
        }
        if(m_FileTextView != null)
        {
            m_FileTextView.setVisibility(iVis);
        }
        if(m_FileEditText != null)
        {
            m_FileEditText.setVisibility(iVis);
        }
        if(m_FileRecordImageButton != null)
        {
            m_FileRecordImageButton.setVisibility(iVis);
        }
        if(m_MicrophoneGainTextView != null)
        {
            m_MicrophoneGainTextView.setVisibility(iVis);
        }
        if(m_MicrophoneGainSeekBar != null)
        {
            m_MicrophoneGainSeekBar.setVisibility(iVis);
        }
    }

    private void UpdateGUI()
    {
        // The whole body runs only when DataCenter's GUI-update flag is set, and the flag is
        // cleared before any work, so a flag raised again during this pass triggers another pass
        // on a later tick.
        if(m_DataCenter.IsFlagUpdateGUI())
        {
            m_DataCenter.SetFlagUpdateGUI(false);

            boolean bTarget = m_DataCenter.IsFlagDspTarget();
            boolean bConnected = m_DataCenter.IsFlagConnected();
            boolean bFileRec = m_DataCenter.IsFlagFileRecording();
            // Any SD status above 0 counts as recording here, while the record button sends a stop
            // only for status 1.
            boolean bSDCardRec = (m_DataCenter.SDRecordingStatus() > 0);

            // A positive version shows as text such as v3.0 for version 3; the WiFi item is made
            // visible either way, and the disconnected branch below hides it again in the same
            // pass.
            int ptuVer = m_DataCenter.PTUVersion();
            if(ptuVer > 0 && m_StatusWiFi_TextView != null)
            {
                String strStatus = "v" + ptuVer + ".0";
                m_StatusWiFi_TextView.setText(strStatus);
            }
            if(m_StatusWiFi != null)
            {
                m_StatusWiFi.setVisible(true);
            }

            // The battery block runs before the connection check; when disconnected, the final
            // else branch hides the item again in the same pass.
            if(m_StatusBattery != null && m_StatusBattery_ImageView != null && m_StatusBattery_TextView != null)
            {
                int cap = m_DataCenter.BatteryCapacity();
                int usb = m_DataCenter.PowerSource();
                // A capacity outside 0 to 100 hides the battery item; otherwise a power source
                // above 0 picks the charging icon set, and the bands 100, 80–99, 60–79, 40–59,
                // 20–39 and below 20 pick one icon. Example: 85 on USB gives the c90 icon and the
                // text 85%.
                if(cap > 100 || cap < 0)
                {
                    m_StatusBattery.setVisible(false);
                }
                else
                {
                    if(usb > 0)
                    {
                        if(cap == 100)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_cfull_foreground));
                        }
                        else if(cap >= 80)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_c90_foreground));
                        }
                        else if(cap >= 60)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_c80_foreground));
                        }
                        else if(cap >= 40)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_c60_foreground));
                        }
                        else if(cap >= 20)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_c40_foreground));
                        }
                        else
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_c20_foreground));
                        }
                    }
                    else
                    {
                        if(cap == 100)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_full_foreground));
                        }
                        else if(cap >= 80)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_90_foreground));
                        }
                        else if(cap >= 60)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_80_foreground));
                        }
                        else if(cap >= 40)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_60_foreground));
                        }
                        else if(cap >= 20)
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_40_foreground));
                        }
                        else
                        {
                            m_StatusBattery_ImageView.setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.ic_battery_20_foreground));
                        }
                    }
                    String strStatus = cap + "%";
                    m_StatusBattery_TextView.setText(strStatus);
                    m_StatusBattery.setVisible(true);
                }
            }

            if(bConnected)
            {
                int sd = m_DataCenter.SDCardCapacity();

                String profileName = m_DataCenter.ProfileName();
                // A field being typed in keeps the user's text.
                if(m_ProfileEditText != null && !m_ProfileEditText.hasFocus())
                {
                    m_ProfileEditText.setText(profileName);
                }
                // The SD file name field is overwritten on every connected pass, since it is not
                // editable.
                String sdcardFileName = m_DataCenter.SDFileName();
                if(m_SDFileEditText != null)
                {
                    m_SDFileEditText.setText(sdcardFileName);
                }

                if(bSDCardRec)
                {
                    m_SDRecordImageButton.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_pause_foreground));
                }
                else
                {
                    m_SDRecordImageButton.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_record_foreground));
                }

                // The SD record button is greyed and disabled when the capacity is out of range or
                // file recording is active; the file button below is disabled while SD recording,
                // so the two record buttons exclude each other.
                if(sd > 100 || sd < 0 || bFileRec)
                {
                    m_SDRecordImageButton.setColorFilter(Color.GRAY);
                    m_SDRecordImageButton.setEnabled(false);
                }
                else
                {
                    m_SDRecordImageButton.setColorFilter(null);
                    m_SDRecordImageButton.setEnabled(true);
                }

                if(m_StatusSDCard != null && m_StatusSDCard_ImageView != null && m_StatusSDCard_TextView != null)
                {
                    if(sd > 100 || sd < 0 )
                    {
                        m_StatusSDCard.setVisible(false);
                    }
                    else
                    {
                        m_StatusSDCard_ImageView.setImageDrawable(
                                ContextCompat.getDrawable(this, R.drawable.ic_sdcard_foreground));
                        String strStatus = sd + "%";
                        m_StatusSDCard_TextView.setText(strStatus);

                        // Above 90 percent the SD icon is tinted red; 90 itself stays untinted.
                        if(sd > 90)
                        {
                            m_StatusSDCard_ImageView.setColorFilter(Color.RED);
                        }
                        else
                        {
                            m_StatusSDCard_ImageView.setColorFilter(null);
                        }

                        m_StatusSDCard.setVisible(true);
                    }
                }

                // Each known error code maps to its own message; any other nonzero code gets the
                // generic one.
                if(m_DataCenter.SDCardRecordingErr() != 0)
                {
                    if(m_DataCenter.SDCardRecordingErr() == 0x80000200)
                    {
                        String msg = "Eye Glass Not Detected!\n" +
                                "Please make sure Eye Glass is connected, " +
                                "then try to record on SD Card again!";
                        Snackbar.make(findViewById(R.id.textViewFile), msg, Snackbar.LENGTH_LONG).show();
                    }
                    else if(m_DataCenter.SDCardRecordingErr() == 0x80000300)
                    {
                        String msg = "SD Card Not Detected!\n" +
                                "Please make sure there's a SD Card inserted, " +
                                "then try to record on SD Card again!";
                        Snackbar.make(findViewById(R.id.textViewFile), msg, Snackbar.LENGTH_LONG).show();
                    }
                    else if(m_DataCenter.SDCardRecordingErr() == 0x80000301)
                    {
                        String msg = "SD Card is almost full!\n" +
                                "Please make sure there's enough space on SD Card, " +
                                "then try to record on SD Card again!";
                        Snackbar.make(findViewById(R.id.textViewFile), msg, Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        String msg = "Failed to start recording on SD Card!";
                        Snackbar.make(findViewById(R.id.textViewFile), msg, Snackbar.LENGTH_LONG).show();
                    }
                    // Clearing the code after the message is shown means each error is reported
                    // once; another Snackbar needs a new nonzero code.
                    m_DataCenter.SetSDCardRecordingErr(0);      // clear error
                }

                // The file name field is updated only while recording, so the last name stays on
                // screen after recording stops.
                if(bFileRec)
                {
                    String fileName = m_DataCenter.FileName();

                    if(m_FileEditText != null)
                    {
                        m_FileEditText.setText(fileName);
                    }
                    m_FileRecordImageButton.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_file_pause_foreground));
                }
                else
                {
                    m_FileRecordImageButton.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_file_record_foreground));
                }

                // All four conditions must hold to enable file recording: GPU available, no SD
                // recording, all AV available and scene quality above 0.
                if(m_DataCenter.IsGPUAvailable() && !bSDCardRec &&
                        m_DataCenter.IsAllAVAvailable() && m_DataCenter.SceneCamQuality() > 0)
                {
                    m_FileRecordImageButton.setColorFilter(null);
                    m_FileRecordImageButton.setEnabled(true);
                }
                else
                {
                    m_FileRecordImageButton.setColorFilter(Color.GRAY);
                    m_FileRecordImageButton.setEnabled(false);
                }

                // An out-of-range gain leaves the bar where it is while the label still shows the
                // raw value; an in-range setProgress reaches the listener, which finds the gain
                // equal and raises no flag.
                int gain = m_DataCenter.MicrophoneGain();
                if((gain >= 0) && (gain <= 15))
                {
                    if(m_MicrophoneGainSeekBar != null)
                    {
                        m_MicrophoneGainSeekBar.setProgress(gain);
                    }
                }
                if(m_MicrophoneGainTextView != null)
                {
                    String desc = "Microphone Gain: " + gain;
                    m_MicrophoneGainTextView.setText(desc);
                }
            }
            else
            {
                // Only the three status items are hidden here; the controls are hidden through the
                // ShowGUI call below.
                if(m_StatusBattery != null)
                {
                    m_StatusBattery.setVisible(false);
                }
                if(m_StatusSDCard != null)
                {
                    m_StatusSDCard.setVisible(false);
                }
                if(m_StatusWiFi != null)
                {
                    m_StatusWiFi.setVisible(false);
                }
            }

            // Controls show when connected or file recording and target mode is off. Example:
            // disconnected but file recording with target off still shows them.
            ShowGUI((bConnected || bFileRec) && !bTarget);
            if(bTarget)
            {
                if(m_actionBarMain != null)
                {
                    m_actionBarMain.hide();
                }
                if(m_fabTarget != null)
                {
                    m_fabTarget.hide();
                }
                if(m_TargetImgView != null)
                {
                    ConstraintLayout.LayoutParams targetParam = (ConstraintLayout.LayoutParams)m_TargetImgView.getLayoutParams();
                    // Each side is clamped to 1280 on its own, and the params are written back
                    // only when one exceeded it, so the aspect ratio can change: 864 × 1600
                    // becomes 864 × 1280. The clamp lasts until InitializeDisplay sees a new
                    // window size.
                    if((targetParam.width > 1280) || (targetParam.height > 1280))
                    {
                        if(targetParam.width > 1280)
                        {
                            targetParam.width = 1280;
                        }
                        if(targetParam.height > 1280)
                        {
                            targetParam.height = 1280;
                        }
                        m_TargetImgView.setLayoutParams(targetParam);
                    }
                    m_TargetImgView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(m_actionBarMain != null)
                {
                    m_actionBarMain.show();
                }
                if(m_fabTarget != null)
                {
                    m_fabTarget.show();
                }
                if(m_TargetImgView != null)
                {
                    m_TargetImgView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void UpdateLEye()
    {
        // Acts only when DataCenter flags a new left-eye image. With the GPU available the bitmap
        // is only scaled to the view; otherwise it is scaled and then mirrored left to right. The
        // flag is cleared even when the view is null or not laid out yet, so such a frame is
        // dropped, not retried.
        if(m_DataCenter.IsFlagDspImg(DataCenter.AVINDEX_LEYE))
        {
            if(m_LEyeImgView != null)
            {
                if(m_LEyeImgView.getWidth() > 0 && m_LEyeImgView.getHeight() > 0)
                {
                    if(m_DataCenter.IsGPUAvailable())
                    {
                        Bitmap resized = Bitmap.createScaledBitmap(
                                m_DataCenter.GetDspImg(DataCenter.AVINDEX_LEYE),
                                m_LEyeImgView.getWidth(),
                                m_LEyeImgView.getHeight(),
                                true);
                        m_LEyeImgView.setImageBitmap(resized);
                    }
                    else
                    {
                        // preScale(-1, 1) flips along the horizontal axis; createBitmap with this
                        // matrix makes a new bitmap of the same size holding the mirrored image,
                        // with filtering on.
                        Matrix matrix = new Matrix();
                        matrix.preScale(-1.0f, 1.0f);
                        Bitmap bmpResized = Bitmap.createScaledBitmap(
                                m_DataCenter.GetDspImg(DataCenter.AVINDEX_LEYE),
                                m_LEyeImgView.getWidth(),
                                m_LEyeImgView.getHeight(),
                                true);
                        Bitmap bmpMirrored = Bitmap.createBitmap(
                                bmpResized, 0,0,
                                bmpResized.getWidth(), bmpResized.getHeight(),
                                matrix, true );
                        m_LEyeImgView.setImageBitmap(bmpMirrored);
                    }
                }
            }
            m_DataCenter.ClearFlagDspImg(DataCenter.AVINDEX_LEYE);
        }
    }

    private void UpdateREye()
    {
        // Same steps as UpdateLEye for the right eye, including the mirror when no GPU is
        // available and clearing the flag whatever the view state.
        if(m_DataCenter.IsFlagDspImg(DataCenter.AVINDEX_REYE))
        {
            if(m_REyeImgView != null)
            {
                if(m_REyeImgView.getWidth() > 0 && m_REyeImgView.getHeight() > 0)
                {
                    if(m_DataCenter.IsGPUAvailable())
                    {
                        Bitmap resized = Bitmap.createScaledBitmap(
                                m_DataCenter.GetDspImg(DataCenter.AVINDEX_REYE),
                                m_REyeImgView.getWidth(),
                                m_REyeImgView.getHeight(),
                                true);
                        m_REyeImgView.setImageBitmap(resized);
                    }
                    else
                    {
                        Matrix matrix = new Matrix();
                        matrix.preScale(-1.0f, 1.0f);
                        Bitmap bmpResized = Bitmap.createScaledBitmap(
                                m_DataCenter.GetDspImg(DataCenter.AVINDEX_REYE),
                                m_REyeImgView.getWidth(),
                                m_REyeImgView.getHeight(),
                                true);
                        Bitmap bmpMirrored = Bitmap.createBitmap(
                                bmpResized, 0, 0,
                                bmpResized.getWidth(), bmpResized.getHeight(),
                                matrix, true);
                        m_REyeImgView.setImageBitmap(bmpMirrored);
                    }
                }
            }
            m_DataCenter.ClearFlagDspImg(DataCenter.AVINDEX_REYE);
        }
    }

    private void UpdateScene()
    {
        // The scene image at index 2 is only scaled to the view and never mirrored; its flag is
        // cleared whatever the view state, as for the eyes.
        if(m_DataCenter.IsFlagDspImg(2))
        {
            if(m_SceneImgView != null)
            {
                if(m_SceneImgView.getWidth() > 0 && m_SceneImgView.getHeight() > 0)
                {
                    Bitmap resized = Bitmap.createScaledBitmap(
                            m_DataCenter.GetDspImg(2),
                            m_SceneImgView.getWidth(),
                            m_SceneImgView.getHeight(),
                            true);
                    m_SceneImgView.setImageBitmap(resized);
                }
            }
            m_DataCenter.ClearFlagDspImg(2);
        }
    }

    private void UpdateDisplay()
    {
        // Called once per tick from the timer handler on the main thread: the GUI pass runs first,
        // then the left eye, right eye and scene images.
        UpdateGUI();
        UpdateLEye();
        UpdateREye();
        UpdateScene();
    }
}
