/*
 * Java side of a native device-list manager that loads, edits, saves and plays devices through
 * native methods. Its static helpers build each device's storage folder under the app root. A
 * nonzero mThisPtr is what isValid reports as a usable instance. List changes come back through
 * ICallBack as a single string.
 */
package com.quabebex.p2pmaster;

public class DevListMan {
	static{
		// All four native libraries load when the class is first used, before any native method
		// can be called, and in this order.
		System.loadLibrary("IOTCAPIs");
		System.loadLibrary("RDTAPIs");
		System.loadLibrary("netmgr");
		System.loadLibrary("master");
	}
	
	/**
	 * The Java code here only reads this value, in isValid.
	 */
	private int mThisPtr;

	/**
	 * A TUTK UID is used as the folder name on its own; any other address gets its port appended.
	 * For example, address host and port 80 give root + "/P2PMaster/ipcam/host(80)".
	 */
	public static String getDeviceHomeDirectory(String addr, String port){
		String rootFolder = MainActivity.getRootPath()+"/P2PMaster";
		String devFolder;
		if (DevConnect.IsTutkUID(addr)){
			devFolder = addr;
		}
		else{
			devFolder = String.format("%s(%s)", addr, port);
		}

		String filepath = String.format("%s/ipcam/%s", rootFolder, devFolder);
		return filepath;
	}
	public static String getDeviceTitlePath(String addr, String port){
		String filepath =getDeviceHomeDirectory(addr, port) + "/title.jpg";
		return filepath;
	}

	public boolean isValid(){
		return mThisPtr != 0;
	}
	public native int setPushAlias(String alias);  
	public native int setParam(String section, String key, String value);
	
	public native int initialize(ICallBack callBack);	
	public native void finality();	
	
	public native int Start();
	public native int Stop();
	public native int Process();
	
	public native int Load(String filename);
	public native int GetDevCount();
	public native String GetDevInfo(int idx);	
	public native int MoveUp(int idx);
	public native int MoveDown(int idx);
	public native int MoveDev(int from, int to);	
	public native int AddDev(String param);	
	public native int EditDev(int idx, String param);
	public native int DeleteDev(int idx);
	public native int Save();

	public native int Play(int idx, Object view);
	public native int Pause(int idx);
	
	public native int StartAudioCapture();
	public native int StopAudioCapture();
	public native boolean IsAudioCaptureRunning();
	public native int	EnableSimplexTalk(boolean enable);
	public native int OnAudioCapture(byte[] data);
	
	
	/**
	 * Receives the whole device list as one string each time it changes.
	 */
	public interface ICallBack{
		public void onDevListChanged(String devList);
	}

}
