/*
 * Clicks the second child of TextView1's parent in a Robolectric-built main activity, then checks
 * the text shown and two messages logged under Post.
 */
package com.quabevio.xframework;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void testButtonShowsDecompressedDatum() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView tv = activity.findViewById(R.id.TextView1);
		((ViewGroup) tv.getParent()).getChildAt(1).performClick();

		// The expected text has 32 characters, the count the first Post message reports.
		assertEquals("3822FA1A1F9BB04D8AEA4D7CD4A88E2B", tv.getText().toString());
		assertEquals("length1:32", ShadowLog.getLogsForTag("Post").get(0).msg);
		assertEquals("length2:854", ShadowLog.getLogsForTag("Post").get(1).msg);
	}
}
