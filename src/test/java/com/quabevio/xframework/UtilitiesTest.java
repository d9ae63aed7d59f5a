/*
 * Checks decompressDatum on a stored compressed JSON list of sites and on text that is not
 * compressed at all.
 */
package com.quabevio.xframework;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private static final String SITES = "eJyt0j1LAzEcBvDvkrl/yNvlkm6is4tunkNySaSgKO0tUvphBDc3a1u0FKTQkzo5yOHgpN/AsZO5WqW+nCKaW5I8eeB3IVtttNHIHKojIzBjSnsg2ArgVCowmkngzEpsHfcWY1Sbn17Vmd7d3wmldoI2Dw9cguq09jJd13vlMkE3/d5jgjqLSrkdzg/zvCgDsthea7SyZiPNQsQILr/5WKQr1jZdqxXCs6e8uJqMit4l6tTeyDzVShEjwSovgfIoBpN6BpIyxzzRQkr7Z3Je9E+Gs+5RGX6tJlGFuqyNB4RSejFZdqcx9mEoUJwIcMQYENxokMY7i4mTDJtv3OSj+/y4d/fJ3Z1OZ6cP17dl+Et3+cv5/XQ0Hry7bSU9Y5KBDT2gThDgnsagOdPCGOli4f+sfhVjXPFEKtHLzSW1cMpYgU24XBLAqY0gps6DjlKnIurjKBX/qBYVavajWqDO9jN08Dt7";

	@Test
	public void decompressDatumReadsGbkTextAndRefusesOtherText() throws Exception {
		// 910 is the buffer size handed to the inflater; a number below the real inflated size
		// would cut the JSON short and the parse would fail.
		JSONArray sites = new JSONArray(Utilities.decompressDatum(SITES, 910));
		assertEquals("黄浦卸点1", sites.getJSONObject(0).getString("SiteName"));

		// Any failure inside decompressDatum is caught, so bad input gives an empty string, not an
		// exception.
		assertEquals("", Utilities.decompressDatum("not compressed data", 32));
	}
}
