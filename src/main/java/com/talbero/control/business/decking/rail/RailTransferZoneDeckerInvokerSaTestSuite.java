/*
 * Tests the invoker against EasyMock mocks of the solver client and the status event, so no
 * database is needed, covering a success, a successful status with no completion event, and a
 * failed status. Before each test a collecting appender is attached to the invoker's logger and
 * afterwards it is detached, so error lines written by the invoker can be asserted. Mocks are put
 * into replay before invoke and verified after it, so every expectation marked once must be met
 * exactly once.
 */
package com.talbero.control.business.decking.rail;

import com.google.common.collect.Lists;
import com.talbero.control.business.rail.RailTransferZoneDeckerCompletionEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Simply tests the invoker to make sure it can process the correct and invalid results
 */
public class RailTransferZoneDeckerInvokerSaTestSuite {

  /**
   * Replaced for each test by addLogAppender and cleared by removeLogAppender.
   */
  CollectingAppender _appender;

  @Before
  public void addLogAppender() throws Exception {
    // capture the invoker's log output
    _appender = new CollectingAppender();
    // Same logger name as the invoker's LOGGER, so its events reach this appender.
    final Logger logger = Logger.getLogger(RailTransferZoneDeckerInvoker.class);
    logger.addAppender(_appender);
  }

  @After
  public void removeLogAppender() throws Exception {
    // detach the capturing appender again
    final Logger logger = Logger.getLogger(RailTransferZoneDeckerInvoker.class);
    // Without removal, appenders from earlier tests would stay on the shared static logger and
    // collect later events.
    logger.removeAppender(_appender);
    _appender = null;
  }

  /**
   * A log4j appender that collects the errors given and then asserts if there is an error.
   */
  static class CollectingAppender extends AppenderSkeleton {

    /**
     * Keeps events of every level; filtering happens only in assertError.
     */
    final List<LoggingEvent> _events = Lists.newArrayList();

    protected void append(final LoggingEvent inEvent) {
      _events.add(inEvent);
    }

    public void close() {
    }

    /**
     * No layout is needed because events are stored, not formatted.
     */
    public boolean requiresLayout() {
      return false;
    }

    /**
     * Passes if at least one ERROR event was collected, otherwise throws AssertionError.
     */
    public void assertError() {
      _events.stream()
              .filter(e -> e.getLevel() == Level.ERROR)
              .findFirst().orElseThrow(AssertionError::new);
    }
  }

  @Test
  public void testInvokeSuccessCase() throws Exception {

    //Create sample
    IRailTransferZoneDeckerCompletionEvent mockCompletionEvent = new RailTransferZoneDeckerCompletionEvent();
    ISolveStatusEvent mockStatusEvent = EasyMock.createMock(ISolveStatusEvent.class);
    EasyMock.expect(mockStatusEvent.isSuccess()).andReturn(true).anyTimes();
    EasyMock.expect(mockStatusEvent.getCompletionEvent()).andReturn(mockCompletionEvent).anyTimes();

    IProblemSolverClient mockClient = EasyMock.createMock(IProblemSolverClient.class);
    EasyMock.expect(mockClient.start()).andReturn(mockClient).once();
    // The 5 seconds must match the wait time given to the invoker, or the call would not match
    // this expectation and the mock would fail.
    EasyMock.expect(mockClient.get(5, TimeUnit.SECONDS)).andReturn(mockStatusEvent).once();

    EasyMock.replay(mockStatusEvent, mockClient);

    // Uses the client constructor so the mock is used directly.
    IRailTransferZoneDeckerInvoker invoker = new RailTransferZoneDeckerInvoker(mockClient, 5);
    IRailTransferZoneDeckerCompletionEvent ssce = invoker.invoke();
    Assert.assertEquals("An incorrect slot choice completion event " +
                    "was returned",
            mockCompletionEvent, ssce);

    // Checks that start and get were each called exactly once.
    EasyMock.verify(mockStatusEvent, mockClient);
  }


  @Test
  public void testInvokeNullCompletionEventCase() throws Exception {

    //Create sample
    ISolveStatusEvent mockStatusEvent = EasyMock.createMock(ISolveStatusEvent.class);
    EasyMock.expect(mockStatusEvent.isSuccess()).andReturn(true).anyTimes();
    // A null completion event fails the invoker's instanceof check, so it logs an error and
    // returns null.
    EasyMock.expect(mockStatusEvent.getCompletionEvent()).andReturn(null).anyTimes();

    IProblemSolverClient mockClient = EasyMock.createMock(IProblemSolverClient.class);
    // anyTimes here, unlike the success test, so start is not held to a single call.
    EasyMock.expect(mockClient.start()).andReturn(mockClient).anyTimes();
    EasyMock.expect(mockClient.get(5, TimeUnit.SECONDS)).andReturn(mockStatusEvent).once();

    EasyMock.replay(mockStatusEvent, mockClient);

    IRailTransferZoneDeckerInvoker invoker = new RailTransferZoneDeckerInvoker(mockClient, 5);
    IRailTransferZoneDeckerCompletionEvent ssce = invoker.invoke();
    Assert.assertEquals("A null slot choice completion event " +
                    "should have been returned",
            null, ssce);

    //Verify
    _appender.assertError();
    EasyMock.verify(mockStatusEvent, mockClient);
  }

  @Test
  public void testInvokeFailureStatusEventCase() throws Exception {

    //Create sample
    MessageCollector mockMessageCollector = EasyMock.createMock(MessageCollector.class);
    // An empty message list is enough for the invoker to build its failure log line.
    EasyMock.expect(mockMessageCollector.getMessages()).andReturn(new ArrayList<>()).anyTimes();

    ISolveStatusEvent mockStatusEvent = EasyMock.createMock(ISolveStatusEvent.class);
    EasyMock.expect(mockStatusEvent.getMessages()).andReturn(mockMessageCollector).anyTimes();
    EasyMock.expect(mockStatusEvent.isSuccess()).andReturn(false).anyTimes();

    IProblemSolverClient mockClient = EasyMock.createMock(IProblemSolverClient.class);
    EasyMock.expect(mockClient.start()).andReturn(mockClient).anyTimes();
    EasyMock.expect(mockClient.get(5, TimeUnit.SECONDS)).andReturn(mockStatusEvent).once();

    // The message collector must be replayed too, because the invoker calls getMessages on it.
    EasyMock.replay(mockStatusEvent, mockClient, mockMessageCollector);

    IRailTransferZoneDeckerInvoker invoker = new RailTransferZoneDeckerInvoker(mockClient, 5);
    IRailTransferZoneDeckerCompletionEvent ssce = invoker.invoke();
    Assert.assertEquals("A null slot choice completion event " +
                    "should have been returned",
            null, ssce);

    //Verify message capture
    _appender.assertError();
    EasyMock.verify(mockStatusEvent, mockClient, mockMessageCollector);
  }
}
