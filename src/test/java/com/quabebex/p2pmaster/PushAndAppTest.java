/*
 * Covers push settings, starting the app from a push alarm, Back handling and the crash handler,
 * each time starting MainActivity through AppDriver and reading the activities it starts. A push
 * alarm is an Intent whose JSON extra names a camera MAC, which is matched against the fifth field
 * of the device string in CAM1_WITH_MAC. Preferences are written with commit before startMain, so
 * the app reads them on start.
 */
package com.quabebex.p2pmaster;

import static com.quabebex.p2pmaster.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Push settings, opening from a push alarm, leaving with Back, and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAppTest {
	/**
	 * Appends a MAC field for push alarms to match: ending in 44:01 it matches this device, ending
	 * in 44:99 it matches none.
	 */
	static final String CAM1_WITH_MAC = AppDriver.CAM1 + ",00:11:22:33:44:01";
	AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.finish();
	}

	static Intent pushAlarm(String mac) {
		return new Intent().putExtra("cn.jpush.android.EXTRA", "{\"mac\":\"" + mac + "\"}");
	}

	static void setting(String key, boolean value) {
		// commit writes synchronously, so the value is in place when the next startMain reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	PushConfigActivity openPushConfig() {
		shadowOf(app.main).clickMenuItem(R.id.push_config);
		return app.startNext(app.main, PushConfigActivity.class);
	}

	@Test
	public void pushSettingsShowTheAliasAndPushOffEmptiesIt() throws Exception {
		app.startMain(AppDriver.CAM1, AppDriver.NO_CAMERA);
		// The expected alias is built from JPushInterface's registration id.
		String alias = "Alias:Android_" + JPushInterface.getRegistrationID(null);
		PushConfigActivity config = openPushConfig();
		assertEquals(alias, config.mCat.getTitle().toString());
		CheckBoxPreference push = (CheckBoxPreference) config.findPreference("enablePush");
		assertTrue(push.isChecked());
		assertTrue(((CheckBoxPreference) config.findPreference("enableAlarmSound")).isChecked());
		// Turning push off empties the alias after "Alias:" and stops push; turning it back on
		// restores both.
		push.setChecked(false);
		assertEquals("Alias:", config.mCat.getTitle().toString());
		assertTrue(JPushInterface.isPushStopped(null));
		push.setChecked(true);
		assertEquals(alias, config.mCat.getTitle().toString());
		assertFalse(JPushInterface.isPushStopped(null));
		app.close(config);

		ListView list = app.list();
		// After the second device is deleted, the alias gains a "_1" suffix.
		row(list, 1).findViewById(R.id.btnDelete).performClick();
		AppDriver.pump(50);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.pump(50);
		assertEquals(alias + "_1", openPushConfig().mCat.getTitle().toString());
	}

	@Test
	public void aPushAlarmOpensTheCamerasLiveViewWithTheAlarmSound() throws Exception {
		// An alarm for CAM1's MAC opens that camera's live view at list index 0.
		app.startMain(pushAlarm("00:11:22:33:44:01"), CAM1_WITH_MAC);
		LiveVideoActivity live = app.startNext(app.main, LiveVideoActivity.class);
		assertEquals(0, live.GetIdx());
		// the 600 ms sound may already have ended on a slow machine
		State state = shadowOf(app.main.mMediaPlayer).getState();
		assertTrue(state == State.STARTED || state == State.PLAYBACK_COMPLETED);
	}

	@Test
	public void aPushAlarmWithTheSoundOffIsSilent() throws Exception {
		// With enableAlarmSound false, no MediaPlayer is created.
		setting("enableAlarmSound", false);
		app.startMain(pushAlarm("00:11:22:33:44:01"), CAM1_WITH_MAC);
		app.startNext(app.main, LiveVideoActivity.class);
		assertNull(app.main.mMediaPlayer);
	}

	@Test
	public void aPushAlarmOfAnUnknownCameraOrWithPushOffStaysOnTheList() throws Exception {
		// An unknown MAC starts no activity. With push off, even a known MAC starts nothing and
		// plays no sound.
		app.startMain(pushAlarm("00:11:22:33:44:99"), CAM1_WITH_MAC);
		assertNull(shadowOf(app.main).getNextStartedActivity());
		app.finish();
		app = new AppDriver();
		setting("enablePush", false);
		app.startMain(pushAlarm("00:11:22:33:44:01"), CAM1_WITH_MAC);
		assertNull(shadowOf(app.main).getNextStartedActivity());
		assertNull(app.main.mMediaPlayer);
	}

	void back() {
		try {
			// Only a key down is sent. The catch lets the test go on to check exitStatus after the
			// app ends the process.
			app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException e) {
			// the app asked to end the process
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
		app.startMain(AppDriver.CAM1);
		// The first Back only toasts. After 2500 ms, past the two-second window, a second Back
		// toasts again instead of leaving.
		back();
		assertEquals(app.main.getString(R.string.click_again_exit_app), ShadowToast.getTextOfLatestToast());
		AppDriver.pump(2500);
		back();
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(AppDriver.exitStatus);
		assertNull(shadowOf(app.main).getNextStartedActivity());
		// A third Back inside the new window starts the home screen and exits with status 0.
		back();
		assertTrue(shadowOf(app.main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Integer.valueOf(0), AppDriver.exitStatus);
	}

	@Test
	public void anUncaughtExceptionToastsAndEndsTheProcess() throws Exception {
		app.startMain(AppDriver.CAM1);
		// An exception thrown on a plain thread must reach the app's uncaught exception handler,
		// which exits with status 0, kills the process and toasts CRASH_NOTIFY. The join waits up
		// to 5 s for this to happen.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		thread.start();
		thread.join(5000);
		assertEquals(Integer.valueOf(0), AppDriver.exitStatus);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(app.main.getString(R.string.CRASH_NOTIFY), ShadowToast.getTextOfLatestToast());
	}
}
