/*
 * Runs a full-screen landscape view of one device, either live or, when the intent carries a "url"
 * extra, playing that stream with a seek slider (VOD mode). Touches, popup-pane buttons and
 * context menus become calls on a DevConnect, and device messages come back through onMsg. onMsg
 * routes snapshot acks, VOD end-of-file and pending stream switches, then calls updateUI to
 * re-read device state and refresh every control. onCreate starts the connection and builds the
 * panes before the first updateUI, and surfaceCreated hands the Surface to DevListMan.Play. Audio
 * playback, two-way talk, recording, snapshots and the VOD slider each keep their own fields, and
 * preClose releases them all, from surfaceDestroyed or onDestroy.
 */
package com.quabebex.p2pmaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passed to DevConnect.SetCB in onCreate, which is how onMsg and onVideoFrame get called; it also
 * serves as click and touch listener for the pane buttons and the video surface.
 */
public class LiveVideoActivity extends SherlockActivity implements  
OnClickListener, SurfaceHolder.Callback, OnTouchListener,DevConnect.ICallBack{
	static String TAG="LiveVideoActivity";
	public static LiveVideoActivity gLiveVideoActivity=null;
	/**
	 * Range of the VOD seek bar; progress is stored as a fraction of this, so 5000 means halfway
	 * through the stream.
	 */
	protected final int SEEK_BAR_MAX_VALUE=10000;
	/**
	 * Base ids for context-menu items, ten apart; onContextItemSelected tests the largest base
	 * first, so an id belongs to the largest base not above it, e.g. 42 is video-effect item 2.
	 */
	protected final int START_ID_PTZ_SPEED=10;
	protected final int START_ID_LED=20;
	protected final int START_ID_VIDEO_STREAM=30;
	protected final int START_ID_VIDEO_EFFECT=40;
	protected final int START_ID_LIGHT_MODE=50;
	public int GetIdx(){return mIdx;};
	public boolean isVod(){return mVod;};
	public boolean isLive(){return !mVod;};
	/**
	 * Talk state kept on this side: Requesting after the user asks to talk, Speaking once updateUI
	 * sees the device grant it, None otherwise.
	 */
	eTalkStatus m_eTalkStatus=eTalkStatus.None;
	boolean mTalk=false;
	/**
	 * Read from MainActivity.gMainActivity when the activity object is built, so MainActivity must
	 * already exist; preClose sets it to null after pausing the device.
	 */
	private DevListMan mDevListMan=MainActivity.gMainActivity.mDevListMan;
	int mIdx=-1;
	/**
	 * Stream URL picked from the stream menu and waiting for the reconnection; an empty string
	 * means no switch is pending.
	 */
	String m_streamUrlSave="";
	Timer mTimer=null;
	/**
	 * Touch-drag state: set once a drag has sent a PTZ direction, and mSkipOneClick then swallows
	 * the click that the same gesture produces.
	 */
	boolean mHasMovedPtzCurrentTouch=false;
	boolean mSkipOneClick=false;
	MyBroadcastReceiver mJRBroadcast;
	IntentFilter mJRIntentFilter;

	boolean mVod=false;
	boolean m_vodSliderTracking=false;
	/**
	 * Set from onMsg on end-of-file and read on the VOD timer thread, which then closes the
	 * activity.
	 */
	boolean mVodFinished=false;
	SeekBar mVodSeekBar=null;
	Timer mVodTimer=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		setRequestedOrientation(orientation);
		try{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			setContentView(R.layout.live_video);
			
			Bundle bundle=this.getIntent().getExtras();
			// Index of the device in DevListMan, used for both DevConnect.initialize and
			// DevListMan.Play/Pause/GetDevInfo.
			mIdx=bundle.getInt("idx");
			String url=null;
			if(bundle.containsKey("url")){
				url=bundle.getString("url");
			}
			
			//for Live&Vod
			{
				mDevConnect=new DevConnect();
				mDevConnect.initialize(mIdx);
				mDevConnect.SetCB(this);
				// No URL means live view, started at once; with a URL, SetStreamUrl is the only
				// call made here and the slider timer is started.
				if(url==null){
					mVod=false;
					mDevConnect.SetLiveMode();
					mDevConnect.Play();
				}else{
					mVod=true;
					mDevConnect.SetStreamUrl(url);
					// Created on the UI thread, so handleMessage runs there and may touch views;
					// the timer thread only posts messages to it.
					Handler vodTimerHandler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// The slider is refreshed only while the bottom pane is visible;
							// onClick refreshes it again just before showing the pane.
							if(mBottomPane==null)return;
							if(!mBottomPane.isShowing())return;
							updateVodSlider();
						}
					};
					mVodTimer=new Timer();
		            // Fires every 500 ms, starting at once, until onDestroy cancels it.
		            mVodTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							if(mVodFinished){
								Log.w(TAG,"detect vod finish,exit vod UI");
								finish();
							}else{
								// The handler ignores the message id, so any value works here.
								int what=HANDLER_ID.ID_PROCESS_SEARCH_DEV.ordinal();
				                Message msg=vodTimerHandler.obtainMessage(what);
				                vodTimerHandler.sendMessage(msg);
							}
						}
		            }, 0, 500);
				}
			}
			
			//common ui
			{
				// Only live mode has top and color panes; the rest of the class null-checks
				// mTopPane and mColorPane for that reason.
				if(isLive()){
					createTopPane();	
					createColorPane();
				}
				createBottomPane();
				// Requests a snapshot to the title path; onSnapAck later converts it and stores it
				// as the device's title picture.
				snapAsTitlePicture();
				updateUI();
			}
	    	// Applied to the calling UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);   	
			super.onCreate(savedInstanceState);

			mSurfaceView=(SurfaceView)findViewById(R.id.live_video);
			SurfaceHolder holder=mSurfaceView.getHolder();
			holder.addCallback(this); 
			mSurfaceView.setOnClickListener(this);
			mSurfaceView.setOnTouchListener(this);
			
			gLiveVideoActivity=this;
		}catch (Exception e) {
			e.printStackTrace();
			
		}
		// The push-to-talk button starts hidden with a transparent background; updateUI shows it
		// only while the talk state is Speaking.
		View v=findViewById(R.id.imageBtnSpeaking);
		if(v!=null){
			v.getBackground().setAlpha(0);
			v.setVisibility(View.INVISIBLE);
			v.setOnTouchListener(simplexTalkTouchListener);
		}	
		mImageViewerJpg=(ImageView)findViewById(R.id.imageViewJpg);
		
		// Receives "com.jr.talk.surfaceview" broadcasts for as long as the activity lives;
		// onDestroy unregisters it.
		mJRBroadcast = new MyBroadcastReceiver();  
	    mJRIntentFilter = new IntentFilter("com.jr.talk.surfaceview");  
	    registerReceiver(mJRBroadcast, mJRIntentFilter);  
	}
	ImageView mImageViewerJpg;
	@Override
	protected void onDestroy() {
        try {  
        	this.unregisterReceiver(mJRBroadcast);
        	Log.w(TAG, "###############################################onDestroy");
        	// The VOD timer exists only in VOD mode, so it is cancelled only then.
        	if(isVod()){
				mVodTimer.cancel();
				mVodTimer=null;
            }
        	// preClose may already have run from surfaceDestroyed; a second run finds the
        	// connection, panes and thread already null and skips them.
        	preClose();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.w(TAG,"surfaceChanged");
	}
	private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Log.w(TAG,"surfaceCreated");
	    	// Rendering starts only once the surface exists, by giving DevListMan the Surface for
	    	// this device index.
	    	Surface surface=mSurfaceView.getHolder().getSurface();
	    	mDevListMan.Play(mIdx, surface);
	    	mSurfaceHolder=holder;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			Log.w(TAG,"surfaceDestroyed");
			// Losing the surface ends the whole session, so the activity is finished instead of
			// waiting for a new surface.
			preClose();
			finish();	
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	@Override
	public void onClick(View v) {
		try {
			int itemId = v.getId();
			if(itemId == R.id.hmirror){
				OnHMirror();
			}else if(itemId==R.id.vmirror){
				OnVMirror();
			}else if(itemId==R.id.htour){
				OnHTour();
			}else if(itemId==R.id.vtour){
				OnVTour();
			}else if(itemId==R.id.auto_focus){
				OnAutoFocus();
			}else if(itemId==R.id.zoom_in){
				OnZoomIn();
			}else if(itemId==R.id.zoom_out){
				OnZoomOut();
			}else if(itemId==R.id.snap){
				OnSnap();
			}else if(itemId==R.id.record){
				// The record button toggles, using the connection's own recording flag as the
				// state.
				if(mDevConnect.IsRecording()){
					StopRecord();
				}else{
					StartRecord();
				}
			}else if(itemId==R.id.audio){
				// A manual audio toggle cancels the automatic mute that would otherwise follow the
				// end of a talk session.
				mAutoMuteAfterTalk=false;
				OnAudio();
				ToastHelper.showMessage(this, mDevConnect.IsAudioEnabled()?R.string.audio_on:R.string.audio_off, Toast.LENGTH_SHORT);
			}else if(itemId==R.id.microphone){
				OnMicrophone();
				ToastHelper.showMessage(this, mTalk?R.string.request_talk:R.string.stop_talk, Toast.LENGTH_SHORT);
			}else if(itemId==R.id.ptz_speed||itemId==R.id.led||itemId==R.id.video_stream||itemId==R.id.video_effect||itemId==R.id.light_mode){
				// Looks the view up in the activity's own layout by id, the same lookup the pane
				// builders passed to registerForContextMenu, not the popup button that was
				// clicked.
				View vThis=findViewById(itemId);
				if(vThis!=null){
					vThis.showContextMenu();
				}
			}else if(itemId==R.id.color){
				OnVideoColor();
			}else if(itemId==R.id.reset_color){
				OnResetColor();
			}else if(itemId==R.id.live_video){
				// A tap on the video closes the color pane first, otherwise toggles the top and
				// bottom panes together; a tap that ended a PTZ drag is skipped.
				if(mSkipOneClick){
					Log.w(TAG,"skip one click");
					mSkipOneClick=false;
				}else if(mColorPane!=null&&mColorPane.isShowing()){
					mColorPane.dismiss();
				}else if(mBottomPane.isShowing()){
					if(mTopPane!=null){
						mTopPane.dismiss();
					}
					mBottomPane.dismiss();
				}else{
					if(mTopPane!=null){
						mTopPane.showAtLocation(mSurfaceView, Gravity.TOP,0, 0);
					}	
					if(isVod())updateVodSlider();
					mBottomPane.showAtLocation(mSurfaceView, Gravity.BOTTOM,0, 0);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	PopupWindow mBottomPane;
	PopupWindow mTopPane;
	PopupWindow mColorPane;
	DevConnect  mDevConnect;
	/**
	 * Builds the color pane once, hidden; OnVideoColor shows it and updateUI fills its four
	 * sliders from the device.
	 */
	protected void createColorPane(){
		try {
			if(mColorPane==null){
				
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				mColorPane = new PopupWindow(this);
				View popView=layoutInflater.inflate(R.layout.color_pane,null);
				mColorPane.setWidth(LayoutParams.MATCH_PARENT);
				mColorPane.setHeight(LayoutParams.WRAP_CONTENT);
				mColorPane.setContentView(popView);
				mColorPane.dismiss();
				final View v=mColorPane.getContentView();
				{
					Button btn=(Button)v.findViewById(R.id.reset_color);
					btn.setText(R.string.reset_color);
					btn.setOnClickListener(this);
					
					SeekBar bar=(SeekBar)v.findViewById(R.id.brightness);
					bar.setOnSeekBarChangeListener(mColorSeekBarHandler);
					bar=(SeekBar)v.findViewById(R.id.contrast);
					bar.setOnSeekBarChangeListener(mColorSeekBarHandler);
					 bar=(SeekBar)v.findViewById(R.id.hue);
					bar.setOnSeekBarChangeListener(mColorSeekBarHandler);
					 bar=(SeekBar)v.findViewById(R.id.saturation);
					bar.setOnSeekBarChangeListener(mColorSeekBarHandler);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Builds the live-only top pane once, holding mirror, tour, focus, zoom and PTZ-speed buttons,
	 * 50/255 alpha over black, hidden until the video is tapped.
	 */
	protected void createTopPane(){
		if(mTopPane==null){
			try {
					LayoutInflater layoutInflater = LayoutInflater.from(this);
					mTopPane = new PopupWindow(this);
					View popView=layoutInflater.inflate(R.layout.top_pane,null);
					LayoutParams paramsdg = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);    
					popView.setLayoutParams(paramsdg);   
					mTopPane.setWidth(LayoutParams.MATCH_PARENT);
					mTopPane.setHeight(LayoutParams.WRAP_CONTENT);
					mTopPane.setContentView(popView);
					popView.setBackgroundColor(Color.BLACK);
					popView.getBackground().setAlpha(50);
					{
						popView.findViewById(R.id.hmirror).setOnClickListener(this);
						popView.findViewById(R.id.vmirror).setOnClickListener(this);
						popView.findViewById(R.id.htour).setOnClickListener(this);
						popView.findViewById(R.id.vtour).setOnClickListener(this);
						popView.findViewById(R.id.auto_focus).setOnClickListener(this);
						popView.findViewById(R.id.zoom_in).setOnClickListener(this);
						popView.findViewById(R.id.zoom_out).setOnClickListener(this);

						{
							View v = popView.findViewById(R.id.ptz_speed);
							v.setOnClickListener(this);
							Button btn=(Button)v;
							btn.setText(R.string.ptz_speed);
							 v = findViewById(R.id.ptz_speed);
							registerForContextMenu(v);
						}
						 
					}
					mTopPane.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	/**
	 * Builds the bottom pane once; the inflated layout depends on mode, and record, talk, LED,
	 * stream, effect, light and color buttons are wired only in live mode.
	 */
	protected void createBottomPane(){
		if(mBottomPane==null){
			try {
					LayoutInflater layoutInflater = LayoutInflater.from(this);
					mBottomPane = new PopupWindow(this);
					View popView=layoutInflater.inflate(isLive()?R.layout.bottom_pane:R.layout.bottom_pane_vod,null);
					mBottomPane.setWidth(LayoutParams.MATCH_PARENT);
					mBottomPane.setHeight(LayoutParams.WRAP_CONTENT);
					mBottomPane.setContentView(popView);
					popView.setBackgroundColor(Color.BLACK);
					popView.getBackground().setAlpha(50);
					{
						popView.findViewById(R.id.snap).setOnClickListener(this);
						{
							popView.findViewById(R.id.audio).setOnClickListener(this);
						}
						if(isLive()){
							popView.findViewById(R.id.record).setOnClickListener(this);
							{
								popView.findViewById(R.id.microphone).setOnClickListener(this);
							}
								popView.findViewById(R.id.led).setOnClickListener(this);
								View v = findViewById(R.id.led);
								registerForContextMenu(v);
								
								popView.findViewById(R.id.video_stream).setOnClickListener(this);
								v = findViewById(R.id.video_stream);
								registerForContextMenu(v);
								
								{
									v = popView.findViewById(R.id.video_effect);
									v.setOnClickListener(this);
									Button btn=(Button)v;
									String text=getString(R.string.video_effect);
									btn.setText(text);
									 v = findViewById(R.id.video_effect);
									registerForContextMenu(v);
								}
								
								{
									popView.findViewById(R.id.light_mode).setOnClickListener(this);
									v = findViewById(R.id.light_mode);
									registerForContextMenu(v);
								}

								{
									v = popView.findViewById(R.id.color);
									v.setOnClickListener(this);
									Button btn=(Button)v;
									btn.setText(R.string.video_color);
									 v = findViewById(R.id.color);
									registerForContextMenu(v);	
								}
						}
					}
					// Found only when the inflated layout has a seek bar; otherwise it stays null
					// and the VOD slider code skips it.
					mVodSeekBar=(SeekBar)mBottomPane.getContentView().findViewById(R.id.seek);
					if(mVodSeekBar!=null){
						mVodSeekBar.setMax(SEEK_BAR_MAX_VALUE);// 值越大越精确
						mVodSeekBar.setOnSeekBarChangeListener(mVodSeekBarHandler);
					}
					
					mBottomPane.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Only logs the new orientation; the activity requests landscape in onCreate.
	 */
	@Override  
    public void onConfigurationChanged(Configuration newConfig) { 
		Log.w(TAG,"onConfigurationChanged");
		try { 
            super.onConfigurationChanged(newConfig);
            
            if(this.getResources().getConfiguration().orientation ==  
            		Configuration.ORIENTATION_LANDSCAPE){
            	  Log.v("Himi","onConfigurationChanged_ORIENTATION_LANDSCAPE"); 
              }else if(this.getResources().getConfiguration().orientation ==   
            		  Configuration.ORIENTATION_PORTRAIT){
            	  Log.v("Himi","onConfigurationChanged_ORIENTATION_PORTRAIT"); 
              }  
        } catch (Exception e) {
        }
	}
	/**
	 * Flips one axis and passes the other unchanged; both mirror handlers pass the vertical flag
	 * first and the horizontal second.
	 */
	protected void OnHMirror(){
		boolean hmirror=mDevConnect.IsHMirror();
		boolean vmirror=mDevConnect.IsVMirror();
		mDevConnect.SetMirror(vmirror, !hmirror);
	}
	protected void OnVMirror(){
		boolean hmirror=mDevConnect.IsHMirror();
		boolean vmirror=mDevConnect.IsVMirror();
		mDevConnect.SetMirror(!vmirror, hmirror);
	}
	protected void OnHTour(){
		MovePtz("leftright");
	}
	protected void OnVTour(){
		MovePtz("updown");
	}
	/**
	 * Saves to P2PMaster/snap under the root path, named by the current time with underscores
	 * between hours, minutes and seconds; the result arrives later as a snapAck message.
	 */
	protected void OnSnap(){
		try {
			if(!canSnap()){
				ToastHelper.showMessage(this, R.string.need_insert_sd, Toast.LENGTH_LONG);
				return;
			}
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
			String tm=sdf.format(new Date());
			String filepath=String.format("%s/P2PMaster/snap/%s.bmp", MainActivity.getRootPath(),tm);
			String param=String.format("filepath=%s\r\n",filepath);
			ToastHelper.showMessage(this, R.string.start_snap, Toast.LENGTH_SHORT);
			mDevConnect.Snap(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void OnAudio(){
		try {
			// Toggles device audio and starts or stops the local playback thread to match;
			// updateUI then highlights the audio button from whether the thread exists.
			boolean enable=mDevConnect.IsAudioEnabled()?false:true;
			mDevConnect.EnableAudio(enable);
			if(enable){
				if(mAudioThread==null){
					mAudioThread=new AudioThread();
					mAudioThread.start();
				}
			}else{
				stopAudioThread();	
			}
			updateUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void stopAudioThread(){
		if(mAudioThread!=null){
			mAudioThread.stopThread();
			mAudioThread=null;
		}
	}
	boolean mAutoMuteAfterTalk;
	/**
	 * Toggles talking; starting only sends a request, and updateUI completes it when the device
	 * reports Speaking.
	 */
	protected void OnMicrophone(){
		try {
			mTalk=mTalk?false:true;
			if(mTalk){
				//开始只是发给dev一个申请，不是真正的speak;
				m_eTalkStatus=eTalkStatus.Requesting;
				mDevConnect.RequestStartTalk();
			}else{
				mDevConnect.RequestStopTalk();
				// Capture starts only on reaching Speaking, so it is stopped only in that state. A
				// request still pending is dropped too, so its answer starts nothing.
				if(m_eTalkStatus==eTalkStatus.Speaking){
					MainActivity.gMainActivity.requestStopAudioCapture();
				}
				m_eTalkStatus=eTalkStatus.None;
				// Audio that was switched on only for this talk session is switched back off when
				// talking stops.
				if(mAutoMuteAfterTalk){
					mAutoMuteAfterTalk=false;
					if(mDevConnect.IsAudioEnabled()){
						OnAudio();
					}
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void OnVideoColor(){
		try {
			if(mTopPane!=null){
				mTopPane.dismiss();
			}	
			if(mBottomPane!=null){
				mBottomPane.dismiss();
			}	
			mColorPane.showAtLocation(mSurfaceView, Gravity.BOTTOM,0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void OnResetColor(){
		try {
			// Sends 128 for all four channels; the color sliders run 0 to 255, and their positions
			// change only on the next updateUI.
			int brightness=128;
			int contrast=128;
			int hue=128;
			int saturation=128;
			String param=String.format(
					"brightness=%d\r\n"+
	 				"contrast=%d\r\n"+
					"hue=%d\r\n"+
					"saturation=%d\r\n"
					,brightness
					,contrast
					,hue
					,saturation
					);
			
			mDevConnect.SetVideoColor(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Push-to-talk: pressing tells the device the client is speaking and releasing ends it;
	 * returning false leaves the event to the button's own handling.
	 */
	private OnTouchListener simplexTalkTouchListener = new View.OnTouchListener()  
    {  
		  
		@Override  
        public boolean onTouch(View v, MotionEvent event)  
        {  
            switch (event.getAction()) 
            {  
	            case MotionEvent.ACTION_DOWN:  
	                {
	                	Log.w(TAG,"touch down");
	                	boolean clientSpeaking=true;
	                	mDevConnect.SimplexTalkControl(clientSpeaking);
	                    break;  
	                }  
	            case MotionEvent.ACTION_UP:  
	                {  
	                	Log.w(TAG,"touch up");
	                	boolean clientSpeaking=false;
	                	mDevConnect.SimplexTalkControl(clientSpeaking);
	                    break;  
	                }  
	            default:  
	                break;  
            }  
            return false;  
        }    
    };

    float mSaveX=0;
    float mSaveY=0;
    /**
     * Absolute difference of two floats, e.g. ABS(3,10) is 7.
     */
    float ABS(float a,float b){
    	if(a>b)return a-b;
    	return b-a;
    }
	/**
	 * In VOD mode drags do nothing; in live mode the first move of at least 10 pixels in one touch
	 * sends a PTZ direction and release sends "stop".
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if(!isLive())return super.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				mSaveX=x;
				mSaveY=y;
				mHasMovedPtzCurrentTouch=false;
			}
			break;
			case MotionEvent.ACTION_UP:{
				// Marking the next click as skipped keeps the drag from also toggling the panes
				// through onClick.
				if(mHasMovedPtzCurrentTouch){
					MovePtz("stop");
					mHasMovedPtzCurrentTouch=false;
					mSkipOneClick=true;
				}
			}
			break;
			case MotionEvent.ACTION_MOVE:{
				// Only one direction is sent per touch; horizontal is tested first, so a move of
				// 12 px across and 30 px down sends a horizontal command.
				if(!mHasMovedPtzCurrentTouch){
					float deltaX=ABS(mSaveX,x);
					float deltaY=ABS(mSaveY,y);
					float delta=10;
					if(deltaX>=delta){
						// Finger moving toward larger x sends "left", and toward larger y sends
						// "up".
						if(mSaveX<x){
							MovePtz("left");
							mHasMovedPtzCurrentTouch=true;
						}else{
							MovePtz("right");
							mHasMovedPtzCurrentTouch=true;
						}
					}else if(deltaY>=delta){
						if(mSaveY<y){
							MovePtz("up");
							mHasMovedPtzCurrentTouch=true;
						}else{
							MovePtz("down");
							mHasMovedPtzCurrentTouch=true;
						}
					}
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
	void MovePtz(String dir){
		Log.w(TAG, "MovePtz,dir="+dir);
		mDevConnect.MovePtz(dir);
	}
	/**
	 * Builds the menu for the control that was long-pressed or clicked, marking the current device
	 * setting with "(*)" and giving each item its base id plus position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		int id = v.getId();
		if(id==R.id.ptz_speed){
			int [] arr={
					R.string.SLOWEST,
					R.string.SLOW,
					R.string.NORMAL,
					R.string.FAST,
					R.string.FASTEST,
			};
			// PTZ speeds are 1 to 5 on the device and 0 to 4 here, e.g. speed 3 marks NORMAL.
			int curIdx=mDevConnect.GetPtzSpeed()-1;
			for(int i=0;i<arr.length;i++){
				String title=getText(arr[i]).toString();
				if(i==curIdx){
					title+="(*)";
				}
				menu.add(Menu.NONE, START_ID_PTZ_SPEED+i, i, title);
			}
			
		}else if(id==R.id.led){
			int[] arr={
					R.string.AUTO_MODE,
					R.string.ON,
					R.string.OFF,
				};
			// Auto mode takes priority over on/off, so an LED in auto mode marks item 0 whatever
			// its on state.
			int curIdx=mDevConnect.IsLedAutoMode()?0:(mDevConnect.IsLedOn()?1:2);
			for(int i=0;i<arr.length;i++){
				String title=getText(arr[i]).toString();
				if(i==curIdx){
					title+="(*)";
				}
				menu.add(Menu.NONE, START_ID_LED+i, i, title);
			}
		}else if(id==R.id.video_stream){
			String info=mDevConnect.GetLiveStreamInfo();
			String curUrl=mDevConnect.GetCurLiveStream();
			LiveStreamInfo si=new LiveStreamInfo();
			si.parse(info);
			{
				int idx=0;
				int devCount = si.getDevCount();
				for(int devIdx = 0; devIdx < devCount; ++devIdx){
					// When the device supports H.264, only streams from H.264 sources are listed;
					// onContextItemSelected skips the same way, so menu positions map to the same
					// streams.
					if(si.isSupportH264()&&!si.isH264Dev(devIdx))continue;
					int streamCount = si.getDevStreamCount(devIdx);
					for(int streamIdx = 0; streamIdx < streamCount; ++streamIdx){
						String name = si.getDevStreamName(devIdx,streamIdx);
						String url = si.getDevStreamUrl(devIdx,streamIdx);
						if(!si.isSupportH264()){
							// Without H.264 support, "mjpeg" and parentheses are stripped from
							// names, e.g. "main(mjpeg)" becomes "main".
							name=name.replace("mjpeg","");
							name=name.replace("(","");
							name=name.replace(")","");
						}
						// The current stream is marked by exact URL comparison.
						String title=String.format("%s%s",name,curUrl.compareTo(url)==0?"(*)":"");
						 menu.add(Menu.NONE, START_ID_VIDEO_STREAM+idx,idx, title);
						idx++;
					}
				}
			}
		}else if(id==R.id.video_effect){
			String bpsInfo=mDevConnect.GetBpsInfo();
			Log.w(TAG,"bpsInfo="+bpsInfo);
			int[] arr={
				R.string.BEST_QUALITY,
				R.string.BETTER_QUALITY,
				R.string.NORMAL_QUALITY,
				R.string.SMOOTH,
				R.string.BEST_SMOOTH,
			};
			TextProtocol tp=new TextProtocol();
			tp.Parse(bpsInfo);
			String curBpsName=tp.GetString("curBpsName");
			String bpsNameList=tp.GetString("bpsNameList");
			// Finds the position of the current bitrate name in the comma-separated list; if it is
			// absent, curIdx stays -1 and no item is marked.
			String [] szArr=bpsNameList.split(",");
			int curIdx=-1;
			for(int i=0;i<szArr.length;i++){
				if(szArr[i].compareTo(curBpsName)==0){
					curIdx=i;
					break;
				}
			}
			for(int i=0;i<arr.length;i++){
				String title=getText(arr[i]).toString();
				if(i==curIdx){
					title+="(*)";
				}
				menu.add(Menu.NONE, START_ID_VIDEO_EFFECT+i, i, title);
			}
			
		}else if(id==R.id.light_mode){
			int[] arr={
					R.string.OUTDOOR,
					R.string.HZ50,
					R.string.HZ60,
			};
			// Any light mode other than 50 or 60 is shown as OUTDOOR.
			int curIdx=0;
			int mode=mDevConnect.GetLightMode();
			if(mode==50){
				curIdx=1;
			}else if(mode==60){
				curIdx=2;
			}
			
			for(int i=0;i<arr.length;i++){
				String title=getText(arr[i]).toString();
				if(i==curIdx){
					title+="(*)";
				}
				menu.add(Menu.NONE, START_ID_LIGHT_MODE+i, i, title);
			}
		}
	}
	/**
	 * Maps a menu id back to its setting by base range; the result is always true, handled or not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item 0 sends mode 0, items 1 and 2 send 50 and 60, the same values onCreateContextMenu
		// reads.
		if(id>=START_ID_LIGHT_MODE){
			int idx=id-START_ID_LIGHT_MODE;
			int mode=0;
			if(idx==1){
				mode=50;
			}else if(idx==2){
				mode=60;
			}
			mDevConnect.SetLightMode(mode);
		}else if(id>=START_ID_VIDEO_EFFECT){
			int idx=id-START_ID_VIDEO_EFFECT;
			// Item positions map to bitrate names in order, e.g. item 2 sends "normal".
			if(idx>=0&&idx<=4){
				String []arr={"max","big","normal","small","min"};
				mDevConnect.SetBps(arr[idx]);
			}
		}else if(id>=START_ID_VIDEO_STREAM){
			int idx=id-START_ID_VIDEO_STREAM;
			String info=mDevConnect.GetLiveStreamInfo();
			LiveStreamInfo si=new LiveStreamInfo();
			si.parse(info);
			int totalStreamIdx=0;
			{
				int devCount = si.getDevCount();
				for(int devIdx = 0; devIdx < devCount; ++devIdx){
					// Walks the streams in the same order and with the same H.264 filter as the
					// menu, counting up to the chosen position.
					if(si.isSupportH264()&&!si.isH264Dev(devIdx))continue;
					int streamCount = si.getDevStreamCount(devIdx);
					for(int streamIdx = 0; streamIdx < streamCount; ++streamIdx){
						String url = si.getDevStreamUrl(devIdx,streamIdx);
						if(idx==totalStreamIdx){
							m_streamUrlSave=url;
							// Switching streams disconnects first; onMsg applies the saved URL
							// when the stream-info-ready message arrives.
							mDevConnect.Disconnect();
							updateUI();
							return true;
						}
						totalStreamIdx++;
					}
				}
			}
		}else if(id>=START_ID_LED){
			int idx=id-START_ID_LED;
			// Item 0 gives auto mode with LED off, 1 gives on, 2 gives off.
			boolean autoMode=idx==0;
			boolean ledOn=idx==1;
			mDevConnect.SetLed(ledOn, autoMode);
		}else if(id>=START_ID_PTZ_SPEED){
			int idx=id-START_ID_PTZ_SPEED;
			// Menu position 0 to 4 becomes speed 1 to 5.
			int speed=idx+1;
			mDevConnect.SetPtzSpeed(speed);
		}
		return true;
	}
	/**
	 * Parses the message as key=value lines and dispatches on "msg"; anything other than a
	 * snapshot ack or VOD end also refreshes the UI.
	 */
	@Override
	public void onMsg(String msgText) {
		try {
			TextProtocol tp=new TextProtocol();
			tp.Parse(msgText);
			String msg=tp.GetString("msg");
			Log.w(TAG,"apk get msgText="+msgText+",msg="+msg);
			if(msg.compareTo("snapAck")==0){
				int error=tp.GetInt("error");
				String filepath=tp.GetString("filepath");
				onSnapAck(error,filepath);
			}else if(msg.compareTo("eRtspMsg_VodEndOfFile")==0){
				mVodFinished=true;
			}else{
				// The ready check runs only while a stream switch is pending, and clearing the
				// saved URL makes it apply once.
				if(!m_streamUrlSave.isEmpty())
				if(msg.compareTo("eRtspMsg_LiveStreamInfoReady")==0){
					mDevConnect.SetStreamUrl(m_streamUrlSave);
					m_streamUrlSave="";
				}
				// Once streaming starts, a fresh title picture is requested.
				if(msg.compareTo("eRtspMsg_StartWorking")==0){
					snapAsTitlePicture();
				}
				updateUI();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds all control states from device data; it must run after the panes exist, because
	 * pane views are looked up here.
	 */
	protected void updateUI(){
		try {
			String devInfo=mDevListMan.GetDevInfo(mIdx);
			TextProtocol tp=new TextProtocol();
			tp.Parse(devInfo);
			String status=tp.GetString("status");
			View progress=findViewById(R.id.progress);
			boolean enable;
			// Any status other than online shows the progress view and disables every control in
			// all panes.
			if(status.compareTo("eDeviceStatus_Online")!=0){
				progress.setVisibility(View.VISIBLE);
				enable=false;
				enableCtrl(R.id.hmirror,enable);
				enableCtrl(R.id.vmirror,enable);
				enableCtrl(R.id.htour,enable);
				enableCtrl(R.id.vtour,enable);
				enableCtrl(R.id.ptz_speed,enable);
				enableCtrl(R.id.auto_focus,enable);
				enableCtrl(R.id.zoom_in,enable);
				enableCtrl(R.id.zoom_out,enable);
				enableCtrl(R.id.snap,enable);
				enableCtrl(R.id.record,enable);
				enableCtrl(R.id.audio,enable);
				enableCtrl(R.id.microphone,enable);
				enableCtrl(R.id.led,enable);
				enableCtrl(R.id.video_stream,enable);
				enableCtrl(R.id.video_effect,enable);
				enableCtrl(R.id.light_mode,enable);
				enableCtrl(R.id.color,enable);
				enableCtrl(R.id.brightness,enable);
				enableCtrl(R.id.contrast,enable);
				enableCtrl(R.id.hue,enable);
				enableCtrl(R.id.saturation,enable);
			}else{
				progress.setVisibility(View.INVISIBLE);
				// Permissions come from the connection: "videocfg" gates mirror and image
				// settings, and "ptz" gates tours, speed, focus and zoom.
				enable=mDevConnect.IsAuthAction("videocfg");
				enableCtrl(R.id.hmirror,enable);
				enableCtrl(R.id.vmirror,enable);
				if(isLive()){
					enableCtrl(R.id.led,enable);
					enableCtrl(R.id.video_stream,enable);
					enableCtrl(R.id.video_effect,enable);
					enableCtrl(R.id.light_mode,enable);
					enableCtrl(R.id.color,enable);
					enableCtrl(R.id.brightness,enable);
					enableCtrl(R.id.contrast,enable);
					enableCtrl(R.id.hue,enable);
					enableCtrl(R.id.saturation,enable);
				}
				enable=mDevConnect.IsAuthAction("ptz");
				enableCtrl(R.id.htour,enable);
				enableCtrl(R.id.vtour,enable);
				enableCtrl(R.id.ptz_speed,enable);
				enable=mDevConnect.IsAuthAction("ptz");
				// Focus and zoom also need the matching hardware capability, e.g. zoom stays
				// disabled without eDevCaps_HardwareZoom even with PTZ rights.
				enableCtrl(R.id.auto_focus,enable&&mDevConnect.isSupport(DevConnect.eDevCaps_HardwareAutoFocus));
				enableCtrl(R.id.zoom_in,enable&&mDevConnect.isSupport(DevConnect.eDevCaps_HardwareZoom));
				enableCtrl(R.id.zoom_out,enable&&mDevConnect.isSupport(DevConnect.eDevCaps_HardwareZoom));
				// Snapshot and audio are enabled whenever the device is online, with no permission
				// check.
				enable=true;
				enableCtrl(R.id.snap,enable);
				enableCtrl(R.id.audio,enable);
				if(isLive()){
					enableCtrl(R.id.record,enable);
					enableCtrl(R.id.microphone,enable);
					boolean value;
					value=mDevConnect.IsHMirror();
					checkCtrl(R.id.hmirror,value);
					value=mDevConnect.IsVMirror();
					checkCtrl(R.id.vmirror,value);
				}
				// The audio button is highlighted exactly while the playback thread exists.
				boolean check=mAudioThread!=null;
				checkCtrl(R.id.audio,check);
				if(isLive()){
					check=mTalk;
					checkCtrl(R.id.microphone,check);
					
					{
						//led
						{
							ImageButton btn=(ImageButton) mBottomPane.getContentView().findViewById(R.id.led);
							boolean on=mDevConnect.IsLedOn();
							btn.setImageResource(on?R.drawable.led_on:R.drawable.led_off);
						}
						
						String szVideo=mDevConnect.GetUIVideoSize();
						TextProtocol videoTp=new TextProtocol();
						videoTp.Parse(szVideo);
						int w=videoTp.GetInt("width");
						int h=videoTp.GetInt("height");
						// Shows a resolution name such as "720P" for 1280x720, or "-" for sizes
						// not in the table.
						String desc=getVideoSizeDesc(w,h);
						Button streamBtn=(Button)mBottomPane.getContentView().findViewById(R.id.video_stream);
						streamBtn.setText(desc);
						
						int freq=mDevConnect.GetLightMode();
						int resId=R.string.OUTDOOR;
						if(freq==50){
							resId=R.string.HZ50;
						}else if(freq==60){
							resId=R.string.HZ60;
						}
						Button lightBtn=(Button)mBottomPane.getContentView().findViewById(R.id.light_mode);
						lightBtn.setText(resId);
					}
					//color
					{
						String param=mDevConnect.GetVideoColor();
						TextProtocol colorTp=new TextProtocol();
						colorTp.Parse(param);
						int brightness=colorTp.GetInt("brightness");
						int contrast=colorTp.GetInt("contrast");
						int hue=colorTp.GetInt("hue");
						int saturation=colorTp.GetInt("saturation");
						View v=mColorPane.getContentView();
						String title;
						int value;
						{//brightness
							 value=brightness;
							 title=String.format("%s(%d)",getString(R.string.brightness),value);
							 TextView brightnessText=(TextView)v.findViewById(R.id.text_brightness);
							 brightnessText.setText(title);
							 SeekBar brightnessBar=(SeekBar)v.findViewById(R.id.brightness);
							 // Sliders are set to 0..255 before their progress is set, so a value
							 // such as 200 is not cut to the default maximum.
							 brightnessBar.setMax(0xff);
							 brightnessBar.setProgress(value);
						}
						{//contrast
							 value=contrast;
							 title=String.format("%s(%d)",getString(R.string.contrast),value);
							 TextView contrastText=(TextView)v.findViewById(R.id.text_contrast);
							 contrastText.setText(title);
							 SeekBar contrastBar=(SeekBar)v.findViewById(R.id.contrast);
							 contrastBar.setMax(0xff);
							 contrastBar.setProgress(value);
						}
						
						{//hue
							 value=hue;
							 title=String.format("%s(%d)",getString(R.string.hue),value);
							 TextView hueText=(TextView)v.findViewById(R.id.text_hue);
							 hueText.setText(title);
							 SeekBar hueBar=(SeekBar)v.findViewById(R.id.hue);
							 hueBar.setMax(0xff);
							 hueBar.setProgress(value);
						}
						
						{//saturation
							 value=saturation;
							 title=String.format("%s(%d)",getString(R.string.saturation),value);
							 TextView saturationText=(TextView)v.findViewById(R.id.text_saturation);
							 saturationText.setText(title);
							 SeekBar saturationBar=(SeekBar)v.findViewById(R.id.saturation);
							 saturationBar.setMax(0xff);
							 saturationBar.setProgress(value);
						}
								
					}
					
					int simplexTalkVisible=View.INVISIBLE;
					// The old state is kept to catch transitions: Requesting to Speaking starts
					// capture, and Requesting to anything else reports a refused request.
					eTalkStatus statusSave=m_eTalkStatus;
					String talkStatus=mDevConnect.GetTalkStatus();
					Log.w(TAG,"talk status="+talkStatus);
					if(talkStatus.compareTo("eSpeakStatus_Requesting")==0){
						
					}else if(talkStatus.compareTo("eSpeakStatus_Speaking")==0){
						 simplexTalkVisible=View.VISIBLE;
						 m_eTalkStatus=eTalkStatus.Speaking;
						 // On the grant, microphone capture starts and device audio is turned on
						 // if it was off, remembered so OnMicrophone can mute it again.
						 if(statusSave==eTalkStatus.Requesting){
							 //从客户申请转向真正的speak
							ToastHelper.showMessage(this, R.string.start_talk, Toast.LENGTH_LONG);
							MainActivity.gMainActivity.requestStartAudioCapture();
							if(!mDevConnect.IsAudioEnabled()){
								mAutoMuteAfterTalk=true;
								OnAudio();
							}
						 }
					}else{
						m_eTalkStatus=eTalkStatus.None;
						if(statusSave==eTalkStatus.Requesting){
							ToastHelper.showMessage(this, R.string.request_talk_fail, Toast.LENGTH_LONG);
						 }
					}
					 View v=findViewById(R.id.imageBtnSpeaking);
					 // Visibility changes only when needed, so repeated updates leave the button
					 // alone.
					 if(v.getVisibility()!=simplexTalkVisible){
						 v.setVisibility(simplexTalkVisible);
					 }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Searches the top, bottom and color panes in that order and enables the first view found with
	 * the id; an id in no pane changes nothing.
	 */
	protected void enableCtrl(int resId,boolean enabled){
		try {
			if(mTopPane!=null){
				View pane=mTopPane.getContentView();
				if(pane!=null){
					View v=pane.findViewById(resId);
					if(v!=null){
						v.setEnabled(enabled);
						return;
					}
				}
			}
			{
				View pane=mBottomPane.getContentView();
				if(pane!=null){
					View v=pane.findViewById(resId);
					if(v!=null){
						v.setEnabled(enabled);
						return;
					}
				}
			}
			if(mColorPane!=null){
				View pane=mColorPane.getContentView();
				if(pane!=null){
					View v=pane.findViewById(resId);
					if(v!=null){
						v.setEnabled(enabled);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Marks a toggle button by setting or clearing its highlight background; it searches the top
	 * and bottom panes only, and does nothing once the panes are gone.
	 */
	protected void checkCtrl(int resId,boolean check){
		if(mBottomPane==null)return;
		try {
			View v=null;
			if(v==null&&mTopPane!=null){
				v=mTopPane.getContentView();
				v=v.findViewById(resId);
			}
			if(v==null){
				v=mBottomPane.getContentView();
				v=v.findViewById(resId);
			}
			if(v==null){
				Log.w(TAG,"no find control id="+resId);
				return;
			}
			v.setBackgroundResource(check?R.drawable.image_bk:0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Maps exact width and height pairs to names, e.g. 640x480 gives "VGA"; any other pair,
	 * including 0x0, gives "-".
	 */
	String getVideoSizeDesc(int w,int h){
		String desc="-";
		if(w==1920&&h==1080){
			desc="1080P";
		}else if(w==1280&&h==960){
			desc="960P";
		}else if(w==1280&&h==720){
			desc="720P";
		}else if(w==640&&h==480){
			desc="VGA";
		}else if(w==320&&h==240){
			desc="QVGA";
		}else if(w==160&&h==120){
			desc="QQVGA";
		}
		return desc;
	}
	/**
	 * Returns 0 on success and -1 on any failure. A .bmp that cannot be decoded writes no .jpg.
	 * JPEG quality is 80.
	 */
	protected static int convertBmp2JpgFile(String bmpFilePath,String jpgFilePath){
    	int ret=0;
    	String pathName=bmpFilePath;
    	Bitmap bmp = BitmapFactory.decodeFile(pathName);
    	if(bmp==null)return -1;
    	pathName=jpgFilePath;
    	File file=new File(pathName);
    	try{
    		FileOutputStream fos=new FileOutputStream(file);  
        	bmp.compress(CompressFormat.JPEG, 80, fos);  
        	fos.close();  
        	ret=0;
    	}catch (Exception e) {
    		Log.w(TAG,"fail to save file");
			e.printStackTrace();
			ret=-1;
		}
    	
		return ret;
    }
	
	String getTitlePicturePath(){
		String titlePath=String.format("%s/P2PMaster/title.bmp",MainActivity.getRootPath());
		return titlePath;
	}
	/**
	 * Converts a finished snapshot to JPEG and either stores it as the title picture or tells the
	 * user the result.
	 */
	protected void onSnapAck(int error,String filepath) {
		try {
			// The title picture is recognised by exact path match with getTitlePicturePath.
			boolean titlePicture=filepath.compareTo(getTitlePicturePath())==0;
			String jpgFilePath=filepath.replace(".bmp", ".jpg");
			String snapBaseDir=String.format("%s/P2PMaster",MainActivity.getRootPath());
			// Both the .bmp path from the message and the derived .jpg path must resolve under the
			// P2PMaster folder, or the ack is ignored with no file touched.
			if(!isInsideDir(filepath,snapBaseDir)||!isInsideDir(jpgFilePath,snapBaseDir)){
				Log.w(TAG,"ignore snap ack for path outside snap folder");
				return;
			}
			if(error==0){
				int ret=convertBmp2JpgFile(filepath,jpgFilePath);
				if(ret!=0){
					error=-1;
				}
				// After a reported success the .bmp is deleted even if conversion failed, leaving
				// only the .jpg when there is one.
				File delFile=new File(filepath);
	            if(delFile.exists()) { 
	            	delFile.delete();
	            }
			}
			// Title snapshots give no toast; they are only stored when successful.
			if(titlePicture){
				if(error==0){
					onSnapTitlePictureAck(jpgFilePath);
				}
			}else{
				String text;
				if(error==0){
					text=String.format("%s %s", getString(R.string.snap_success),jpgFilePath);
				}else{
					text=getString(R.string.snap_fail);
				}
				if(text!=null&&text.length()>0){
					ToastHelper.showMessage(this, text, Toast.LENGTH_SHORT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the added separator means
	 * "P2PMasterX" or the folder itself never counts as inside; an I/O error gives false.
	 */
	private static boolean isInsideDir(String path,String baseDir){
		try {
			String base=new File(baseDir).getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			return target.startsWith(base+File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	//audio
	public int Process(){
		if(mAudioThread!=null){
			byte[]data=mDevConnect.GetAudio();
			if(data!=null){
				mAudioThread.addAudio(data);
			}
		}
		return 0;
	}
	/**
	 * Plays queued PCM blocks in arrival order on its own thread, so callers of addAudio never
	 * wait on audio output.
	 */
	private class AudioThread extends Thread {
		  private AudioTrack mAudioTrack = null;
		    private boolean mExitThread = false;
		    
		    public AudioThread(){
		    	initAudioTrack();
		    	mExitThread = false;
		    }
		    /**
		     * Shared between addAudio and run, which both lock the thread object.
		     */
		    public List<byte[]> mAudioList=new ArrayList<byte[]>();
			public void addAudio(byte[]pcm){
		    	synchronized (this) {
		    		mAudioList.add(pcm);
				}
		    }
		    int initAudioTrack(){
		    	if(mAudioTrack==null){
		    		// Output is fixed at 8000 Hz, mono, 16-bit PCM, with the smallest buffer
		    		// AudioTrack allows; if that size is not positive no track is created.
		    		int sampleRate=8000;
		    		int format=AudioFormat.ENCODING_PCM_16BIT;
		    		int minBufSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_CONFIGURATION_MONO,format);
		    		if(minBufSize>0){
			    		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
			    				AudioFormat.CHANNEL_CONFIGURATION_MONO, format , minBufSize,
			    				AudioTrack.MODE_STREAM );
			    		mAudioTrack.play();    	
		    		}
		    	}
		    	return 0;
		    }
		    /**
		     * Waits for run to return before stopping and releasing the track, so write is never
		     * called on a released track.
		     */
		    public void stopThread(){
		    	mExitThread = true;
		    	Log.d(TAG, "wait audio thread to exit#begin");
				while(isAlive()){
					try {
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
				if(mAudioTrack!=null){
					mAudioTrack.stop();
					mAudioTrack.release();
					mAudioTrack=null;
				}
				Log.d(TAG, "wait audio thread to exit#end");
			}
			@Override
			public void run() {
				// Takes the oldest block under the lock and writes it outside the lock; with
				// nothing queued it sleeps 1 ms and checks again.
				while(!mExitThread){
					byte[]pcm=null;
					synchronized (this) {
						if(mAudioList.isEmpty()==false){
							pcm=mAudioList.remove(0);
						}
					}
					if(pcm==null){
						try {
							 Thread.sleep(1);
						} catch (Exception e) {
						}
						continue;
					}
					int len=pcm.length;
					mAudioTrack.write(pcm, 0, len);
				}
			}	
	}
	AudioThread mAudioThread;
	/**
	 * Does nothing without external storage; otherwise asks for a snapshot to the fixed title
	 * path.
	 */
	void snapAsTitlePicture(){
		if(!canSnap())return;
		try {
			String filepath=getTitlePicturePath();
			String param=String.format("filepath=%s\r\n",filepath);
			mDevConnect.Snap(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Moves the converted title image into the device's home folder as title.jpg, creating the
	 * folder when needed, then reloads the device list.
	 */
	void onSnapTitlePictureAck(String jpgFilePath){
		try {
			String devInfo=mDevListMan.GetDevInfo(mIdx);
			TextProtocol tp=new TextProtocol();
			tp.Parse(devInfo);
			String addr=tp.GetString("addr");
	   		String port=tp.GetString("port");
	   		String titlePath=DevListMan.getDeviceHomeDirectory(addr,port);
	   		File newpath=new File(titlePath); 
	   		if(!newpath.exists()){
	   			newpath.mkdirs();
	   		}
   			File oldFile=new File(jpgFilePath);
   			File fnew=new File(titlePath+"/title.jpg"); 
   			oldFile.renameTo(fnew);
   			MainActivity.gMainActivity.ReloadDevList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends recording and talking while the connection is still open, then pauses the device, shuts
	 * down the connection, stops playback and closes the panes.
	 */
	void preClose(){
		try {	
			StopRecord();
			if(mTalk){
				OnMicrophone();
			}
			gLiveVideoActivity=null;
			if(mDevListMan!=null){
				mDevListMan.Pause(mIdx);
				mDevListMan=null;
			}
			if(mDevConnect!=null){
				mDevConnect.SetLiveMode();
				mDevConnect.Pause();
				// Clearing the callback before finality means no onMsg or onVideoFrame reaches
				// this activity afterwards.
				mDevConnect.SetCB(null);
				mDevConnect.finality();
				mDevConnect=null;
			}
			stopAudioThread();
			if(mTopPane!=null){
				mTopPane.dismiss();
				mTopPane=null;
			}
			if(mBottomPane!=null){
				mBottomPane.dismiss();
				mBottomPane=null;
			}
			if(mColorPane!=null){
				mColorPane.dismiss();
				mColorPane=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	boolean canSnap(){
		return MainActivity.isSDInserted();
	}
	
	protected boolean canRecord(){
		return MainActivity.isSDInserted();
	}
	
	/**
	 * Sends all four color values together, and only when a drag ends, not while it moves.
	 */
	protected SeekBar.OnSeekBarChangeListener mColorSeekBarHandler=new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar the_seekBar) {
			try {
				View v=mColorPane.getContentView();
				int brightness;
				int contrast;
				int hue;
				int saturation;
				{
					 brightness=((SeekBar)v.findViewById(R.id.brightness)).getProgress();
					 contrast=((SeekBar)v.findViewById(R.id.contrast)).getProgress();
					 hue=((SeekBar)v.findViewById(R.id.hue)).getProgress();
					 saturation=((SeekBar)v.findViewById(R.id.saturation)).getProgress();
				}
				String param=String.format(
										"brightness=%d\r\n"+
						 				"contrast=%d\r\n"+
										"hue=%d\r\n"+
										"saturation=%d\r\n"
										,brightness
										,contrast
										,hue
										,saturation
										);
				mDevConnect.SetVideoColor(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};
	
	/**
	 * While a drag is in progress updateVodSlider leaves the bar alone; on release the bar
	 * position becomes a seek in seconds.
	 */
	protected SeekBar.OnSeekBarChangeListener mVodSeekBarHandler=new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.w(TAG,"vod onStopTrackingTouch");
			try {
				if(m_vodSliderTracking){
					m_vodSliderTracking=false;
					String vodInfo=mDevConnect.GetVodProgressInfo();
					TextProtocol tp=new TextProtocol();
					tp.Parse(vodInfo);
					int totalDuration=tp.GetInt("totalDuration");
					// E.g. progress 2500 of 10000 with totalDuration 1800000 gives 0.25 * 1800000
					// / 90000 = 5 seconds.
					double percent=(double)mVodSeekBar.getProgress()/mVodSeekBar.getMax();
					double second=totalDuration*percent/90000.0;
					Log.w(TAG, "seek to second="+second);
					mDevConnect.Seek(second);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.w(TAG,"vod onStartTrackingTouch");
			m_vodSliderTracking=true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};
	/**
	 * Reads current and total durations, moves the bar unless the user is dragging, and updates
	 * the time text; a total of 0 leaves the bar at 0.
	 */
	void updateVodSlider(){
		try {
			String vodInfo=mDevConnect.GetVodProgressInfo();
			TextProtocol tp=new TextProtocol();
			tp.Parse(vodInfo);
			int curDuration=tp.GetInt("curDuration");
			int totalDuration=tp.GetInt("totalDuration");
			if(!m_vodSliderTracking&&mVodSeekBar!=null){
				double percent=0;
				if(totalDuration!=0){
					percent=(double)curDuration/totalDuration;
				}
				// E.g. curDuration 450000 of 900000 gives 0.5, so progress 5000; the label shows 5
				// of 10 seconds.
				mVodSeekBar.setProgress((int)(percent*SEEK_BAR_MAX_VALUE));
			}
			int curSecond=curDuration/90000;
			int totalSecond=totalDuration/90000;
			updateVodTimeLabel(curSecond,totalSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses hours only when the total is at least an hour, e.g. 3725 of 7200 gives
	 * "01:02:05/02:00:00", and 65 of 600 gives "01:05/10:00".
	 */
	String Second2Str(int seconds,int totalSeconds){
		String text;
		int nHour=seconds/3600;
		int nMin=(seconds%3600)/60;
		int nSecond=seconds%60;
		int nHourTotal=totalSeconds/3600;
		int nMinTotal=(totalSeconds%3600)/60;
		int nSecondTotal=totalSeconds%60;
		if(totalSeconds>=3600){
			text=String.format("%02d:%02d:%02d/%02d:%02d:%02d",
					nHour,nMin,nSecond,
					nHourTotal,nMinTotal,nSecondTotal
					);
		}else{
			text=String.format("%02d:%02d/%02d:%02d",
					nMin,nSecond,
					nMinTotal,nSecondTotal
					);
		}
		return text;
	}
	void updateVodTimeLabel(int curSecond,int totalSecond){
		String szTime=Second2Str(curSecond,totalSecond);
		TextView view=(TextView)mBottomPane.getContentView().findViewById(R.id.textProgress);
		view.setText(szTime);
	}
	protected long mLastDecodeJpeg=0;
	/**
	 * Decodes the frame bytes with BitmapFactory into the image view, at most once per 40 ms
	 * (about 25 frames a second); the format argument is not used.
	 */
	@Override
	public void onVideoFrame(byte[] data, int format) {
		if(mImageViewerJpg!=null){
			boolean needDecode=false;
			if(mLastDecodeJpeg==0){
				needDecode=true;
			}else if (System.currentTimeMillis()>=mLastDecodeJpeg+40){
				needDecode=true;
			}
			if(needDecode){
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				mImageViewerJpg.setImageBitmap(bm);
				if(mImageViewerJpg.getVisibility()!=View.VISIBLE){
					mImageViewerJpg.setVisibility(View.VISIBLE);
				}
				mLastDecodeJpeg=System.currentTimeMillis();
			}
		}
	}
	
	//record
		String mRecordFileTmp=null;
		/**
		 * Recording writes to a ".tmp" file named from the final .avi path; StopRecord renames it,
		 * so only finished recordings get the .avi name.
		 */
		String mRecordFile=null;
		/**
		 * Does nothing if already recording; the record button highlight follows the connection's
		 * recording flag right after starting.
		 */
		protected void StartRecord(){
			if(!canRecord()){
				ToastHelper.showMessage(this, R.string.need_insert_sd, Toast.LENGTH_LONG);
				return;
			}
			if(!mDevConnect.IsRecording()){
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
				String tm=sdf.format(new Date());
				String filepath=String.format("%s/P2PMaster/record/%s.avi", MainActivity.getRootPath(),tm);
				ToastHelper.showMessage(this, R.string.start_record, Toast.LENGTH_SHORT);
				mRecordFile=filepath;
				mRecordFileTmp=mRecordFile+".tmp";
				mDevConnect.StartRecord(mRecordFileTmp);
				checkCtrl(R.id.record,mDevConnect.IsRecording());
			}
		}
		/**
		 * Safe to call with no connection or no recording, which lets preClose call it without
		 * checks.
		 */
		protected void StopRecord(){
			if(mDevConnect!=null){
				if(mDevConnect.IsRecording()){
					mDevConnect.StopRecord();
	                File tmpFile = new File(mRecordFileTmp);
	                File finalFile=new File(mRecordFile);
	                boolean success=tmpFile.renameTo(finalFile);
	                Log.w(TAG,"rename record file,success="+success);
					ToastHelper.showMessage(this, R.string.stop_record, Toast.LENGTH_SHORT);
					checkCtrl(R.id.record,false);
				}
			}
		}
	void OnAutoFocus(){
		mDevConnect.AutoFocus();
	}
	void OnZoomIn(){
		mDevConnect.ZoomIn();
	}
	void OnZoomOut(){
		mDevConnect.ZoomOut();
	}
	@Override
	protected void onPause() {
		Log.w(TAG,"LiveVideoActivity onPause");
		super.onPause();
	}
	
	/**
	 * Splits key=value lines on CRLF and returns the value for the key, e.g. "event=EVT_Ringing"
	 * gives "EVT_Ringing"; only the text between the first and second '=' is returned, and no
	 * match gives null.
	 */
	public static String getValue(String str,String eventname){
		try {
			System.out.println("str"+str+"event="+eventname);
			String []arr=str.split("\r\n");
			for(String tmp: arr){
				String []arr2=tmp.split("=");
				if(eventname.equals(arr2[0].trim())||eventname==arr2[0].trim()){
					return arr2[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A ringing event closes the live view; any other event only gets logged.
	 */
	private void OnCameraEvent(String param){
		Log.w(TAG, "###apk::OnCameraEvent:"+param);
		String event=getValue(param,"event");
		System.out.println("event"+event);
		if("EVT_Ringing".equals(event)){
			Log.w(TAG,"detect EVT_Ringing,auto exit live video for make cpu usage low");
			this.finish();
		}
	}
	/**
	 * Reads the "param" extra of each received broadcast and passes it to OnCameraEvent.
	 */
	public  class MyBroadcastReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	String param=intent.getExtras().getString("param");  
        	OnCameraEvent(param);
        }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
