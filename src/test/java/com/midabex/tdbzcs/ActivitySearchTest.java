/*
 * Checks the search screen's button: with empty text it shows a warning toast and starts nothing,
 * and with a keyword it starts ActivitySearchList with the keyword as the TYPESTRING extra.
 */
package com.midabex.tdbzcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySearchTest {

	@Test
	public void emptyKeywordWarnsAndKeywordOpensTheResults() {
		ActivitySearch search = Robolectric.setupActivity(ActivitySearch.class);

		search.findViewById(R.id.SearchKeyBtn).performClick();
		assertEquals("请输入关键字!", ShadowToast.getTextOfLatestToast());
		// Null here means the empty search started no activity at all.
		assertNull(shadowOf(search).getNextStartedActivity());

		((EditText) search.findViewById(R.id.SearchKeyText)).setText("花");
		search.findViewById(R.id.SearchKeyBtn).performClick();
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivitySearchList.class.getName(), started.getComponent().getClassName());
		assertEquals("花", started.getStringExtra("TYPESTRING"));
	}
}
