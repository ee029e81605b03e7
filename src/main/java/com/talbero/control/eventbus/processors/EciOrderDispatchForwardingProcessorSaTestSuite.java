/*
 * Tests EciOrderDispatchForwardingProcessor and its inner ForwardingTask using JUnit 3 and
 * EasyMock. Each test records expectations, replays the mocks, runs the code under test and then
 * verifies the mocks, so any unexpected call or missing expected call fails the test. Most tests
 * build the processor as a partial mock: the real constructor runs with CONTROL, DESTINATION, a
 * builder mock, one thread and an empty executor reference, and only
 * inhibitDynamicMuleFlowGeneration is stubbed. The filter tests check how the inhibit flag and the
 * optional forwarding filter combine. The task tests check that routeMessage picks either bean
 * invocation or a synchronous ESB notification, depending on whether the ECI service is enabled.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.control.eci.api.IEciBeansRegistry;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.standard.filters.EciEventBusFilter;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.util.concurrent.OrderedThreadPoolExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

public class EciOrderDispatchForwardingProcessorSaTestSuite extends TestCase {

  /**
   * With no forwarding filter set and the flow not inhibited, filter must return true. The event
   * and builder mocks have no recorded calls, so verify also proves that filter touches neither.
   */
  public void testFilterWhenForwardingFilterIsNull() {
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    // The partial mock keeps every real method except inhibitDynamicMuleFlowGeneration, so filter
    // and setForwardingFilter run their real code.
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    // The default expectation count is once, so verify fails if filter skips the inhibit check or
    // makes it more than once.
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(false);
    // setForwardingFilter is not a mocked method, so this call runs for real even though the mock
    // is still in record state.
    mProcessor.setForwardingFilter(null);
    Map inProperties = new HashMap();
    EasyMock.replay(mBusEvent, mProcessor, mBuilder);
    assertEquals(true, mProcessor.filter(mBusEvent, inProperties));
    EasyMock.verify(mBusEvent, mProcessor, mBuilder);
  }

  /**
   * When a forwarding filter is set, its true result must become filter's result. The captures
   * show that the processor's own event and properties map are passed straight through.
   */
  public void testFilterWhenForwardingFilterIsNotNullAndReturnsTrue() {
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    EciEventBusFilter mFilter = EasyMock.createMock(EciEventBusFilter.class);
    // The captures record the exact arguments the forwarding filter receives, so the asserts below
    // can compare them with the originals.
    Capture<IBusEvent> captureBusEvent = new Capture<>();
    Capture<Map> captureProperties = new Capture<>();
    EasyMock.expect(mFilter.filter(EasyMock.capture(captureBusEvent), EasyMock.capture(captureProperties))).andReturn(true);
    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(false);
    mProcessor.setForwardingFilter(mFilter);
    Map inProperties = new HashMap();
    EasyMock.replay(mBusEvent, mFilter, mProcessor, mBuilder);
    assertEquals(true, mProcessor.filter(mBusEvent, inProperties));
    // These asserts pass only if the processor hands over the same event and an equal properties
    // map, not substitutes.
    assertEquals(mBusEvent, captureBusEvent.getValue());
    assertEquals(inProperties, captureProperties.getValue());
    EasyMock.verify(mBusEvent, mProcessor, mFilter, mBuilder);
  }

  /**
   * This is the mirror of the previous test: a false result from the forwarding filter must come
   * back unchanged from filter.
   */
  public void testFilterWhenForwardingFilterIsNotNullAndReturnsFalse() {
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    EciEventBusFilter mFilter = EasyMock.createMock(EciEventBusFilter.class);
    Capture<IBusEvent> captureBusEvent = new Capture<>();
    Capture<Map> captureProperties = new Capture<>();
    EasyMock.expect(mFilter.filter(EasyMock.capture(captureBusEvent), EasyMock.capture(captureProperties))).andReturn(false);
    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(false);
    mProcessor.setForwardingFilter(mFilter);
    Map inProperties = new HashMap();
    EasyMock.replay(mBusEvent, mFilter, mProcessor, mBuilder);
    assertEquals(false, mProcessor.filter(mBusEvent, inProperties));
    assertEquals(mBusEvent, captureBusEvent.getValue());
    assertEquals(inProperties, captureProperties.getValue());
    EasyMock.verify(mBusEvent, mProcessor, mFilter, mBuilder);
  }

  /**
   * When inhibitDynamicMuleFlowGeneration returns true, filter must return false. Because no
   * forwarding filter is set and the event mock has no expectations, the short-circuit must happen
   * without reading the event.
   */
  public void testFilterWhenMuleFlowIsInhibited() {
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(true);
    Map inProperties = new HashMap();
    EasyMock.replay(mBusEvent, mProcessor, mBuilder);
    assertEquals(false, mProcessor.filter(mBusEvent, inProperties));
    EasyMock.verify(mBusEvent, mProcessor, mBuilder);
  }

  /**
   * This test uses a real processor, not a partial mock. The executor reference already holds an
   * executor, and the builder mock has no expectations, so verify fails if process calls the
   * builder. The message collector also has no expectations, so process must not report anything
   * to it.
   */
  public void testProcess() {
    EsbConfigurationTypeEnum esbConfigurationType = CONTROL;
    String forwardingDestination = DESTINATION;
    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    int numberOfThreads = 2;
    OrderedThreadPoolExecutor forwardingExecutor = new OrderedThreadPoolExecutor();
    AtomicReference<OrderedThreadPoolExecutor> forwardingExecutorRef = new AtomicReference<>(forwardingExecutor);
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    Map mProperties = new HashMap();
    MessageCollector mMessageCollector = EasyMock.createMock(MessageCollector.class);
    // process must read exactly one field from the event; any MetafieldId is accepted and "Field"
    // is returned.
    EasyMock.expect(mBusEvent.getFieldValue((MetafieldId) EasyMock.anyObject())).andReturn("Field");
    EasyMock.replay(mBusEvent, mBuilder, mMessageCollector);
    EciOrderDispatchForwardingProcessor eciOrderDispatchForwardingProcessor =
        new EciOrderDispatchForwardingProcessor(esbConfigurationType, forwardingDestination, mBuilder, numberOfThreads, forwardingExecutorRef);
    eciOrderDispatchForwardingProcessor.process(mBusEvent, mProperties, mMessageCollector);
    EasyMock.verify(mBusEvent, mBuilder, mMessageCollector);
  }

  /**
   * With the ECI service enabled, routeMessage must read the adapter type once and call
   * invokeBeans once. The ESB client mock has no expectations, so any call to
   * sendSynchronousNotification fails verify.
   */
  public void testRouteMessageWhenEciServiceIsEnabled() {
    IEciClientPropertyReader mEciClientPropertyReader = EasyMock.createMock(IEciClientPropertyReader.class);
    IESBClient mEsbClient = EasyMock.createMock(IESBClient.class);
    IEciBeansRegistry mEciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    UserContext mUserContext = EasyMock.createMock(UserContext.class);
    ScopeCoordinates mScopeCoordinates = EasyMock.createMock(ScopeCoordinates.class);
    AtomicLong runningThreadCount = new AtomicLong();
    Map mProperties = new HashMap();
    EasyMock.expect(mEciClientPropertyReader.isEciServiceEnabled()).andReturn(true);
    // The anyTimes stubs on the event and its scope chain let the task read identity and business
    // coordinates as often as it needs without fixing a call count.
    EasyMock.expect(mBusEvent.getEventId()).andReturn("11221342ddhd").anyTimes();
    EasyMock.expect(mBusEvent.getEventType()).andReturn("DB_ENTITY_CREATED").anyTimes();
    EasyMock.expect(mBusEvent.getPrimaryEntityName()).andReturn("WorkInstruction").anyTimes();
    EasyMock.expect(mBusEvent.getEntityPrimaryKey()).andReturn(123L).anyTimes();
    EasyMock.expect(mBusEvent.getUserContext()).andReturn(mUserContext).anyTimes();
    EasyMock.expect(mUserContext.getScopeCoordinate()).andReturn(mScopeCoordinates).anyTimes();
    EasyMock.expect(mScopeCoordinates.getBusinessCoords()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    // once() makes verify fail if the adapter type is looked up more than one time or not at all.
    EasyMock.expect(mEciClientPropertyReader.getEnabledEciAdapterType(EasyMock.anyString())).andReturn("yardCrane").once();
    // Records one expected call of the void invokeBeans method with any list and any consumer.
    mEciBeansRegistry.invokeBeans((List) EasyMock.anyObject(), (Consumer) EasyMock.anyObject());
    EasyMock.expectLastCall();
    EasyMock.replay(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent, mUserContext, mScopeCoordinates);

    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(false);

    // ForwardingTask is an inner class, so it is created through the processor instance and can
    // reach that processor's state.
    EciOrderDispatchForwardingProcessor.ForwardingTask orderDispatchForwardingTask  =
        mProcessor.new ForwardingTask(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent, mProperties, runningThreadCount);
    orderDispatchForwardingTask.routeMessage();
    EasyMock.verify(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent);
  }

  /**
   * With the ECI service disabled, routeMessage must skip the bean registry and send exactly one
   * synchronous notification through the ESB client.
   */
  public void testRouteMessageWhenEciServiceIsDisabled() {
    IEciClientPropertyReader mEciClientPropertyReader = EasyMock.createMock(IEciClientPropertyReader.class);
    IESBClient mEsbClient = EasyMock.createMock(IESBClient.class);
    IEciBeansRegistry mEciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    Map mProperties = new HashMap();
    AtomicLong runningThreadCount = new AtomicLong();
    Capture<IBusEvent> captureBusEvent = new Capture<>();
    Capture<Map> captureProperties = new Capture<>();
    EasyMock.expect(mEciClientPropertyReader.isEciServiceEnabled()).andReturn(false);
    mEciBeansRegistry.invokeBeans((List) EasyMock.anyObject(), (Consumer) EasyMock.anyObject());
    EasyMock.expectLastCall().andThrow(new AssertionFailedError()).anyTimes();//Make sure bean is not invoked further
    // Expects exactly one synchronous notification with any configuration type and destination; it
    // returns null.
    EasyMock.expect(mEsbClient.sendSynchronousNotification((EsbConfigurationTypeEnum) EasyMock.anyObject(), (String) EasyMock.anyObject(), EasyMock.capture(captureBusEvent), (Map) EasyMock.capture(captureProperties))).andReturn(null);
    EasyMock.replay(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent);

    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(false);
    EciOrderDispatchForwardingProcessor.ForwardingTask mOrderDispatchForwardingTask =
        mProcessor.new ForwardingTask(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent, mProperties, runningThreadCount);
    mOrderDispatchForwardingTask.routeMessage();
    EasyMock.verify(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent);
  }


  /**
   * run on a task whose running-thread counter starts at 2 must check isEciServiceEnabled exactly
   * twice and invoke the beans once. Afterwards the counter must still read 2, so any increment
   * run makes must be balanced by a decrement.
   */
  public void testRun() {
    IEciClientPropertyReader mEciClientPropertyReader = EasyMock.createMock(IEciClientPropertyReader.class);
    IESBClient mEsbClient = EasyMock.createMock(IESBClient.class);
    IEciBeansRegistry mEciBeansRegistry = EasyMock.createMock(IEciBeansRegistry.class);
    IBusEvent mBusEvent = EasyMock.createMock(IBusEvent.class);
    UserContext mUserContext = EasyMock.createMock(UserContext.class);
    ScopeCoordinates mScopeCoordinates = EasyMock.createMock(ScopeCoordinates.class);
    Map mProperties = new HashMap();
    AtomicLong runningThreadCount = new AtomicLong();
    // A non-zero start value means the final assertion catches both a missing decrement (3) and an
    // extra one (1).
    runningThreadCount.set(2);

    mEciBeansRegistry.invokeBeans((List) EasyMock.anyObject(), (Consumer) EasyMock.anyObject());
    EasyMock.expectLastCall();
    List<String> eciAdapterTypes = Collections.singletonList("ADAPTER_TYPE");
    // times(2) fixes the number of enabled checks for one run, so an extra or a missing check
    // fails verify.
    EasyMock.expect(mEciClientPropertyReader.isEciServiceEnabled()).andReturn(true).times(2);
    EasyMock.expect(mBusEvent.getEventId()).andReturn("11221342ddhd").anyTimes();
    EasyMock.expect(mBusEvent.getEventType()).andReturn("DB_ENTITY_CREATED").anyTimes();
    EasyMock.expect(mBusEvent.getPrimaryEntityName()).andReturn("WorkInstruction").anyTimes();
    EasyMock.expect(mBusEvent.getEntityPrimaryKey()).andReturn(123L).anyTimes();
    EasyMock.expect(mBusEvent.getUserContext()).andReturn(mUserContext).anyTimes();
    EasyMock.expect(mUserContext.getScopeCoordinate()).andReturn(mScopeCoordinates).anyTimes();
    EasyMock.expect(mScopeCoordinates.getBusinessCoords()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    EasyMock.expect(mEciClientPropertyReader.getEnabledEciAdapterType(EasyMock.anyString())).andReturn("yardCrane").once();
    EasyMock.replay(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent, mUserContext, mScopeCoordinates);

    OrderedThreadPoolExecutor.Builder mBuilder = EasyMock.createMock(OrderedThreadPoolExecutor.Builder.class);
    EciOrderDispatchForwardingProcessor mProcessor = EasyMock.createMockBuilder(EciOrderDispatchForwardingProcessor.class).withConstructor(CONTROL, DESTINATION, mBuilder, 1, new AtomicReference<>()).addMockedMethod("inhibitDynamicMuleFlowGeneration").createMock();
    EasyMock.expect(mProcessor.inhibitDynamicMuleFlowGeneration()).andReturn(false);
    EciOrderDispatchForwardingProcessor.ForwardingTask orderDispatchForwardingTask =
        mProcessor.new ForwardingTask(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent, mProperties, runningThreadCount);
    orderDispatchForwardingTask.run();
    // Trace of the counter: it starts at 2, and a run that adds one and later subtracts one ends
    // at 2, which is the value this assertion needs.
    assertEquals(2L, runningThreadCount.get());
    EasyMock.verify(mEciClientPropertyReader, mEsbClient, mEciBeansRegistry, mBusEvent);
  }

  /**
   * These are the shared constructor arguments for every processor built in these tests.
   */
  private static final EsbConfigurationTypeEnum CONTROL = EsbConfigurationTypeEnum.CONTROL;
  private static final String DESTINATION = "Destination";
}
