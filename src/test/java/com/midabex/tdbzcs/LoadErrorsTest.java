/*
 * Drives every list screen through its failure paths: no server on the port, no active network, a
 * page that fails and is then retried, and a screen recreated while its first load hangs. There is
 * no server rule here, so each test starts and stops servers itself, or leaves the port without
 * one. Every screen gets the same intent, with TYPESTRING 花 for the search list.
 */
package com.midabex.tdbzcs;

import static com.midabex.tdbzcs.Screens.rows;
import static com.midabex.tdbzcs.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.WallpaperServer;

/** The list screens' error paths, which each screen copies: the server down or slow. */
@RunWith(RobolectricTestRunner.class)
public class LoadErrorsTest {
	static final List<Class<? extends Activity>> LISTS = Arrays.asList(ActivityMain.class,
			ActivityTop.class, ActivitySearchList.class, ActivityRandom.class);

	/**
	 * setup() runs create, start and resume, so a screen's first load is already under way when
	 * this returns.
	 */
	static ActivityController<? extends Activity> open(Class<? extends Activity> list) {
		return Robolectric.buildActivity(list, new Intent().putExtra("TYPESTRING", "花")).setup();
	}

	@Test
	public void listsReportAServerThatIsDown() throws Exception {
		for (Class<? extends Activity> list : LISTS) {
			// The reset keeps an earlier screen's error toast from satisfying this screen's wait.
			ShadowToast.reset();
			Activity screen = open(list).get();
			// Nothing listens on the port in this test, so every first load fails and the list
			// stays empty.
			waitFor(() -> "获取内容错误,请退出重试".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(rows(screen).isEmpty());
		}
	}

	@Test
	public void listsSayWhenNoNetworkIsActive() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each screen shows its dialog during setup, which is why no wait
		// is needed before reading it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (Class<? extends Activity> list : LISTS) {
			ShadowAlertDialog.reset();
			open(list);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("没有找到可用的网络\n请确认WiFi、3G、2G\n至少一项可以使用.",
					shadowOf(dialog).getMessage().toString());
		}
	}

	/** A finger's tap, down and up, which a disabled view ignores. */
	static void tap(View view) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		// The click that ACTION_UP posts runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void moreLoadsAPageThatFailedAgainAndOnceWhenTappedTwice() throws Exception {
		for (Class<? extends Activity> list : LISTS) {
			HttpServer server = WallpaperServer.start(new File("stubs"));
			Activity screen = open(list).get();
			waitFor(() -> rows(screen).size() == 5);
			// Stopping the server after page 1 makes the next page fail with the error toast.
			server.stop(0);
			ShadowToast.reset();
			tap(screen.findViewById(50001));
			waitFor(() -> "获取内容错误,请退出重试".equals(ShadowToast.getTextOfLatestToast()));

			server = WallpaperServer.start(new File("stubs"));
			try {
				// The second tap comes before the first load returns. The test expects only one
				// more page, with 10 rows, or 6 for the search list, rather than a page twice
				// over.
				tap(screen.findViewById(50001));
				tap(screen.findViewById(50001));
				waitFor(() -> screen.findViewById(60001) == null);
				// The pause lets a duplicate load, if one had started, arrive before the rows are
				// counted.
				Thread.sleep(500);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(list == ActivitySearchList.class ? 6 : 10, rows(screen).size());
			} finally {
				server.stop(0);
			}
		}
	}

	@Test
	public void listsTurnedWhileAPageLoadsLeaveNoLoadingDialog() throws Exception {
		// The socket accepts connections on the server's port but never replies, so each first
		// load hangs with its loading dialog open while recreate() destroys the screen.
		try (ServerSocket neverAnswers = new ServerSocket(8086)) {
			for (Class<? extends Activity> list : LISTS) {
				ActivityController<? extends Activity> screen = open(list);
				Dialog loading = ShadowDialog.getLatestDialog();
				screen.recreate();
				assertFalse(list.getName(), loading.isShowing());
			}
		}
		// Once the socket closes, every screen's load fails, the turned ones' too.
		waitFor(() -> ShadowToast.shownToastCount() == 2 * LISTS.size());
	}
}
