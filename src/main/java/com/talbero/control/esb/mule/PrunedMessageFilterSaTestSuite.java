package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.util.IContextSettable;
import com.talbero.control.util.IMatcher;
import com.talbero.framework.test.BaseTestCase;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unit test for the PrunedMapPayloadMessageFilter groovy extension.
 * <p/>
 *
 */
public class PrunedMessageFilterSaTestSuite extends BaseTestCase {

    public PrunedMessageFilterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testEmptyMessage() throws Exception {
        TestFilter filter = TestFilter.newInstance()
                .withHashedFields(FIELD_A)
                ;

        Map<String, Object> message = Maps.newHashMap();
        // A new message passes and an immediate repeat is rejected. An empty map still produces
        // exactly one cache entry.
        assertTrue(filter.isMessageAllowed(message));
        assertFalse(filter.isMessageAllowed(message));
        assertEquals(1, filter.cacheSize());
    }

    /**
     * The filter should treat a message as different when an included message property changes.
     */
    public void testHashSensitivity() throws Exception {
        TestFilter filter = TestFilter.newInstance()
                .withHashedFields(FIELD_A);

        Map<String, Object> message = Maps.newHashMap();
        message.put(FIELD_A, 1);
        assertTrue(filter.isMessageAllowed(message));
        assertFalse(filter.isMessageAllowed(message));
        assertEquals(1, filter.cacheSize());

        message.put(FIELD_A, 2);
        assertTrue(filter.isMessageAllowed(message));
        assertFalse(filter.isMessageAllowed(message));
        assertEquals(2, filter.cacheSize());

        // FIELD_B is not hashed, so adding it leaves the message identical to the one already
        // seen.
        message.put(FIELD_B, "B");
        assertFalse(filter.isMessageAllowed(message));
        assertEquals(2, filter.cacheSize());
    }

    /**
     * Messages may not have some or all of the fields that are fetched to create a hash identifier; such a message
     * should be let through.
     */
    public void testMissingFieldInMessage() {
        TestFilter filter = TestFilter.newInstance()
                .withHashedFields(FIELD_A, FIELD_B);

        Map<String, Object> message = Maps.newHashMap();
        message.put(FIELD_A, 1);
        assertTrue(filter.isMessageAllowed(message));
    }

    /**
     * Ensures that the cache size limit setting always gets respected.
     */
    public void testCacheMaxSize() {
        int maxSize = 5;
        TestFilter filter = TestFilter.newInstance()
                .withMaxCacheSize(maxSize)
                .withHashedFields(FIELD_A);

        Map<String, Object> message = Maps.newHashMap();
        for (int i = 0; i < maxSize; i++) {
            message.put(FIELD_A, i);
            assertTrue(filter.isMessageAllowed(message));
            assertFalse(filter.isMessageAllowed(message));
        }
        // Guava may evict slightly before the limit, so only an upper bound is checked.
        assertTrue(filter.cacheSize() <= maxSize);

        message.put(FIELD_A, maxSize);
        assertTrue(filter.isMessageAllowed(message));
        assertFalse(filter.isMessageAllowed(message));
        assertTrue(filter.cacheSize() <= maxSize);

        // Value 0 is the oldest entry; the test expects it to have been evicted to make room for
        // value 5.
        message.put(FIELD_A, 0);
        assertTrue(filter.isMessageAllowed(message));
    }

    public void testExpireAfterWrite() {
        long expireAfterWriteMillis = 300;
        TestFilter filter = TestFilter.newInstance()
                .withExpireAfterWrite(expireAfterWriteMillis)
                .withHashedFields(FIELD_A);

        Map<String, Object> message = Maps.newHashMap();
        message.put(FIELD_A, 1);
        assertTrue(filter.isMessageAllowed(message));

        // actively probe for cache expiration until the message is allowed again or the deadline passes
        long mark = System.nanoTime();
        // Busy-waits without sleeping for up to 6 s; the 300 ms TTL should expire well before
        // that.
        long expire = mark + TimeUnit.MILLISECONDS.toNanos(6000);
        long elapsedNanos = 0;
        while (System.nanoTime() < expire) {
            boolean isAllowed = filter.isMessageAllowed(message);
            if (isAllowed) {
                elapsedNanos = System.nanoTime() - mark;
                break;
            }
        }
        // elapsedNanos stays 0 only if no probe was allowed before the deadline.
        assertFalse("cache entry never expired", elapsedNanos == 0);
        // With a 1200 ms delta around 300, any expiry up to 1500 ms passes.
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanos);

