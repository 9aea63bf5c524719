/*
 * Runs the app's home screen, which shows the device list, keeps the device manager and live video
 * page ticking, streams microphone audio to devices and opens devices named in push messages.
 * onCreate sets up the push alias, registers a broadcast receiver and creates the DevListMan,
 * which loads the saved device list and calls onDevListChanged whenever the list needs redrawing.
 * A 1 ms Timer posts messages to a Handler on the creating thread, so DevListMan.Process, the
 * audio drain and LiveVideoActivity.Process run on one thread. Audio capture is reference-counted:
 * it starts on the first request and stops when requests fall back to zero.
 */
package com.quabebex.p2pmaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.tool.CrashHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends InstrumentedActivity implements DevListMan.ICallBack {

    /**
     * Runs in onCreate before mDevListMan exists, so the ReloadDevList call here returns early and
     * the list starts empty. Rows appear once the manager reports a change through
     * onDevListChanged.
     */
    private void initDevList() {
        mContext = this;
        listView = (ListView) findViewById(R.id.listView);
        mDevInfos = new ArrayList<DevInfo>();
        ReloadDevList();
        devAdapter = new DevAdapter(mContext, mDevInfos);
        listView.setAdapter(devAdapter);
        listView.setOnItemLongClickListener(devListItemLongPress);
        listView.setOnItemClickListener(devListItemClick);
    }

    private AdapterView.OnItemClickListener devListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            int idx = position;

            Intent intent = new Intent();
            intent.putExtra("idx", idx);
            intent.setClass(MainActivity.this, LiveVideoActivity.class);
            MainActivity.this.startActivity(intent);
        }
    };

    private AdapterView.OnItemLongClickListener devListItemLongPress = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            Log.d(TAG, "long press,pos=" + position + ",id=" + id);


            return true;
        }
    };

    /**
     * Rebuilds every row from the manager's text records, then tells the adapter to redraw. The
     * early return on a missing or invalid manager also keeps devAdapter, still null during
     * initDevList, from being touched.
     */
    public void ReloadDevList() {
        Log.w(TAG, "ReloadDevList");
        if (mDevListMan == null || !mDevListMan.isValid()) {
            return;
        }
        mDevInfos.clear();

        int cnt = mDevListMan.GetDevCount();
        Log.d(TAG, "dev count=" + cnt);

        for (int i = 0; i < cnt; i++) {
            String row = mDevListMan.GetDevInfo(i);

            TextProtocol dev_item = new TextProtocol();
            dev_item.Parse(row);

            String ip = dev_item.GetString("addr");
            String name = dev_item.GetString("title");
            String port = dev_item.GetString("port");
            String username = dev_item.GetString("user");
            String status = dev_item.GetString("status");
            String error = dev_item.GetString("error");

            // A device whose status is unknown because its credentials were rejected shows the
            // wrong-password text. Any other status, including unknown with a different error,
            // goes through getDeviceStatusDesc.
            if (status.compareTo("eDeviceStatus_Unknown") == 0) {
                if (error.compareTo("eSdkError_InvalidUserPassword") == 0) {
                    status = getString(R.string.wrong_user_password);
                } else {
                    status = getDeviceStatusDesc(dev_item.GetString("status"));
                }
            } else {
                status = getDeviceStatusDesc(dev_item.GetString("status"));
            }

            DevInfo item = new DevInfo();

            String titlePath = DevListMan.getDeviceTitlePath(ip, port);
            item.setImage(titlePath);

            String address_info = ip + ":" + port;
            if (name.isEmpty()) {
                item.setText_id(address_info);
            } else {
                item.setText_id(name);
            }
            item.setText_infos(username);
            item.setText_url(status);

            mDevInfos.add(item);
        }

        devAdapter.notifyDataSetChanged();
    }

    /**
     * Records 8 kHz mono 16-bit PCM into a list of byte chunks. The list is shared with the timer
     * handler, which pulls chunks through getAudio; both sides lock on the thread object itself.
     */
    private class AudioCaptureThread extends Thread {
        public AudioRecord mAudioRecorder = null;
        private FileDump mFileDump = null;
        private FileDump mFileDump2 = null;
        private FileDump mFileDump3 = null;
        private volatile boolean mExitThread = false;

        public List<byte[]> mAudioList = new ArrayList<byte[]>();

        public AudioCaptureThread() {

            // Uses the smallest buffer the platform allows for this format as the recorder's
            // internal buffer size.
            int minBuff = AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuff);

            // Recording begins when the object is constructed, before start() is called, so
            // samples are already buffering while the thread spins up.
            mAudioRecorder.startRecording();
            mExitThread = false;
        }

        /**
         * Hands out the oldest chunk, so chunks come back in capture order. It returns null when
         * the list is empty, which ends the caller's drain loop.
         */
        protected byte[] getAudio() {
            byte[] data = null;
            synchronized (this) {
                if (!mAudioList.isEmpty()) {
                    data = mAudioList.remove(0);
                    if (mFileDump3 != null) {
                        mFileDump3.Write(data);
                    }
                }
            }

            return data;
        }

        /**
         * Sets the exit flag, then waits for run() to leave its loop before stopping and releasing
         * the recorder. Releasing first could leave run() reading from a released recorder. Blocks
         * the calling thread, the UI thread in this class, for up to one read.
         */
        public void stopThread() {
            mExitThread = true;
            Log.d(TAG, "wait audio thread to exit#begin");
            while (this.isAlive()) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }

            if (mAudioRecorder != null) {
                mAudioRecorder.stop();
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
            Log.d(TAG, "wait audio thread to exit#end");
        }

        @Override
        public void run() {
            Log.d("", "AudioCaptureThread.run");
            // 640 bytes is 320 16-bit samples, which is 40 ms of audio at 8000 Hz.
            int size = 640;

            while (!mExitThread) {
                byte data[] = new byte[size];
                int readRet = mAudioRecorder.read(data, 0, size);
                // A zero or negative result (an error code) is logged and retried after 1 ms
                // instead of being queued.
                if (readRet <= 0) {
                    Log.w("", "fail read,ret=" + readRet);
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                } else {
                    synchronized (this) {

                        // A short read is copied into an array of exactly readRet bytes, so every
                        // queued chunk holds only valid samples. For example, 320 bytes read gives
                        // a 320-byte chunk.
                        if (readRet == size) {
                            this.mAudioList.add(data);
                            if (mFileDump != null) {
                                mFileDump.Write(data);
                            }
                        } else {
                            byte[] temp = new byte[readRet];
                            System.arraycopy(data, 0, temp, 0, readRet);
                            this.mAudioList.add(temp);
                            if (mFileDump != null) {
                                mFileDump.Write(temp);
                            }
                        }

                        // Writes the chunk just appended, the list's last element, to the second
                        // dump.
                        if (mFileDump2 != null) {
                            int idx = this.mAudioList.size();
                            byte[] temp = this.mAudioList.get(idx - 1);
                            mFileDump2.Write(temp);
                        }
                    }
                }
            }
        }
    }

    ;

    AudioCaptureThread mAudioCaptureThread;

    MediaPlayer mMediaPlayer = null;

    private MessageReceiver mMessageReceiver;

    public static MainActivity gMainActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The crash handler is installed before super.onCreate so exceptions raised during the
        // rest of startup also reach it.
        mCrashHandler = CrashHandler.getInstance();
        mCrashHandler.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);

        // Publishes this instance statically, so the dialog listeners and getInstance can reach
        // the activity.
        gMainActivity = this;
        Log.i(TAG, String.format("MainActivity#onCreate,threadId=%d", Thread.currentThread().getId()));

        Display m = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        m.getSize(p);

        Log.i(TAG, "screen size= " + p.x + "," + p.y);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // initAlias runs before the device manager is created, so mPushAlias is already set when
        // setPushAlias hands it over below.
        initAlias();

        registerMessageReceiver();

        // The device list file lives under the external storage root.
        String filepath = getRootPath() + "/P2PMaster/devlist.ini";

        initDevList();

        mDevListMan = new DevListMan();
        mDevListMan.initialize(this);
        mDevListMan.setPushAlias(getPushAlias());

        mDevListMan.EnableSimplexTalk(true);

        // Loading happens after initialize and the alias are set up, so the manager already has
        // its callback target and alias when devices come in.
        mDevListMan.Load(filepath);

        // DevAdapter.LIST_DELETE_ITEM asks for delete confirmation of the device at arg1.
        mListHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                AlertDialog.Builder builder;
                super.handleMessage(msg);
                int what = msg.what;

                switch (what) {
                    case DevAdapter.LIST_DELETE_ITEM: {
                        int position = msg.arg1;

                        builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(R.drawable.ic_launcher);

                        builder.setTitle(R.string.confirm_delete);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes by the list position captured when the dialog
                                        // opened, then bumps the push alias index and re-registers
                                        // the alias.
                                        gMainActivity.mDevListMan.DeleteDev(position);
                                        gMainActivity.refreshPushAliasIndex();
                                    }
                                });

                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.create().show();

                        break;
                    }
                }
            }
        };


        // Created without an explicit Looper, so it handles messages on the thread running
        // onCreate, not on the Timer's background thread.
        Handler timerHandler = new Handler() {

            public void handleMessage(android.os.Message msg) {
                // Each tick advances the device manager, forwards all queued microphone chunks to
                // it and then advances any open live video page. Exceptions are printed and
                // swallowed so one failing tick does not stop later ticks.
                try {
                    super.handleMessage(msg);

                    if (mDevListMan.isValid()) {
                        mDevListMan.Process();

                        // The do/while(false) block lets the break skip audio forwarding when no
                        // capture thread is running, without leaving the handler.
                        do {
                            if (mAudioCaptureThread == null) {
                                break;
                            }
                            // Drains the whole queue in one tick rather than one chunk, so audio
                            // does not pile up between ticks.
                            while (true) {
                                byte[] data = mAudioCaptureThread.getAudio();
                                if (data == null) {
                                    break;
                                }
                                if (mFileDump != null) {
                                    mFileDump.Write(data);
                                }
                                mDevListMan.OnAudioCapture(data);
                            }
                        } while (false);


                        if (LiveVideoActivity.gLiveVideoActivity != null) {
                            LiveVideoActivity.gLiveVideoActivity.Process();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ;
        };

        // Fires every 1 ms after no initial delay. The Timer thread only posts a message carrying
        // a running counter; all real work happens in timerHandler.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mIdx++;
                Message msg = new Message();
                msg.what = mIdx;
                timerHandler.sendMessage(msg);
            }

        }, 0, 1);


        // Device data and recordings live under external storage, so the user is warned when it is
        // not mounted.
        if (!isSDInserted()) {
            ToastHelper.showMessage(this, R.string.sd_comment, Toast.LENGTH_LONG);
        }

        // When launched by tapping a push notification, the extras carry the push payload and the
        // matching device is opened right away.
        Bundle b = getIntent().getExtras();
        if (isJPushMessage(b)) {
            Log.w(TAG, "MainActivity started by jpush message");
            onOpenPushMessage(b);
        } else {
            Log.w(TAG, "MainActivity started normal");
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void editDevInfo(int idx) {
        Intent intent = new Intent();
        intent.putExtra("idx", idx);
        intent.setClass(this, DevConfigActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_dev: {
                Intent intent = new Intent();
                // Passes -1 as the index instead of a list position.
                intent.putExtra("idx", -1);
                intent.setClass(this, DevInfoActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.local_playback: {

                if (isSDInserted()) {
                    Intent intent = new Intent();
                    intent.setClass(this, LocalRecordExplorerActivity.class);
                    startActivity(intent);
                } else {
                    ToastHelper.showMessage(this, R.string.sd_comment, Toast.LENGTH_LONG);
                }
            }
            break;
            case R.id.push_config: {
                Log.w(TAG, "show push config");
                Intent intent = new Intent();
                intent.setClass(this, PushConfigActivity.class);
                startActivity(intent);
            }
            break;

            default:
                break;
        }

        // Every branch falls through to the superclass, so its return value is what the menu
        // framework sees.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        try {
            super.onConfigurationChanged(newConfig);

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                Log.v("Himi", "onConfigurationChanged_ORIENTATION_LANDSCAPE");
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                Log.v("Himi", "onConfigurationChanged_ORIENTATION_PORTRAIT");
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
        Log.w(TAG,"p2pmaster#onResume");
    }

    @Override
    public void onPause() {
        Log.w(TAG,"p2pmaster#onPause");
        isForeground = false;
        // Saves the device list each time the screen leaves the foreground, not only on destroy.
        if (mDevListMan != null) {
            mDevListMan.Save();
        }

        // Clears the app's notifications from the status bar when the screen pauses.
        JPushInterface.clearAllNotifications(mContext);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "###MainActivity.onDestory");

        // Ends the timer, its receiver and its alarm sound with the screen.
        mTimer.cancel();
        unregisterReceiver(mMessageReceiver);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Stops capture regardless of the reference count. stopThread blocks until the capture
        // loop ends.
        stopAudioCaptureThread();

        // Saves before finality so the list is written while the manager is still usable.
        if (mDevListMan != null) {
            mDevListMan.Save();
            mDevListMan.finality();
        }

        super.onDestroy();
    }


    @Override
    public void onDevListChanged(String devId) {
        Log.w(TAG, "MainActivity get onDevListChanged msg=" + devId);
        ReloadDevList();
    }

    static String TAG = "";

    public DevListMan mDevListMan;


    //通过handler更新UI
    public Handler mListHandler = null;

    private Context mContext;
    private ArrayList<DevInfo> mDevInfos;

    Timer mTimer = null;
    int mIdx = 0;

    int mItemStartIdx = 0;

    protected boolean mIsExit;
    private ListView listView;
    private DevAdapter devAdapter;


    FileDump mFileDump = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handed to exit, so the default Back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void exit() {
        // Back pressed twice within 2000 ms exits. The first press sets mIsExit and schedules a
        // message whose handler clears it again.
        if (!mIsExit) {
            mIsExit = true;
            Toast.makeText(getApplicationContext(), R.string.click_again_exit_app, Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            // Sends the user to the home screen first, then ends the whole process.
            System.exit(0);
        }
    }

    /**
     * Keeps only a weak reference to the activity. Its own handleMessage acts on no message.
     */
    static class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                default:
                    break;
            }
        }
    }

    /**
     * Any message, such as the delayed one from exit, resets the double-press flag.
     */
    MyHandler mHandler = new MyHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mIsExit = false;
        }

        ;
    };

    /**
     * Maps a status key to a localized string. Any key not listed, for example
     * "eDeviceStatus_Unknown" or an empty string, falls back to the unknown-status text.
     */
    protected String getDeviceStatusDesc(String key) {
        int resId = R.string.eDeviceStatus_Unknown;

        if (key.compareTo("eDeviceStatus_Connecting") == 0) {
            resId = R.string.eDeviceStatus_Connecting;
        } else if (key.compareTo("eDeviceStatus_ConnectOK") == 0) {
            resId = R.string.eDeviceStatus_ConnectOK;
        } else if (key.compareTo("eDeviceStatus_ConnectFail") == 0) {
            resId = R.string.eDeviceStatus_ConnectFail;
        } else if (key.compareTo("eDeviceStatus_Online") == 0) {
            resId = R.string.eDeviceStatus_Online;
        }

        String desc = this.getString(resId);

        return desc;
    }

    protected void Test() {
    }

    /**
     * Counts outstanding capture requests; the thread runs while the count is above zero.
     */
    protected int mAudioCaptureRefCount = 0;

    protected void stopAudioCaptureThread() {
        if (mAudioCaptureThread != null) {
            Log.w(TAG, "stop audio capture");
            mAudioCaptureThread.stopThread();
            mAudioCaptureThread = null;
        }

    }

    //是否启动录音线程是由应用请求决定,系统会统计请求的次数
    public void requestStartAudioCapture() {

        // Only the first request, when the count goes from 0 to 1 and no thread exists, creates
        // and starts a thread. Later requests just raise the count.
        mAudioCaptureRefCount++;
        if (mAudioCaptureRefCount > 0) {
            if (mAudioCaptureThread == null) {
                Log.w(TAG, "start audio capture");
                mAudioCaptureThread = new AudioCaptureThread();
                mAudioCaptureThread.start();
            }
        }
    }

    //是否停止录音线程是由应用请求决定,系统会统计请求的次数
    public void requestStopAudioCapture() {
        // If the count goes negative it is logged but not reset. For example, at -1 the next start
        // request only brings it back to 0, and no capture starts.
        mAudioCaptureRefCount--;

        if (mAudioCaptureRefCount < 0) {
            Log.w(TAG, "invalid mAudioCaptureRefCount=" + mAudioCaptureRefCount);
        } else {
            if (mAudioCaptureRefCount == 0) {
                stopAudioCaptureThread();
            }
        }
    }

    public static String getRootPath() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        return sdcard;
    }

    public static boolean isSDInserted() {
        String sdcardState = Environment.getExternalStorageState();

        // Only the fully mounted state counts as inserted; read-only and other states return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set in onResume and cleared in onPause. Static, so other classes can read it without an
     * instance.
     */
    public static boolean isForeground = false;

    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_TITLE = "title";

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Registered with the highest priority and dynamically, so it receives only while this
        // activity lives; onDestroy unregisters it.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Formats the message and its optional extras into text, which setCustomMsg only logs.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + message + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append("extras : " + extras + "\n");
                }
                setCustomMsg(showMsg.toString());
            }
        }
    }

    private void setCustomMsg(String msg) {
        Log.w(TAG, "custom msg:" + msg);
    }

    private CrashHandler mCrashHandler;

    public int setAlias(String alias) {
        JPushInterface.setAlias(MainActivity.this, alias, mAliasCallback);

        return 0;
    }

    /**
     * Both settings default to true until the user has stored a value.
     */
    boolean isAlarmSoundEnabled() {
        boolean isEnable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableAlarmSound", true);
        return isEnable;
    }

    public boolean isPushEnabled() {
        boolean isEnable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enablePush", true);
        return isEnable;
    }


    /**
     * Success, code 0, logs the current mPushAlias field, not the alias argument the callback
     * receives.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {

            Log.w(TAG, "gotResult,code=" + code + ",alias=" + alias);
            if (code == 0) {
                Log.w(TAG, "alias changed to " + mPushAlias);
            }
        }
    };

    String mPushAlias = "";

    public String getPushAlias() {
        return mPushAlias;
    }

    /**
     * Builds the alias "Android_<registration id>", adding "_<index>" when the stored index is
     * nonzero. For example, id "abc" with index 2 gives "Android_abc_2". When push is disabled or
     * no registration id exists yet, the alias stays empty. Either way the result is sent to
     * JPush.
     */
    void initAlias() {
        String devId = JPushInterface.getRegistrationID(getApplicationContext());
        Log.w(TAG, "devId=" + devId);

        mPushAlias = "";

        if (devId != null && !devId.isEmpty()) {
            String name = "Android";
            String pushAlias = name + "_" + devId;

            int aliasIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("aliasIndex", 0);
            if (aliasIndex != 0) {
                pushAlias += ("_" + aliasIndex);
            }

            if (isPushEnabled()) {
                mPushAlias = pushAlias;
            }
        }

        JPushInterface.setAlias(MainActivity.this, mPushAlias, mAliasCallback);
    }

    public static MainActivity getInstance() {
        return gMainActivity;
    }

    //启用推送
    public int startPush() {
        // Resumes only when push is currently stopped, then registers the alias again.
        // Already-running push is left untouched.
        if (JPushInterface.isPushStopped(MainActivity.getInstance())) {
            JPushInterface.resumePush(getApplicationContext());
            initAlias();
        }


        return 0;
    }

    //禁用推送
    public int stopPush() {
        JPushInterface.stopPush(MainActivity.getInstance());

        return 0;
    }

    //刷新推送别名的序号
    public void refreshPushAliasIndex() {
        Log.d(TAG, "refreshPushAliasIndex");

        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = cfg.edit();
        int idx = cfg.getInt("aliasIndex", 0);
        ++idx;

        editor.putInt("aliasIndex", idx);
        editor.apply();

        initAlias();

        if (mDevListMan != null) {
            mDevListMan.setPushAlias(getPushAlias());
        }
    }

    /**
     * A launch counts as a push launch only when the extras contain the JPush extra key.
     */
    boolean isJPushMessage(Bundle b) {
        boolean isJpushMsg = false;
        if (b != null) {
            Set<String> keys = b.keySet();
            for (String key : keys) {
                if (key.equals("cn.jpush.android.EXTRA")) {
                    isJpushMsg = true;
                    break;
                }
            }
        }

        return isJpushMsg;
    }

    /**
     * Reads the "mac" field from the push's JSON extra and returns the position of the first
     * device whose "mac" matches, ignoring case, or -1. A missing key or JSON that fails to parse
     * leaves mac empty, so the result is -1. The bundle must be non-null.
     */
    int findDevForPushMessage(Bundle b) {
        String mac = "";
        Set<String> keys = b.keySet();
        for (String key : keys) {
            if (key.equals("cn.jpush.android.EXTRA")) {
                try {
                    String str = b.getString(key);
                    JSONObject json = new JSONObject(str);
                    mac = json.getString("mac");
                    Log.w(TAG, "mac=" + mac);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        if (!mac.isEmpty()) {
            int cnt = mDevListMan.GetDevCount();

            for (int i = 0; i < cnt; i++) {
                String row = mDevListMan.GetDevInfo(i);

                TextProtocol dev_item = new TextProtocol();
                dev_item.Parse(row);

                String mac2 = dev_item.GetString("mac");
                // Case-insensitive, so "AA:BB" in the push matches "aa:bb" stored for the device.
                if (mac2.compareToIgnoreCase(mac) == 0) {
                    return i;
                }
            }
        }

        return -1;
    }


    public void onOpenPushMessage(Bundle b) {
        Log.w(TAG, "onOpenPushMessage");

        // With push disabled, a push-opened launch does nothing beyond the log line, and no alarm
        // sounds.
        if (!isPushEnabled()) {
            Log.w(TAG, "push is disabled,skip it");
            return;
        }

        int idx = findDevForPushMessage(b);
        Log.w(TAG, "onOpenPushMessage,idx=" + idx);
        if (idx == -1) {
            Log.w(TAG, "not find which ipcam push this message");
            return;
        }

        if (isAlarmSoundEnabled()) {
            playAlarmSound();
        }

        // If the live page already shows the pushed device it stays open. A page showing another
        // device is finished and replaced with one for the pushed device.
        boolean needShowLiveVideo = true;
        if (LiveVideoActivity.gLiveVideoActivity != null) {
            if (LiveVideoActivity.gLiveVideoActivity.isLive() && LiveVideoActivity.gLiveVideoActivity.GetIdx() == idx) {
                Log.w(TAG, "live video page is already open");
                needShowLiveVideo = false;
            } else {
                Log.w(TAG, "close current live video page");
                LiveVideoActivity.gLiveVideoActivity.finish();
            }
        }

        if (needShowLiveVideo) {
            Log.w(TAG, "show live video for jpush");
            Intent intent = new Intent();
            intent.putExtra("idx", idx);
            intent.setClass(MainActivity.this, LiveVideoActivity.class);
            MainActivity.this.startActivity(intent);
        }
    }

    /**
     * Stops and releases any earlier player first, so only one player is held and each alarm plays
     * from the start. The second check is then always true.
     */
    void playAlarmSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
            mMediaPlayer.start();
        }


    }
}
