/*
 * Launches the app as the system would. It asks the package manager for the launcher intent and
 * builds whichever activity that intent names, with the server rule running. It then waits for the
 * first rows and a further fixed time, prints each row, draws the window's decor view into a
 * bitmap and writes it out as a PNG.
 */
package com.midabex.tdbzcs;

import static com.midabex.tdbzcs.Screens.rows;
import static com.midabex.tdbzcs.Screens.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, on Robolectric as the host: `mvn -B test -Dtest=StartApp` starts the stand-in
 * server, launches the manifest's launcher activity, prints the rows it shows and saves the
 * screen as target/ActivityMain.png. Surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final ExternalResource server = Screens.server();

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.midabex.tdbzcs");
		// The class comes from the intent's component, so this follows the manifest's launcher
		// entry and not a fixed class.
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent()
				.getClassName()).asSubclass(Activity.class), launch).setup().get();
		waitFor(() -> !rows(main).isEmpty());
		// The extra 1.5 seconds is waited out through waitFor, which keeps idling the main looper
		// so that icon downloads are delivered. A plain sleep would not deliver them.
		long iconsLoaded = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > iconsLoaded);
		for (String row : rows(main)) {
			System.out.println(row.replace("|", "  "));
		}
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup(), with ARGB_8888 keeping
		// full colour and alpha.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/ActivityMain.png")) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved the screen as target/ActivityMain.png");
	}
}
