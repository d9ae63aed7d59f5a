/*
 * Shows the main layout, and on a button press passes two fixed encoded strings through
 * Utilities.decompressDatum. It shows the first result in TextView1 and logs the lengths of both
 * results under the tag "Post".
 */
package com.quabevio.xframework;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
	 
	}

	/**
	 * Button click handler taking the clicked view; it reads only fixed strings and does not use
	 * v.
	 */
	public void BtnTestOnClick(View v) {

		
		TextView tv = findViewById(R.id.TextView1);
		String testtext1 = "eJwztjAycnM0dDR0s3RyMjBxsXB0dTRxMXd2MXG0sHA1cgIAeXgHeA==";
		// The second argument differs per call (32 here, 910 below) and is passed as given.
		String testtext = Utilities.decompressDatum(testtext1,32);
		tv.setText(testtext);
		
		Log.i("Post", "length1:"+testtext.length());
		
		// This second result is not displayed; only its length is logged.
		testtext1 = "eJyt0j1LAzEcBvDvkrl/yNvlkm6is4tunkNySaSgKO0tUvphBDc3a1u0FKTQkzo5yOHgpN/AsZO5WqW+nCKaW5I8eeB3IVtttNHIHKojIzBjSnsg2ArgVCowmkngzEpsHfcWY1Sbn17Vmd7d3wmldoI2Dw9cguq09jJd13vlMkE3/d5jgjqLSrkdzg/zvCgDsthea7SyZiPNQsQILr/5WKQr1jZdqxXCs6e8uJqMit4l6tTeyDzVShEjwSovgfIoBpN6BpIyxzzRQkr7Z3Je9E+Gs+5RGX6tJlGFuqyNB4RSejFZdqcx9mEoUJwIcMQYENxokMY7i4mTDJtv3OSj+/y4d/fJ3Z1OZ6cP17dl+Et3+cv5/XQ0Hry7bSU9Y5KBDT2gThDgnsagOdPCGOli4f+sfhVjXPFEKtHLzSW1cMpYgU24XBLAqY0gps6DjlKnIurjKBX/qBYVavajWqDO9jN08Dt7";
		testtext = Utilities.decompressDatum(testtext1,910);
		Log.i("Post", "length2:"+testtext.length());
	}
}
