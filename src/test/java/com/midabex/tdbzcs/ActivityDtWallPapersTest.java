/*
 * Opens the detail screen the way a user would: tapRow loads the newest list from the local server
 * and clicks a row. It then builds the detail activity from the intent the list started, so the
 * detail gets the list's own "Ds" extra. The tests read the labels, wait for the previews and the
 * count reply, check the started view intent, and query the server directly.
 */
package com.midabex.tdbzcs;

import static com.midabex.tdbzcs.Screens.rows;
import static com.midabex.tdbzcs.Screens.shows;
import static com.midabex.tdbzcs.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDtWallPapersTest {
	@Rule
	public final ExternalResource server = Screens.server();

	/** Taps the newest list's row of the item with this id, on page 1 or, after 更多, page 2. */
	static ActivityDtWallPapers tapRow(int id, boolean secondPage) throws Exception {
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		waitFor(() -> rows(main).size() == 5);
		if (secondPage) {
			main.findViewById(50001).performClick();
			waitFor(() -> rows(main).size() == 10);
		}
		((View) main.findViewById(101010 + id).getParent()).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityDtWallPapers.class, opened).setup().get();
	}

	static String text(ActivityDtWallPapers detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingARowShowsThatItemWithItsWholeIntroAndPreviews() throws Exception {
		// Item 7 is only reached after the second page loads, so this also covers rows added by
		// paging.
		ActivityDtWallPapers detail = tapRow(7, true);
		assertEquals("星空极光", text(detail, R.id.Dt_Title));
		assertEquals("大小：4.6M", text(detail, R.id.Dt_Size));
		assertEquals("下载：880", text(detail, R.id.Dt_DownloadCount));
		String intro = text(detail, R.id.Dt_Descriptoin);
		// The detail shows the whole 110-character intro, while the list row cuts the same intro
		// to 90 characters plus "...".
		assertEquals("简介：".length() + 110, intro.length());
		assertTrue(intro.endsWith("北极圈之夜。"));
		// The previews arrive on background threads, so the expected pixel colours are polled for
		// rather than asserted at once.
		waitFor(() -> shows(detail.findViewById(R.id.Dt_JPG_1), 0xFF154360)
				&& shows(detail.findViewById(R.id.Dt_JPG_2), 0xFF7D6608));
	}

	@Test
	public void downloadCountsOnTheServerAndHandsThePackageAddressToTheSystem() throws Exception {
		ActivityDtWallPapers detail = tapRow(12, false);
		detail.findViewById(R.id.Dt_DownloadBtn).performClick();
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(detail.getString(R.string.dt_apk) + "12", view.getDataString());

		// Item 12 starts at 990 downloads, so one tap makes the server answer 991, and the label
		// shows it once DiggTask returns.
		waitFor(() -> text(detail, R.id.Dt_DownloadCount).equals("下载：991"));
		// Reads page 1 of the newest list directly to show that the server kept the new count. The
		// reply starts with the page count 3 and ＾, and item 12 comes first.
		String newest = new String(new URL(detail.getString(R.string.dt_root) + "1").openStream()
				.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(newest, newest.startsWith("3＾12＄花火大会＄") && newest.contains("＄2.5M＄991#"));
	}

	@Test
	public void backClosesIt() throws Exception {
		ActivityDtWallPapers detail = tapRow(12, false);
		detail.findViewById(R.id.Dt_Back).performClick();
		assertTrue(detail.isFinishing());
	}
}
