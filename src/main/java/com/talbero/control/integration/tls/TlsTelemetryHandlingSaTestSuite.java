/*
 * Runs one telemetry scenario per test, for either an ASH or an ASC CHE, and checks that the CHE
 * record in the database was updated from it. generateUnsolicitedEvents publishes a
 * TelemetryDataEvent into the TLS emulation send flow. evaluateEventChecklist then watches bus
 * messages and marks CHE_EVENT_SENT before CHE_UPDATED. performTestScenario waits for CHE_UPDATED
 * and checkChe reads the CHE back through Hibernate. The _cheKind field is shared by all of these
 * and picks the branch, so each test sets it before resetting data and running the scenario.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.beans.tls.telemetry.CHETelemetryData;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.beans.tls.telemetry.TelemetryDataItem;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.vividsolutions.jts.geom.Point;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * This test checks that telemetry data from TMD get's parsed and dispatched into ECS to update CHEs.
 */
public class TlsTelemetryHandlingSaTestSuite extends TlsBaseUnorderedEventExecutionTestCase {

  public TlsTelemetryHandlingSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @SuppressWarnings({"JUnitTestMethodWithNoAssertions()"})
  public void testUnorderedEventExecution() throws BizViolation {
    failIfNoTlsEci();

    // Set before resetTestData and the scenario run, because event generation, checklist
    // evaluation and the final CHE check all branch on this field.
    _cheKind = CheKindEnum.ASH;

    resetTestData();

    assertScenarioWithMuleAndSchedulingAndDispatching();
  }

  @SuppressWarnings({"JUnitTestMethodWithNoAssertions()"})
  public void testAscTelemetryEventExecution() throws BizViolation {
    failIfNoTlsEci();

    _cheKind = CheKindEnum.ASC;

    resetTestData();

    assertScenarioWithMuleAndSchedulingAndDispatching();
  }

  protected String getUniqueYardModelCode() {
    return "15101";
  }

  protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

    LogUtils.forceLogAtInfo(LOGGER, "EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
        "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    final BasicInterBlockJobTestData data = getTestData();

    // An ASH status event counts only when it names the carry CHE and carries an energy level
    // equal to ENERGY_LEVEL (69); a missing level never matches.
    if (CheKindEnum.ASH.equals(_cheKind) && BusEventTypeEnum.ECI_AGV_STATUS_UPDATED.getName().equals(inEvent.getEventType())) {
      String cheName = (String) inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME);
      Long cheEnergyLevel = (Long) inEvent.getFieldValue(ArgoField.CHE_ENERGY_LEVEL);

      if (data.getCarryCheName().equals(cheName) && cheEnergyLevel != null && cheEnergyLevel.equals(ENERGY_LEVEL)) {
        markCheckListItem(CheckListItem.CHE_EVENT_SENT);
      }
    } else if (CheKindEnum.ASC.equals(_cheKind) && BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName().equals(inEvent.getEventType())) {
      String cheName = (String) inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME);

