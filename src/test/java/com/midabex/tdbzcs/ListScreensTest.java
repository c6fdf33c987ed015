/*
 * Runs the four list screens against the local server that the rule starts for each test. Each
 * screen loads pages of five rows on background threads, so every check first waits with waitFor
 * and then reads rows as name|downloads|intro. Together the tests cover paging, cut intros,
 * download order, the search filter, the random page, the navigation buttons and the exit dialog.
 */
package com.midabex.tdbzcs;

import static com.midabex.tdbzcs.Screens.rows;
import static com.midabex.tdbzcs.Screens.shows;
import static com.midabex.tdbzcs.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {
	@Rule
	public final ExternalResource server = Screens.server();

	static List<String> names(Activity screen) {
		List<String> names = new ArrayList<>();
		for (String row : rows(screen)) {
			// The pipe is escaped because split takes a regular expression, in which a bare |
			// means "or".
			names.add(row.split("\\|")[0]);
		}
		return names;
	}

	@Test
	public void newestListPagesWithMoreAndShowsTheDownloadedIcons() throws Exception {
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		waitFor(() -> rows(main).size() == 5);
		assertEquals("花火大会|下载：990|简介：夜空中绽放的烟花一朵接一朵，色彩不断变换。", rows(main).get(0));
		// The icon's id is 909090 plus the item id. It is polled because the picture downloads
		// after the row appears.
		ImageView icon = main.findViewById(909090 + 12);
		waitFor(() -> shows(icon, 0xFFCA6F1E));

		main.findViewById(50001).performClick();
		waitFor(() -> rows(main).size() == 10);
		// Once page 2 is in, the test expects view 60001 to be gone and 60002 to exist.
		assertNull(main.findViewById(60001));
		assertNotNull(main.findViewById(60002));
		String longIntro = rows(main).get(5);
		assertTrue(longIntro, longIntro.startsWith("星空极光|下载：880|简介：北方夜空中"));
		// A long intro is cut to 90 characters plus "...", so the third field has a length of 3 +
		// 90 + 3 = 96.
		assertEquals("简介：".length() + 90 + "...".length(), longIntro.split("\\|")[2].length());
		assertTrue(longIntro.endsWith("..."));

		main.findViewById(50002).performClick();
		// Twelve items make three pages of 5, 5 and 2. After the last page, neither 60002 nor a
		// 60003 remains.
		waitFor(() -> rows(main).size() == 12);
		assertEquals("星空流转", names(main).get(11));
		assertNull(main.findViewById(60002));
		assertNull(main.findViewById(60003));
	}

	@Test
	public void buttonsOpenTheOtherScreensAndBackAsksBeforeLeaving() {
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		int[] buttons = {R.id.TopBtn, R.id.SearchBtn, R.id.RandomBtn};
		Class<?>[] screens = {ActivityTop.class, ActivitySearch.class, ActivityRandom.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// The back key opens a confirmation dialog instead of closing the screen.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出 \"动态壁纸大全\" 嘛?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the looper runs the dismissal that the button's click posts, before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void topListsTheMostDownloadedFirstAndBackClosesIt() throws Exception {
		ActivityTop top = Robolectric.setupActivity(ActivityTop.class);
		waitFor(() -> rows(top).size() == 5);
		top.findViewById(50001).performClick();
		waitFor(() -> rows(top).size() == 10);
		// The most downloaded items come first, and when counts tie the higher id comes first,
		// which is the order the server's comparator gives.
		assertEquals(Arrays.asList("花火大会", "星空极光", "雪花纷飞", "深海鱼群", "樱花飘落",
				"桃花春雨", "星空流转", "荷花池塘", "海浪拍岸", "花间流萤"), names(top));

		top.findViewById(R.id.TopBtn).performClick();
		assertTrue(top.isFinishing());
	}

	@Test
	public void searchListsTheNamesHoldingTheKeywordAndSaysWhenNoneDo() throws Exception {
		ActivitySearchList list = Robolectric.buildActivity(ActivitySearchList.class,
				new Intent().putExtra("TYPESTRING", "花")).setup().get();
		waitFor(() -> rows(list).size() == 5);
		list.findViewById(50001).performClick();
		waitFor(() -> rows(list).size() == 6);
		assertEquals(Arrays.asList("花火大会", "花间流萤", "荷花池塘", "桃花春雨", "雪花纷飞", "樱花飘落"),
				names(list));
		assertNull(list.findViewById(60002));

		ActivitySearchList none = Robolectric.buildActivity(ActivitySearchList.class,
				new Intent().putExtra("TYPESTRING", "沙漠")).setup().get();
		// No name contains 沙漠, so the server answers 无内容 and the screen only shows a toast.
		waitFor(() -> "没有相关内容".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows(none).isEmpty());
	}

	@Test
	public void randomShowsARandomPageAndMoreAddsAnother() throws Exception {
		ActivityRandom random = Robolectric.setupActivity(ActivityRandom.class);
		waitFor(() -> rows(random).size() == 5);
		// The random list shows its toast on opening, and 更多 adds another five rows.
		assertEquals("随机选取", ShadowToast.getTextOfLatestToast());
		random.findViewById(50001).performClick();
		waitFor(() -> rows(random).size() == 10);
		assertNull(random.findViewById(60001));
		assertNotNull(random.findViewById(60002));
	}
}
