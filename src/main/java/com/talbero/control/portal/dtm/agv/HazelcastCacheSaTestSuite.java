/*
 * Checks cache key handling in DriveTimeCacheAccessor against the cache named "cache" from the
 * Caching manager. It stores two maps, deletes one key, then deletes a key that was never stored,
 * and checks which keys remain.
 */
package com.talbero.control.portal.dtm.agv;

import com.talbero.cache.Caching;
import com.talbero.cache.ICache;
import com.talbero.cache.ICacheManager;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;

import java.util.HashMap;
import java.util.Map;

public class HazelcastCacheSaTestSuite extends BaseControlTestCase {
	public HazelcastCacheSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Each call goes through the cache manager to get the cache named "cache", typed as String
	 * keys to Object values.
	 */
	protected ICache<String, Object> getCache() {
		ICacheManager cacheManager = Caching.getCacheManager();
		return cacheManager.<String, Object>getCache("cache");
	}

	public void testSetAndUpdateDataInCache() {
		ICache<String, Object> objectCache = getCache();
		// Raw maps with Integer keys; only "1" and "2" are used as cache keys.
		Map inData1 = new HashMap();
		inData1.put(1, "value1");
		inData1.put(2, "value2");
		Map inData2 = new HashMap();
		inData2.put(3, "value3");
		inData2.put(4, "value4");

		DriveTimeCacheAccessor.setCacheData(objectCache, "1", inData1);
		assertTrue(objectCache.containsKey("1"));
		DriveTimeCacheAccessor.setCacheData(objectCache, "2", inData2);
		assertTrue(objectCache.containsKey("2"));
		DriveTimeCacheAccessor.deleteFromCache(objectCache, "1");
		assertTrue(!objectCache.containsKey("1"));
		assertTrue(objectCache.containsKey("2"));

		// "3" was never a cache key (3 is only a key inside inData2), so deleting it must not
		// throw and must leave "2" in place.
		DriveTimeCacheAccessor.deleteFromCache(objectCache, "3");
		assertTrue(!objectCache.containsKey("1"));
		assertTrue(objectCache.containsKey("2"));
	}
}
