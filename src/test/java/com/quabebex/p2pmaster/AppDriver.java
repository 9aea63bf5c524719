/*
 * Runs the app's activities under Robolectric for tests. The constructor resets the shared exit
 * status and pump clock and installs fake storage, media and microphone sources. writeDevList
 * prepares the device list file, and startMain starts MainActivity and waits until the devices
 * settle. start, startNext and close keep a list of activity controllers, which finish ends in
 * reverse order. pump and until drive the main looper in real time, so work on other threads and
 * queued UI messages interleave as they would on a phone.
 */
package com.quabebex.p2pmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the app as a phone would under Robolectric: external storage, the UI loop in real time,
 * and the activities that the app starts. The simulated cameras are those of stubs/cameras.
 */
class AppDriver {
	/**
	 * Device entries in writeDevList's "addr,port,user,password" form; each _WRONG entry keeps the
	 * address, port and user of its camera but has another password.
	 */
	static final String CAM1 = "127.0.0.1,8081,admin,1234";
	static final String CAM1_WRONG = "127.0.0.1,8081,admin,bad";
	static final String CAM2 = "127.0.0.1,8082,guest,guest";
	static final String CAM2_WRONG = "127.0.0.1,8082,guest,wrong";
	/**
	 * ConfigPagesTest lists this as its third device, whose pages stay empty.
	 */
	static final String NO_CAMERA = "127.0.0.1,9999,admin,1234";

	/** The status code of the last System.exit the app asked for, or null. */
	static volatile Integer exitStatus;

	static {
		// The app ends its process with System.exit; here that only records the status.
		System.setSecurityManager(new SecurityManager() {
			// Allowing every permission means the manager blocks nothing but the exits handled
			// below.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The stack is searched for a caller in MainActivity or in com.tool classes; an
				// exit from anywhere else goes ahead.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith(MainActivity.class.getName()) || e.getClassName().startsWith("com.tool.")) {
						exitStatus = status;
						// The exception stops System.exit and unwinds the app's calling code
						// instead.
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}

	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	MainActivity main;

	AppDriver() {
		// Cleared so a status left by an earlier test isn't read as this one's.
		exitStatus = null;
		// Reset so the first pump advances the looper only by time since now, not since an earlier
		// test.
		sLastPump = System.nanoTime();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 600 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		// Microphone: 40 ms of a tone a read, as a real recorder would block for.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The sleep makes each read take about as long as its samples would last.
				sleep(40);
				// Only odd bytes, the high bytes of little-endian 16-bit samples, are written, and
				// i moves in steps of two, so eight samples get 20 and the next eight get -20, a
				// square wave repeating every 16 samples; the i + 1 bound keeps an odd size inside
				// the buffer.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i + 1] = (byte) ((i % 32) < 16 ? 20 : -20);
				}
				return size;
			}
		});
	}

	static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	static File file(String relative) {
		return new File(storage(), relative);
	}

	/** Writes P2PMaster/devlist.ini with devices given as "addr,port,user,password[,mac]". */
	static void writeDevList(String... devices) throws IOException {
		File f = file("P2PMaster/devlist.ini");
		// The P2PMaster folder is created if needed, and the file is overwritten on each call.
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			for (int i = 0; i < devices.length; i++) {
				String[] d = devices[i].split(",");
				// Each device gets its own [devN] section, with N counting from 0; the mac line is
				// written only when a fifth field is given, so CAM1 gets its four fields and no
				// mac.
				w.write("[dev" + i + "]\naddr=" + d[0] + "\nport=" + d[1] + "\nuser=" + d[2] + "\npassword=" + d[3] + "\n"
						+ (d.length > 4 ? "mac=" + d[4] + "\n" : ""));
			}
		}
	}

	/** Starts the app on the given devices and waits until none of them is still connecting. */
	MainActivity startMain(Intent intent, String... devices) throws IOException {
		writeDevList(devices);
		main = start(MainActivity.class, intent);
		until(() -> {
			for (int i = 0; i < main.mDevListMan.GetDevCount(); i++) {
				// A device counts as settled once its info no longer names
				// eDeviceStatus_Connecting; the count check also waits until every listed device
				// has loaded.
				if (main.mDevListMan.GetDevInfo(i).contains("eDeviceStatus_Connecting")) {
					return false;
				}
			}
			return main.mDevListMan.GetDevCount() == devices.length;
		});
		// The short extra pump lets the UI take in the last status changes.
		pump(50);
		return main;
	}

	MainActivity startMain(String... devices) throws IOException {
		return startMain(new Intent(), devices);
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		mControllers.add(controller);
		// setup takes the activity through create, start and resume before it is returned.
		T activity = controller.setup().get();
		pump(20);
		return activity;
	}

	/** Starts the activity that the given one asked for last, which must be of the given class. */
	<T extends Activity> T startNext(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started intent
		// can be used only once; the assertion fails when the app started a different class.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> c : mControllers) {
			// Activities are matched by identity, and one not started through start throws.
			if (c.get() == activity) {
				return (ActivityController<T>) c;
			}
		}
		throw new IllegalArgumentException("not started here");
	}

	/** Ends an activity as leaving it would: paused, stopped and destroyed. */
	void close(Activity activity) {
		ActivityController<?> c = controller(activity);
		c.pause().stop().destroy();
		// The controller is removed so finish doesn't end the activity a second time.
		mControllers.remove(c);
		pump(20);
	}

	private static long sLastPump = System.nanoTime();

	/** Runs the UI loop for ms of real time, with the looper's clock kept in step. */
	static void pump(long ms) {
		// The loop always runs at least once, so pump(0) still sleeps 5 ms and idles the looper.
		long end = System.nanoTime() + ms * 1000000L;
		do {
			sleep(5);
			long now = System.nanoTime();
			// The looper's clock moves by the real time since the last pump, including time spent
			// between pumps, so delayed messages fall due as they would in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - sLastPump));
			sLastPump = now;
		} while (System.nanoTime() < end);
	}

	/** Runs the UI loop until the condition holds, failing after 10 s. */
	static void until(BooleanSupplier condition) {
		long end = System.nanoTime() + 10000000000L;
		// The condition is checked before each pump, so one that already holds returns at once.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				// fail throws an AssertionError, which ends the loop and the test.
				fail("condition not met in 10 s");
			}
			pump(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** The device list of the main screen. */
	ListView list() {
		return (ListView) main.findViewById(R.id.listView);
	}

	/** The row view the list shows at position i. */
	static View row(ListView list, int i) {
		// With no view to reuse, the adapter builds a new row that reflects its current data.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Ends every activity still open, newest first. */
	void finish() {
		for (int i = mControllers.size() - 1; i >= 0; i--) {
			try {
				// Each activity is ended through its controller, newest first.
				mControllers.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the app
			}
		}
		mControllers.clear();
		// Clears any default uncaught exception handler, so none carries over to the next test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
