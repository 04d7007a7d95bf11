/*
 * Robolectric tests that write real files into the snapshot and record folders, start the file
 * screens and check what the grids, the viewer and the players do with them. The helpers write
 * tiny JPEGs with chosen modification times, so the test controls the ordering. They also read the
 * next started intent, poll a grid until it lists a count, tap cells and confirm the latest
 * dialog. Polling goes through LiveTest.waitFor, which idles the main looper between checks. The
 * 3D playback test borrows LiveTest to record a real AVI from the camera.
 */
package com.lansatro;

import static com.lansatro.LiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvevan.ffcamlib.NewLiveActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

/** The file manager, its grids, the viewer and the players. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/** A small JPEG at dir/name, last modified at time. */
	static String file(String dir, String name, long time) throws Exception {
		File file = new File(dir, name);
		// The first call creates the folder; later calls find it already there.
		file.getParentFile().mkdirs();
		// An 8x8 black RGB picture keeps each file small. The bytes are JPEG whatever the
		// extension, so d.png, a.avi and b.mp4 here are JPEG data too.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The times are milliseconds since the epoch. Only their order matters: 3000000 sorts
		// ahead of 2000000 when the newest comes first.
		file.setLastModified(time);
		return file.getPath();
	}

	static Intent next(Activity activity, Class<?> expected) {
		// Pops the next intent this activity started and fails unless it names expected. It
		// returns the intent so callers can read its extras.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A grid screen once it has listed count entries. */
	static GridView grid(Activity screen, int id, int count) throws Exception {
		GridView grid = (GridView) screen.findViewById(id);
		waitFor(() -> grid.getCount() == count);
		return grid;
	}

	static void tap(GridView grid, int position) {
		// Builds a fresh cell view for the position and clicks it. The id passed equals the
		// position, just as ScanAdapter.getItemId returns.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	static void yes() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button is the one these tests treat as yes. Idling afterwards runs the
		// queued main-thread work, so the deletion has happened before the asserts.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void filesManagerOpensThePhotoAndVideoGrids() {
		NewLiveActivity live = Robolectric.buildActivity(NewLiveActivity.class).setup().get();
		live.findViewById(R.id.files_mgr).performClick();
		// next only checks the intent. Robolectric does not launch the started activity, so
		// FilesActivity is built anew.
		next(live, FilesActivity.class);
		FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
		files.findViewById(R.id.files_photo).performClick();
		next(files, FilesPhoto.class);
		files.findViewById(R.id.files_video).performClick();
		next(files, FilesVideo.class);
	}

	@Test
	public void photoGridListsTheSnapshotsNewestFirst() throws Exception {
		String dir = FileManageSys.get_snapshot_path();
		String old = file(dir, "a.jpg", 1000000), newest = file(dir, "b.jpg", 3000000), mid = file(dir, "c.jpg", 2000000);
		// The grid must hold 3 entries, so d.png, though the newest, is expected to be left out by
		// its extension.
		file(dir, "d.png", 4000000);
		GridView grid = grid(Robolectric.buildActivity(FilesPhoto.class).setup().get(), R.id.snapshot_files_grid_view, 3);
		// Idles once more after the count is reached, so any later change to the list would show
		// in the asserts below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, grid.getCount());
		// Times 3000000, 2000000 and 1000000 give the order b, c, a.
		assertEquals(newest, ((ScanImage) grid.getItemAtPosition(0)).getPhotoPath());
		assertEquals(mid, ((ScanImage) grid.getItemAtPosition(1)).getPhotoPath());
		assertEquals(old, ((ScanImage) grid.getItemAtPosition(2)).getPhotoPath());
	}

	@Test
	public void anEmptyPhotoFolderSaysSoAndCannotBeSelected() throws Exception {
		FilesPhoto photo = Robolectric.buildActivity(FilesPhoto.class).setup().get();
		// Polled, so the toast may come after setup has returned.
		waitFor(() -> "No Photo!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(photo.findViewById(R.id.select_btn).isEnabled());
	}

	@Test
	public void videoGridPairsEachVideoWithItsThumbnail() throws Exception {
		String dir = FileManageSys.get_record_path();
		// a.jpg shares a.avi's base name and is expected as its thumbnail, not as an entry. Its
		// later time, 4000000, therefore does not move it to the front. That leaves 2 entries:
		// a.avi (3000000) and then b.mp4 (2000000) with a null photo.
		String avi = file(dir, "a.avi", 3000000), thumb = file(dir, "a.jpg", 4000000), mp4 = file(dir, "b.mp4", 2000000);
		GridView grid = grid(Robolectric.buildActivity(FilesVideo.class).setup().get(), R.id.record_files_grid_view, 2);
		ScanImage first = (ScanImage) grid.getItemAtPosition(0), second = (ScanImage) grid.getItemAtPosition(1);
		assertEquals(avi, first.getVideoPath());
		assertEquals(thumb, first.getPhotoPath());
		assertEquals(mp4, second.getVideoPath());
		assertNull(second.getPhotoPath());
	}

	@Test
	public void selectedVideosAreDeletedWithTheirThumbnailsAfterYes() throws Exception {
		String dir = FileManageSys.get_record_path();
		file(dir, "a.avi", 3000000);
		file(dir, "a.jpg", 3000000);
		String kept = file(dir, "b.mp4", 2000000);
		file(dir, "c.avi", 1000000);
		FilesVideo video = Robolectric.buildActivity(FilesVideo.class).setup().get();
		GridView grid = grid(video, R.id.record_files_grid_view, 3);
		// Select mode comes first. Positions 0 (a.avi) and 2 (c.avi) are then marked, and b.mp4 at
		// position 1 is left.
		video.findViewById(R.id.mselect_btn).performClick();
		tap(grid, 0);
		tap(grid, 2);
		video.findViewById(R.id.mdelete_btn).performClick();
		yes();
		assertEquals(1, grid.getCount());
		// Of the four files only b.mp4 remains, so a.jpg was deleted along with a.avi.
		assertEquals(1, new File(dir).list().length);
		assertTrue(new File(kept).exists());
	}

	@Test
	public void video3dButtonFlipsThe3dSwitch() {
		FilesVideo video = Robolectric.buildActivity(FilesVideo.class).setup().get();
		// Compared with its value before the click, since the static switch lives for the whole
		// process.
		boolean before = MyApplication.d3switch;
		video.findViewById(R.id.video3d_btn).performClick();
		assertEquals(!before, MyApplication.d3switch);
		video.findViewById(R.id.video3d_btn).performClick();
		assertEquals(before, MyApplication.d3switch);
	}

	/** Opens the viewer from the grid's tap on position. */
	static ImagePagerActivity viewer(Activity screen, GridView grid, int position) {
		// The tapped grid starts ImagePagerActivity. The viewer is built from the captured intent,
		// so it gets the same extras.
		tap(grid, position);
		Intent intent = next(screen, ImagePagerActivity.class);
		return Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
	}

	@Test
	public void viewerOpensAtTheTappedPhotoPagesAndATapTogglesTheBars() throws Exception {
		String dir = FileManageSys.get_snapshot_path();
		file(dir, "a.jpg", 3000000);
		file(dir, "b.jpg", 2000000);
		file(dir, "c.jpg", 1000000);
		FilesPhoto photo = Robolectric.buildActivity(FilesPhoto.class).setup().get();
		ImagePagerActivity viewer = viewer(photo, grid(photo, R.id.snapshot_files_grid_view, 3), 1);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Tapping position 1 opens the pager on page 1, which is b.jpg.
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		// A snapshot has no video, so the play icon stays gone.
		assertEquals(View.GONE, viewer.findViewById(R.id.hackyvideoicon).getVisibility());

		PhotoView picture = (PhotoView) viewer.findViewById(R.id.photoview);
		View top = viewer.findViewById(R.id.hackytitle), bottom = viewer.findViewById(R.id.hackybottom);
		// The tap goes to the listener directly. After a second of idled main-looper time, both
		// bars are expected to be hidden.
		picture.getOnPhotoTapListener().onPhotoTap(picture, 0.5f, 0.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		// The second tap is expected to bring both bars back with no waiting.
		picture.getOnPhotoTapListener().onPhotoTap(picture, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
	}

	@Test
	public void deleteInTheViewerRemovesBothFilesOfTheShownVideo() throws Exception {
		String dir = FileManageSys.get_record_path();
		file(dir, "a.avi", 3000000);
		file(dir, "a.jpg", 3000000);
		String kept = file(dir, "b.avi", 2000000);
		ActivityController<FilesVideo> video = Robolectric.buildActivity(FilesVideo.class).setup();
		GridView grid = grid(video.get(), R.id.record_files_grid_view, 2);
		ImagePagerActivity viewer = viewer(video.get(), grid, 0);
		// Deleting the shown a.avi must also remove a.jpg, leaving only b.avi.
		viewer.findViewById(R.id.hackdelete).performClick();
		yes();
		assertEquals(1, new File(dir).list().length);
		assertTrue(new File(kept).exists());
		// The grid is expected to show the deletion only after its screen pauses and resumes.
		video.pause().resume();
		assertEquals(1, grid.getCount());

		// The viewer now shows b.avi. Deleting the last video is expected to close the viewer and
		// leave the folder empty.
		viewer.findViewById(R.id.hackdelete).performClick();
		yes();
		assertTrue(viewer.isFinishing());
		assertEquals(0, new File(dir).list().length);
	}

	@Test
	public void shareSendsTheShownPhotoThroughTheChooser() throws Exception {
		String shown = file(FileManageSys.get_snapshot_path(), "a.jpg", 3000000);
		FilesPhoto photo = Robolectric.buildActivity(FilesPhoto.class).setup().get();
		ImagePagerActivity viewer = viewer(photo, grid(photo, R.id.snapshot_files_grid_view, 1), 0);
		viewer.findViewById(R.id.systemshared).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The stream must be a file: Uri of the shown path.
		assertEquals(Uri.fromFile(new File(shown)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void playIconPlaysTheVideoIn2dOrIn3dByItsKind() throws Exception {
		LiveTest live = new LiveTest();
		live.live(0);
		// A recording of about a second from a kind-0 camera. Its modification time is now, far
		// later than the two hand-made files, so it lands on page 0.
		File avi = live.record(1000);
		String dir = FileManageSys.get_record_path();
		String mov = file(dir, "y.mov", 2000000), mp4 = file(dir, "x.mp4", 1000000);
		FilesVideo video = Robolectric.buildActivity(FilesVideo.class).setup().get();
		ImagePagerActivity viewer = viewer(video, grid(video, R.id.record_files_grid_view, 3), 0);
		View play = viewer.findViewById(R.id.hackyvideoicon);
		assertEquals(View.VISIBLE, play.getVisibility());
		try {
			// With the switch off, the AVI goes to the 2D player, with its path in "play".
			MyApplication.d3switch = false;
			play.performClick();
			assertEquals(avi.getPath(), next(viewer, MyVideoPlayer.class).getStringExtra("play"));
			MyApplication.d3switch = true;
			play.performClick();
			// With the switch on, the AVI goes to VrAvtivity. Its intent is kept so the player can
			// be run below.
			Intent vr = next(viewer, VrAvtivity.class);
			ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
			// Pages 1 and 2 hold y.mov (2000000) and x.mp4 (1000000). Both are expected to go to
			// MyVideoPlayer3d when the switch is on.
			pager.setCurrentItem(1);
			play.performClick();
			assertEquals(mov, next(viewer, MyVideoPlayer3d.class).getStringExtra("play"));
			pager.setCurrentItem(2);
			play.performClick();
			assertEquals(mp4, next(viewer, MyVideoPlayer3d.class).getStringExtra("play"));

			VrAvtivity player = Robolectric.buildActivity(VrAvtivity.class, vr).setup().get();
			// The content view's only child is the row that VrAvtivity built, with its two
			// ImageViews.
			ViewGroup halves = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
			List<Integer> recorded = LiveTest.frames(avi), shown = new ArrayList<Integer>();
			// play runs on its own thread. Each poll reads the left bitmap's counter, appends it
			// when it differs from the last one, and stops once the recording's last counter
			// shows.
			waitFor(() -> {
				BitmapDrawable left = (BitmapDrawable) ((ImageView) halves.getChildAt(0)).getDrawable();
				BitmapDrawable right = (BitmapDrawable) ((ImageView) halves.getChildAt(1)).getDrawable();
				if(left == null) return false;
				// play sets one Bitmap object into both halves, so the two must be identical.
				assertEquals(left.getBitmap(), right.getBitmap());
				int counter = LiveTest.counter(left.getBitmap());
				if(shown.isEmpty() || shown.get(shown.size() - 1) != counter) shown.add(counter);
				return counter == recorded.get(recorded.size() - 1);
			});
			// More than one distinct frame must have appeared, each with a higher counter than the
			// one before, so frames show in file order. Polling every 20 ms may miss some frames,
			// so gaps are allowed.
			assertTrue(shown.size() > 1);
			for(int i = 1; i < shown.size(); i++) assertTrue(shown.get(i) > shown.get(i - 1));
		} finally {
			// Reset so that later tests start with 2D playback.
			MyApplication.d3switch = false;
		}
	}
}
