/*
 * Shows a settings screen with two checkboxes, one for push and one for the alarm sound, and keeps
 * them in step with MainActivity. onCreate first writes MainActivity's current push and
 * alarm-sound flags into the default shared preferences, then builds the screen and registers this
 * activity as a change listener. A change to the push key starts or stops push through
 * MainActivity, re-initialises the alias and rewrites the category title. The checkbox keys must
 * match the keys written in onCreate and tested in the listener.
 */
package com.quabebex.p2pmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class PushConfigActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	String TAG="PushConfig";
	PreferenceCategory mCat=null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	  // Seeding the default preferences before building the screen means the checkboxes, which
	  // persist under the same keys, open showing the live MainActivity state rather than a stale
	  // stored value.
	  SharedPreferences cfg=PreferenceManager.getDefaultSharedPreferences(this);
	  {
				  SharedPreferences.Editor	 cfgEditor=cfg.edit(); 
			     cfgEditor.putBoolean("enablePush",MainActivity.getInstance().isPushEnabled());
			     cfgEditor.putBoolean("enableAlarmSound",MainActivity.getInstance().isAlarmSoundEnabled()); 
			     
			     cfgEditor.apply();
			   
	  
	  }
	
	  
        // The listener is registered only after the seeding apply(), so those writes do not call
        // onSharedPreferenceChanged and do not start or stop push.
        setPreferenceScreen(createPreferenceHierarchy());  
        this.getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Builds the category title as the ALIAS text plus ":" and then the alias when it is
	 * non-empty, so it reads "Alias:" or "Alias:cam1". It does nothing until
	 * createPreferenceHierarchy has set mCat.
	 */
	void   refreshTitle(){
		if(mCat!=null){
			  
			  String str=getResources().getText(R.string.ALIAS).toString();
			  str=str+":";
			  
			  String alias= MainActivity.getInstance().getPushAlias();
			  if(!alias.isEmpty()){
				    str=str+alias;
			  }
			  mCat.setTitle(str);
		}
	
	}
	
	     

		/**
		 * Builds a root screen with one category that holds both checkboxes. The category title
		 * comes from refreshTitle, and each checkbox reads and writes its key in the preferences
		 * seeded by onCreate.
		 */
		private PreferenceScreen createPreferenceHierarchy() {
		       PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);  
		        
	      PreferenceCategory cat=new PreferenceCategory(this);
	      // mCat has to be set before refreshTitle runs, because refreshTitle returns without
	      // effect while mCat is null.
	      mCat=cat;
	      {
	    	   
	    	   refreshTitle();
	    	   
	      }
	      root.addPreference(cat);
	     
	      {
	    	  CheckBoxPreference  cb=new  CheckBoxPreference(this);
	    	  cb.setTitle(R.string.ENABLE_PUSH);
	    	  cb.setKey("enablePush");
	          		          	  
	          cat.addPreference(cb);
	      }
	      
	      {
	    	  CheckBoxPreference  cb=new  CheckBoxPreference(this);
	    	  cb.setTitle(R.string.ENABLE_ALARM_SOUND);
	    	  cb.setKey("enableAlarmSound");
	          		          	  
	          cat.addPreference(cb);
	      }

	         
		
		
		return root;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			 
			 Log.w(TAG,"onSharedPreferenceChanged,key="+key);
			 
			  // Only a push toggle stops or resumes push and re-initialises the alias and the
			  // title. An alarm-sound change is only logged.
			  if(key.equals("enablePush")){
				  // The default true is used only if the key is absent, and onCreate always writes
				  // it first.
				  if(sharedPreferences.getBoolean(key, true)){
					  MainActivity.getInstance().startPush();
				  }else{
					  MainActivity.getInstance().stopPush();
				  }
				  // The alias is read again after push starts or stops, so the title shows the
				  // value that results.
				  MainActivity.getInstance().initAlias();
				  refreshTitle();
			  }
		}

	
}
