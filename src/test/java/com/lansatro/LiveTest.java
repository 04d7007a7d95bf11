/*
 * Robolectric tests of the live screen against StandInCamera, opened on the port the app's
 * CameraManagel connects to. Screen takes the place of the SurfaceView the manager draws into, so
 * the test can inspect each drawn Bitmap and whether the canvas was rotated. Every frame carries
 * an increasing counter that the helpers read back from a JPEG, a drawn Bitmap or a recorded AVI,
 * so the tests can check order and completeness. The manager and the camera run on their own
 * threads, so waitFor polls a condition while idling the main looper.
 */
package com.lansatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import camera.StandInCamera;
import com.zenvevan.ffcamlib.CameraManagel;
import com.zenvevan.ffcamlib.NewLiveActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

/** The live screen against the stand-in camera in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	/**
	 * Static because MyApplication.newcamera is one manager for the whole process. The camera from
	 * an earlier test has to be closed before the next one opens.
	 */
	static StandInCamera camera;
	ActivityController<NewLiveActivity> controller;
	NewLiveActivity live;
	Screen screen;

	/** A live view whose surface keeps what the app draws into it, and whether it was turned. */
	static class Screen extends SurfaceView {
		/**
		 * Written on the manager's reader thread and read on the test thread, hence a
		 * copy-on-write list.
		 */
		final List<Bitmap> frames = new CopyOnWriteArrayList<Bitmap>();
		volatile boolean turned;

		Screen(Context context) {
			super(context);
		}

		@Override
		public SurfaceHolder getHolder() {
			// Every call hands out a new holder whose lockCanvas returns a recording Canvas.
			// CameraManagel's draw therefore never touches a real surface, and unlockCanvasAndPost
			// has nothing to post.
			return new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					return new Canvas() {
						boolean rotated;

						@Override
						public void rotate(float degrees) {
							rotated = degrees == 180;
						}

						@Override
						public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
							// A fresh canvas starts unrotated for every frame, so turned always
							// reflects the latest drawn frame.
							turned = rotated;
							frames.add(bitmap);
						}
					};
				}
			};
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The check runs before each 20 ms sleep, and the wait gives up after 10 seconds.
		for(long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)){
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs posted UI work, such as listener callbacks that update views, between checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void idleFor(long ms) throws Exception {
		// Waits real time without blocking the main looper's tasks, unlike a plain Thread.sleep.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** A new stand-in camera of this kind, and the app's camera manager connected to it. */
	static CameraManagel camera(int kind) throws Exception {
		CameraManagel manager = MyApplication.newcamera;
		if(camera != null){
			camera.close();
			// Waits for the old connection to be seen as lost. Otherwise the next wait would pass
			// at once on the stale connect_status.
			waitFor(() -> !manager.connect_status);
		}
		camera = new StandInCamera(port(), kind);
		waitFor(() -> manager.connect_status);
		return manager;
	}

	static int port() {
		// The same integer resource MyApplication passes to connect.
		return org.robolectric.RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.camera_port);
	}

	/** The live screen, its picture drawn into screen, once the first frame is there. */
	void live(int kind) throws Exception {
		CameraManagel manager = camera(kind);
		controller = Robolectric.buildActivity(NewLiveActivity.class).setup();
		live = controller.get();
		screen = new Screen(live);
		// set_video_view replaces whatever view the manager drew into, so later frames go to
		// screen.
		manager.set_video_view(screen);
		waitFor(() -> screen.frames.size() > 0);
	}

	void click(int id) {
		live.findViewById(id).performClick();
	}

	/** The counter the stand-in put in a JPEG's comment. */
	static int counter(byte[] jpeg) {
		// After the 2-byte start marker come the segment marker and its length. Byte 5 is the low
		// length byte and counts its own two bytes, so a length of 5 gives 3 digits starting at
		// byte 6.
		return Integer.parseInt(new String(jpeg, 6, jpeg[5] - 2));
	}

	static int counter(Bitmap frame) {
		// Robolectric's bitmap shadow keeps the bytes a Bitmap was decoded from, so a drawn
		// frame's counter can be recovered.
		return counter(shadowOf(frame).getCreatedFromBytes());
	}

	/** The counters of an AVI's frames, in the file's order. */
	static List<Integer> frames(File avi) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		List<Integer> counters = new ArrayList<Integer>();
		// Starts past the 12-byte RIFF head, the same walk VrAvtivity.play makes.
		for(int pos = 12; pos < b.limit(); ){
			String id = new String(b.array(), pos, 4);
			int size = b.getInt(pos + 4);
			if(id.equals("00dc")){
				byte[] jpeg = new byte[size];
				System.arraycopy(b.array(), pos + 8, jpeg, 0, size);
				counters.add(counter(jpeg));
			}
			// A LIST moves 12 bytes, into its contents. Any other chunk moves 8 plus its size
			// padded to even, so a 1001-byte frame moves 1010.
			pos += id.equals("LIST") ? 12 : 8 + size + (size & 1);
		}
		// Offset 48 is avih's total-frames field: 12 RIFF bytes, 12 for the hdrl LIST and 8 for
		// avih's own head, then 16 bytes of fields before it. A header still showing 0 after
		// frames were written fails here.
		assertEquals("frames in the header", counters.size(), b.getInt(48));
		return counters;
	}

	/** Records for about ms, then stops; the recording's .avi. */
	File record(long ms) throws Exception {
		TextView clock = (TextView) live.findViewById(R.id.record_time);
		click(R.id.record);
		// The clock appearing marks a started recording.
		waitFor(() -> clock.getVisibility() == View.VISIBLE);
		idleFor(ms);
		assertNotEquals("00:00", clock.getText().toString());
		click(R.id.record);
		// The clock hiding again and resetting to 00:00 marks the completed stop.
		waitFor(() -> clock.getVisibility() == View.GONE);
		assertEquals("00:00", clock.getText().toString());
		// Returns the one .avi, so this helper assumes the record folder held no other recording.
		File[] avi = new File(FileManageSys.get_record_path()).listFiles((dir, name) -> name.endsWith(".avi"));
		assertEquals(1, avi.length);
		return avi[0];
	}

	@Test
	public void startOpensTheLiveScreenAtTheScreenWidth() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NewLiveActivity.class.getName(), next.getComponent().getClassName());
		// The live screen is built from MainActivity's own intent. Its surface view must be
		// exactly as wide as the stored screen width.
		NewLiveActivity live = Robolectric.buildActivity(NewLiveActivity.class, next).setup().get();
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, MainActivity.mScreenWidth);
		assertEquals(MainActivity.mScreenWidth, live.findViewById(R.id.surfaceView).getLayoutParams().width);
	}

	@Test
	public void framesAreDrawnAsTheyArrive() throws Exception {
		live(0);
		// Three consecutive counters show that no frame was skipped or drawn twice between
		// arrivals.
		waitFor(() -> screen.frames.size() >= 3);
		int first = counter(screen.frames.get(0));
		assertEquals(first + 1, counter(screen.frames.get(1)));
		assertEquals(first + 2, counter(screen.frames.get(2)));
		assertEquals(StandInCamera.WIDTH, screen.frames.get(0).getWidth());
	}

	@Test
	public void aLostCameraHidesTheViewAfterTheGraceAndOneBackInTimeKeepsIt() throws Exception {
		live(0);
		View view = live.findViewById(R.id.surfaceView);
		// A camera gone for 1.5 seconds and then back must leave the view visible 5 seconds later,
		// so a short gap does not hide it.
		camera.close();
		idleFor(1500);
		camera = new StandInCamera(port(), 0);
		idleFor(5000);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(MyApplication.newcamera.connect_status);

		camera.close();
		long lost = System.currentTimeMillis();
		waitFor(() -> view.getVisibility() == View.GONE);
		// Once the camera is gone for good, the view must stay visible for over 3.5 seconds before
		// it is hidden.
		assertTrue(System.currentTimeMillis() - lost > 3500);
	}

	@Test
	public void live3dSplitsThePictureIntoTwoHalvesAndBack() throws Exception {
		live(0);
		View left = live.findViewById(R.id.surfaceView);
		View right = live.findViewById(R.id.sView_r);
		click(R.id.live3d);
		assertEquals(View.VISIBLE, right.getVisibility());
		// In 3D the left view takes half the stored width, for example 540 of 1080.
		assertEquals(MainActivity.mScreenWidth / 2, left.getLayoutParams().width);
		Screen other = new Screen(live);
		// Both views are swapped for Screens. Frames must reach the right one while still coming
		// to the left.
		MyApplication.newcamera.set_3dview(screen, other);
		waitFor(() -> other.frames.size() > 0 && screen.frames.size() > 3);

		click(R.id.live3d);
		assertEquals(View.GONE, right.getVisibility());
		assertEquals(MainActivity.mScreenWidth, left.getLayoutParams().width);
		// Leaving 3D also clears the manager's 3D flag, so show_last_view draws only the left view
		// again.
		assertFalse(MyApplication.newcamera.get3dDisplay());
	}

	@Test
	public void turnIsDoneByTheAppForKind1AndByTheCameraOtherwise() throws Exception {
		live(1);
		// For kind 1, the app rotates its drawing and the camera is never asked to turn.
		click(R.id.turn360);
		waitFor(() -> screen.turned);
		click(R.id.turn360);
		waitFor(() -> !screen.turned);
		assertFalse(camera.turned);

		live(0);
		// live(0) swapped cameras, so camera now refers to the new kind-0 one. For this kind the
		// camera turns and the drawing stays upright.
		click(R.id.turn360);
		waitFor(() -> camera.turned);
		assertFalse(screen.turned);
	}

	@Test
	public void snapshotSavesTheFrameAtMostOnceASecond() throws Exception {
		live(0);
		click(R.id.take_poto);
		// Two quick clicks must yield one file, so a second snapshot within a second is dropped.
		click(R.id.take_poto);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
		File[] jpg = new File(FileManageSys.get_snapshot_path()).listFiles();
		assertEquals(1, jpg.length);
		assertTrue(jpg[0].getName().endsWith(".jpg"));
		Bitmap picture = BitmapFactory.decodeFile(jpg[0].getPath());
		assertEquals(StandInCamera.HEIGHT, picture.getHeight());
		// The saved file is the camera's JPEG as received, counter included.
		assertTrue(counter(Files.readAllBytes(jpg[0].toPath())) > 0);
	}

	@Test
	public void recordWritesEveryFrameInOrderWithItsThumbnail() throws Exception {
		live(0);
		File avi = record(2000);
		List<Integer> frames = frames(avi);
		// More than 10 frames in 2 seconds, each counter one above the previous, so every received
		// frame was written.
		assertTrue(frames.size() > 10);
		for(int i = 1; i < frames.size(); i++)
			assertEquals(frames.get(0) + i, (int) frames.get(i));
		// The thumbnail shares the recording's name and holds the first frame's JPEG.
		File jpg = new File(avi.getPath().replace(".avi", ".jpg"));
		assertEquals(frames.get(0).intValue(), counter(Files.readAllBytes(jpg.toPath())));
	}

	@Test
	public void aRecordingThatCannotStartLeavesTheButtonOff() throws Exception {
		live(0);
		File folder = new File(FileManageSys.get_record_path());
		// Turning the record folder into a plain file makes the RandomAccessFile fail to open, so
		// startRecord reports -1.
		assertTrue(folder.delete() && folder.createNewFile());
		click(R.id.record);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MyApplication.newcamera.record_status());
		// The clock stays hidden, as it would before any recording.
		assertEquals(View.GONE, live.findViewById(R.id.record_time).getVisibility());
	}

	@Test
	public void pausingTheLiveScreenStopsAndCompletesTheRecording() throws Exception {
		live(0);
		click(R.id.record);
		idleFor(500);
		// Pausing alone must stop the recording. frames checks the header count against the
		// chunks, so a recording left unfinished would fail that check.
		controller.pause();
		assertFalse(MyApplication.newcamera.record_status());
		File[] avi = new File(FileManageSys.get_record_path()).listFiles((dir, name) -> name.endsWith(".avi"));
		assertTrue(frames(avi[0]).size() > 0);
	}

	@Test
	public void wifiBroadcastsSetTheSignalLevel() throws Exception {
		NewLiveActivity live = Robolectric.buildActivity(NewLiveActivity.class).setup().get();
		ImageView wifi = (ImageView) live.findViewById(R.id.wifi_status);
		live.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
		shadowOf(Looper.getMainLooper()).idle();
		// With Robolectric's default signal share, this broadcast is expected to give the top
		// level, 4.
		assertEquals(4, wifi.getDrawable().getLevel());
		// Robolectric's calculateSignalLevel answers from this share, not from the RSSI.
		ShadowWifiManager.setSignalLevelInPercent(0.25f);
		live.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -85));
		shadowOf(Looper.getMainLooper()).idle();
		// A share of 0.25 is expected to give level 1 of 0 to 4, whatever RSSI is sent.
		assertEquals(1, wifi.getDrawable().getLevel());
		live.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		shadowOf(Looper.getMainLooper()).idle();
		// A disabled state is not an RSSI change, so the receiver's other branch sets the level to
		// 0.
		assertEquals(0, wifi.getDrawable().getLevel());
	}
}
