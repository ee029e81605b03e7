package com.talbero.framework.test;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import junit.framework.TestCase;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's base test case: a JUnit 3 test case with a name. */
public abstract class BaseTestCase extends TestCase {

    /** Makes a test case without a name. */
    protected BaseTestCase() {
    }

    /** @param inName the test's name */
    protected BaseTestCase(final String inName) {
        super(inName);
    }

    /** Fails unless the collector holds no error. */
    protected static void assertTrueResponseSuccess(@Nullable final MessageCollector inMessageCollector) {
        TestUtils.assertTrueResponseSuccess(inMessageCollector);
    }

    /** Fails with the given message unless the collector holds no error. */
    protected static void assertTrueResponseSuccess(final String inMessage, @Nullable final MessageCollector inMessageCollector) {
        assertNotNull(inMessage + ": no message collector", inMessageCollector);
        assertFalse(inMessage + ": " + inMessageCollector, inMessageCollector.hasError());
    }

    /** Fails with the given message unless the collector holds an error with the given key. */
    protected static void assertResponseFailed(final String inMessage, @Nullable final MessageCollector inMessageCollector,
                                               final PropertyKey inKey) {
        assertNotNull(inMessage + ": no message collector", inMessageCollector);
        assertTrue(inMessage + ": no error in " + inMessageCollector, inMessageCollector.hasError());
        assertTrue(inMessage + ": no message " + inKey + " in " + inMessageCollector, inMessageCollector.containsMessage(inKey));
    }
}
