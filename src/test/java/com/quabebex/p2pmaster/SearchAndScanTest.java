/*
 * Tests the device form's search and scan entries. press selects a menu entry, the started
 * activity is driven by hand, and answer hands its result back to the form as the framework would.
 * Each test begins with CAM1 already in the list and an empty add form open, so the search can
 * mark a camera as already added. Search results are awaited, since the list fills as cameras
 * answer.
 */
package com.quabebex.p2pmaster;

import static com.quabebex.p2pmaster.AppDriver.row;
import static com.quabebex.p2pmaster.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The device form's LAN search and QR code scan. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndScanTest {
	/**
	 * Indexes of the search and scan entries in the form's options menu.
	 */
	static final int SEARCH = 0, SCAN = 1;
	AppDriver app;
	DevInfoActivity form;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		app.startMain(AppDriver.CAM1);
		shadowOf(app.main).clickMenuItem(R.id.add_dev);
		form = app.startNext(app.main, DevInfoActivity.class);
	}

	@After
	public void tearDown() {
		app.finish();
	}

	/** Presses a form menu entry and returns the request it made. */
	Intent press(int entry) {
		RoboMenu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		form.onOptionsItemSelected(menu.getItem(entry));
		// peek reads the request without removing it from the queue of started activities.
		return shadowOf(form).peekNextStartedActivityForResult().intent;
	}

	/** Hands the result of a finished activity back to the form. */
	void answer(Intent request, Activity done) {
		// A result is only read once the activity has finished.
		assertTrue(done.isFinishing());
		shadowOf(form).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	String field(int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/**
	 * The ListView is handed back through a one-element array, because the lambda below needs an
	 * effectively final variable.
	 */
	SearchDevActivity search(ListView[] list) {
		SearchDevActivity search = app.startNext(form, SearchDevActivity.class);
		list[0] = (ListView) search.findViewById(R.id.listview);
		AppDriver.until(() -> list[0].getAdapter().getCount() == 2);
		return search;
	}

	@Test
	public void searchListsTheCamerasAndATapFillsTheForm() {
		Intent request = press(SEARCH);
		ListView[] list = new ListView[1];
		SearchDevActivity search = search(list);
		// The title shows "(1/2)" with the two simulated cameras found.
		assertEquals(search.getString(R.string.search) + " (1/2)", search.getTitle().toString());
		TextView added = (TextView) row(list[0], 0).findViewById(R.id.text_addr_port);
		assertEquals("127.0.0.1:8081,SIMCAM1ABCDEFGH12345", added.getText().toString());
		// Row 0 is CAM1, already in the list, in grey; row 1 is a new camera, in red. Each row
		// shows address, port and UID.
		assertEquals(Color.GRAY, added.getCurrentTextColor());
		TextView found = (TextView) row(list[0], 1).findViewById(R.id.text_addr_port);
		assertEquals("127.0.0.1:8082,SIMCAM2ABCDEFGH67890", found.getText().toString());
		assertEquals(Color.RED, found.getCurrentTextColor());

		// Tapping the listed camera toasts device_exists_already and keeps search open; tapping
		// the new one fills in address and port.
		shadowOf(list[0]).performItemClick(0);
		assertEquals(search.getString(R.string.device_exists_already), ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
		shadowOf(list[0]).performItemClick(1);
		answer(request, search);
		assertEquals("127.0.0.1", field(R.id.addr));
		assertEquals("8082", field(R.id.port));

		request = press(SEARCH);
		search = search(list);
		((CheckBox) search.findViewById(R.id.check_prefer_uid)).setChecked(true);
		shadowOf(list[0]).performItemClick(1);
		answer(request, search);
		assertEquals("SIMCAM2ABCDEFGH67890", field(R.id.addr));
	}

	@Test
	public void scanFillsTheAddressWithTheCodeAndBackingOutChangesNothing() throws Exception {
		((TextView) form.findViewById(R.id.port)).setText("8082");
		Intent request = press(SCAN);
		CaptureActivity capture = app.startNext(form, CaptureActivity.class);
		// The camera is reached through CaptureActivity's private mCamera field so that preview
		// frames can be fed to it.
		Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A frame is width × height × 3 / 2 bytes, a luminance plane plus half-size chroma; for
		// example, 640 × 480 gives 460800 bytes. A uniform grey frame holds no code, so capture
		// stays open.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		int side = Math.min(size.width, size.height);
		BitMatrix code = new QRCodeWriter().encode("SIMCAM2ABCDEFGH67890", BarcodeFormat.QR_CODE, side, side);
		// Draws the QR code into the top-left square of the luminance plane, with a row stride of
		// width, dark modules as 0 and light as 255.
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// Decoding fills the address with the code's text and leaves the preset port 8082 in
		// place.
		answer(request, capture);
		assertEquals("SIMCAM2ABCDEFGH67890", field(R.id.addr));
		assertEquals("8082", field(R.id.port));

		request = press(SCAN);
		capture = app.startNext(form, CaptureActivity.class);
		// Backing out returns RESULT_CANCELED, and the address keeps its earlier value.
		capture.onBackPressed();
		answer(request, capture);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertEquals("SIMCAM2ABCDEFGH67890", field(R.id.addr));
	}
}