      if (data.getFetchCheName().equals(cheName)) {
        markCheckListItem(CheckListItem.CHE_EVENT_SENT);
      }
    } else if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {
      Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);

      if (cheGkey != null
          && (cheGkey.equals(data.getFetchCheGkey()) || cheGkey.equals(data.getCarryCheGkey()))
          && isCheckListItemMarked(CheckListItem.CHE_EVENT_SENT)) {
        markCheckListItem(CheckListItem.CHE_UPDATED);
      }
    }
  }

  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    return TlsTelemetryHandlingSaTestSuite.CheckListItem.values();
  }

  protected void verifyTestOutcome() throws BizViolation {
    checkChe();
  }

  protected void performTestScenario() throws Exception {
    // Blocks until CHE_UPDATED is marked or the 60 limit passes, then reports the checklist for
    // the test unit.
    waitForCheckListItem(CheckListItem.CHE_UPDATED, 60L);

    _timer.reportTotalInterval("End Execution Timer");

    reportAndAssertCheckList(getTestData().getUnitId());
  }

  protected void generateUnsolicitedEvents() {

    final BasicInterBlockJobTestData data = getTestData();

    // ASH telemetry goes to the carry CHE: X and Y as decimal strings in "mm" and the energy level
    // in "%", the same constants checkChe later expects.
    if (CheKindEnum.ASH.equals(_cheKind)) {
      // Send ECS some TelemetryDataEvents to trigger TMD flow
      assertTrue("ASH TelemetryDataEvent not published", TlsControlTestUtils.publishPayloadToTlsEmulationSendFlow(
          createTelemetryDataEvent(createCHETelemetryData(data.getCarryCheName(),
              createTelemetryDataItem(10000, String.valueOf(X_COORD), "mm"),
              createTelemetryDataItem(10001, String.valueOf(Y_COORD), "mm"),
              createTelemetryDataItem(10003, String.valueOf(ENERGY_LEVEL), "%")))));
    }
    // ASC telemetry goes to the fetch CHE as a single item holding TLS_POS with no unit.
    if (CheKindEnum.ASC.equals(_cheKind)) {
      // Send ECS some TelemetryDataEvents to trigger TMD flow
      assertTrue("ASC TelemetryDataEvent not published", TlsControlTestUtils.publishPayloadToTlsEmulationSendFlow(
          createTelemetryDataEvent(createCHETelemetryData(data.getFetchCheName(),
              createTelemetryDataItem(11000, TLS_POS, null)))));
    }
  }

  @NotNull
  private static TelemetryDataEvent createTelemetryDataEvent(@Nullable final CHETelemetryData... inCheList) {
    TelemetryDataEvent tmdEvent = new TelemetryDataEvent();
    tmdEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
    if (inCheList != null) {
      for (CHETelemetryData data : inCheList) {
        tmdEvent.getCHETelemetryData().add(data);
      }
    }
    return tmdEvent;
  }

  @NotNull
  private static CHETelemetryData createCHETelemetryData(@Nullable final String inCheID,
                                                         @Nullable final TelemetryDataItem... inItems) {
    CHETelemetryData data = new CHETelemetryData();
    data.setCHEID(inCheID);
    if (inItems != null) {
      for (TelemetryDataItem item : inItems) {
        data.getTelemetryData().add(item);
      }
    }
    return data;
  }

  @NotNull
  private static TelemetryDataItem createTelemetryDataItem(final int inID,
                                                           @Nullable final String inValue,
                                                           @Nullable final String inUnit) {
    TelemetryDataItem item = new TelemetryDataItem();
    item.setID(inID);
    item.setValue(inValue);
    item.setUnit(inUnit);
    return item;
  }

  /**
   * Verifies the persisted CHE inside an ECI-user Hibernate session, checking only the CHE that
   * matches the current _cheKind.
   */
  private void checkChe() {
    startHibernateWithEciUser();

    final BasicInterBlockJobTestData data = getTestData();

    if (CheKindEnum.ASH.equals(_cheKind)) {
      // Check ASH data
      assertNotNull("Carry CHE Gkey not null", data.getCarryCheGkey());
      final Che che = Che.hydrate(data.getCarryCheGkey());
      assertNotNull("CHE not null", che);
      assertNotNull("LastKnownLocPos not null", che.getCheLastKnownLocPos());
      assertEquals("EnergyLevel is set", ENERGY_LEVEL, che.getCheEnergyLevel().longValue());
      final Point anchor = che.getCheLastKnownLocPos().getPosAnchor();
      assertNotNull("LastKnownLocPos.PosAnchor not null", anchor);
      // Anchor coordinates are cast to long before comparing, so a stored X of 1111.7 would still
      // match X_COORD 1111.
      assertEquals("X-coord is set", X_COORD, (long) anchor.getX());
      assertEquals("Y-coord is set", Y_COORD, (long) anchor.getY());
    }

    if (CheKindEnum.ASC.equals(_cheKind)) {
      // Check ASC data
      assertNotNull("Fetch CHE Gkey not null", data.getFetchCheGkey());
      final Che che = Che.hydrate(data.getFetchCheGkey());
      assertNotNull("CHE not null", che);
      assertNotNull("LastKnownLocPos not null", che.getCheLastKnownLocPos());
      // The stored slot is expected without dots: "A09.C.03" becomes "A09C03". The last-position
      // text only has to contain that string.
      assertEquals("Last known position", TLS_POS.replaceAll("\\.", ""), che.getCheLastKnownLocPos().getPosSlot());
      assertNotNull("LastPosition not null", che.getCheLastPosition());
      assertTrue("Last position", che.getCheLastPosition().contains(TLS_POS.replaceAll("\\.", "")));
    }

    endHibernate();
  }

  /**
   * Marked in this order by evaluateEventChecklist; CHE_UPDATED depends on CHE_EVENT_SENT.
   */
  protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    CHE_EVENT_SENT, CHE_UPDATED
  }

  /**
   * Defaults to ASH; each test overwrites it before running.
   */
  private CheKindEnum _cheKind = CheKindEnum.ASH;

  private static final long ENERGY_LEVEL = 69;
  private static final long X_COORD = 1111;
  private static final long Y_COORD = 2222;
  private static final String TLS_POS = "A09.C.03";

  private static final Logger LOGGER = Logger.getLogger(TlsTelemetryHandlingSaTestSuite.class);
}
