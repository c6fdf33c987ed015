package com.midabex.tdbzcs;

import static com.midabex.tdbzcs.Screens.rows;
import static com.midabex.tdbzcs.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screens' error paths, each screen with its own copy of them; no server runs here. */
@RunWith(RobolectricTestRunner.class)
public class LoadErrorsTest {
	static final List<Class<? extends Activity>> LISTS = Arrays.asList(ActivityMain.class,
			ActivityTop.class, ActivitySearchList.class, ActivityRandom.class);

	static Activity open(Class<? extends Activity> list) {
		return Robolectric.buildActivity(list, new Intent().putExtra("TYPESTRING", "花")).setup().get();
	}

	@Test
	public void listsReportAServerThatIsDown() throws Exception {
		for (Class<? extends Activity> list : LISTS) {
			ShadowToast.reset();
			Activity screen = open(list);
			waitFor(() -> "获取内容错误,请退出重试".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(rows(screen).isEmpty());
		}
	}

	@Test
	public void listsSayWhenNoNetworkIsActive() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (Class<? extends Activity> list : LISTS) {
			ShadowAlertDialog.reset();
			open(list);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("没有找到可用的网络\n请确认WiFi、3G、2G\n至少一项可以使用.",
					shadowOf(dialog).getMessage().toString());
		}
	}
}
