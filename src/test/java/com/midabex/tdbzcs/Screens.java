/*
 * Helpers that the screen tests share: a JUnit rule that runs WallpaperServer from the stubs
 * folder around each test, a polling wait, and readers for pictures and rows. The screens load on
 * background threads and hand results to the main looper. waitFor therefore idles that looper
 * between checks, or no result would ever show.
 */
package com.midabex.tdbzcs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import server.WallpaperServer;

/** What the screen tests share: the stand-in server of stubs/, waiting for loads, reading rows. */
final class Screens {

	/** A rule that runs the stand-in server of stubs/ for each test. */
	static ExternalResource server() {
		return new ExternalResource() {
			HttpServer server;

			@Override
			protected void before() throws IOException {
				server = WallpaperServer.start(new File("stubs"));
			}

			@Override
			protected void after() {
				// Stopping at once frees port 8086 for the next test's server.
				server.stop(0);
			}
		};
	}

	/** Runs the main looper until the screens' background loads make the condition hold. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds. The assert below then fails the test if
		// the condition still does not hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Whether the view shows a downloaded picture of this colour (read at its middle). */
	static boolean shows(ImageView view, int colour) {
		// Until the download finishes, the view has no BitmapDrawable, so this answers false
		// instead of throwing.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// For a 100 by 60 picture, the pixel read is at (50, 30).
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2) == colour;
	}

	/** The rows of a list screen's ControlPanel, each as name|downloads|intro. */
	static List<String> rows(Activity screen) {
		LinearLayout panel = screen.findViewById(R.id.ControlPanel);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			View child = panel.getChildAt(i);
			// Only id-less RelativeLayouts count as rows, which skips the panel's other children.
			// Each row's children 1 to 3 hold the name, downloads and intro, and child 0 is
			// skipped.
			if (child instanceof RelativeLayout && child.getId() == View.NO_ID) {
				RelativeLayout row = (RelativeLayout) child;
				rows.add(((TextView) row.getChildAt(1)).getText() + "|"
						+ ((TextView) row.getChildAt(2)).getText() + "|"
						+ ((TextView) row.getChildAt(3)).getText());
			}
		}
		return rows;
	}
}
