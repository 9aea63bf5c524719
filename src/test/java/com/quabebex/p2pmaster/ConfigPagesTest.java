/*
 * Tests the device settings pages against the three devices started in setUp. open clicks a row's
 * Edit button, starts the DevConfigActivity that this opens, then starts the page behind one of
 * its entries; openPage also waits until the device's answer has filled the screen. A test sets
 * values through set and sends them with save. reopen then leaves the page, clears the phone's
 * stored preferences and opens it again, so any value shown afterwards must have come back from
 * the camera. lastAck asks the camera again and returns its raw answer for checks the screen can't
 * make.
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
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.text.method.PasswordTransformationMethod;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

/** The device settings pages and the camera's SD card, reached from a row's Edit. */
@RunWith(RobolectricTestRunner.class)
public class ConfigPagesTest {
	/**
	 * Positions of the entries in DevConfigActivity's preference screen; position 0 is never
	 * opened here.
	 */
	static final int NAME = 1, NETWORK = 2, WIFI = 3, MOTION = 4, EMAIL = 5, FTP = 6, HTTP_ALARM = 7,
			STORAGE = 8, SD_CARD = 9;
	AppDriver app;
	DevConfigActivity config;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// Two answering cameras and NO_CAMERA, which the offline test opens at row 2.
		app.startMain(AppDriver.CAM1, AppDriver.CAM2, AppDriver.NO_CAMERA);
	}

	@After
	public void tearDown() {
		app.finish();
	}

	/** Opens the device config menu of row i, then its entry, and waits for the camera's values. */
	<T extends Activity> T open(int device, int entry, Class<T> cls) {
		ListView list = app.list();
		// Edit is clicked on a row view built fresh from the adapter, and the click starts
		// DevConfigActivity from the main activity.
		row(list, device).findViewById(R.id.btnEdit).performClick();
		config = app.startNext(app.main, DevConfigActivity.class);
		// The entry's own intent starts the page, as tapping the entry would.
		return app.start(cls, config.getPreferenceScreen().getPreference(entry).getIntent());
	}

	<T extends DevConfigPage> T openPage(int device, int entry, Class<T> cls) {
		T page = open(device, entry, cls);
		// The page builds its screen only after the device answers, so a non-empty screen means
		// the first answer has arrived.
		AppDriver.until(() -> page.getPreferenceScreen() != null && page.getPreferenceScreen().getPreferenceCount() > 0);
		return page;
	}

	/** Leaves the page and opens it again with nothing remembered on the phone. */
	<T extends DevConfigPage> T reopen(T page, int entry, Class<T> cls) {
		app.close(page);
		app.close(config);
		// Clearing with commit removes the values the page stored, so the reopened page can only
		// show what the camera sends.
		PreferenceManager.getDefaultSharedPreferences(app.main).edit().clear().commit();
		// Reopening always uses device 0, the one every reopening test edits.
		return openPage(0, entry, cls);
	}

	static RoboMenu menu(DevConfigPage page) {
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		return menu;
	}

	static void save(DevConfigPage page) {
		RoboMenu menu = menu(page);
		// Item 0 is Save, and the assertion fails if the page keeps it disabled.
		assertTrue(menu.getItem(0).isEnabled());
		page.onOptionsItemSelected(menu.getItem(0));
		// Gives the save request time to reach the camera before the test goes on.
		AppDriver.pump(100);
	}

	/** Changes a value as the preference's dialog or switch does. */
	static void set(DevConfigPage page, String key, Object value) {
		Preference pref = page.findPreference(key);
		// As in the UI, a value is applied only when the page's change listener accepts it or
		// there is no listener, so the listener's side effects, such as disabling fields, happen
		// first.
		if (pref.getOnPreferenceChangeListener() == null || pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			if (pref instanceof EditTextPreference) {
				((EditTextPreference) pref).setText((String) value);
			} else {
				((TwoStatePreference) pref).setChecked((Boolean) value);
			}
		}
		AppDriver.pump(50);
	}

	static String summary(DevConfigPage page, String key) {
		// String.valueOf turns a missing summary into "null" instead of throwing.
		return String.valueOf(page.findPreference(key).getSummary());
	}

	static boolean checked(DevConfigPage page, String key) {
		return ((TwoStatePreference) page.findPreference(key)).isChecked();
	}

	/** The password dialog masks its text, and the system log never shows the password. */
	static void assertPasswordHidden(DevConfigPage page, String encodedPassword) {
		EditTextPreference password = (EditTextPreference) page.findPreference("Password");
		assertTrue(password.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
		// The encoded form is checked because the pages encode the password before building the
		// query.
		assertNotLogged(encodedPassword);
	}

	static void assertNotLogged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Each log message serves as the failure message, so a failure shows the offending
			// line.
			assertFalse(item.msg, item.msg.contains(text));
		}
	}

	@Test
	public void namePageRenamesTheCamera() {
		DevNamePage page = openPage(0, NAME, DevNamePage.class);
		assertEquals("Front Door", summary(page, "Name"));
		set(page, "Name", "Back Yard");
		save(page);
		ListView list = app.list();
		// Row 0 is rebuilt from the device, so the test waits until its title shows the new name.
		AppDriver.until(() -> text(row(list, 0), R.id.text_id).equals("Back Yard"));
		// Reopening with cleared preferences shows that the camera kept the new name.
		assertEquals("Back Yard", summary(reopen(page, NAME, DevNamePage.class), "Name"));
	}

	@Test
	public void networkPageDisablesAddressesUnderDhcpAndKeepsChanges() {
		DevBasicNetworkPage page = openPage(0, NETWORK, DevBasicNetworkPage.class);
		assertEquals("192.168.66.101", summary(page, "ip"));
		assertEquals("80", summary(page, "port"));
		assertTrue(page.findPreference("ip").isEnabled());
		set(page, "dhcp", true);
		// With dhcp on, the address and DNS fields are disabled; switching it off again makes them
		// editable for the changes below.
		assertFalse(page.findPreference("ip").isEnabled());
		assertFalse(page.findPreference("dns0").isEnabled());
		set(page, "dhcp", false);
		set(page, "ip", "192.168.66.120");
		set(page, "dns0", "192.168.66.2");
		save(page);
		page = reopen(page, NETWORK, DevBasicNetworkPage.class);
		assertEquals("192.168.66.120", summary(page, "ip"));
		assertEquals("192.168.66.2", summary(page, "dns0"));
		// netmask was never edited, so it must keep the camera's value through the save.
		assertEquals("255.255.255.0", summary(page, "netmask"));
	}

	@Test
	public void wifiPageSearchesRoutersAndAPickFillsIt() {
		DevWifiConfigPage page = openPage(0, WIFI, DevWifiConfigPage.class);
		assertEquals("HomeNet", summary(page, "Ssid"));
		Preference search = page.findPreference("SearchRouter");
		search.getOnPreferenceClickListener().onPreferenceClick(search);
		// The request intent is peeked, not taken, so startNext can still take it; it is needed
		// later to hand the result back.
		Intent request = shadowOf(page).peekNextStartedActivityForResult().intent;
		SearchWifiRouterPage routers = app.startNext(page, SearchWifiRouterPage.class);
		ListView list = (ListView) routers.findViewById(R.id.listview);
		// The search list fills from the device's answer, which is expected to hold three routers.
		AppDriver.until(() -> list.getAdapter().getCount() == 3);
		assertEquals("Neighbour: Signal 45%", text(row(list, 1), R.id.text_addr_port));
		// Clicking a router must finish the search page with a result.
		shadowOf(list).performItemClick(1);
		assertTrue(routers.isFinishing());
		// Delivers the pick to the settings page as Android would, matched to the original
		// request.
		shadowOf(page).receiveResult(request, Activity.RESULT_OK, shadowOf(routers).getResultIntent());
		app.close(routers);
		AppDriver.pump(50);
		assertEquals("Neighbour", summary(page, "Ssid"));
		// The pick fills SSID and auth mode, while the stored password stays as it was.
		assertEquals("psk2", summary(page, "AuthMode"));
		save(page);
		// The page was saved with the camera's own password, which must not appear in the log in
		// its encoded form.
		assertPasswordHidden(page, "secret123");
		page = reopen(page, WIFI, DevWifiConfigPage.class);
		assertEquals("Neighbour", summary(page, "Ssid"));
		// After reopening, the pick's encryption type has reached the camera too.
		assertEquals("aes", summary(page, "EncrypType"));
	}

	@Test
	public void motionPageDisablesOptionsWhenOffAndSelectsAll() {
		DevMotionDetectPage page = openPage(0, MOTION, DevMotionDetectPage.class);
		assertTrue(checked(page, "Enable"));
		assertEquals("30", summary(page, "Sensitivity"));
		set(page, "Enable", false);
		// With motion detection off, its dependent options are disabled.
		assertFalse(page.findPreference("Sensitivity").isEnabled());
		assertFalse(page.findPreference("EmailAlarm").isEnabled());
		set(page, "Enable", true);
		set(page, "Sensitivity", "75");
		set(page, "FtpAlarm", true);
		set(page, "SelectAllMDGrid", true);
		save(page);
		page = reopen(page, MOTION, DevMotionDetectPage.class);
		assertEquals("75", summary(page, "Sensitivity"));
		assertTrue(checked(page, "FtpAlarm"));
		XmlAck_Md md = new XmlAck_Md();
		// The mask isn't shown on the screen, so the camera's md.xml answer is parsed directly and
		// compared with the mask expected after selecting all cells.
		md.Parse(lastAck(page, "md.xml"));
		assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", md.Mask);
	}

	@Test
	public void emailPageKeepsChanges() {
		DevEmailConfigPage page = openPage(0, EMAIL, DevEmailConfigPage.class);
		assertEquals("smtp.example.com", summary(page, "Server"));
		set(page, "Server", "mail.example.org");
		set(page, "Password", "p&ss word");
		// The new password holds '&' and a space, which only survive the query if they are
		// encoded.
		save(page);
		// "p&ss word" is encoded as "p%26ss%20word".
		assertPasswordHidden(page, "p%26ss%20word");
		page = reopen(page, EMAIL, DevEmailConfigPage.class);
		assertEquals("mail.example.org", summary(page, "Server"));
		// The reopened page holds the exact text that was set, so the password reached the camera
		// whole.
		assertEquals("p&ss word", ((EditTextPreference) page.findPreference("Password")).getText());
	}

	@Test
	public void ftpPageKeepsChanges() {
		DevFtpConfigPage page = openPage(0, FTP, DevFtpConfigPage.class);
		assertEquals("ftpuser", summary(page, "User"));
		set(page, "User", "uploader");
		set(page, "Interval", "120");
		set(page, "Password", "ftp word");
		save(page);
		// Here only the log is checked for the encoded password; the FTP dialog's masking isn't.
		assertNotLogged("ftp%20word");
		page = reopen(page, FTP, DevFtpConfigPage.class);
		assertEquals("uploader", summary(page, "User"));
		assertEquals("120", summary(page, "Interval"));
	}

	@Test
	public void httpAlarmPageKeepsChanges() {
		DevHttpAlarmPage page = openPage(0, HTTP_ALARM, DevHttpAlarmPage.class);
		assertEquals("http://192.168.66.8/alarm.aspx", summary(page, "Url"));
		set(page, "Url", "http://alarm.example.org/a?x=1&y=2");
		// A value holding '?', '=' and '&' must come back unchanged after the round trip.
		save(page);
		page = reopen(page, HTTP_ALARM, DevHttpAlarmPage.class);
		assertEquals("http://alarm.example.org/a?x=1&y=2", summary(page, "Url"));
	}

	@Test
	public void storagePageShowsStatusAndKeepsChanges() {
		DevStorageConfigPage page = openPage(0, STORAGE, DevStorageConfigPage.class);
		// The status answer arrives separately from the config answer, so the test waits for it
		// before reading status rows.
		AppDriver.until(() -> summary(page, "SDTotalSize").equals("7580 MB"));
		// Status rows are read-only and show up disabled.
		assertFalse(page.findPreference("SDFreeSize").isEnabled());
		assertEquals("512", summary(page, "ReservedSpace"));
		set(page, "ReservedSpace", "1024");
		set(page, "OfflineRecord", false);
		// One text field and one switch were changed, so both kinds must reach the camera.
		save(page);
		DevStorageConfigPage again = reopen(page, STORAGE, DevStorageConfigPage.class);
		assertEquals("1024", summary(again, "ReservedSpace"));
		assertFalse(checked(again, "OfflineRecord"));
	}

	@Test
	public void saveIsDisabledWhenTheCameraForbidsConfig() {
		DevFtpConfigPage page = openPage(1, FTP, DevFtpConfigPage.class);
		assertEquals("ftpuser", summary(page, "User"));
		// Values still load for this camera, but Save stays disabled because it forbids config.
		assertFalse(menu(page).getItem(0).isEnabled());
	}

	@Test
	public void pageOfAnOfflineCameraStaysEmpty() {
		// Uses open, not openPage, because the screen of an offline camera never fills.
		DevEmailConfigPage page = open(2, EMAIL, DevEmailConfigPage.class);
		AppDriver.pump(500);
		// Either no screen was set or it holds no preferences.
		assertTrue(page.getPreferenceScreen() == null || page.getPreferenceScreen().getPreferenceCount() == 0);
	}

	@Test
	public void sdCardListsFoldersAndEveryFileOfALargeFolderOnce() {
		DevFileExplorerConfigPage sd = open(0, SD_CARD, DevFileExplorerConfigPage.class);
		ListView list = (ListView) sd.findViewById(R.id.listview);
		// The root folder lists four entries, and their titles begin with a space, as in " many".
		AppDriver.until(() -> list.getAdapter().getCount() == 4);
		assertEquals(" many", text(row(list, 0), R.id.text_title));
		assertEquals(sd.getString(R.string.folder), text(row(list, 0), R.id.text_detail));
		// File sizes are shown in bytes, as "138 Bytes".
		assertEquals("138 Bytes", text(row(list, 1), R.id.text_detail));

		shadowOf(list).performItemClick(0);
		DevFileExplorerConfigPage many = app.startNext(sd, DevFileExplorerConfigPage.class);
		assertEquals("/sd/many", many.getTitle().toString());
		ListView files = (ListView) many.findViewById(R.id.listview);
		// The 25 files may arrive in parts; the extra pump waits for any late part, so a repeated
		// part would push the count past 25.
		AppDriver.until(() -> files.getAdapter().getCount() >= 25);
		AppDriver.pump(300);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			names.add(text(row(files, i), R.id.text_title));
		}
		assertEquals(25, files.getAdapter().getCount());
		// The set of titles shows that no file is listed twice, and the count shows that none is
		// missing.
		assertEquals(25, names.size());

		shadowOf(list).performItemClick(3);
		DevFileExplorerConfigPage odd = app.startNext(sd, DevFileExplorerConfigPage.class);
		// A folder name with '&' and a space opens, and the title shows the name in full.
		assertEquals("/sd/video & photo", odd.getTitle().toString());
		ListView oddFiles = (ListView) odd.findViewById(R.id.listview);
		AppDriver.until(() -> oddFiles.getAdapter().getCount() == 1);
		assertEquals(" note.txt", text(row(oddFiles, 0), R.id.text_title));

		// Going up from the root page's folder content reaches "/".
		sd.m_folderContent.GotoParentFolder();
		assertEquals("/", sd.m_folderContent.GetCurPath());
	}

	/** The last answer the page got for the given page name, as the camera sent it. */
	static String lastAck(DevConfigPage page, String uri) {
		// A one-element array lets the callback hand its result back.
		final String[] xml = {null};
		DevConnect.ICallBack spy = new DevConnect.ICallBack() {
			@Override
			public void onMsg(String msg) {
				TextProtocol tp = new TextProtocol();
				tp.Parse(msg);
				// Messages are TextProtocol texts, and only those whose ajaxUrl names the
				// requested page are kept.
				if (HttpTool.GetUri(tp.GetString("ajaxUrl")).equals(uri)) {
					xml[0] = tp.GetString("ajaxAckXml");
				}
			}

			@Override
			public void onVideoFrame(byte[] data, int pts) {
			}
		};
		// The spy is added before the request is sent, so its answer can't be missed.
		page.mDevConnect.mMsgMan.AddAjaxListener(spy);
		page.mDevConnect.SubmitAjax(uri);
		AppDriver.until(() -> xml[0] != null);
		// The spy is removed so later answers don't reach it.
		page.mDevConnect.mMsgMan.RemoveAjaxListener(spy);
		return xml[0];
	}
}
