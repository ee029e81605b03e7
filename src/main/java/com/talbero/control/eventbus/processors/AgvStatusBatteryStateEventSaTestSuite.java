package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.esb.autodb.transformers.AgvStatusEventGenerator;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class AgvStatusBatteryStateEventSaTestSuite extends AutoDbTestCase {

  public AgvStatusBatteryStateEventSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    // Debug logging is raised for the event generator and both processors, so the debug lines they
    // emit during processing appear in the test output.
    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(AgvStatusEventGenerator.class).setLevel(Level.DEBUG);
    Logger.getLogger(AgvStatusEventBusProcessor.class).setLevel(Level.DEBUG);
    Logger.getLogger(AgvStatusBatteryEventBusProcessor.class).setLevel(Level.DEBUG);

  }

  public void fixMeTestAgvNotSentAgainIfBatteryStateIsYellow() throws BizViolation {

    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    // set up data and dispatch agv because of yellow
    resetTestData("RECHARGE");
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
      processBatteryEventBusProcessor(busEvent1);

      // we would expect the agv to have one service wa pending
      startHibernateAtYard1111();
      Che theAgv = _data.getCarryChe();
      Long theAgvGKey = theAgv.getCheGkey();
      endHibernate();
      assertServiceWorkAssignments(theAgvGKey, 0, 1);

      List<WorkAssignment> pendingServiceWas = getPendingServiceWorkAssignments(theAgvGKey);
      Serializable initialWaKey = pendingServiceWas.get(0).getPrimaryKey();

      //------ now dispatch the pending wa ---------
      startHibernateAtYard1111();
      // Dispatching moves the service assignment from pending to active. The key is kept so the
      // test can show that later events reuse this same assignment.
      getControlDispatcher().dispatch(pendingServiceWas.get(0).getPrimaryKey());
      endHibernate();

      // make sure we have one active service wa now
      assertServiceWorkAssignments(theAgvGKey, 1, 0);
      List<WorkAssignment> activeServiceWas = getActiveServiceWorkAssignments(theAgvGKey);
      Serializable currentWaKey1 = activeServiceWas.get(0).getPrimaryKey();
      assertEquals(initialWaKey, currentWaKey1);

      //---- now battery is yellow, event coming again, agv battery state is still yellow--------
      IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
      processBatteryEventBusProcessor(busEvent2);


      //----now we expect no new service wa has been created, and the old WA will remain -----
      assertServiceWorkAssignments(theAgvGKey, 1, 0);
      activeServiceWas = getActiveServiceWorkAssignments(theAgvGKey);
      Serializable currentWaKey2 = activeServiceWas.get(0).getPrimaryKey();
      assertEquals(initialWaKey, currentWaKey2);

      // -----now the dispatched agv should be at it's destination,
      // so process move complete --------
      startHibernateAtYard1111();
      Date timeAtDestiantion = Calendar.getInstance().getTime();
      WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance()
              .load(WorkAssignment.class, currentWaKey2);
      // Completing the reposition at its destination is expected to close the active service
      // assignment. After this, the AGV has none active and none pending.
      _agvTasks.processAhtReposComplete(workAssignment, timeAtDestiantion);
      endHibernate();
      //---As move-complete processed, there should be no active service assignment --------
      assertServiceWorkAssignments(theAgvGKey, 0, 0);
    }

  public void testAgvSendToBatteryExchangeJustBeforeItSetsToNotRed() throws BizViolation, InterruptedException {

    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    // set up data and create a red battery event, then set the agv back to green
    resetTestData("RECHARGE");
    // The event is built while the AGV is RED, then the entity is reset to GREEN before
    // processing. The event therefore still says RED while the stored AGV says GREEN, and the test
    // expects a pending service move from the event's RED.
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
    startHibernateAtYard1111();
    Che che = _data.getCarryChe();
    Long theAgvGKey = che.getCheGkey();
    che.setCheEnergyStateEnum(BatteryStateEnum.GREEN);
    HibernateApi.getInstance().update(che);
    HibernateApi.getInstance().flush();
    endHibernate();
    processBatteryEventBusProcessor(busEvent1);
    assertServiceWorkAssignments(theAgvGKey, 0, 1);
  }

  public void testNoWaForOfflineAgv() throws BizViolation {

    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    // set up data and put the agv on break
    resetTestData("RECHARGE");
    startHibernateAtYard1111();
    Che che = _data.getCarryChe();
    Long theAgvGKey = che.getCheGkey();
    che.setCheStatusEnum(CheStatusEnum.ONBREAK);
    endHibernate();

    // The ONBREAK status was set before this event is built, so the event's CHE_STATUS_ENUM
    // already carries ONBREAK. No service move is expected for an AGV that is not working.
    IBusEvent busEvent = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
    processBatteryEventBusProcessor(busEvent);
    assertServiceWorkAssignments(theAgvGKey, 0, 0);
  }


  public void fixMeTestAgvNotSentIfBatteryTpIsNotAvailable() throws BizViolation {

    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }
    // first we mark that a tp is not available
    resetTestData("RECHARGE");
    startHibernateAtYard1111();
    // With the only usable tp marked unavailable, a YELLOW event is expected to produce no service
    // move.
    setStackStatus(STACK_NAME1, "X     ");
    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();
    endHibernate();

    // now we set the AGV battery state to yellow
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
    processBatteryEventBusProcessor(busEvent1);
     //--------------------- ASSERT the service move not generated --------------
    assertServiceWorkAssignments(theAgvGKey, 0, 0);

    // now we mark the tp is available by changing the stack status
    startHibernateAtYard1111();
    setStackStatus(STACK_NAME1, STACK_STATUS_CLEAR);
    endHibernate();

    // -----Now we assert that a yellow event for the same battery state will now
    // generate a service move because the stack is available
    IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
    processBatteryEventBusProcessor(busEvent2);
    //----- it should create a pending service work assignment

    assertServiceWorkAssignments(theAgvGKey, 0, 1);
  }


  public void testYellowBatteryEventThereIsDispatchedWi() throws BizViolation {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    resetTestData("RECHARGE");

    // Dispatch a work assignment for the AGV.
    startHibernateAtYard1111();
    _data.dispatchCarryWi();
    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();
    endHibernate();
    //----- assert that we have active dispatched wi: returns an unsorted list
    List<WorkAssignment> activeWas = getAllActiveWorkAssignments(theAgvGKey);
    assertNotNull(activeWas);
    assertEquals(1, activeWas.size());
    Serializable carryWaKey = activeWas.get(0).getPrimaryKey();

    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
    processBatteryEventBusProcessor(busEvent1);

    assertServiceWorkAssignments(theAgvGKey, 0, 0);
  }


  public void fixMeTestRedBatteryEventThereIsDispatchedWi() throws BizViolation {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }
    resetTestData("RECHARGE");

    // Dispatch a work assignment for the AGV.
    startHibernateAtYard1111();
    _data.dispatchCarryWi();
    final Long theAgvGKey = _data.getCarryChe().getCheGkey();
    endHibernate();
    //----- assert that we have active dispatched wi: returns an unsorted list
    List<WorkAssignment> activeWas = getAllActiveWorkAssignments(theAgvGKey);
    assertNotNull(activeWas);
    assertEquals(1, activeWas.size());

    // Generate a red event
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
    processBatteryEventBusProcessor(busEvent1);

    assertServiceWorkAssignments(theAgvGKey, 0, 1);
  }

  public void fixMeTestYellowBatteryStateVsRed() throws BizViolation, InterruptedException {

    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }
    resetTestData("RECHARGE");
    // first we mark that a tp is not available
    startHibernateAtYard1111();
    setStackStatus(STACK_NAME1, "X     ");
    Che yellowAgv = _data.getCarryChe();
    Long yellowAgvGKey = yellowAgv.getCheGkey();
    endHibernate();

    // now we set the AGV battery state to yellow
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
    processBatteryEventBusProcessor(busEvent1);
    //--------------------- ASSERT the service move not generated --------------
    assertServiceWorkAssignments(yellowAgvGKey, 0, 0);

    // now start new red agv
    startHibernateAtYard1111();
    Che redAgv = ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);
    assertNotNull(redAgv);
    Long redAgvGKey = redAgv.getCheGkey();
    Serializable redAgvGkey = redAgv.getPrimaryKey();
    endHibernate();
    // now set the second AGV to red
    IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(redAgvGkey, "RED", true);
    processBatteryEventBusProcessor(busEvent2);

    //No service move is generated for the red agv while no tp is available.
    assertServiceWorkAssignments(redAgvGKey, 0, 0);

    // -------------------
    // now we mark the tp is available by changing the stack status
    startHibernateAtYard1111();
    setStackStatus(STACK_NAME1, STACK_STATUS_CLEAR);
    endHibernate();
    // The yellow event is reprocessed unchanged after the stack is cleared. Only the red AGV is
    // expected to get a service move at this point.
    processBatteryEventBusProcessor(busEvent1);
    //---- reprocessing the yellow event still generates no service move for the yellow agv
    assertServiceWorkAssignments(yellowAgvGKey, 0, 0);

    // reprocessing the red event now generates a pending service move for the red agv
    processBatteryEventBusProcessor(busEvent2);
    assertServiceWorkAssignments(redAgvGKey, 0, 1);

    // --- now if we mark the second tp as available

    startHibernateAtYard1111();
    setStackStatus(STACK_NAME2, STACK_STATUS_CLEAR);
    endHibernate();
    // now the battery event for red again
    processBatteryEventBusProcessor(busEvent2);

    // assert that the red agv still has a single pending service move
    assertServiceWorkAssignments(redAgvGKey, 0, 1);

    // mark the second tp as not available again at the end of test
    startHibernateAtYard1111();
    // Restores the "X     " status that resetTestData gives STACK_NAME2, so later tests start from
    // the same state.
    setStackStatus(STACK_NAME2, "X     ");
    endHibernate();

  }

  // tests that a repeated red event for an agv that went off-line after the first red event
  // does not generate another service move.
  public void testDuplicateWAForRedBatteryState() throws BizViolation, InterruptedException {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    resetTestData("RECHARGE");

    // We set the agv battery state to red,
    IBusEvent busEvent = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
    processBatteryEventBusProcessor(busEvent);

    //We want the AGV to be off-line after the red event gen service move
    startHibernateAtYard1111();
    Che agvChe = _data.getCarryChe();
    Long agvGKey = agvChe.getCheGkey();
    agvChe.setCheStatusEnum(CheStatusEnum.ONBREAK);
    endHibernate();

    // Now generate a redevent again
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
    processBatteryEventBusProcessor(busEvent1);

    //Since the agv is offline, there will be only one service wa.
    assertServiceWorkAssignments(agvGKey, 0, 1);
  }

  public void testServiceMoveDispatchedForYellowAgv() throws BizViolation {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }
    resetTestData("RECHARGE");

    // normal yellow event - service move is generated but remains at pending state
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
    processBatteryEventBusProcessor(busEvent1);

    startHibernateAtYard1111();
    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();
    endHibernate();
    assertServiceWorkAssignments(theAgvGKey, 0, 1);

    // Running the CHE dispatcher is what moves the pending service assignment to active.
    // Processing the event alone leaves it pending.
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    assertServiceWorkAssignments(theAgvGKey, 1, 0);

  }

  public void testYellowAgvNotAtChargingStationSentToChargingStation() throws BizViolation {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }
    resetTestData("0102");

    startHibernateAtYard1111();
    // Removes every charging stack status in the yard, so that the only charging stacks are the
    // ones this test sets below.
    deleteAllChargingStackStatuses();

    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();

    // reposition the AGV, make sure it's not on a charging station
    DriveTimeTestUtils.placeAgvInPosition(theAgvGKey, _data.getOrigin());

    // Set the stack statuses accordingly.
    setStackStatus(_data.getOrigin(), "          ");
    setStackStatus(STACK_NAME1, "         C");
    // We don't want to touch STACK_NAME2 status...
    endHibernate();

    // For the sake of set-up correctness check, find the drive tp and its special status:
    startHibernateAtYard1111();
    AbstractBin stackName1Bin = getYardBinFromBinName(STACK_NAME1);
    assertNotNull(stackName1Bin);
    // Set-up check that STACK_NAME1 really carries a stack status and a tp special status before
    // any event is processed.
    String stackStatus = StackStatus.findStackStatusChar(stackName1Bin,
                                                         ContextHelper.getThreadYardKey());
    assertNotNull(stackStatus);
    char tpSpecialStackStatusChar = StackStatusUtils.getTpSpecialStatus(stackStatus);
    assertNotNull(Character.valueOf(tpSpecialStackStatusChar));
    endHibernate();

    // Now generate a GREEN event.
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "GREEN", false);
    processBatteryEventBusProcessor(busEvent1);
    assertServiceWorkAssignments(theAgvGKey, 0, 0);

    // Now generate a yellow event to collect the WA.
    IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);
    processBatteryEventBusProcessor(busEvent2);

    //----- assert that dispatch is not reached at this point. The agv should be still at
    // pending
    assertServiceWorkAssignments(theAgvGKey, 0, 1);

  }

  public void testYellowOrRedAgvAtChargingStationNotRepositioned() throws BizViolation {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }
    resetTestData("0102");

    final String agvLocStr = "030411";
    startHibernateAtYard1111();
    deleteAllChargingStackStatuses();

    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();

    // place the AGV on a charging station
    DriveTimeTestUtils.placeAgvInPosition(theAgvGKey, agvLocStr);
    theAgv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);

    // Set the stack statuses accordingly.
    setStackStatus(agvLocStr, "         C");
    setStackStatus(STACK_NAME1, "         C");
    // We don't want to touch STACK_NAME2 status...
    _data.getCarryChe().setCheIsCharging(Boolean.TRUE);
    endHibernate();

    // Now generate a yellow event.
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);
    processBatteryEventBusProcessor(busEvent1);
    //----- assert that no service move will happen because the agv is charging at a charging station
    assertServiceWorkAssignments(theAgvGKey, 0, 0);

    // Now generate a red event.
    IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", false);
    processBatteryEventBusProcessor(busEvent2);
    assertServiceWorkAssignments(theAgvGKey, 0, 0);

    // The AGV is no longer charging at the station.
    startHibernateAtYard1111();
    setStackStatus(agvLocStr, "          ");
    _data.getCarryChe().setCheIsCharging(Boolean.FALSE);
    endHibernate();

    // Clearing both charging markers makes the AGV a normal yellow AGV, so this event is expected
    // to produce one pending service move.
    IBusEvent busEvent3 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);

    processBatteryEventBusProcessor(busEvent3);

    assertServiceWorkAssignments(theAgvGKey, 0, 1);
    startHibernateAtYard1111();
    // STACK_NAME1 is restored to clear because resetTestData never touches it. Otherwise the
    // charging status would carry into later tests.
    setStackStatus(STACK_NAME1, "          ");
    endHibernate();

  }

  public void testServiceMoveNotDispatchedForYellowAgvWithPendingCtrMove() throws BizViolation {
    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    resetTestData("RECHARGE");

    // normal yellow event - service move is generated but remains at pending state
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
    processBatteryEventBusProcessor(busEvent1);

    startHibernateAtYard1111();
    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();
    endHibernate();
    assertServiceWorkAssignments(theAgvGKey, 0, 1);

    // Now pre-dispatch a WI for the AGV.
    startHibernateAtYard1111();
    // Adds a pending ITV_RECEIVE assignment for the AGV. For a YELLOW AGV the dispatcher then
    // drops the pending service move (expected 0,0). The RED variant below expects it to stay
    // pending (0,1).
    preDispatchAgv(_data.getCarryChe());
    endHibernate();

    // Now run the dispatcher and assert the service move will not be dispatched.
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    assertServiceWorkAssignments(theAgvGKey, 0, 0);
  }

  public void testServiceMoveDispatchedForRedAgvWithPendingCtrMove() throws BizViolation {

    if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
      return;
    }

    resetTestData("RECHARGE");

    // normal RED event - service move is generated but remains at pending state
    IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
    processBatteryEventBusProcessor(busEvent1);

    startHibernateAtYard1111();
    Che theAgv = _data.getCarryChe();
    Long theAgvGKey = theAgv.getCheGkey();
    endHibernate();
    assertServiceWorkAssignments(theAgvGKey, 0, 1);

    // Now pre-dispatch a WI for the AGV.
    startHibernateAtYard1111();
    // Same setup as the YELLOW case above, but for RED the service move is expected to remain
    // pending after dispatch.
    preDispatchAgv(_data.getCarryChe());
    endHibernate();

    // Now run the dispatcher and assert the service move remains pending.
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    assertServiceWorkAssignments(theAgvGKey, 0, 1);
  }

  /**
   * The pending assignment has purpose ITV_RECEIVE, so it is never counted by the ITV_SERVICING
   * queries in assertServiceWorkAssignments.
   */
  private void preDispatchAgv(Che inAgv) throws BizViolation {
    WorkAssignment workAssignment = getWorkAssignmentManager()
        .createPendingDispatchWorkAssignment(inAgv, WaMovePurposeEnum.ITV_RECEIVE);
    getControlManager().preDispatchUnitMoveToPendingAssignment(_data.getCarryWi(),
                                                               workAssignment,
                                                               JobExecutionOrderEnum.SINGLE,
                                                               true,
                                                               TransferLocationEnum.ROWHIGH,
                                                               QueueServerClass.getSynchronousTransferType(),
                                                               TransferLocationEnum.ROWHIGH,
                                                               QueueServerClass.getSynchronousTransferType());
  }

  /**
   * Counts only ITV_SERVICING assignments, checking active and pending separately. Each helper
   * below opens and closes its own session, so it is called outside one.
   */
  private void assertServiceWorkAssignments(@NotNull Long inAgvGKey,
                                            int inExpectedServiceActiveWasSize,
                                            int inExpectedServicePendingWasSize)
      throws BizViolation {

    List<WorkAssignment> activeServiceWas = getActiveServiceWorkAssignments(inAgvGKey);
    List<WorkAssignment> pendingServiceWas = getPendingServiceWorkAssignments(inAgvGKey);

    assertEquals("expected service active WA is different than actual WA size",
                 inExpectedServiceActiveWasSize,
                 activeServiceWas.size());
    assertEquals("expected service pending WA is different than actual WA size",
                 inExpectedServicePendingWasSize,
                 pendingServiceWas.size());
  }

  @NotNull
  private static ValueHolder createValueholderForBatteryFactors(@NotNull String inAutoDbLoc,
                                                                @NotNull String inPreference) {
    // The Java assert is active only when assertions are enabled. Without it, a location string
    // that cannot be parsed fails at getPosBin instead.
    LocPosition locPosition1 = TransformersHelper.createLocPositionFromLocString(inAutoDbLoc);
    assert locPosition1 != null;
    ValueObject vh = new ValueObject("YardStack");
    vh.setEntityPrimaryKey(locPosition1.getPosBin().getPrimaryKey());
    vh.setFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, inPreference);
    return vh;
  }


  /**
   * Builds the battery event the processor consumes, after first writing the new state onto the
   * AGV. Only GREEN, YELLOW and RED are accepted; any other string fails the test before any
   * session is opened. The Che row is updated and flushed only when the state actually changes, so
   * repeating the same colour leaves the entity untouched. The event carries the state as the raw
   * string and the Che status read in that same session, so any status change must be committed
   * before this is called.
   */
  @NotNull
  private IBusEvent updateBatteryStateAndGetTestEvent(@NotNull Serializable inAgvGkey,
                                                      @NotNull String inBatteryState,
                                                      boolean inUseBatteryFactors) {
    BatteryStateEnum newBatteryState;
    if ("GREEN".equals(inBatteryState)) {
      newBatteryState = BatteryStateEnum.GREEN;
    } else if ("YELLOW".equals(inBatteryState)) {
      newBatteryState = BatteryStateEnum.YELLOW;
    } else if ("RED".equals(inBatteryState)) {
      newBatteryState = BatteryStateEnum.RED;
    } else {
      newBatteryState = BatteryStateEnum.UNKNOWN;
      fail("unexpected battery state");
    }
    // First set Battery State in AGV.
    startHibernateAtYard1111();
    Che agv = (Che) HibernateApi.getInstance()
        .get(Che.class, inAgvGkey);
    assertNotNull(agv);
    BatteryStateEnum oldBatteryState = agv.getCheEnergyStateEnum();
    if (!newBatteryState.equals(oldBatteryState)) {
      agv.setCheEnergyStateEnum(newBatteryState);
      HibernateApi.getInstance().update(agv);
      HibernateApi.getInstance().flush();
    }
    CheStatusEnum cheStatusEnum = agv.getCheStatusEnum();
    endHibernate();

    Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(3);

    eventAttributes.put(ArgoField.CHE_GKEY, inAgvGkey);
    eventAttributes.put(ArgoField.CHE_ENERGY_STATE_ENUM, inBatteryState);
    eventAttributes.put(ArgoField.CHE_STATUS_ENUM, cheStatusEnum);

    // When enabled, the event lists both battery lanes with equal preference values ("100" and
    // "100"), so neither lane is favoured over the other. The two charging-station tests pass
    // false, so their events carry no lane factors.
    if (inUseBatteryFactors) {
      Collection<ValueHolder> result = new LinkedList<ValueHolder>();
      result.add(createValueholderForBatteryFactors(BATTERY_LANE1, PREFERENCE1));
      result.add(createValueholderForBatteryFactors(BATTERY_LANE2, PREFERENCE2));
      eventAttributes.put(EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS,
                          (Serializable) result);

    }

    return new BaseBusEvent(getEciUserContext(),
                            BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.getKey(),
                            "Che",
                            ArgoField.CHE_GKEY,
                            eventAttributes);
  }

  @NotNull
  private List<WorkAssignment> getAllActiveWorkAssignments(@NotNull Long inCheGKey)
      throws BizViolation {
    startHibernateAtYard1111();
    // Passes no move purpose, unlike the service queries below, so this result covers the AGV's
    // dispatched carry assignment as well.
    List<WorkAssignment> activeAssignments = getControlFinder()
        .findActiveWAsForChe(Che.hydrate(inCheGKey), null);
    endHibernate();
    return activeAssignments;

  }

  @NotNull
  private List<WorkAssignment> getActiveServiceWorkAssignments(@NotNull Long inCheGKey)
      throws BizViolation {
    startHibernateAtYard1111();
    List<WorkAssignment> activeAssignments = getControlFinder()
        .findActiveWAsForChe(Che.hydrate(inCheGKey), WaMovePurposeEnum.ITV_SERVICING);
    endHibernate();
    return activeAssignments;

  }

  @NotNull
  private List<WorkAssignment> getPendingServiceWorkAssignments(@NotNull Long inCheGKey)
      throws BizViolation {
    startHibernateAtYard1111();
    List<WorkAssignment> pendingAssignments = getControlFinder()
        .findPendingWAsForChe(Che.hydrate(inCheGKey), WaMovePurposeEnum.ITV_SERVICING);
    endHibernate();
    return pendingAssignments;
  }

  /**
   * Any exception from the processor is turned into a test failure with its message, so a
   * processing error fails the test rather than escaping it.
   */
  private void processBatteryEventBusProcessor(@NotNull IBusEvent inIBusEvent) {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("processing event(%s)", inIBusEvent));
      }
      _agvStatusBatteryEventBusProcessor.process(inIBusEvent,
                                                 null,
                                                 MessageCollectorFactory.createMessageCollector());
    } catch (Exception e) {
      fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
    }
  }

  /**
   * Deletes each stack status whose status chars mark charging, then flushes so later queries in
   * the same session see the deletions. It must run inside an open session, because it uses
   * _hibernateApi directly.
   */
  private void deleteAllChargingStackStatuses() {
    List<StackStatus> stackStatusList = StackStatus
        .getAllStackStatusList(ContextHelper.getThreadYard().getPrimaryKey());
    for (StackStatus stackStatus : stackStatusList) {
      if (StackStatusUtils.isCharging(stackStatus.getStackstatusStatusChars())) {
        _hibernateApi.delete(stackStatus, true);
      }
    }
    _hibernateApi.flush();
  }


  /**
   * The order matters. Problem solutions and workflow rules are reloaded first. All AHTs and every
   * transfer zone association in the yard model are then removed, before the test data and the two
   * service zones (01WS, 02WS) are rebuilt under the given group. STACK_NAME1 is never reset here,
   * so a test that changes it must restore it itself.
   */
  private void resetTestData(@NotNull String inTzaGroupName) throws BizViolation {
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    resetWorkflowRulesArtifacts();
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(
            ControlTestUtils.getYardBinModel());
    for (TransferZoneAssociation association : tzAssociations) {
      _hibernateApi.delete(association);
    }

    this._data.reset();
    ControlTestUtils.initServiceOrXrayTz(inTzaGroupName, "01WS");
    ControlTestUtils.initServiceOrXrayTz(inTzaGroupName, "02WS");
    setStackStatus(STACK_NAME2, "X     "); // mark the second tp of the group as not usable

    // Both AGVs are created on every reset. Tests that need a second AGV, such as the
    // RED-vs-YELLOW one, can therefore use "AGV02" directly.
    ControlTestUtils.initAhtChe(_data.getCarryCheName(), CheKindEnum.AGV);
    ControlTestUtils.initAhtChe("AGV02", CheKindEnum.AGV);

    endHibernate();

  }

  private static void setStackStatus(@NotNull final String inStackName,
                                     @NotNull final String inStackStatusValue) {
    StackStatusTestUtils.setStackStatus(inStackName, inStackStatusValue);
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @SuppressWarnings({"MethodWithTooManyParameters"})
  private void executeSqlStatementAndWaitForEvent(@NotNull final String inEventType,
                                                  @NotNull EcsDbDatabaseHelper inDatabaseHelper,
                                                  @NotNull String inSqlString,
                                                  @NotNull String inCheShortName) {
    // The callback is registered before the SQL runs, so an event raised by the statement cannot
    // be missed. The future completes only for an event of the given type on this Che's key. The
    // wait gives up after MAX_TEST_WAIT_TIME_SEC (240 s), and the BizFailure thrown on timeout
    // becomes a test failure.
    final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();
    // Prepare the test component to observe incoming events for the given CHE.
    startHibernateWithUser(getEciUserContext());
    Che che = Che.findCheByShortNameProxy(inCheShortName);
    assertNotNull(che);
    final Serializable cheGkey = che.getCheGkey();
    getTestComponent().setEventCallback(new EventCallback() {
      public void eventReceived(@NotNull MuleEventContext inContext,
                                @NotNull Object inComponent) {
        MuleMessage muleMessage = inContext.getMessage();
        Object payload = muleMessage.getPayload();
        Assert.assertTrue(payload instanceof IBusEvent);

        IBusEvent busEvent = (IBusEvent) payload;
        Assert.assertNotNull(busEvent);
        // Events for other types, other entities or other CHEs are ignored, and the wait
        // continues.
        if (inEventType.equals(busEvent.getEventType())
            && busEvent.getPrimaryEntityName().equals("Che")
            && busEvent.getEntityPrimaryKey()
            .equals(cheGkey)) {
          testResultCollector.setValue(null);
        }
      }
    });

    inDatabaseHelper.execute(inSqlString);

    try {
      testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
    } catch (BizFailure timeOutException) {
      fail("Test failed, timed out.");
    }

  }

  /**
   * Marks the first drive instruction of the given assignment as COMPLETE and returns its key. The
   * test fails if the assignment has no drive instruction.
   */
  private Long updateDiToComplete(@NotNull Serializable inDiWaGkey) {

    startHibernateAtYard1111();

    DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
        .addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_ASSIGNMENT, inDiWaGkey));

    @SuppressWarnings("unchecked")
    List<DriveInstruction> diList = (List<DriveInstruction>) Roastery.getHibernateApi()
        .findEntitiesByDomainQuery(dq);
    assertFalse("diList is empty", diList.isEmpty());

    DriveInstruction di = diList.get(0);
    assertNotNull("di", di);
    Long diGkey = di.getDiGkey();
    di.setDiStatus(DriveInstructionStatusEnum.COMPLETE);
    _hibernateApi.save(di);
    _hibernateApi.flush();

    endHibernate();
    return diGkey;
  }

  // ----------------------------------------------------
  private static final Logger LOGGER = Logger.getLogger(AgvStatusBatteryStateEventSaTestSuite.class);
  private static final int MAX_TEST_WAIT_TIME_SEC = 240;
  private static final String BATTERY_LANE1 = "RECH.01WS.1";
  private static final String PREFERENCE1 = "100";
  private static final String BATTERY_LANE2 = "RECH.02WS.1";
  private static final String PREFERENCE2 = "100";
  private static final String STACK_NAME1 = "010011";
  private static final String STACK_NAME2 = "020011";
  private static final String STACK_STATUS_CLEAR = "          ";
  /**
   * Ten status chars, with the charging marker 'C' in the last position. STACK_STATUS_CLEAR is the
   * same width, all blanks.
   */
  private static final String STACK_STATUS_CHARGING = "         C";
  private static final String OTHER_AGV_ID = "AGV02";

  private final BasicInterBlockJobAltTestData _data = BasicInterBlockJobAltTestData.getTestData();
  private final AgvStatusBatteryEventBusProcessor _agvStatusBatteryEventBusProcessor
      = new AgvStatusBatteryEventBusProcessor();
  private final AgvTasks _agvTasks = new AgvTasks();
}
