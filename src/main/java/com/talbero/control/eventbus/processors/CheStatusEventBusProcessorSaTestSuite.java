/*
 * Tests CheStatusEventBusProcessor with mock ECI_AHT_UNAVAILABLE events that carry UNAVAIL status.
 * Each test creates a CHE, builds the event, checks that the stored status is WORKING, processes
 * the event and checks for UNAVAIL. The manned ITV case shows that a non-automated CHE is left
 * alone until it is flagged as automated. The status checks each open their own session, so they
 * run only after the session that created the CHE has ended.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public class CheStatusEventBusProcessorSaTestSuite extends BaseMockEciControlTestCase {
  /**
   * Sets this suite's logging to DEBUG.
   */
  public CheStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(CheStatusEventBusProcessorSaTestSuite.class).setLevel(Level.DEBUG);
  }

  /**
   * The event is built while the session that created the ASH is still open; status checks and
   * processing happen after it has closed.
   */
  public void testInvalidRequestResponseAsh() throws BizViolation {

    startHibernateAtYard1111();
    Che ash = ControlTestUtils.initAshChe("ASH01", ControlTestUtils.getAhtPoolName());
    assertNotNull(ash);

    IBusEvent busEvent = getTestInvalidRequestResponseBusEvent(ash.getCheGkey(), ash.getCheShortName());

    endHibernate();

    assertCheWorking(ash.getCheGkey());

    processEnergyEventBusProcessor(busEvent);

    assertCheUnavailable(ash.getCheGkey());
  }

  public void testInvalidRequestResponseForMannedItv() throws BizViolation {

    // AtomicLong carries the gkey out of the lambda, because a lambda can capture only effectively
    // final locals.
    AtomicLong itvGkey = new AtomicLong();

    // invokeCallable runs the setup in a yard 1111 session and returns the built event as its
    // result.
    IBusEvent busEvent = (IBusEvent) sessionForYard1111().invokeCallable(() -> {
      Che itv = ControlTestUtils.initAshChe("ASH01", ControlTestUtils.getAhtPoolName());
      // Changing the kind to ITV makes isAutomatedChe false, so the first processing pass must
      // leave the status at WORKING.
      itv.updateCheKindEnum(CheKindEnum.ITV);
      assertFalse(itv.isAutomatedChe());
      itvGkey.set(itv.getCheGkey());

      return getTestInvalidRequestResponseBusEvent(itv.getCheGkey(), itv.getCheShortName());
    }).getResult();

    processEnergyEventBusProcessor(busEvent);

    assertCheWorking(itvGkey.get());

    // After the CHE is flagged as automated, the same event is processed again and now sets
    // UNAVAIL; throwIfError surfaces a failed session.
    sessionForYard1111().invokeRunnable(() -> Che.hydrate(itvGkey.get()).setCheIsAutomated(true)).throwIfError();

    processEnergyEventBusProcessor(busEvent);

    assertCheUnavailable(itvGkey.get());
  }

  /**
   * An ASC receives the same ECI_AHT_UNAVAILABLE type, since the processor handles either
   * unavailable type for any automated CHE.
   */
  public void testInvalidRequestResponseAsc() throws BizViolation {
    startHibernateAtYard1111();
    Che asc = ControlTestUtils.initAscChe("ASC01");
    assertNotNull(asc);
    IBusEvent busEvent = getTestInvalidRequestResponseBusEvent(asc.getCheGkey(), asc.getCheShortName());
    endHibernate();
    assertCheWorking(asc.getCheGkey());
    processEnergyEventBusProcessor(busEvent);
    assertCheUnavailable(asc.getCheGkey());
  }

  /**
   * The user context comes from the current thread. The processor reads only the gkey and status
   * fields, so the short name is carried but not used.
   */
  private IBusEvent getTestInvalidRequestResponseBusEvent(@NotNull Serializable inCheGkey, @NotNull String inCheShortName) {
    return new MockBusEvent(
            BusEventTypeEnum.ECI_AHT_UNAVAILABLE,
            "Che",
            ContextHelper.getThreadUserContext(),
            new MetafieldValuePair(ArgoField.CHE_GKEY, inCheGkey),
            new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, inCheShortName),
            new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL));
  }

  /**
   * Loads the CHE by gkey in its own session and requires WORKING.
   */
  private void assertCheWorking(@NotNull Serializable inCheGKey) {
    startHibernateAtYard1111();
    Che theChe = Che.getChe(inCheGKey);
    assertEquals("CHE is not in expected status.", CheStatusEnum.WORKING, theChe.getCheStatusEnum());
    endHibernate();
  }

  /**
   * Loads the CHE by gkey in its own session and requires UNAVAIL.
   */
  private void assertCheUnavailable(@NotNull Serializable inCheGKey) {
    startHibernateAtYard1111();
    Che theChe = Che.getChe(inCheGKey);
    assertEquals("CHE is not in expected status.", CheStatusEnum.UNAVAIL, theChe.getCheStatusEnum());
    endHibernate();
  }

  /**
   * Uses a new processor with null properties and a new collector on each call; only a thrown
   * exception fails the test, and messages left in the collector are not examined here.
   */
  private void processEnergyEventBusProcessor(@NotNull IBusEvent inIBusEvent) {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("processing event(%s)", inIBusEvent));
      }

      AbstractEventBusProcessor ashStatusEventBusProcessor = new CheStatusEventBusProcessor();
      ashStatusEventBusProcessor.process(inIBusEvent, null, MessageCollectorFactory.createMessageCollector());
    } catch (Exception e) {
      fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
    }
  }

  private static final Logger LOGGER = Logger.getLogger(CheStatusEventBusProcessorSaTestSuite.class);
}
