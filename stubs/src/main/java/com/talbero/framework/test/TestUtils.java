package com.talbero.framework.test;

import com.talbero.framework.util.message.MessageCollector;
import junit.framework.Assert;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's test assertions: only what this module calls. */
public final class TestUtils {

    private TestUtils() {
    }

    /** Fails unless the collector holds no error. */
    public static void assertTrueResponseSuccess(@Nullable final MessageCollector inMessageCollector) {
        Assert.assertNotNull("no message collector", inMessageCollector);
        Assert.assertFalse("response has errors: " + inMessageCollector, inMessageCollector.hasError());
    }
}
