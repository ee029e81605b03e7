/*
 * Tests the ASH energy-level bus processor against persisted yard data. Each test resets the yard
 * model and test data, writes a battery state onto the carry CHE, builds an energy-state bus event
 * from that CHE and passes the event directly to the processor. It then counts the CHE's
 * ITV_SERVICING work assignments as active and pending, in some tests after pre-dispatching a
 * receive move or running the CHE dispatcher. Every helper opens and closes its own yard 1111
 * session, so helpers are called between sessions, never inside one.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public class AshStatusEnergyStateEventSaTestSuite extends BaseControlTestCase {

  /**
   * Raises both this suite's logger and the processor's logger to DEBUG; tearDown puts the
   * processor logger back to INFO.
   */
  public AshStatusEnergyStateEventSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(AshStatusEnergyLevelEventBusProcessor.class.getName()).setLevel(Level.DEBUG);
  }

  /**
   * A second RED event, sent after the CHE's status was changed, must not add another service
   * assignment: the end state is still 0 active and 1 pending.
   */
  public void testRedEnergyStateNoDuplicate() throws BizViolation, InterruptedException {
    resetTestData();

    IBusEvent testEvent = updateEnergyStateAndGetTestEvent(_data.getCarryCheGkey(), BatteryStateEnum.RED);
    processEnergyEventBusProcessor(testEvent);

    startHibernateAtYard1111();
    Che ashChe = _data.getCarryChe();
    Long ashGKey = ashChe.getCheGkey();

    // The status is changed inside a session because the event helper reads the CHE status when it
    // builds the next event.
    ashChe.setCheStatusEnum(CheStatusEnum.ONBREAK);
    endHibernate();

    // The stored energy state is already RED here, so the helper skips the update and only builds
    // a fresh event.
    IBusEvent testEvent1 = updateEnergyStateAndGetTestEvent(_data.getCarryCheGkey(), BatteryStateEnum.RED);
    processEnergyEventBusProcessor(testEvent1);

    assertServiceWorkAssignments(ashGKey, 0, 1);
  }

  /**
   * A YELLOW event creates one pending service assignment, and the dispatcher turns it into an
   * active one: 0/1 before, 1/0 after.
   */
  public void testServiceMoveDispatchedForYellowAsh() throws BizViolation {
    resetTestData();

    IBusEvent testEvent1 = updateEnergyStateAndGetTestEvent(_data.getCarryCheGkey(), BatteryStateEnum.YELLOW);
    processEnergyEventBusProcessor(testEvent1);

    startHibernateAtYard1111();
    Che theAsh = _data.getCarryChe();
    Long theAshGKey = theAsh.getCheGkey();
    endHibernate();

    assertServiceWorkAssignments(theAshGKey, 0, 1);

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    assertServiceWorkAssignments(theAshGKey, 1, 0);
  }

  /**
   * Here an ITV_RECEIVE assignment is pending before the dispatcher runs, and for YELLOW the
   * expected result after dispatch is no active and no pending service assignment.
   */
  public void testServiceMoveNotDispatchedForYellowAshWithPendingCtrMove() throws BizViolation {
    resetTestData();

    IBusEvent testEvent1 = updateEnergyStateAndGetTestEvent(_data.getCarryCheGkey(), BatteryStateEnum.YELLOW);
    processEnergyEventBusProcessor(testEvent1);

    startHibernateAtYard1111();
    Che theAsh = _data.getCarryChe();
    Long theAshGKey = theAsh.getCheGkey();
    endHibernate();

    assertServiceWorkAssignments(theAshGKey, 0, 1);

    startHibernateAtYard1111();
    preDispatchAsh(_data.getCarryChe());
    endHibernate();

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    assertServiceWorkAssignments(theAshGKey, 0, 0);
  }

  /**
   * Unlike YELLOW, a RED state gets its service assignment dispatched despite the pending move:
   * 0/1 becomes 1/0.
   */
  public void testServiceMoveDispatchedForRedAshWithPendingCtrMove() throws BizViolation {
    resetTestData();

    IBusEvent testEvent1 = updateEnergyStateAndGetTestEvent(_data.getCarryCheGkey(), BatteryStateEnum.RED);
    processEnergyEventBusProcessor(testEvent1);

    startHibernateAtYard1111();
    Che theAsh = _data.getCarryChe();
    Long theAshGKey = theAsh.getCheGkey();
    endHibernate();

    assertServiceWorkAssignments(theAshGKey, 0, 1);

    startHibernateAtYard1111();
    preDispatchAsh(_data.getCarryChe());
    endHibernate();

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    assertServiceWorkAssignments(theAshGKey, 1, 0);
  }

  /**
   * Creates a pending-dispatch ITV_RECEIVE assignment for the CHE and pre-dispatches the carry
   * work instruction into it as a single job, with ROWHIGH and the synchronous transfer type at
   * both ends. Callers wrap it in a session.
   */
  private void preDispatchAsh(Che inAsh) {
    WorkAssignment workAssignment =
            getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAsh, WaMovePurposeEnum.ITV_RECEIVE);
    getControlManager().preDispatchUnitMoveToPendingAssignment(_data.getCarryWi(), workAssignment, JobExecutionOrderEnum.SINGLE, true, TransferLocationEnum.ROWHIGH, QueueServerClass.getSynchronousTransferType(), TransferLocationEnum.ROWHIGH, QueueServerClass.getSynchronousTransferType());
  }

  /**
   * Each list is fetched in its own session, so the counts reflect what has been committed by that
   * point.
   */
  private void assertServiceWorkAssignments(@NotNull Long inAshGKey, int inExpectedServiceActiveWasSize, int inExpectedServicePendingWasSize) throws BizViolation {
    List<WorkAssignment> activeServiceWas = getActiveServiceWorkAssignments(inAshGKey);
    List<WorkAssignment> pendingServiceWas = getPendingServiceWorkAssignments(inAshGKey);

    assertEquals("expected service active WA is different than actual WA size", inExpectedServiceActiveWasSize, activeServiceWas.size());
    assertEquals("expected service pending WA is different than actual WA size", inExpectedServicePendingWasSize, pendingServiceWas.size());
  }

  @SuppressWarnings("MagicConstant")
  @NotNull
  private IBusEvent updateEnergyStateAndGetTestEvent(@NotNull Serializable inAshGkey, @NotNull BatteryStateEnum inEnergyState) {
    startHibernateAtYard1111();
    Che ash = (Che)HibernateApi.getInstance().get(Che.class, inAshGkey);
    assertNotNull(ash);
    BatteryStateEnum oldEnergyState = ash.getCheEnergyStateEnum();
    // A null stored state also counts as different, because equals is called on the non-null
    // argument.
    if (!inEnergyState.equals(oldEnergyState)) {
      ash.setCheEnergyStateEnum(inEnergyState);
      HibernateApi.getInstance().update(ash);
      HibernateApi.getInstance().flush();
    }
    CheStatusEnum cheStatusEnum = ash.getCheStatusEnum();
    endHibernate();

    // The initial capacity of 3 matches the three attributes put below.
    Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(3);
    eventAttributes.put(ArgoField.CHE_GKEY, inAshGkey);
    ((Map) eventAttributes).put(ArgoField.CHE_ENERGY_STATE_ENUM, inEnergyState);
    eventAttributes.put(ArgoField.CHE_STATUS_ENUM, cheStatusEnum);
    return new BaseBusEvent(EciAdapterHelper.getUserContext("tls1"), BusEventTypeEnum.ECI_ASH_ENERGY_STATE_UPDATED.getKey(), "Che", ArgoField.CHE_GKEY, eventAttributes);
  }

  @NotNull
  private List<WorkAssignment> getActiveServiceWorkAssignments(@NotNull Long inCheGKey) throws BizViolation {
    startHibernateAtYard1111();
    List<WorkAssignment> activeAssignments = getControlFinder().findActiveWAsForChe(Che.hydrate(inCheGKey), WaMovePurposeEnum.ITV_SERVICING);
    endHibernate();
    return activeAssignments;
  }

  @NotNull
  private List<WorkAssignment> getPendingServiceWorkAssignments(@NotNull Long inCheGKey) throws BizViolation {
    startHibernateAtYard1111();
    List<WorkAssignment> pendingAssignments = getControlFinder().findPendingWAsForChe(Che.hydrate(inCheGKey), WaMovePurposeEnum.ITV_SERVICING);
    endHibernate();
    return pendingAssignments;
  }

  /**
   * Calls the shared processor with null properties and a new collector; any exception fails the
   * test with its message.
   */
  private void processEnergyEventBusProcessor(@NotNull IBusEvent inIBusEvent) {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("processing event(%s)", inIBusEvent));
      }
      _ashStatusEnergyEventBusProcessor.process(inIBusEvent, null, MessageCollectorFactory.createMessageCollector());
    } catch (Exception e) {
      fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
    }
  }

  /**
   * Switches yard 1111 to YARD_MODEL_CODE, purges moves, history and all AHTs, resets the shared
   * data and sets up two RECHARGE zones, "01WS" and "02WS", so each test starts from the same
   * state.
   */
  private void resetTestData() throws BizViolation {
    changeModelForYard1111(YARD_MODEL_CODE);
    startHibernateAtYard1111();
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();
    _data.reset();
    ControlTestUtils.initServiceOrXrayTz("RECHARGE", "01WS");
    ControlTestUtils.initServiceOrXrayTz("RECHARGE", "02WS");
    endHibernate();
  }

  @Override
  protected void tearDown() throws Exception {
    Logger.getLogger(AshStatusEnergyLevelEventBusProcessor.class.getName()).setLevel(Level.INFO);
    super.tearDown();
  }

  private static final Logger LOGGER = Logger.getLogger(AshStatusEnergyStateEventSaTestSuite.class);

  /**
   * Shared test data from getTestData; every test resets it before use.
   */
  private final TlsInterblockJobTestData _data = TlsInterblockJobTestData.getTestData();
  /**
   * One processor instance per test object, reused for every event in a test.
   */
  private final AshStatusEnergyLevelEventBusProcessor _ashStatusEnergyEventBusProcessor = new AshStatusEnergyLevelEventBusProcessor();

  private static final String YARD_MODEL_CODE = "196068X";
}
