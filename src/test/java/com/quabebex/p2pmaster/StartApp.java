/*
 * Redirects storage before MainActivity starts, so the app reads its device list from the chosen
 * folder, lets AppDriver pump the UI for the given time, then prints each list row and draws the
 * window into a PNG; the finally block has AppDriver finish the app even when a step throws.
 */
package com.quabebex.p2pmaster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not a test: starts the app as Android would, under Robolectric, for a person to try it (see the
 * README). The phone's external storage is the folder given as -Dstorage, so its
 * P2PMaster/devlist.ini is the device list. It runs the UI loop for -Dseconds, prints what the
 * device list shows and saves a screenshot to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		File storage = new File(System.getProperty("storage", "target/phone")).getAbsoluteFile();
		// A value that is not a whole number throws NumberFormatException; the default 5 becomes
		// 5000 ms at the pump call.
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		AppDriver app = new AppDriver();
		try {
			app.main = app.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
			AppDriver.pump(seconds * 1000L);

			ListView list = app.list();
			System.out.println("Device list (" + list.getAdapter().getCount() + " rows):");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = AppDriver.row(list, i);
				System.out.println("  " + AppDriver.text(row, R.id.text_id) + " | " + AppDriver.text(row, R.id.text_info)
						+ " | " + AppDriver.text(row, R.id.text_url));
			}

			View root = app.main.getWindow().getDecorView();
			// createBitmap throws IllegalArgumentException if the decor view has zero width or
			// height, that is, if it was never laid out.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			screenshot.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(screenshot)) {
				// PNG is lossless, so the quality 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + screenshot);
		} finally {
			app.finish();
		}
	}
}