        // 4x tolerance before & after we recognize cache expiration
        assertEquals("cache expiration not in expected range", 300f, elapsedMillis, 4 * 300f);
    }

    /**
     * Combined field values must not be confused when their concatenations are equal.
     */
    public void testDelimitedStrings() {
        TestFilter filter = TestFilter.newInstance()
                .withHashedFields(FIELD_A, FIELD_B);

        Map<String, Object> message = Maps.newHashMap();
        // "A"+"AAA" and "AA"+"AA" both concatenate to "AAAA"; the second pair must still count as
        // new.
        message.put(FIELD_A, "A");
        message.put(FIELD_B, "AAA");
        assertTrue(filter.isMessageAllowed(message));

        message.put(FIELD_A, "AA");
        message.put(FIELD_B, "AA");
        assertTrue(filter.isMessageAllowed(message));
    }

    /**
     * Two distinct but equal field values must be treated as the same message.
     */
    public void testFixedSinkPutStringMethodCall() {
        TestFilter filter = TestFilter.newInstance()
                .withHashedFields(FIELD_A);

        Map<String, Object> message1 = Maps.newHashMap();
        // Each message gets its own BigDecimal instance; both have scale 0, so they are equal
        // under equals().
        message1.put(FIELD_A, new BigDecimal(5));

        assertTrue(filter.isMessageAllowed(message1));

        // second time around with a "different" message but with an equal field value
        Map<String, Object> message2 = Maps.newHashMap();
        message2.put(FIELD_A, new BigDecimal(5));
        assertFalse(filter.isMessageAllowed(message2));
    }


    /**
     * Wrapper around the script object that configures it and exposes the methods used by the tests.
     * <p/>
     *
     */
    static final class TestFilter {

        /**
         * Defaults are a 60000 ms TTL and 1000 entries. The hashed-field collection is stored by
         * reference, so fields added later by withHashedFields still reach the script.
         */
        static TestFilter newInstance() {
            TestFilter f = new TestFilter()
                    .withExpireAfterWrite(60000L)
                    .withMaxCacheSize(1000);
            f._contextMap.put("matchBeans", f._hashedFieldBeans);
            return f;
        }

        TestFilter withMaxCacheSize(long inMaxCacheSize) {
            checkNotBuilt();
            // Stored boxed as a Long because the parameter is a long.
            _contextMap.put("maxCacheSize", inMaxCacheSize);
            return this;
        }

        TestFilter withExpireAfterWrite(long inTimeMillis) {
            checkNotBuilt();
            _contextMap.put("timeToLiveMsec", inTimeMillis);
            return this;
        }

        TestFilter withHashedFields(@NotNull String... inFieldNames) {
            checkNotBuilt();
            for (String fieldName : inFieldNames) {
                PayloadMessageFilterFieldDefault field = new PayloadMessageFilterFieldDefault(fieldName);
                _hashedFieldBeans.add(field);
            }
            return this;
        }

        void checkNotBuilt() {
            Preconditions.checkState(!_alreadyBuilt, "cannot configure filter after build has been called");
        }


        /**
         * Creates and configures the script object on the first call; later calls return without doing anything.
         */
        public TestFilter build() {
            // The flag is set before the script is created, so after a failed build later calls
            // return without retrying.
            if (_alreadyBuilt) {
                return this;
            } else {
                _alreadyBuilt = true;
            }
            try {
                _groovyObject = ArgoTestUtil.createGroovyClassInstance(EXTENSION_PATH);
            } catch (Exception e) {
                // if the filter does not build the test should fail.
                throw new RuntimeException(e);
            }
            // The context is handed over only once, here; checkNotBuilt blocks further
            // configuration changes.
            IContextSettable<Map<String, Object>> filter = (IContextSettable<Map<String, Object>>) _groovyObject;
            filter.setContext(_contextMap);
            return this;
        }

        boolean isMessageAllowed(@Nullable Map<String, Object> inMessageMap) {
            // The first use builds the filter, which freezes its configuration.
            build();
            IMatcher<Map<String, Object>> filter = (IMatcher<Map<String, Object>>) _groovyObject;
            return filter.isMatch(inMessageMap);
        }

        /**
         * Get the Guava cache that backs the filter implementation, fetched reflectively for testing.
         */
        Cache<HashCode, Object> getCache() {
            build();
            try {
                // Looked up reflectively because the script's class is not available as a
                // compile-time type.
                Method m = _groovyObject.getClass().getMethod("getCache");
                return (Cache<HashCode, Object>) m.invoke(_groovyObject);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        long cacheSize() {
            // Guava's Cache.size() is approximate and may still count expired entries that have
            // not yet been cleaned up.
            return getCache().size();
        }

        // filter can only be built once, once it's built or the Cache is accessed no further configuration allowed
        private boolean _alreadyBuilt;
        private final Map<String, Object> _contextMap = new HashMap<String, Object>(16);
        private final Collection<PayloadMessageFilterFieldDefault> _hashedFieldBeans = new LinkedList<PayloadMessageFilterFieldDefault>();
        private Object _groovyObject;
    }

    private static final String EXTENSION_PATH = "extension/system/esb/PrunedMapPayloadMessageFilter.groovy";
    private static final String FIELD_A = "FIELD_A";
    private static final String FIELD_B = "FIELD_B";

    private static final Logger LOGGER = Logger.getLogger(PrunedMessageFilterSaTestSuite.class);

    static {
        // Forces DEBUG for this test class's logger regardless of the log configuration.
        LOGGER.setLevel(Level.DEBUG);
    }
}
