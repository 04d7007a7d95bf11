package com.lansatro;

import static com.lansatro.LiveTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenvevan.ffcamlib.CameraManagel;
import com.zenvevan.ffcamlib.NewLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start in the host, Robolectric: the launcher activity, MainActivity, and the live screen it
 * opens, against the camera at the address in res/values (start the stand-in in stubs/ first).
 * Prints what the screen shows. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		NewLiveActivity live = Robolectric.buildActivity(NewLiveActivity.class, next).setup().get();
		View view = live.findViewById(R.id.surfaceView);
		System.out.println("MainActivity opened " + next.getComponent().getClassName() + " at the screen's width, "
				+ view.getLayoutParams().width + " px");
		// Robolectric's surfaces give no canvas: this one keeps what the app draws.
		LiveTest.Screen screen = new LiveTest.Screen(live);
		CameraManagel camera = MyApplication.newcamera;
		camera.set_video_view(screen);
		waitFor(() -> screen.frames.size() >= 30);
		System.out.println("Camera of kind " + camera.IsMjxPre() + " connected: " + screen.frames.size()
				+ " frames drawn, the picture " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
