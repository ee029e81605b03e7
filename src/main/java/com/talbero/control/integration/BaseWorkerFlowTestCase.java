/*
 * Base for integration tests that publish JMS messages and wait for the bus events those messages
 * cause. setUp wires an EventBusTestReceiver's callback into the Mule test component and, only
 * when a subclass returns a queue name, opens a JmsProducer while JMS polling threads are paused.
 * tearDown closes that producer and deactivates the component. Subclasses turn each payload into a
 * message map through createJmsMessage and send it through createAndSendMessage, and
 * publishMessageAndAssertBusEventPayload ties publishing to the receiver's expected event count.
 * Yard data helpers run inside sessionForYard1111 and share the test data loaded by
 * resetAndCreateTestData.
 */
package com.talbero.control.integration;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseWorkerFlowTestCase extends BaseEciFlowUnitTestCase {

  public BaseWorkerFlowTestCase(String inS) { super(inS); }

  /**
   * Called right before an individual test runs.
   */

  public void setUp() throws Exception {
    super.setUp();

    //Create an EventBus test component to receive events and make assertions
    _eventBusTestReceiver = new EventBusTestReceiver();
    _muleTestComponent = EventBusTestUtils.getTestComponent();
    // Activation reads the receiver's callback, so the receiver and the test component must both
    // be assigned before this call.
    activateMuleTestComponent(Boolean.TRUE);

    // Polling threads are paused while the producer is created and restarted afterwards, whether
    // or not a producer was made.
    ControlTestUtils.stopJmsPollingThreads();

    if (getQueueName() != null) {
      //Create a JMS Producer if a queue is configured in one of the integration tests
      _jmsProducer = new JmsProducer(getQueueName());
    }
    ControlTestUtils.restartJmsPollingThreads();
  }

  /**
   * Called right after each test finishes.
   */

  public void tearDown() throws Exception {
    super.tearDown();

    if (_jmsProducer != null) {
      // Only tests that opened a producer stop the polling threads here, before the producer's
      // session and connection close.
      ControlTestUtils.stopJmsPollingThreads();
      _jmsProducer.shutdown();
    }
    //Deactivate the MuleTest component after an integration test gets over
    activateMuleTestComponent(Boolean.FALSE);
  }


  /**
   * Subclasses override this to name a queue; the default null means setUp opens no producer and
   * getJmsProducer returns null.
   */
  protected String getQueueName() {
    return null;
  }

  protected void createEvents(final Set<String> inEvents) throws Exception {
    getEventBusTestReceiver().setEventTypes(inEvents);
  }

  protected EventBusTestReceiver getEventBusTestReceiver() {
    return _eventBusTestReceiver;
  }

  protected void activateMuleTestComponent(Boolean inActivate) {
    // The receiver's callback is rebound on each call, so the same callback is in place whether
    // the component is switched on or off.
    _muleTestComponent.setEventCallback(_eventBusTestReceiver.getEventCallback());
    _muleTestComponent.setActive(inActivate);
  }

  /**
   * This method is responsible to create JMS messages and produce them on a JMS queue
   */
  protected void publishMessages(final List<Serializable> inObject) throws Exception {
    // Each payload becomes a map through createJmsMessage and is sent on its own, in list order.
    for (Serializable jmsMessage : inObject) {
      Map<Object, Object> object = createJmsMessage(jmsMessage);
      createAndSendMessage(object);
    }
  }

  protected Map<Object, Object> createJmsMessage(Serializable inObject) throws Exception {
    // Default hook returns null, which publishMessages hands unchanged to createAndSendMessage;
    // subclasses that publish override it.
    return null;
  }

  protected List<AbstractBusEvent> publishMessageAndAssertBusEventPayload(final List<Serializable> inPayloadList, final int inEventSize) throws Exception {

    // The count must be set before publishing so the receiver knows when to release the collected
    // events; for example 3 payloads that each raise 2 events give 6.
    getEventBusTestReceiver().setCount(inEventSize * inPayloadList.size());
    publishMessages(inPayloadList);

    // Waits until the receiver has seen the expected number of matching events or its wait bound
    // runs out.
    List<AbstractBusEvent> payload = getEventBusTestReceiver().getBusEvents();

    assertEquals(inPayloadList.size() * inEventSize, payload.size());
    assertNotNull(payload);

    return payload;
  }

  protected abstract void createAndSendMessage(Map<Object, Object> inPayload) throws Exception;

  protected JmsProducer getJmsProducer() {
    return _jmsProducer;
  }

  protected void restorePriorYardModel(Serializable inPreviousModel) {
    // A null model means nothing was saved, so there is nothing to restore.
    if (inPreviousModel == null) {
      return;
    }
    sessionForYard1111().invokeRunnable(() -> {
      YardTestUtils.restoreYardBinModel(inPreviousModel);
    });
  }

  protected void resetAndCreateTestData() throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      // Loads and resets the shared test data inside the session; the work assignment helpers
      // below read _data, so this must run first.
      _data = BaseTranstainerTestData.getTestData();
      _data.reset();
    });
  }

  protected Long createWorkAssignmentWithUnknownStatus() {
    return (Long) sessionForYard1111().invokeCallable(() -> {
      WorkInstruction ascWi = _data.getAscWi();
      assertNotNull(ascWi);
      Che utrChe = _data.getAscChe();
      // The Che is set ACTIVE before the work assignment is created for it.
      utrChe.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
      com.talbero.argo.business.xps.model.WorkAssignment utrWa = com.talbero.argo.business.xps.model.WorkAssignment.create(utrChe);
      LOGGER.debug("The work assignment is " + utrWa);
      assertNotNull(utrWa);
      // The new assignment gets UNKNOWN status, then is linked to the work instruction along with
      // the carry Che name from the test data.
      utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
      ascWi.updateWiCheWorkAssignment(utrWa);
      ascWi.updateMvhsCarryCheId(_data.getCarryCheName());
      LOGGER.debug("the workInstruction is created..");
      // The gkey is the callable's result; throwIfError surfaces any failure before getResult is
      // cast to Long.
      return utrWa.getWorkassignmentGkey();
    }).throwIfError().getResult();
  }

  protected void updateWaStatus(final long inWaGkey, @NotNull final WaStatusEnum inWaStatusEnum) {
    sessionForYard1111().invokeRunnable(() -> {
      // Loads the assignment by gkey and changes only its status.
      WorkAssignment wa = com.talbero.argo.business.xps.model.WorkAssignment.hydrate(inWaGkey);
      assertNotNull(wa);
      wa.setWorkassignmentStatusEnum(inWaStatusEnum);
    }).throwIfError();
  }

  protected void updateWorkAssignment(final long inWaGkey, @NotNull final WaStatusEnum inWaStatusEnum, @Nullable String inErrorDetail) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment wa = com.talbero.argo.business.xps.model.WorkAssignment.hydrate(inWaGkey);
      assertNotNull(wa);
      wa.setWorkassignmentStatusEnum(inWaStatusEnum);
      // A null error detail is passed through unchanged.
      wa.setWorkassignmentErrorDetails(inErrorDetail);
    }).throwIfError();
  }

  public BaseTranstainerTestData getTranstainerTestData() {
    return _data;
  }

  private BaseTranstainerTestData _data;

  private JmsProducer _jmsProducer;

  private EventBusTestReceiver _eventBusTestReceiver;

  private MuleTestComponent _muleTestComponent;

  public static final Logger LOGGER = Logger.getLogger(BaseWorkerFlowTestCase.class);
}
