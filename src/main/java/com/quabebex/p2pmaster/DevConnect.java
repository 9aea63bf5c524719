/*
 * Java side of a native device connection: capability flags, a UID format check, the callback
 * interface and the native methods. The static block loads the native libraries before the class
 * is first used. Native code reports events through the ICallBack given to SetCB; DevConnectMsgMan
 * implements it by passing each message to its listeners in the order they were added.
 */
package com.quabebex.p2pmaster;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DevConnect {
	/**
	 * One bit per flag, so several flags can be combined with | and tested with isSupport.
	 */
	public static final int eDevCaps_VideoColor = 0x01;
	public static final int eDevCaps_MultipleLiveStream = 0x02;
	public static final int eDevCaps_IRLed = 0x04;
	public static final int eDevCaps_LightMode = 0x08;
	public static final int eDevCaps_HardwareOsd = 0x10;
	public static final int eDevCaps_SimplexTalk = 0x20;
	public static final int eDevCaps_HardwareAutoFocus = 0x40;
	public static final int eDevCaps_HardwareZoom = 0x80;
	
	
	/**
	 * True only when every bit of cap is set. With caps 0x05, cap 0x04 gives true and cap 0x06
	 * gives false, since 0x05 & 0x06 is 0x04; cap 0 always gives true.
	 */
	boolean isSupport(int cap) {
		return (GetDevCaps() & cap) == cap;
	}
    
	/**
	 * For example, a 20-character ASCII letters-and-digits string passes, while a null, 19- or
	 * 21-character string, or one with '-' or an accented letter, fails.
	 */
	public static boolean IsTutkUID(String uid) {
		boolean bok = true;
		// 必需還有長度為20以及combina為英數字 為合法的UID
		if(uid == null
				|| uid.length() != 20) {
			bok = false;
		} else {
			final int kLen = uid.length();
			for(int i = 0; i < kLen; ++i) {
			    char c = uid.charAt(i); 
			    boolean isCombina = (c >= 'a' && c <= 'z')
			    		|| (c >= 'A' && c <= 'Z')
			    		|| (c >= '0' && c <= '9');
			    if(isCombina == false) {
			    	bok = false;
			    	break;
			    }
			}
		}
		
		return bok;
	}
	
	public class DevConnectMsgMan implements ICallBack {
		
		/**
		 * Listeners are called in the order added; adding the same one twice delivers each message
		 * to it twice.
		 */
		List<ICallBack> mAjaxListenerList = new ArrayList<ICallBack>();
		
		@Override
		public void onMsg(String msg) {
			// An exception from any listener stops delivery of that message to the rest; it is
			// printed, not passed on.
			try { 
				int nc = mAjaxListenerList.size();
				// Only the first line is logged: an ajax message's URL and XML may hold passwords.
				Log.w(TAG, "DevConnectMsgMan" + " nc=" + nc + ",onMsg:" + msg.split("\r\n")[0]);
				for(int i = 0; i < nc; ++i) {
					ICallBack obj = mAjaxListenerList.get(i);
					Log.w(TAG, "###call onMsg for obj " + obj.getClass().toString());
					obj.onMsg(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onVideoFrame(byte[] data, int pts) {
			
		}
		
		/**
		 * Called by each settings page in onCreate, paired with RemoveAjaxListener in onDestroy.
		 */
		public void AddAjaxListener(ICallBack obj) {
			Log.w(TAG, "AddAjaxListener,obj=" + obj.getClass().toString());
			mAjaxListenerList.add(obj);
		}
		
		public void RemoveAjaxListener(ICallBack obj) {
			Log.w(TAG, "RemoveAjaxListener,obj=" + obj.getClass().toString());
			// List.remove removes the first matching entry only; an absent listener leaves the
			// list unchanged.
			mAjaxListenerList.remove(obj);
		}
	};
	
	public DevConnectMsgMan mMsgMan = new DevConnectMsgMan();
	static final String TAG = "DevConnect";

	static {
		// Runs once when the class is loaded, so every native method below can be bound.
		System.loadLibrary("IOTCAPIs");
		System.loadLibrary("RDTAPIs");
		System.loadLibrary("master");
	}
	
	static public interface ICallBack {
		public void onMsg(String msg);
		public void onVideoFrame(byte[] data, int pts);
	}
	
	/**
	 * -1 marks a connection that is not set up; isValid compares against it.
	 */
	private int mThisPtr = -1;
	
	public boolean isValid() {
		return mThisPtr != -1;
	}

	public native int initialize(int idx);
	public native int SetCB(ICallBack cb);
	public native void finality();

	 
    public native int GetDevCaps();
	public native int EnableAudio(boolean v);
	public native boolean IsAudioEnabled();
	
	public native int StartRecord(String path);
	public native int StopRecord();
	public native boolean IsRecording();
	
	public native int RequestStartTalk();
	public native int RequestStopTalk();
	
	public native int SubmitAjax(String text);
	
	public native int SetLed(boolean v, boolean autoMode);
	public native boolean IsLedOn();
	public native boolean IsLedAutoMode();
	
	public native int SetLightMode(int v);
	public native int GetLightMode();
	
	public native int SetMirror(boolean vm, boolean hm);
	public native boolean IsVMirror();
	public native boolean IsHMirror();
	
	public native int GetPtzSpeed();
	public native int SetPtzSpeed(int speed);
	public native int MovePtz(String move);
	
	public native String GetBpsInfo();
	public native int SetBps(String bps);
	
	public native int Snap(String path);
	
	public native boolean IsSimplexTalkClientSpeaking();
	
	public native String GetTalkStatus();
	
	public native int ReConnect();
	public native int Disconnect();
	
	public native String GetLastError();
	
	public native int SetLiveMode();

	public native byte[] GetAudio();

	public native int AutoFocus();
	
	public native int ZoomIn();
	public native int ZoomOut();

	public native int SetVideoColor(String info);
	public native String GetLiveStreamInfo();
	public native String GetCurLiveStream();
	public native int SetStreamUrl(String url);
	
	public native boolean IsAuthAction(String action);

	public native int Pause();
	public native int Play();
	public native int SimplexTalkControl(boolean control);
	public native String GetVideoColor();
	public native String GetVideoSize();
	public native String GetUIVideoSize();
	public native String GetVodProgressInfo();
	public native int Seek(double dv);
}
