/*
 * Launches the app the way the home screen does and saves a picture of the screen that ends up
 * shown. launch resolves this package's MAIN/LAUNCHER activity, runs it through setup, drains the
 * main looper, then follows each activity the previous one started until none is pending. start
 * lays the result out at 480x800, draws its decor view into a bitmap of that size and writes it as
 * PNG.
 */
package com.prinotix.tools.finalmail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start command (README): launches the app as Android does and saves the screen shown to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Starts the manifest's launcher activity and follows the activities it starts; returns the last one. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// setClassName changes main itself, so next and main are one intent; found.get(0) throws
		// if the manifest has no launcher activity.
		Intent next = main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		Activity shown = null;
		while (next != null) {
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity started = Robolectric.buildActivity(type, next).setup().get();
				// Draining the looper first lets starts made from posted work be recorded before
				// getNextStartedActivity reads them.
				shadowOf(Looper.getMainLooper()).idle();
				// The first activity is kept even if finishing, so the result is never null; a
				// splash that finishes after starting another screen gives way to that screen.
				if (shown == null || !started.isFinishing()) {
					shown = started;
				}
				next = shadowOf(started).getNextStartedActivity();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return shown;
	}

	@Test
	public void start() throws Exception {
		Activity shown = launch();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		View decor = TestSupport.layOut(shown);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must already exist there.
		File out = new File("target/start.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Shown: " + shown.getClass().getName() + ", picture: " + out.getAbsolutePath());
	}
}
