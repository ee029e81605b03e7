/*
 * Checks that asking for an AGV destination update produces an ECI_AGV_AT_DESTINATION bus event
 * for the right work assignment. The test first subscribes to matching bus events, then loads yard
 * 1111 test data to get the carry work instruction's gkey. It then sends the request through the
 * "eciServiceInvoker" bean and waits for the event. setUp resets the database through the
 * emulation helper and blocks until the CONTROL ESB context is running. tearDown releases the
 * helper before the superclass.
 */
package com.talbero.control.esb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class AgvDestinationUpdateEciServiceJmsEndpointSaTestSuite extends BaseControlTestCase {

  public AgvDestinationUpdateEciServiceJmsEndpointSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  public void testDestinationUpdateWaEciService() throws BizViolation, InterruptedException {
    // The queue is obtained before the request is enqueued, so the event the request produces has
    // a queue to arrive in.
    final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), new BusEventMatcher(BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getName()));

    final BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
    startHibernateAtYard1111();
    testData.reset();


    final WorkInstruction workInstruction = testData.getCarryWi();
    assertNotNull("workInstruction is null", workInstruction);

    final LocPosition locPosition = workInstruction.getWiFromPosition();
    assertNotNull("locPosition is null", locPosition);

    final Long wiGkey = workInstruction.getWiGkey();


    endHibernate();
    startHibernateAtYard1111();
    endHibernate();


    final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");
    // The WA argument is 310101, the same value the event's primary key is later compared against;
    // the WI gkey comes from the carry work instruction loaded above.
    eciServiceInvoker.enqueueAgvDestinationServiceRequest(getTestUserContext(), TESTDATA_CHE_WA, wiGkey);


    // poll returns null if no matching event arrives within 60 seconds, so the test fails at the
    // next assert instead of blocking forever.
    final IBusEvent firstBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
    assertNotNull("bus event is null", firstBusEvent);

    assertEquals("wrong event type", BusEventTypeEnum.ECI_AGV_AT_DESTINATION.getName(), firstBusEvent.getEventType());
    // The event's primary key field must hold the WA gkey passed to the service, 310101.
    assertEquals("wrong primary entity gkey", TESTDATA_CHE_WA, firstBusEvent.getFieldValue(firstBusEvent.getPrimaryKeyField()));
    assertEquals("wrong primary entity type", "WorkAssignment", firstBusEvent.getPrimaryEntityName());
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The options are set before the helper's own setUp, which receives the test class, the test
    // name and the "base" label.
    _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    _eciEmulationTestHelper.setUp(this.getClass(), getName(), "base");

    // Blocks until the CONTROL ESB context has started, so the test does not send its request
    // before then.
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
  }

  @Override
  protected void tearDown() throws Exception {
    // Teardown runs in the reverse order of setUp: helper first, then the superclass.
    _eciEmulationTestHelper.tearDown();
    super.tearDown();
  }

  private static final Long TESTDATA_CHE_WA = 310101L;
  private static final int MAX_WAIT_SECONDS = 60;
  private final EciEmulationTestHelper _eciEmulationTestHelper = new EciEmulationTestHelper();
}
