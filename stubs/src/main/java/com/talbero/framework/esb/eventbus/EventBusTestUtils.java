package com.talbero.framework.esb.eventbus;

import com.talbero.framework.esb.test.MuleTestComponent;

/** Stand-in for the host platform's event-bus test helpers: only what this module calls. */
public final class EventBusTestUtils {

    private static final MuleTestComponent TEST_COMPONENT = new MuleTestComponent();
    private static volatile boolean _eventDistribution;

    private EventBusTestUtils() {
    }

    /** @return the test component that listens on the event bus */
    public static MuleTestComponent getTestComponent() {
        return TEST_COMPONENT;
    }

    /** @param inEnabled whether events are to be distributed to the bus's processors */
    public static void setEventDistribution(final boolean inEnabled) {
        _eventDistribution = inEnabled;
    }
}
