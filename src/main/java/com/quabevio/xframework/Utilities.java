/*
 * Turns stored text back into its original form: Base64-decodes it, zlib-inflates the bytes and
 * reads them as GBK, logging any failure and returning an empty string instead.
 */
package com.quabevio.xframework;

import android.util.Base64;
import android.util.Log;

import java.util.zip.Inflater;

public class Utilities {

	/**
	 * Decompresses stored data: Base64 text of zlib-compressed GBK text.
	 * @param datum Base64 text of the compressed bytes
	 * @param length length in bytes of the uncompressed data
	 * @return the text, or "" where datum is not Base64 zlib data
	 */
	public static String decompressDatum(String datum, int length) {
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(Base64.decode(datum, Base64.DEFAULT));
			// One inflate call fills at most length bytes, so longer data comes back cut short.
			byte[] buffer = new byte[length];
			int size = inflater.inflate(buffer);
			inflater.end();
			return new String(buffer, 0, size, "GBK");
		} catch (Exception e) {
			Log.e("Utilities", "decompressDatum: " + e);
			return "";
		}
	}
}
