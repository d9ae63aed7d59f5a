/*
 * Checks that Cache forwards each call to the provider given to getInstance, here a HashMap the
 * test reads directly, and that a later getInstance returns the same object.
 */
package com.quabevio.xframework.json.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CacheTest {

	private final Map<String, String> map = new HashMap<String, String>();

	private final CacheProvider<String, String> provider = new CacheProvider<String, String>() {
		public void add(String key, String value) { map.put(key, value); }
		public String get(String key) { return map.get(key); }
		public String remove(String key) { return map.remove(key); }
		public boolean contains(String key) { return map.containsKey(key); }
		public void clear() { map.clear(); }
		public int size() { return map.size(); }
	};

	@Test
	@SuppressWarnings("unchecked")
	public void cacheHandsEachCallToItsProvider() {
		Cache<String, String> cache = Cache.getInstance(provider);
		cache.add("k", "v");
		assertEquals("v", map.get("k"));
		assertEquals("v", cache.get("k"));
		assertTrue(cache.contains("k"));
		assertEquals(1, cache.size());
		assertEquals("v", cache.remove("k"));
		assertFalse(cache.contains("k"));

		// Adding again gives clear something to empty, so the map check proves clear reached the
		// provider.
		cache.add("k", "v");
		cache.clear();
		assertTrue(map.isEmpty());
		// getInstance(null) returning the same object shows the instance is kept between calls.
		assertSame(cache, Cache.getInstance(null));
	}
}
