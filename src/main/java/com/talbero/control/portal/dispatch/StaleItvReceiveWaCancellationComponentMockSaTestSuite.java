/*
 * Unit tests that subclass the component anonymously and override its protected hooks to check the
 * early exits of cancelLatePendingDispatchItvReceiveWorkAssignments. An overridden hook calls
 * Assert.fail, so a test fails if the flow gets past the point where it should have stopped. The
 * EasyMock mocks are never replayed and serve only as non-null arguments.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableSet;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.portal.UserContext;

import java.util.Date;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit Tests for StaleItvReceiveWaCancellationComponent.
 */
public class StaleItvReceiveWaCancellationComponentMockSaTestSuite {

    @Test
    public void testWaCancellationNotPossible() {
        // If validation lets any of the calls below through, the WA lookup is reached and this
        // override fails the test.
        StaleItvReceiveWaCancellationComponent component = new StaleItvReceiveWaCancellationComponent() {
            @Override
            protected Set<Long> getLatePendingDispatchItvReceiveWorkAssignments(Date inLateCutoffTime, Long inChePoolGkey) {
                Assert.fail("Component should not advance to gathering WorkAssignments when a null parameter is passed");
                return null;
            }
        };

        Date thresholdTime = (Date) EasyMock.createMock(Date.class);
        IControlFinder finder = (IControlFinder) EasyMock.createMock(IControlFinder.class);
        IControlDispatcher dispatcher = (IControlDispatcher) EasyMock.createMock(IControlDispatcher.class);
        UserContext userContext = (UserContext) EasyMock.createMock(UserContext.class);

        // Each call nulls exactly one of the five required arguments in turn, so each null check
        // is tested on its own; the pool gkey is null in every call because null is allowed there.
        component.cancelLatePendingDispatchItvReceiveWorkAssignments(null, "TEST", 1, finder, dispatcher, userContext, null);
        component.cancelLatePendingDispatchItvReceiveWorkAssignments(thresholdTime, null, 1, finder, dispatcher, userContext, null);
        component.cancelLatePendingDispatchItvReceiveWorkAssignments(thresholdTime, "TEST", 1, null, dispatcher, userContext, null);
        component.cancelLatePendingDispatchItvReceiveWorkAssignments(thresholdTime, "TEST", 1, finder, null, userContext, null);
        component.cancelLatePendingDispatchItvReceiveWorkAssignments(thresholdTime, "TEST", 1, finder, dispatcher, null, null);
    }

    @Test
    public void testNoStaleWaFound() {
        StaleItvReceiveWaCancellationComponent component = new StaleItvReceiveWaCancellationComponent() {
            @Override
            protected Set<Long> getLatePendingDispatchItvReceiveWorkAssignments(Date inLateCutoffTime, Long inChePoolGkey) {
                // An empty set sends the entry point into its branch for no late WorkAssignments.
                return ImmutableSet.of();
            }

            @Override
            protected void cancelWorkAssignments(Set<Long> inWaGkeys, String inCallerProcess, int inNumOfThreadsForExecutorService, UserContext inUserContext) {
                // Reaching this means the empty-set check did not stop the flow.
                Assert.fail("cancelWorkAssignments should not be called when no late WorkAssignments are found");
            }
        };

        Date thresholdTime = (Date) EasyMock.createMock(Date.class);
        IControlFinder finder = (IControlFinder) EasyMock.createMock(IControlFinder.class);
        IControlDispatcher dispatcher = (IControlDispatcher) EasyMock.createMock(IControlDispatcher.class);
        UserContext userContext = (UserContext) EasyMock.createMock(UserContext.class);

        // All required arguments are non-null, so validation passes and the override above
        // supplies the empty result.
        component.cancelLatePendingDispatchItvReceiveWorkAssignments(thresholdTime, "TEST", 1, finder, dispatcher, userContext, null);
    }
}
