/*
 * Drives the main screen's device list through AppDriver: each test starts MainActivity with a set
 * of device strings, reads rows from the list, presses row buttons or menu items, and follows the
 * activities they start. Device forms are filled by saveForm, which types into DevInfoActivity and
 * presses its third menu entry. Camera answers arrive asynchronously, so results are awaited with
 * AppDriver.until and pump rather than checked at once. A fresh AppDriver is made before each test
 * and finished after it, so no state carries from one test to the next.
 */
package com.quabebex.p2pmaster;

import static com.quabebex.p2pmaster.AppDriver.row;
import static com.quabebex.p2pmaster.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device list: shown at start, and devices added, edited and deleted from it. */
@RunWith(RobolectricTestRunner.class)
public class DevListTest {
	AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.finish();
	}

	/**
	 * Reads the text_url view of row i, which holds the device's connection status string, such as
	 * the eDeviceStatus_Online text.
	 */
	String status(int i) {
		return text(row(app.list(), i), R.id.text_url);
	}

	/** Fills the device form and presses Save, as a user would. */
	static void saveForm(DevInfoActivity form, String device) {
		// The device string is "address,port,user,password". String.split keeps a leading empty
		// field, so ",80,a,b" gives an empty address at index 0, which the add test relies on.
		// Fields after the fourth are ignored.
		String[] d = device.split(",");
		((TextView) form.findViewById(R.id.addr)).setText(d[0]);
		((TextView) form.findViewById(R.id.port)).setText(d[1]);
		((TextView) form.findViewById(R.id.user)).setText(d[2]);
		((TextView) form.findViewById(R.id.password)).setText(d[3]);
		// Builds the form's options menu into a RoboMenu and selects the entry at index 2, the
		// Save entry.
		RoboMenu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		form.onOptionsItemSelected(menu.getItem(2));
	}

	@Test
	public void startShowsEachDeviceWithItsStatus() throws Exception {
		// Three rows come back in the order given. CAM1 is online with its name and user,
		// CAM2_WRONG is rejected for its password, and NO_CAMERA is shown by address and port with
		// a connect failure.
		MainActivity main = app.startMain(AppDriver.CAM1, AppDriver.CAM2_WRONG, AppDriver.NO_CAMERA);
		assertEquals(3, app.list().getAdapter().getCount());
		assertEquals("Front Door", text(row(app.list(), 0), R.id.text_id));
		assertEquals("admin", text(row(app.list(), 0), R.id.text_info));
		assertEquals(main.getString(R.string.eDeviceStatus_Online), status(0));
		assertEquals("127.0.0.1:8082", text(row(app.list(), 1), R.id.text_id));
		assertEquals(main.getString(R.string.wrong_user_password), status(1));
		assertEquals("127.0.0.1:9999", text(row(app.list(), 2), R.id.text_id));
		assertEquals(main.getString(R.string.eDeviceStatus_ConnectFail), status(2));
		// A row without a stored title picture shows the launcher icon.
		ImageView picture = (ImageView) row(app.list(), 0).findViewById(R.id.images_id);
		assertEquals(R.drawable.ic_launcher, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// leaving the screen ends its timer: nothing more is posted to the UI loop
		app.close(main);
		// The short sleep gives any remaining timer a chance to post before idleness is checked;
		// an idle main looper afterwards means nothing was queued.
		AppDriver.sleep(50);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void startWithoutSdCardToasts() throws Exception {
		// Reporting external storage as removed before start must produce the sd_comment toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = app.startMain();
		assertEquals(main.getString(R.string.sd_comment), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addRefusesAnEmptyAddressAndADuplicate() throws Exception {
		MainActivity main = app.startMain(AppDriver.CAM1);
		shadowOf(main).clickMenuItem(R.id.add_dev);
		DevInfoActivity form = app.startNext(main, DevInfoActivity.class);
		// An empty address is refused with invalid_addr, and the form stays open.
		saveForm(form, ",80,a,b");
		assertEquals(main.getString(R.string.invalid_addr), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		saveForm(form, AppDriver.CAM2);
		assertTrue(form.isFinishing());
		// Saving CAM2 closes the form. The new row appears and turns online only after the camera
		// answers, so the check polls.
		AppDriver.until(() -> app.list().getAdapter().getCount() == 2
				&& status(1).equals(main.getString(R.string.eDeviceStatus_Online)));
		assertEquals("Garage", text(row(app.list(), 1), R.id.text_id));

		shadowOf(main).clickMenuItem(R.id.add_dev);
		DevInfoActivity again = app.startNext(main, DevInfoActivity.class);
		// Saving the same device again is refused: the form stays open, the toast starts with
		// "Fail operation", and the count stays at two.
		saveForm(again, AppDriver.CAM2);
		assertFalse(again.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fail operation"));
		assertEquals(2, main.mDevListMan.GetDevCount());
	}

	@Test
	public void editShowsTheStoredFieldsAndFixesAWrongPassword() throws Exception {
		MainActivity main = app.startMain(AppDriver.CAM2_WRONG);
		// Edit opens DevConfigActivity. The intent of its first preference opens the form already
		// filled from the stored device.
		row(app.list(), 0).findViewById(R.id.btnEdit).performClick();
		DevConfigActivity config = app.startNext(main, DevConfigActivity.class);
		DevInfoActivity form = app.start(DevInfoActivity.class,
				config.getPreferenceScreen().getPreference(0).getIntent());
		assertEquals("127.0.0.1", text(form.getWindow().getDecorView(), R.id.addr));
		assertEquals("8082", text(form.getWindow().getDecorView(), R.id.port));
		assertEquals("guest", text(form.getWindow().getDecorView(), R.id.user));
		assertEquals("wrong", text(form.getWindow().getDecorView(), R.id.password));

		// Saving CAM2's fields over the stored ones finishes the form, and the row turns online
		// under the name Garage.
		saveForm(form, AppDriver.CAM2);
		assertTrue(form.isFinishing());
		AppDriver.until(() -> status(0).equals(main.getString(R.string.eDeviceStatus_Online)));
		assertEquals("Garage", text(row(app.list(), 0), R.id.text_id));
	}

	@Test
	public void deleteAsksThenTheListIsSavedOnPause() throws Exception {
		MainActivity main = app.startMain(AppDriver.CAM1, AppDriver.NO_CAMERA);
		// Delete on NO_CAMERA's row shows a confirm dialog; pumping lets the dialog appear before
		// its positive button is pressed.
		row(app.list(), 1).findViewById(R.id.btnDelete).performClick();
		AppDriver.pump(50);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.until(() -> app.list().getAdapter().getCount() == 1);
		assertEquals("Front Door", text(row(app.list(), 0), R.id.text_id));

		// Pausing MainActivity writes devlist.ini. The file is read between pause and resume and
		// must keep port 8081 but not 9999.
		app.controller(main).pause();
		String saved = new String(Files.readAllBytes(AppDriver.file("P2PMaster/devlist.ini").toPath()));
		app.controller(main).resume();
		assertTrue(saved.contains("8081"));
		assertFalse(saved.contains("9999"));
	}

	@Test
	public void editAndDeleteActOnTheRowThatScrollingBroughtIntoView() throws Exception {
		// Fourteen devices on ports 9001 to 9014, so the list has to scroll and recycle row views.
		String[] devices = new String[14];
		for (int i = 0; i < devices.length; i++) {
			devices[i] = "127.0.0.1," + (9001 + i) + ",admin,1234";
		}
		MainActivity main = app.startMain(devices);
		ListView list = app.list();
		// Scrolls 100 pixels per poll until position 13, port 9014, is the last visible row.
		AppDriver.until(() -> {
			list.scrollListBy(100);
			return list.getLastVisiblePosition() == 13;
		});
		// getChildAt counts only visible children, so a list position becomes a child index by
		// subtracting the first visible position.
		View last = list.getChildAt(13 - list.getFirstVisiblePosition());
		assertEquals("127.0.0.1:9014", text(last, R.id.text_id));
		last.findViewById(R.id.btnEdit).performClick();
		// The edit intent must carry the row's own position, 13, not a position left over from a
		// recycled view.
		assertEquals(13, shadowOf(main).getNextStartedActivity().getIntExtra("idx", -1));

		// Deleting position 12 must remove port 9013, the device shown there, while an earlier
		// device such as 9006 stays.
		list.getChildAt(12 - list.getFirstVisiblePosition()).findViewById(R.id.btnDelete).performClick();
		AppDriver.pump(50);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.until(() -> list.getAdapter().getCount() == 13);
		StringBuilder left = new StringBuilder();
		// Joins the GetDevInfo text of every remaining device so that ports can be searched as
		// "port=" followed by the number.
		for (int i = 0; i < main.mDevListMan.GetDevCount(); i++) {
			left.append(main.mDevListMan.GetDevInfo(i));
		}
		assertFalse(left.toString().contains("port=9013"));
		assertTrue(left.toString().contains("port=9006"));
	}
}
