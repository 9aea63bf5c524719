/*
 * Exercises LiveVideoActivity, opened either from a list row or from an SD card clip, through its
 * top, bottom and colour popup panes. openLive starts the main screen with one device, taps row 0
 * and waits for the first frame. top and bottom look controls up in the panes, and menu and pick
 * open and answer a control's choice dialog. Checks read live.mDevConnect for the state sent to
 * the camera, the views for what the UI shows after the camera reports, and camera 1's log file
 * for the exact commands sent. The live field is set by openLive or by the SD test and is read by
 * every helper.
 */
package com.quabebex.p2pmaster;

import static com.quabebex.p2pmaster.AppDriver.row;
import static com.quabebex.p2pmaster.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The live view of a row, its controls, snapshots, recordings, listen, talk and playback. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
	AppDriver app;
	LiveVideoActivity live;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.finish();
	}

	/** Taps the first row and waits for the camera's picture. */
	LiveVideoActivity openLive(String device) throws Exception {
		app.startMain(device);
		shadowOf(app.list()).performItemClick(0);
		live = app.startNext(app.main, LiveVideoActivity.class);
		ImageView picture = (ImageView) live.findViewById(R.id.imageViewJpg);
		// The picture counts as shown once it is visible and holds a drawable.
		AppDriver.until(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
		return live;
	}

	View top(int id) {
		// Controls sit in the popup pane's content view, so they are looked up there.
		return live.mTopPane.getContentView().findViewById(id);
	}

	View bottom(int id) {
		return live.mBottomPane.getContentView().findViewById(id);
	}

	/** Opens a pane button's menu and returns its entries. */
	List<String> menu(View button) {
		button.performClick();
		// Pumps the UI loop so the dialog exists before it is read. Each entry's toString is its
		// title, and the current choice carries a "(*)" suffix.
		AppDriver.pump(20);
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	void pick(int i) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Taps entry i of the latest dialog, then pumps so the choice is applied.
		shadowOf(dialog.getListView()).performItemClick(i);
		AppDriver.pump(50);
	}

	/** A live control shows its highlight, as updateUI sets it, once the camera reports. */
	static void untilHighlighted(View control, boolean highlighted) {
		// Highlighted means a background created from image_bk; not highlighted means no
		// background at all. The check polls, because updateUI runs only after the camera reports.
		AppDriver.until(() -> highlighted ? control.getBackground() != null
				&& shadowOf(control.getBackground()).getCreatedFromResId() == R.drawable.image_bk
				: control.getBackground() == null);
	}

	static File cameraLog() {
		// The log lives under the folder named by the P2PMASTER_CAMERAS environment variable.
		return new File(System.getenv("P2PMASTER_CAMERAS"), "cam1/camera.log");
	}

	/** What camera 1 was told since its log had the given length. */
	static String cameraLogSince(long offset) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(cameraLog(), "r")) {
			// Reads from offset to the file's current end. A missing file throws, which is why the
			// talk test's poll catches exceptions.
			byte[] data = new byte[(int) (f.length() - offset)];
			f.seek(offset);
			f.readFully(data);
			return new String(data);
		}
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void liveViewShowsFramesAndATapTogglesThePanes() throws Exception {
		openLive(AppDriver.CAM1);
		ImageView picture = (ImageView) live.findViewById(R.id.imageViewJpg);
		Drawable first = picture.getDrawable();
		// A different drawable object means a later frame replaced the first; by then the progress
		// spinner must be invisible.
		AppDriver.until(() -> picture.getDrawable() != first);
		assertEquals(View.INVISIBLE, live.findViewById(R.id.progress).getVisibility());
		View video = live.findViewById(R.id.live_video);
		// Each tap on the video toggles both panes together.
		video.performClick();
		assertTrue(live.mTopPane.isShowing() && live.mBottomPane.isShowing());
		video.performClick();
		assertFalse(live.mTopPane.isShowing() || live.mBottomPane.isShowing());
	}

	@Test
	public void mirrorsToggleOnlyTheirOwnAxis() throws Exception {
		openLive(AppDriver.CAM1);
		// Each mirror button flips only its own axis in mDevConnect at once. The highlights are
		// polled because they follow the camera's report.
		top(R.id.hmirror).performClick();
		assertTrue(live.mDevConnect.IsHMirror());
		assertFalse(live.mDevConnect.IsVMirror());
		untilHighlighted(top(R.id.hmirror), true);
		untilHighlighted(top(R.id.vmirror), false);
		top(R.id.vmirror).performClick();
		assertTrue(live.mDevConnect.IsVMirror());
		assertTrue(live.mDevConnect.IsHMirror());
		untilHighlighted(top(R.id.vmirror), true);
		top(R.id.hmirror).performClick();
		assertFalse(live.mDevConnect.IsHMirror());
		assertTrue(live.mDevConnect.IsVMirror());
		untilHighlighted(top(R.id.hmirror), false);
		top(R.id.vmirror).performClick();
		untilHighlighted(top(R.id.vmirror), false);
	}

	@Test
	public void menusMarkTheCurrentChoiceAndAPickChangesTheCamera() throws Exception {
		openLive(AppDriver.CAM1);
		// Speed menu: entry 2, NORMAL, is current, and picking entry 3 sets speed 4.
		assertEquals(live.getString(R.string.NORMAL) + "(*)", menu(top(R.id.ptz_speed)).get(2));
		pick(3);
		assertEquals(4, live.mDevConnect.GetPtzSpeed());

		// LED menu: entry 2 is OFF. Entry 1 turns the LED on outside auto mode, entry 2 turns it
		// back off, and entry 0 selects auto. The button icon follows each change once the camera
		// reports it.
		assertEquals(live.getString(R.string.OFF) + "(*)", menu(bottom(R.id.led)).get(2));
		pick(1);
		assertTrue(live.mDevConnect.IsLedOn());
		assertFalse(live.mDevConnect.IsLedAutoMode());
		ImageButton led = (ImageButton) bottom(R.id.led);
		AppDriver.until(() -> shadowOf(led.getDrawable()).getCreatedFromResId() == R.drawable.led_on);
		menu(led);
		pick(2);
		AppDriver.until(() -> shadowOf(led.getDrawable()).getCreatedFromResId() == R.drawable.led_off);
		menu(led);
		pick(0);
		assertTrue(live.mDevConnect.IsLedAutoMode());

		// Quality entry 0 selects the bitrate named max.
		assertEquals(live.getString(R.string.NORMAL_QUALITY) + "(*)", menu(bottom(R.id.video_effect)).get(2));
		pick(0);
		assertTrue(live.mDevConnect.GetBpsInfo().contains("curBpsName=max"));

		// Light mode: entry 1 is 50 Hz, and entry 2 sets 60.
		assertEquals(live.getString(R.string.HZ50) + "(*)", menu(bottom(R.id.light_mode)).get(1));
		pick(2);
		assertEquals(60, live.mDevConnect.GetLightMode());

		// The stream menu lists VGA as current and QVGA second. Picking QVGA switches the live
		// stream to /live/1, and the button label becomes QVGA once the switch takes effect.
		List<String> streams = menu(bottom(R.id.video_stream));
		assertEquals("VGA(h.264)(*)", streams.get(0));
		assertEquals("QVGA(h.264)", streams.get(1));
		pick(1);
		AppDriver.until(() -> live.mDevConnect.GetCurLiveStream().equals("/live/1"));
		AppDriver.until(() -> ((Button) bottom(R.id.video_stream)).getText().toString().equals("QVGA"));
	}

	@Test
	public void colourSlidersAndResetChangeTheCamera() throws Exception {
		openLive(AppDriver.CAM1);
		bottom(R.id.color).performClick();
		assertTrue(live.mColorPane.isShowing());
		SeekBar brightness = (SeekBar) live.mColorPane.getContentView().findViewById(R.id.brightness);
		brightness.setProgress(200);
		// The stop-tracking callback is called by hand, as at the end of a drag; the value 200
		// then reaches mDevConnect at once.
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		assertTrue(live.mDevConnect.GetVideoColor().contains("brightness=200"));
		// Reset sends 128 for brightness. All four sliders return to 128 only after the camera
		// reports, so they are polled.
		live.mColorPane.getContentView().findViewById(R.id.reset_color).performClick();
		assertTrue(live.mDevConnect.GetVideoColor().contains("brightness=128"));
		View pane = live.mColorPane.getContentView();
		AppDriver.until(() -> {
			for (int id : new int[] { R.id.brightness, R.id.contrast, R.id.hue, R.id.saturation }) {
				if (((SeekBar) pane.findViewById(id)).getProgress() != 128) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void dragSendsOneMoveThenStop() throws Exception {
		openLive(AppDriver.CAM1);
		// Takes the log length before the drag so that only new commands are read; it is zero if
		// camera 1 has not logged anything yet.
		long before = cameraLog().exists() ? cameraLog().length() : 0;
		View video = live.findViewById(R.id.live_video);
		// A 60 pixel rightward drag in two steps, with 4 pixels of vertical drift, must produce
		// exactly one "ptz left" and, on release, one "ptz stop".
		touch(video, MotionEvent.ACTION_DOWN, 100, 100);
		touch(video, MotionEvent.ACTION_MOVE, 130, 102);
		touch(video, MotionEvent.ACTION_MOVE, 160, 104);
		touch(video, MotionEvent.ACTION_UP, 160, 104);
		assertEquals("ptz left\nptz stop\n", cameraLogSince(before));
		// Zoom in appends "zoomin" right after those two lines.
		top(R.id.zoom_in).performClick();
		assertEquals("zoomin\n", cameraLogSince(before).substring("ptz left\nptz stop\n".length()));
	}

	@Test
	public void controlsFollowTheUsersRightsAndTheCamerasCapabilities() throws Exception {
		openLive(AppDriver.CAM1);
		assertTrue(top(R.id.zoom_in).isEnabled() && top(R.id.hmirror).isEnabled() && bottom(R.id.led).isEnabled());
		// A fresh AppDriver starts the second camera with no state left from the first.
		app.finish();
		app = new AppDriver();
		openLive(AppDriver.CAM2);
		// For CAM2, mirror, tour, speed, focus, zoom and LED are disabled, but snapshot stays
		// enabled.
		assertFalse(top(R.id.hmirror).isEnabled());
		assertFalse(top(R.id.htour).isEnabled());
		assertFalse(top(R.id.ptz_speed).isEnabled());
		assertFalse(top(R.id.auto_focus).isEnabled());
		assertFalse(top(R.id.zoom_in).isEnabled());
		assertFalse(bottom(R.id.led).isEnabled());
		assertTrue(bottom(R.id.snap).isEnabled());
	}

	@Test
	public void snapshotSavesAJpgAndTheRowGetsTheTitlePicture() throws Exception {
		openLive(AppDriver.CAM1);
		// Opening the live view stores a title.jpg in the camera's folder, named by address and
		// port. The row then shows a bitmap instead of the launcher icon.
		AppDriver.until(() -> AppDriver.file("P2PMaster/ipcam/127.0.0.1(8081)/title.jpg").exists());
		AppDriver.until(() -> ((ImageView) row(app.list(), 0).findViewById(R.id.images_id)).getDrawable() instanceof BitmapDrawable
				&& shadowOf(((ImageView) row(app.list(), 0).findViewById(R.id.images_id)).getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);

		bottom(R.id.snap).performClick();
		String saved = live.getString(R.string.snap_success);
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast().startsWith(saved));
		// The toast is the snap_success text, one separator character, then the saved path; the
		// path is cut out after that character.
		File jpg = new File(ShadowToast.getTextOfLatestToast().substring(saved.length() + 1));
		// Canonical paths are compared, so different spellings of the same folder still match.
		assertEquals(AppDriver.file("P2PMaster/snap").getCanonicalPath(), jpg.getParentFile().getCanonicalPath());
		assertTrue(jpg.getName().endsWith(".jpg") && jpg.length() > 0);
	}

	@Test
	public void recordLeavesANonEmptyAviAndNoTmp() throws Exception {
		openLive(AppDriver.CAM1);
		// Record turns recording on, and about 600 ms of pumped frames are captured before it is
		// pressed again to stop.
		bottom(R.id.record).performClick();
		assertTrue(live.mDevConnect.IsRecording());
		AppDriver.pump(600);
		bottom(R.id.record).performClick();
		assertFalse(live.mDevConnect.IsRecording());
		// The record folder must hold exactly one file, an .avi of over 1000 bytes, so no second
		// or temporary file is left behind.
		File[] files = AppDriver.file("P2PMaster/record").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".avi"));
		assertTrue(files[0].length() > 1000);
	}

	@Test
	public void listenAndTalk() throws Exception {
		openLive(AppDriver.CAM1);
		// Listen turns audio on with the audio_on toast and an image_bk highlight; a second press
		// turns audio off and removes the background.
		bottom(R.id.audio).performClick();
		assertEquals(live.getString(R.string.audio_on), ShadowToast.getTextOfLatestToast());
		assertTrue(live.mDevConnect.IsAudioEnabled());
		assertEquals(R.drawable.image_bk, shadowOf(bottom(R.id.audio).getBackground()).getCreatedFromResId());
		bottom(R.id.audio).performClick();
		assertFalse(live.mDevConnect.IsAudioEnabled());
		assertNull(bottom(R.id.audio).getBackground());

		// Log offset taken here so the talk checks read only what follows.
		long before = cameraLog().exists() ? cameraLog().length() : 0;
		View speaking = live.findViewById(R.id.imageBtnSpeaking);
		// A talk request toasts request_talk. Once the camera grants it, the speaking button
		// appears, the status is eSpeakStatus_Speaking and audio is on as well.
		bottom(R.id.microphone).performClick();
		assertEquals(live.getString(R.string.request_talk), ShadowToast.getTextOfLatestToast());
		AppDriver.until(() -> speaking.getVisibility() == View.VISIBLE);
		assertEquals("eSpeakStatus_Speaking", live.mDevConnect.GetTalkStatus());
		assertTrue(live.mDevConnect.IsAudioEnabled());
		// Holding the speaking button sends captured audio. The poll waits for a 640 byte talk
		// chunk in the log and counts a log that cannot yet be read as a miss.
		touch(speaking, MotionEvent.ACTION_DOWN, 5, 5);
		AppDriver.until(() -> {
			try {
				return cameraLogSince(before).contains("talk audio 640 bytes");
			} catch (Exception e) {
				return false;
			}
		});
		touch(speaking, MotionEvent.ACTION_UP, 5, 5);
		// Ending talk resets the status, clears main's capture thread and turns audio off.
		bottom(R.id.microphone).performClick();
		assertEquals("eSpeakStatus_None", live.mDevConnect.GetTalkStatus());
		assertNull(app.main.mAudioCaptureThread);
		assertFalse(live.mDevConnect.IsAudioEnabled());

		// a talk request cancelled before the camera answers is no failure
		bottom(R.id.microphone).performClick();
		// Two presses in a row request talk and then cancel it. Pumping 500 ms gives a late answer
		// time to arrive before the test checks that no request_talk_fail toast appeared.
		bottom(R.id.microphone).performClick();
		AppDriver.pump(500);
		bottom(R.id.audio).performClick();
		assertFalse(ShadowToast.showedToast(live.getString(R.string.request_talk_fail)));
	}

	@Test
	public void ringingEventClosesTheLiveView() throws Exception {
		openLive(AppDriver.CAM1);
		// A broadcast whose param carries event=EVT_Ringing must finish the live view.
		app.main.sendBroadcast(new Intent("com.jr.talk.surfaceview").putExtra("param", "event=EVT_Ringing\r\n"));
		AppDriver.pump(50);
		assertTrue(live.isFinishing());
	}

	@Test
	public void sdClipPlaysWithTimeAndSeekAndClosesAtItsEnd() throws Exception {
		app.startMain(AppDriver.CAM1);
		row(app.list(), 0).findViewById(R.id.btnEdit).performClick();
		DevConfigActivity config = app.startNext(app.main, DevConfigActivity.class);
		// Opens the SD card page from the config screen, taps item 2 there to enter a folder, then
		// taps item 0 to play a clip in VOD mode.
		DevFileExplorerConfigPage sd = app.start(DevFileExplorerConfigPage.class,
				config.getPreferenceScreen().getPreference(ConfigPagesTest.SD_CARD).getIntent());
		DevFileExplorerConfigPage folder = openFirstItem(sd, DevFileExplorerConfigPage.class, 2);
		live = openFirstItem(folder, LiveVideoActivity.class, 0);
		assertTrue(live.isVod());
		// A tap shows the panes so the time label and seek bar can be reached.
		live.findViewById(R.id.live_video).performClick();
		TextView time = (TextView) bottom(R.id.textProgress);
		// The label shows elapsed over total time: the clip lasts 4 s, and 1 or 2 s must have
		// played.
		AppDriver.until(() -> time.getText().toString().matches("00:0[12]/00:04"));
		SeekBar seek = (SeekBar) bottom(R.id.seek);
		assertTrue(seek.getProgress() > 0);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		// Replays a full drag (start tracking, set 7500, stop tracking); the stop sends the seek.
		listener.onStartTrackingTouch(seek);
		seek.setProgress(7500);
		listener.onStopTrackingTouch(seek);
		// The progress text is parsed with TextProtocol, and curDuration must be at least 3 *
		// 90000 = 270000 after the seek.
		TextProtocol progress = new TextProtocol();
		progress.Parse(live.mDevConnect.GetVodProgressInfo());
		assertTrue(progress.GetInt("curDuration") >= 3 * 90000);
		// At the clip's end the live view closes itself.
		AppDriver.until(() -> live.isFinishing());
	}

	/** Waits for the folder list to have an item at the index, then taps it. */
	<T extends android.app.Activity> T openFirstItem(DevFileExplorerConfigPage page, Class<T> cls, int index) {
		// Waits until the list holds more than index entries, so that the item at index exists,
		// before tapping it.
		ListView files = (ListView) page.findViewById(R.id.listview);
		AppDriver.until(() -> files.getAdapter().getCount() > index);
		shadowOf(files).performItemClick(index);
		return app.startNext(page, cls);
	}

	@Test
	public void localRecordingsListSizesAndOpenAViewer() throws Exception {
		app.startMain(AppDriver.CAM1);
		// A 2048 byte file in the record folder, which the list should show as 2048 / 1024 = 2.00
		// KB.
		File recording = AppDriver.file("P2PMaster/record/2026-01-02 10_00_00.avi");
		recording.getParentFile().mkdirs();
		Files.write(recording.toPath(), new byte[2048]);
		shadowOf(app.main).clickMenuItem(R.id.local_playback);
		LocalRecordExplorerActivity records = app.startNext(app.main, LocalRecordExplorerActivity.class);
		ListView files = (ListView) records.findViewById(R.id.listview);
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("2.00 KB", text(row(files, 0), R.id.text_detail));
		shadowOf(files).performItemClick(0);
		Intent view = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertEquals(recording.getPath(), view.getData().getPath());

		// With storage removed, the menu entry only toasts sd_comment and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(app.main).clickMenuItem(R.id.local_playback);
		assertEquals(app.main.getString(R.string.sd_comment), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app.main).getNextStartedActivity());
	}
}
