package com.talbero.control.portal.optimization.agv.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.TwinTransferTypeResolver;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;
import org.jetbrains.annotations.NotNull;

/**
 * Door direction tests for the AGV scheduler, run with the Simulated Annealing solver.
 */
public class AgvSchedulerDoorDirectionSaTestSuite extends BaseControlTestCase {
  /**
   * Set by initData and used in every scheduler run. It is null until a setup helper has run.
   */
  private Serializable _agvPoolGKey;

  /**
   * Instantiates a new AGV scheduler door direction test suite.
   *
   * @param inTestName the test name
   */
  public AgvSchedulerDoorDirectionSaTestSuite(@NotNull String inTestName) {
    // JUnit 3 creates one instance per test method, so these artifacts are reloaded for each test.
    super(inTestName);
    //Load the configuration artifacts
    ControlTestUtils.loadSystemProvidedCodeExtensions();
    ControlTestUtils.loadSystemProvidedJobStepConfigurations();
    ControlTestUtils.loadSystemProvidedProblemSolutions();
    resetWorkflowRulesArtifacts();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    AgvTestUtils.setMoreVerboseLogging(true);
    // Clear live cache for YARD-1111,
    sessionForYard1111().invokeRunnable(() -> {
      // The yard key from the thread context is cast to Long. throwIfError makes setUp fail when
      // the cache cannot be cleared.
      YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
    }).throwIfError();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    AgvTestUtils.setMoreVerboseLogging(false);
  }


  public void testTwinLoadWithDifDoorsFromSameBlock() throws BizViolation {

    changeModelForYard1111("663081");

    /* Create a basic vessel schedule with container twin-load for JOB-1 from same block
    Both Asc Lanes will have same base pos. */
    startHibernateAtYard1111();
    // Must exist before positionAhtAtTz below uses the tz name "99WS".
    ControlTestUtils.initAscBlockAndChe("99ASC", "99WS", null, "ASC99");
    endHibernate();
    // Arguments are current door of the first twin, current door of the second, planned door of
    // the first, planned door of the second. Here the second twin's current AFT differs from its
    // planned FWD.
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromSameBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                                                                         DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
    startHibernateAtYard1111();
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), "99WS"); //position At dest wstz slot
    endHibernate();

    /* The second twin cannot be fetched by the Aht via rack transfer:
    after fetching C1 with direct transfer the Aht would need to turn its door
    before collecting C2.
    Orientation 0 = aft
    */

    startHibernateAtYard1111();
    // The control actions come from the advanced model before any scheduler run, so this checks
    // the model's options, not a solution.
    Collection<IAhtControlAction> controlActions
        = AgvTestUtils.buildControlActionsWithAdvancedModel(getTestUserContextGlobal(),
                                                            twinData.getCarryChe(),
                                                            twinData.getCarryWi1(),
                                                            twinData.getCarryWi2());
    //Check that C2 is not collected via rack as second twin
    assertFalse("Second twin should NOT be collected via rack", checkSecondTwinRackAction(controlActions, twinData.getUnit2Id()));
    endHibernate();

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    // The scheduler runs with no session open; its results are read back in a new session below.
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());

    /*
     * Only one receive WA with a single twin should be created for the Agv.
     */
    startHibernateAtYard1111();
    List<WorkAssignment> receiveWaList =
        getControlFinder()
            .findPendingWAsForChe(twinData.getCarryChe(),
                                  WaMovePurposeEnum.ITV_RECEIVE);

    // Exactly one receive WA: the second twin is not in a second pending WA for this AHT.
    assertTrue("Only one work assignment should be created", receiveWaList.size() == 1);

    List<WorkInstruction> wiList =
        getControlFinder()
            .findWorkInstructionsForWorkAssignment(receiveWaList.get(0));

    // A WA with one WI means the twins are not collected together.
    assertTrue("Receive WA should fetch only one container as Agv needs to make "
               + "a door turn before fetching the second container", wiList.size() == 1);

    // the other instruction is the second twin
    WorkInstruction scheduledWi = wiList.get(0);
    // The scheduler may schedule either twin. The other one is found by comparing with the
    // scheduled WI.
    WorkInstruction otherWi = twinData.getCarryWi1()
                                      .equals(scheduledWi) ? twinData.getCarryWi2() : twinData.getCarryWi1();
    // The twin left out of the WA gets a direct decking restriction.
    assertEquals(
        "Agv should make a door turn before fetching the 2nd twin, so should be a direct exchange.",
        DeckingRestrictionEnum.TRANSFER_DIRECT,
        otherWi.getWiDeckingRestrict());

    endHibernate();
  }


  /**
   * Test twin load with dif doors same block ITVOrder switched.
   *
   * @throws BizViolation the biz violation
   */
  public void testTwinLoadWithDifDoorsSameBlockItvOrderSwitched() throws BizViolation {

    changeModelForYard1111("1203551");
    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from same block
     * Both Asc Lanes will have same base pos.
     */
    startHibernateAtYard1111();
    ControlTestUtils.initAscBlockAndChe("99ASC", "99WS", null, "ASC99");
    endHibernate();
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromSameBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                                                                         DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
    startHibernateAtYard1111();
    // C2's current door is already AFT from setup, and it stays AFT on the rack.
    moveContainerToRack(twinData, twinData.getCarryWi2(), twinData.getFetchChe1(), DoorDirectionEnum.AFT);
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), "99WS"); //position At dest wstz slot
    endHibernate();

    startHibernateAtYard1111();
    /*
     * C2 is already on the rack, so it is collected first; it must not show up
     * as a second twin rack collection.
     * Orientation 0 = aft
     */
    Collection<IAhtControlAction> controlActions
        = AgvTestUtils.buildControlActionsWithAdvancedModel(getTestUserContextGlobal(),
                                                            twinData.getCarryChe(),
                                                            twinData.getCarryWi1(),
                                                            twinData.getCarryWi2());
    //Check that C2 is not collected via rack as second twin
    assertFalse("Second twin is NOT to collect via rack as 2nd twin", checkSecondTwinRackAction(controlActions,
                                                                                                twinData.getUnit2Id()));
    endHibernate();

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());

    /*
     * Only one receive WA with a single twin should be created for the Agv.
     */
    startHibernateAtYard1111();
    List<WorkAssignment> receiveWaList =
        getControlFinder()
            .findPendingWAsForChe(twinData.getCarryChe(),
                                  WaMovePurposeEnum.ITV_RECEIVE);

    assertTrue("Only one work assignment should be created", receiveWaList.size() == 1);

    List<WorkInstruction> wiList =
        getControlFinder()
            .findWorkInstructionsForWorkAssignment(receiveWaList.get(0));

    assertTrue("Receive WA should fetch only one container as Agv needs to make a door turn before fetching the second container"
        , wiList.size() == 1);

    //2nd Twin picked first from rack...
    assertTrue("2nd twin must be collected first from rack", twinData.getCarryWi2().getWiItvDispatchOrder() == 1);

    //First Twin picked next...
    assertTrue("1st twin must be collected second", twinData.getCarryWi1().getWiItvDispatchOrder() == 2);

    // Only C1 needs the door turn, so its unit is stowed for direct transfer.
    assertEquals(
        "Agv should make a door turn before fetching the 2nd twin, so should be a direct exchange.",
        YardStowRqmntEnum.TRANSFER_DIRECT, twinData.getUfv1().getUfvYardStowageType());

    // C2 is already at the rack side, so its unit keeps rack transfer.
    assertEquals(
        "Container is already on rack, scheduler must prefer rack as well.",
        YardStowRqmntEnum.TRANSFER_RACK, twinData.getUfv2().getUfvYardStowageType());

    endHibernate();
  }

  /**
   * Test twin dispatch order outward first via asynchronous transfer.
   *
   * @throws BizViolation the biz violation
   */
  public void testTwinDispatchOrderOutwardFirstViaAsynchronousTransfer() throws BizViolation {
    changeModelForYard1111("623193");

    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    //First twin already at rack..
    moveContainerToRack(twinData, twinData.getCarryWi1(), twinData.getFetchChe1(), DoorDirectionEnum.FWD);
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), twinData.getOrigin2AscBlockTzName()); //position AHT at origin 2

    endHibernate();

    // Move times for the scheduler run below come from the EMT source.
    MoveTimeTestUtils.setMoveTimeSourceToEmt(getTestUserContextAtYrd1111());

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());

    // The completion event of an advanced AGV scheduler run carries the control actions.
    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
        .getControlActions();

    /*
     * Agv is at the TZ of this container & another container with Inward door is already on rack,
     * so if this container is the second twin it should be collected via direct transfer
     */
    Collection<IAhtControlAction> unit2DirectActions =
        AgvTestUtils.findControlActionForMove(controlActions, twinData.getUnit2Id(), Arrays.asList("Direct"));

    Collection<IAhtControlAction> unit2SecondTwinActions =
        AgvTestUtils.findControlActionForMove(controlActions, twinData.getUnit2Id(), Arrays.asList("SecondTwin"));

    // The direct check applies only when unit 2 ended up as the second twin. If the scheduler
    // collects unit 2 first, nothing is asserted about its transfer type.
    if (!unit2SecondTwinActions.isEmpty()) {
      assertTrue(
          "Agv is at the TZ of this container & another container with Inward door is already on rack;"
          + "this conatiner should be collected via direct transfer."
          , !unit2DirectActions.isEmpty());
    }

    /*
     * Agv is at the TZ of another container & this container with Inward door is already on rack,
     * this container should be collected via asynchronous transfer
     */

    Collection<IAhtControlAction> unit1Actions =
        AgvTestUtils.findControlActionForMove(controlActions, twinData.getUnit1Id(), Arrays.asList("Asynchronous"));

    // Unit 1 is already on the rack with an inward door, so it must have an asynchronous action
    // whichever twin order is chosen.
    assertTrue(
        "Agv is at the TZ of another container & this container with Inward door is already on rack;"
        + "should be collected via asynchronous transfer"
        , !unit1Actions.isEmpty());
  }

  /**
   * Test twin dispatch order outward second via direct transfer.
   *
   * @throws BizViolation the biz violation
   */
  public void testTwinDispatchOrderOutwardSecondViaDirectTransfer() throws BizViolation {

    changeModelForYard1111("623192");
    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    WorkInstruction wi1 = twinData.getCarryWi1();
    WorkInstruction wi2 = twinData.getCarryWi2();
    TwinTransferTypeResolver wiTransferTypeResolver = new TwinTransferTypeResolver(wi1, wi2);
    // The resolver is not symmetric. With current FWD/FWD and planned AFT/AFT it answers false for
    // (wi1, wi2) and true for (wi2, wi1), and the assertions below expect WI2 to be collected
    // first.
    TwinTransferTypeResolver twinWiTransferTypeResolver = new TwinTransferTypeResolver(wi2, wi1);

    /*
     * Only WI2 must be fetched direct when it is the second twin.
     */
    assertFalse("Expecting must fetch direct if second twin for WI1 to be false"
        , wiTransferTypeResolver.mustFetchDirectIfSecondTwin());

    assertTrue("Expecting must fetch direct if second twin for WI2 to be true"
        , twinWiTransferTypeResolver.mustFetchDirectIfSecondTwin());

    //WI1 is already at rack side, so WI2 dispatch order is set first
    moveContainerToRack(twinData, wi1, twinData.getFetchChe1(), DoorDirectionEnum.FWD);
    // The AHT waits at origin 1, where WI1 already sits on the rack.
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), twinData.getOrigin1AscBlockTzName()); //position AHT at origin 1
    endHibernate();

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());

    Collection<IAhtControlAction> ahtCtrlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
        .getControlActions();

    //WI1 can be fetched via rack transfer only after WI2 is made available at rack side.
    IAhtControlAction wi1ControlAction = AgvTestUtils.findControlActionForMove(ahtCtrlActions, twinData.getUnit1Id());
    IAhtControlAction wi2ControlAction = AgvTestUtils.findControlActionForMove(ahtCtrlActions, twinData.getUnit2Id());

    // WI2 must be fetched direct if collected second, so the scheduler takes it from the rack
    // first and takes WI1 from the rack afterwards.
    assertTrue("Second twin should be collected first from rack."
        , wi2ControlAction.getControlActionType().isMatchingAll(Arrays.asList("Asynchronous", "FirstTwin")));

    assertTrue("First twin should be collected second from rack"
        , wi1ControlAction.getControlActionType().isMatchingAll(Arrays.asList("Asynchronous", "SecondTwin")));

  }

  /**
   * Test twin dispatch order both at rack already.
   *
   * @throws BizViolation the biz violation
   */
  public void testTwinDispatchOrderBothAtRackAlready() throws BizViolation {

    changeModelForYard1111("623191");
    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    WorkInstruction wi1 = twinData.getCarryWi1();
    WorkInstruction wi2 = twinData.getCarryWi2();
    TwinTransferTypeResolver wiTransferTypeResolver = new TwinTransferTypeResolver(wi1, wi2);
    // Same door setup and resolver answers as the previous test. Here both containers are put on
    // the rack before the run.
    TwinTransferTypeResolver twinWiTransferTypeResolver = new TwinTransferTypeResolver(wi2, wi1);

    /*
     * Only WI2 must be fetched direct when it is the second twin.
     */
    assertFalse("Expecting must fetch direct if second twin for WI1 to be false"
        , wiTransferTypeResolver.mustFetchDirectIfSecondTwin());

    assertTrue("Expecting must fetch direct if second twin for WI2 to be true"
        , twinWiTransferTypeResolver.mustFetchDirectIfSecondTwin());

    moveContainerToRack(twinData, wi1, twinData.getFetchChe1(), DoorDirectionEnum.FWD);
    moveContainerToRack(twinData, wi2, twinData.getFetchChe2(), DoorDirectionEnum.FWD); //both conatiners at rack . ITV dispatch order must not be set yet
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), twinData.getOrigin1AscBlockTzName()); //position AHT at origin 1
    endHibernate();

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());

    Collection<IAhtControlAction> ahtCtrlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
        .getControlActions();

    //Both containers available for rack transferable.
    IAhtControlAction wi1ControlAction = AgvTestUtils.findControlActionForMove(ahtCtrlActions, twinData.getUnit1Id());
    IAhtControlAction wi2ControlAction = AgvTestUtils.findControlActionForMove(ahtCtrlActions, twinData.getUnit2Id());

    //WI2 is expected to be the 1st twin
    assertTrue("Second twin should be collected first from rack."
        , wi2ControlAction.getControlActionType().isMatchingAll(Arrays.asList("Asynchronous", "FirstTwin")));

    assertTrue("First twin should be collected second from rack"
        , wi1ControlAction.getControlActionType().isMatchingAll(Arrays.asList("Asynchronous", "SecondTwin")));

  }

  /**
   * Test twin carry single lift dispatch both at rack already.
   *
   * @throws BizViolation the biz violation
   */
  public void testTwinCarrySingleLiftDispatchBothAtRackAlready() throws BizViolation {

    changeModelForYard1111("623191");
    // Logs the door-direction rules that the scheduler evaluates in this test.
    LogUtils.setLogLevel(TwinRelativeDoorDirections.class, Level.DEBUG);

    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    String destination2 = "010284";
    WorkInstruction wi1 = twinData.getCarryWi1();
    WorkInstruction wi2 = twinData.getCarryWi2();
    //Set up single lift
    wi1.updateWiTwinIntendedPut(false);
    wi2.updateWiTwinIntendedPut(false);
    // WI2 is moved to its own vessel slot with a FWD door on the same outbound visit, so the two
    // WIs are no longer a twin put.
    LocPosition pos = LocPosition.createVesselPosition(wi2.getWiPosition().resolveOutboundCarrierVisit(),
                                                       destination2,
                                                       DoorDirectionEnum.FWD.getKey(),
                                                       true);
    wi2.updateWiPosition(pos);
    endHibernate();

    startHibernateAtYard1111();
    moveContainerToRack(twinData, twinData.getCarryWi1(), twinData.getFetchChe1(), DoorDirectionEnum.FWD);
    moveContainerToRack(twinData, twinData.getCarryWi2(), twinData.getFetchChe2(), DoorDirectionEnum.FWD); //both conatiners at rack . ITV dispatch order must not be set yet
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), twinData.getOrigin1AscBlockTzName()); //position AHT at origin 1
    endHibernate();

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());
    startHibernateAtYard1111();
    // As single lifts, neither WI may get an ITV work assignment ahead of time, even though both
    // containers are already on the rack.
    assertNull("First twin should NOT be pre-dispatched", twinData.getCarryWi1().getWiItvWorkAssignment());
    assertNull("Second twin should NOT be pre-dispatched", twinData.getCarryWi2().getWiItvWorkAssignment());
    endHibernate();

  }

  /**
   * Test dispatch preference for ASC initiated twin loads. Not run as a test.
   *
   * @throws BizViolation the biz violation
   */
  public void notestDispatchPreferenceForAscInitiatedTwinLoads() throws BizViolation {

    // JUnit 3 runs only methods whose names start with "test", so this method is not run.
    changeModelForYard1111("623194");
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

    startHibernateAtYard1111();
    // Looked up inside the session, because the ASC scheduler call below runs outside any session.
    Serializable originGKey2 = getBlockGKey(twinData.getOrigin2AscBlockName());
    //Now the 2nd twin must be able to satisfy itv dispatch order APIs
    TwinTransferTypeResolver transferTypeResolver = new TwinTransferTypeResolver(twinData.getCarryWi2(), twinData.getCarryWi1());
    assertTrue("The second twin must be fetched via direct transfer when fetched second"
        , transferTypeResolver.mustFetchDirectIfSecondTwin());

    transferTypeResolver = new TwinTransferTypeResolver(twinData.getCarryWi1(), twinData.getCarryWi2());
    assertFalse("The first twin should be allowed to be fetched via rack transfer when fetched second"
        , transferTypeResolver.mustFetchDirectIfSecondTwin());
    // Both twins get an estimated move time of 420 s, which is 7 minutes from now.
    twinData.getCarryWi1().setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), 420));
    twinData.getCarryWi2().setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), 420));
    endHibernate();

    // Run the ASC scheduler for the second twin's origin block
    ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originGKey2);

    startHibernateAtYard1111();
    // Only a pending TRANSFER_OUT WA on the second origin's ASC shows that the ASC scheduler
    // picked up the second twin.
    WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(twinData.getFetchChe2(),
                                                                                   WaMovePurposeEnum.TRANSFER_OUT);

    assertNotNull("Expecting the second twin to be scheduled", ascWa);

    endHibernate();

    //Now run the advanced scheduler
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());

    startHibernateAtYard1111();

    // Once the ASC has been scheduled, the AHT scheduler must choose rack transfer for both twins.
    assertEquals("Aht scheduler prefers to transfer via 'rack'", YardStowRqmntEnum.TRANSFER_RACK,
                 twinData.getCarryWi1().getWiUfv().getUfvYardStowageType());

    assertEquals("Aht scheduler prefers to transfer via 'rack'", YardStowRqmntEnum.TRANSFER_RACK,
                 twinData.getCarryWi2().getWiUfv().getUfvYardStowageType());

    endHibernate();

  }

  /**
   * Test second twin transfer ideal scenario.
   */
  public void testSecondTwinTransferIdealScenario() throws BizViolation {

    changeModelForYard1111("701921");
    /*
      Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */

    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
    StringBuilder errors = new StringBuilder();
    // With EITHER every row matches, so this test fails only when a scheduler run fails, and that
    // assertion stops the test at once instead of adding a row. All eight rows share one data set
    // with no purge between them, so each run sees the assignments and stowage types left by
    // earlier rows.
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_FWD, PLANNED_AFT, PLANNED_FWD, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_FWD, PLANNED_FWD, PLANNED_FWD, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_AFT, PLANNED_AFT, PLANNED_AFT, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_AFT, PLANNED_FWD, PLANNED_AFT, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_FWD, PLANNED_AFT, PLANNED_FWD, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_FWD, PLANNED_FWD, PLANNED_FWD, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_AFT, PLANNED_AFT, PLANNED_AFT, YardStowRqmntEnum.EITHER, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_AFT, PLANNED_FWD, PLANNED_AFT, YardStowRqmntEnum.EITHER, errors);
    if (errors.length() > 0) {
      LOGGER.error("Test failed..." + errors);
      fail();
    }
  }

  /**
   * Test second twin transfer forced to rack.
   */
  public void testSecondTwinTransferForcedToRack() throws BizViolation {
    changeModelForYard1111("701922");
    /*
     *  Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
    startHibernateAtYard1111();
    moveContainerToRack(twinData, twinData.getCarryWi2(), twinData.getFetchChe2(), DoorDirectionEnum.FWD);
    endHibernate();
    StringBuilder errors = new StringBuilder();
    // WI2 goes to the rack once, before the rows. Each row's resetDoors then overwrites the FWD
    // door that moveContainerToRack set, so only the door directions change between rows and the
    // second twin must come out as TRANSFER_RACK every time.
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_FWD, PLANNED_AFT, PLANNED_FWD,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_FWD, PLANNED_FWD, PLANNED_FWD,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_AFT, PLANNED_AFT, PLANNED_AFT,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_FWD, CURRENT_AFT, PLANNED_FWD, PLANNED_AFT,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_FWD, PLANNED_AFT, PLANNED_FWD,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_FWD, PLANNED_FWD, PLANNED_FWD,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_AFT, PLANNED_AFT, PLANNED_AFT,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    runSchedulerAndCollectResult(twinData, CURRENT_AFT, CURRENT_AFT, PLANNED_FWD, PLANNED_AFT,
                                 YardStowRqmntEnum.TRANSFER_RACK, errors);
    if (errors.length() > 0) {
      LOGGER.error("Test failed..." + errors);
      fail();
    }
  }

  /**
   * Test twins with diff doors same block requires two agv wa.
   *
   * @throws BizViolation the biz violation
   */
  public void testTwinsWithDiffDoorsSameBlockRequiresTwoAgvWa() throws BizViolation {

    changeModelForYard1111("795611");
    /*
     *  Create a basic vessel schedule with container twin-load for JOB-1 from same block
     *  Both Asc Lanes will have same base pos.
     */
    BasicVesselTwinLoadJobTestData twinLoadData = setupTwinLoadFromSameBlock(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                                                                             DoorDirectionEnum.FWD, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    // The setting is on only for this test. The finally block turns it back to FALSE even when an
    // assertion fails, so later tests do not see it.
    setSetting(ControlConfig.CONTROL_TWINS_WITH_DIFF_DOORS_REQUIRES_TWO_WA, Boolean.TRUE);
    endHibernate();

    try {
      //Now run the advanced scheduler
      ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGKey);
      startHibernateAtYard1111();
      //Both twins are intended for the same Aht
      assertEquals("Intended che not updated for 1st twin", twinLoadData.getCarryChe(), twinLoadData.getCarryWi1()
                                                                                                   .getWiIntendedChe());
      assertEquals("Intended che not updated for 2nd twin", twinLoadData.getCarryChe(), twinLoadData.getCarryWi2()
                                                                                                   .getWiIntendedChe());
      //But only one of the twins is pre-dispatched to a work assignment.
      assertNotNull("First twin must be pre-dispatched", twinLoadData.getCarryWi2().getWiItvWorkAssignment());
      assertNull("Second twin should NOT be pre-dispatched", twinLoadData.getCarryWi1().getWiItvWorkAssignment());
      endHibernate();
    } finally {
      startHibernateAtYard1111();
      setSetting(ControlConfig.CONTROL_TWINS_WITH_DIFF_DOORS_REQUIRES_TWO_WA, Boolean.FALSE);
      endHibernate();
    }
  }

  /**
   * Dispatches the first twin to an AHT, loads it at the ASC and lets the AHT leave the origin; then dispatches the
   * second twin and checks that its work assignment is created with status UNKNOWN.
   *
   * @throws BizViolation
   */
  public void testTwinLoadTwoWithDifReceiveDispatched() throws BizViolation {

    changeModelForYard1111("663081");
    /* Create a basic vessel schedule with container twin-load for JOB-1 from same block
    Both Asc Lanes will have same base pos. */
    startHibernateAtYard1111();
    ControlTestUtils.initAscBlockAndChe("99ASC", "99WS", null, "ASC99");
    endHibernate();
    BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromSameBlock(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                                                                         DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
    startHibernateAtYard1111();
    AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), "99WS"); //position At dest wstz slot
    twinData.getCarryChe().getCheLastKnownLocPos();
    WorkAssignment carryWa1 = twinData.dispatchFirstTwinnedCarryWi();

    // Only the key survives the session. The entity is loaded again by key later.
    Serializable carryWa1Key = carryWa1.getPrimaryKey();
    //AHT arrives at the ASC to load
    twinData.arriveAgvToAscToLoad();

    twinData.performAscMove(twinData.getUyv1(), twinData.getFetchChe1());
    twinData.completeAgvLoadedAtAsc(carryWa1);
    endHibernate();

    //simulate that the AHT has taken off from the tz block after loading at Asc.
    startHibernateAtYard1111();
    // The WA from the previous session is re-read by key, so the exit event works on an instance
    // of the current session.
    carryWa1 = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, carryWa1Key);
    // Simulates the AHT leaving the origin tz. Only after that is the second twin dispatched,
    // which then needs a WA of its own.
    _agvTasks.processAhtExitedOrigin(carryWa1, new Date());
    endHibernate();
    // Declared outside the session so the key is still available after the session ends.
    Serializable carryWa2Key = null;
    //Try to get another twinned Load
    startHibernateAtYard1111();
    try {
      //Dispatch the second twin; a work assignment must be created for it

      WorkAssignment carryWa2 = twinData.dispatchSecondTwinnedCarryWi();
      assertNotNull("The Agv WA should have been created", carryWa2);
      carryWa2Key = carryWa2.getPrimaryKey();

    } catch (ObjectNotFoundException exp) {
      // An ObjectNotFoundException during the second dispatch becomes a test failure with this
      // message instead of an error.
      assertException(exp, "ObjectNotFoundException should not be thrown");
    }
    endHibernate();

    //The second wa must exist and have status UNKNOWN
    startHibernateAtYard1111();
    // A null key here means the second dispatch never returned a work assignment.
    assertNotNull("Work assignment not created", carryWa2Key);

    WorkAssignment carryWa2 = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, carryWa2Key);
    // A second WA created after the first AHT left must start in status UNKNOWN.
    assertEquals(carryWa2.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);

    endHibernate();
  }

  /**
   * Test transfer type for same block same door dir.
   *
   * @throws BizViolation the biz violation
   */
  public void testTransferTypeForSameBlockSameDoorDir() throws BizViolation {

    changeModelForYard1111("795611");

    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from same block
     * Both Asc Lanes will have same base pos.
     */
    BasicVesselTwinLoadJobTestData testData = setupTwinLoadFromSameBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                         DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    assertMustFetchTwinWiDirect(testData.getCarryWi1(), testData.getCarryWi2(), false);
    endHibernate();

    updateUfvWiDoorDirection(testData, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    // Same block with every door AFT still needs no direct fetch.
    assertMustFetchTwinWiDirect(testData.getCarryWi1(), testData.getCarryWi2(), false);
    endHibernate();

    //Now the wi2 must be fetched by direct transfer
    updateUfvWiDoorDirection(testData, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    // Only the first twin's current door changes from the previous case (AFT/AFT to AFT/FWD), and
    // that alone makes the direct fetch required.
    assertMustFetchTwinWiDirect(testData.getCarryWi1(), testData.getCarryWi2(), true);

    endHibernate();
  }

  /**
   * Test transfer type for different block.
   *
   * @throws BizViolation the biz violation
   */
  public void testTransferTypeForDifferentBlock() throws BizViolation {

    changeModelForYard1111("795611");
    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData testData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    assertMustFetchTwinWiDirect(testData.getCarryWi1(), testData.getCarryWi2(), false);
    endHibernate();

    updateUfvWiDoorDirection(testData, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
    startHibernateAtYard1111();
    // Unlike the same-block case, different blocks with all doors AFT do need a direct fetch.
    assertMustFetchTwinWiDirect(testData.getCarryWi1(), testData.getCarryWi2(), true);
    endHibernate();
  }

  /**
   * Test transfer type for grounded tz.
   *
   * @throws BizViolation the biz violation
   */
  public void testTransferTypeForGroundedTz() throws BizViolation {

    changeModelForYard1111("795611");
    /*
     * Create a basic vessel schedule with container twin-load for JOB-1 from different blocks
     */
    BasicVesselTwinLoadJobTestData testData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                                                                              DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);

    startHibernateAtYard1111();
    // The tz names set up by initData ("A", "B") are also block names.
    StackBlock block1 = StackBlock.findStackBlock(testData.getOrigin1AscBlockTzName());
    StackBlock block2 = StackBlock.findStackBlock(testData.getOrigin2AscBlockTzName());

    // Fail here with an assertion rather than inside the ground status update.
    assertNotNull(block1);
    assertNotNull(block2);

    ControlTestUtils.updateTzBlockGroundStatus(block1, true);
    ControlTestUtils.updateTzBlockGroundStatus(block2, true);
    endHibernate();

    //Both tz blocks are grounded, so neither twin must be fetched direct
    startHibernateAtYard1111();
    // With both tz blocks grounded, neither order needs a direct fetch.
    assertMustFetchTwinWiDirect(testData.getCarryWi1(), testData.getCarryWi2(), false);
    //reverse order
    assertMustFetchTwinWiDirect(testData.getCarryWi2(), testData.getCarryWi1(), false);
    endHibernate();
  }

  /**
   * Updates the current door directions of both UFVs and the planned door directions of both WIs.
   *
   * @param inTestData The twin data to update
   * @param inUfv1Door The current door direction of the first twin's UFV
   * @param inUfv2Door The current door direction of the second twin's UFV
   * @param inWi1Door  The door direction of the first twin's WI
   * @param inWi2Door  The door direction of the second twin's WI
   */
  private void updateUfvWiDoorDirection(@NotNull BasicVesselTwinLoadJobTestData inTestData,
                                        @NotNull DoorDirectionEnum inUfv1Door, @NotNull DoorDirectionEnum inUfv2Door,
                                        @NotNull DoorDirectionEnum inWi1Door, @NotNull DoorDirectionEnum inWi2Door) {
    // Opens and closes its own session, so callers must call it with no session open. UFV doors
    // are the current doors of the containers; WI doors are the planned ones.
    startHibernateAtYard1111();
    WorkInstruction wi1 = inTestData.getCarryWi1();
    WorkInstruction wi2 = inTestData.getCarryWi2();
    wi1.getWiUfv().updateCurrentDoorDir(inUfv1Door);
    wi2.getWiUfv().updateCurrentDoorDir(inUfv2Door);
    wi1.updateWiDoorDirection(inWi1Door);
    wi2.updateWiDoorDirection(inWi2Door);
    endHibernate();
  }

  /**
   * Resets the door directions, runs the advanced scheduler and collects a mismatch of the second twin transfer type.
   *
   * @param inTwinLoadData                The twin data into which the service will operate.
   * @param inCurDirOfFirstTwin           The current direction of the first twin
   * @param inCurDirOfSecondTwin          The current direction of the second twin
   * @param inPlannedDirOfFirstTwin       The planned direction of the first twin
   * @param inPlannedDirOfSecondTwin      The planned direction of the second twin
   * @param inSecondTwinStowPreference    The second twin's expected transfer type, or
   *                                      {@link YardStowRqmntEnum#EITHER} to accept any type
   * @param inOutResult                   Collects the error text for failure cases.
   */
  private void runSchedulerAndCollectResult(BasicVesselTwinLoadJobTestData inTwinLoadData,
                                            DoorDirectionEnum inCurDirOfFirstTwin,
                                            DoorDirectionEnum inCurDirOfSecondTwin,
                                            DoorDirectionEnum inPlannedDirOfFirstTwin,
                                            DoorDirectionEnum inPlannedDirOfSecondTwin,
                                            YardStowRqmntEnum inSecondTwinStowPreference,
                                            StringBuilder inOutResult) {

    resetDoors(inTwinLoadData, inCurDirOfFirstTwin, inCurDirOfSecondTwin, inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin);
    //Blindly run the solver
    runAdvancedAgvScheduler();
    startHibernateAtYard1111();
    // The type is read from the data set's second twin, not from whichever twin the scheduler
    // chose to collect second.
    YardStowRqmntEnum persistedPref = inTwinLoadData.getCarryWi2().getWiUfv().getUfvYardStowageType();
    // EITHER accepts any persisted type, even a missing one; any other expectation must match
    // exactly. For example, expected TRANSFER_RACK with actual TRANSFER_DIRECT adds a row to the
    // buffer, while expected EITHER with actual TRANSFER_DIRECT adds nothing.
    boolean transferPrefMatches = YardStowRqmntEnum.EITHER.equals(inSecondTwinStowPreference)
                                  || inSecondTwinStowPreference.equals(persistedPref);
    endHibernate();
    if (!transferPrefMatches) {
      String error = formatResult(inCurDirOfFirstTwin,
                                  inCurDirOfSecondTwin,
                                  inPlannedDirOfFirstTwin,
                                  inPlannedDirOfSecondTwin,
                                  inSecondTwinStowPreference,
                                  persistedPref);
      inOutResult.append(error);
    }
  }

  /**
   * Formats a single row of result into a string.
   *
   * @param inCurDirOfFirstTwin           The current direction of the first twin
   * @param inCurDirOfSecondTwin          The current direction of the second twin
   * @param inPlannedDirOfFirstTwin       The planned direction of the first twin
   * @param inPlannedDirOfSecondTwin      The planned direction of the second twin
   * @param inSecondTwinExpectedPreference The second twin's expected transfer type
   * @param inSecondTwinActualPreference  The second twin's actual transfer type persisted by the scheduler.
   * @return The string-ified result
   */
  private static String formatResult(DoorDirectionEnum inCurDirOfFirstTwin,
                                     DoorDirectionEnum inCurDirOfSecondTwin,
                                     DoorDirectionEnum inPlannedDirOfFirstTwin,
                                     DoorDirectionEnum inPlannedDirOfSecondTwin,
                                     YardStowRqmntEnum inSecondTwinExpectedPreference,
                                     YardStowRqmntEnum inSecondTwinActualPreference) {
    return String.format(
        "First twin current=%s, Second twin current=%s, First twin plan=%s, Second twin plan=%s, Second twin transfer type "
        + "expected=%s, actual=%s",
        inCurDirOfFirstTwin, inCurDirOfSecondTwin,
        inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin,
        inSecondTwinExpectedPreference,
        inSecondTwinActualPreference);
  }

  /**
   * Resets the door dir settings for the twin load data.
   *
   * @param inTwinLoadData           The data object onto which the operation is performed
   * @param inCurDirOfFirstTwin      The current direction of the first twin
   * @param inCurDirOfSecondTwin     The current direction of the second twin
   * @param inPlannedDirOfFirstTwin  The planned direction of the first twin
   * @param inPlannedDirOfSecondTwin The planned direction of the second twin
   */
  private void resetDoors(BasicVesselTwinLoadJobTestData inTwinLoadData, DoorDirectionEnum inCurDirOfFirstTwin,
                          DoorDirectionEnum inCurDirOfSecondTwin, DoorDirectionEnum inPlannedDirOfFirstTwin,
                          DoorDirectionEnum inPlannedDirOfSecondTwin) {
    // Opens and closes its own session; callers must not hold one open.
    startHibernateAtYard1111();
    inTwinLoadData.updateDoorDirections(inCurDirOfFirstTwin,
                                        inCurDirOfSecondTwin,
                                        inPlannedDirOfFirstTwin,
                                        inPlannedDirOfSecondTwin);
    endHibernate();
  }

  /**
   * Runs the advanced scheduler.
   *
   * @return The control actions produced by the scheduler
   */
  private Collection<IAhtControlAction> runAdvancedAgvScheduler() {
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
                                                                                  _agvPoolGKey);
    // A failed solve stops the calling test here; it is never collected as a result row. Success
    // is checked before the completion event is cast.
    assertTrue("Scheduler failed", solveStatusEvent.isSuccess());
    return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
  }

  private void initData(BasicVesselTwinLoadJobTestData inTwinLoadData, DoorDirectionEnum inCurDirOfFirstTwin,
                        DoorDirectionEnum inCurDirOfSecondTwin, DoorDirectionEnum inPlannedDirOfFirstTwin,
                        DoorDirectionEnum inPlannedDirOfSecondTwin) throws BizViolation {
    // Every setup starts from a purge of moves, history and all AHTs, so no work from an earlier
    // test reaches the scheduler.
    purgeData();

    startHibernateAtYard1111();
    inTwinLoadData.setOrigin1AscBlockTzName(null);
    inTwinLoadData.setOrigin2AscBlockTzName(null);

    inTwinLoadData.reset(false);
    setupWsTzAsStraddle(inTwinLoadData.getOrigin1AscBlockName(), "A", inTwinLoadData.getFetchChe1());
    inTwinLoadData.setOrigin1AscBlockTzName("A");

    // A second straddle tz "B" is created only when the two twins use different ASCs. Otherwise
    // the origin 2 tz name stays null after the reset above.
    if (!inTwinLoadData.getFetchChe1().equals(inTwinLoadData.getFetchChe2())) {
      setupWsTzAsStraddle(inTwinLoadData.getOrigin2AscBlockName(), "B", inTwinLoadData.getFetchChe2());
      inTwinLoadData.setOrigin2AscBlockTzName("B");
    }

    inTwinLoadData.updateDoorDirections(inCurDirOfFirstTwin,
                                        inCurDirOfSecondTwin,
                                        inPlannedDirOfFirstTwin,
                                        inPlannedDirOfSecondTwin);

    // The carry CHE is set to FULL lift status so it can take both twins.
    inTwinLoadData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

    ControlTestUtils.layoutYardWithBollards();

    // Each setup replaces the pool key, and every later scheduler run in the test uses it.
    _agvPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(inTwinLoadData);
    endHibernate();
  }

  /**
   * Purge data
   */
  private void purgeData() {
    startHibernateAtYard1111();
    purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();
    endHibernate();
  }

  /**
   * Moves the container of a work instruction to the rack and sets the container's current door direction.
   *
   * @param inTwinLoadData             The test data onto which this operation is performed.
   * @param inOriginalWi               The target work instruction that is moved to rack
   * @param inAsc                      The target ASC that moves the target work instruction to the rack
   * @param inCntrDoorDirection        The door direction of the container once it is on the rack
   * @throws BizViolation The bizviolation in case domain reasons fail the move
   */
  private static void moveContainerToRack(BasicVesselTwinLoadJobTestData inTwinLoadData, WorkInstruction inOriginalWi,
                                          Che inAsc, DoorDirectionEnum inCntrDoorDirection) throws BizViolation {
    // A transfer zone WI with an asynchronous transfer request for the carry CHE must exist before
    // the ASC move, so that the move ends at the rack side for that AHT.
    ControlTestUtils.findOrCreateTransferZoneWorkInstruction(inOriginalWi,
                                                             QueueServerClass.getAsynchronousTransferTypeRequest(true),
                                                             inTwinLoadData.getCarryChe());
    performAscMove(inOriginalWi, inAsc);
    // The door is set after the ASC move, so whatever door the move left is replaced by the
    // requested one.
    inOriginalWi.getWiUfv().updateCurrentDoorDir(inCntrDoorDirection);
  }

  /**
   * Dispatches the indicated asc to the indicated work instruction and runs the ASC task events through to order
   * completion.
   *
   * @param inWi  WI for which the dispatch is performed
   * @param inAsc ASC on which the dispatch is performed
   */
  private static void performAscMove(WorkInstruction inWi, Che inAsc) {
    IControlDispatcher controlDispatcher = new ControlDispatcherPea() {
      @Override
      protected WorkInstruction performDeckingRefinement(@NotNull Che inChe,
                                                         @NotNull CheUnitAssignment inUnitAssignment,
                                                         boolean inIsFirstAssignment) throws BizViolation {
        // Redecking is switched off so the container is landed without any redecking refinement.
        inUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
        return getControlManager().findOrCreateWIForCheUnitAssignment(inUnitAssignment, inChe);

      }

      @Override
      protected BizViolation performDispatchValidations(@NotNull Che inChe,
                                                        @NotNull WorkInstruction inWorkInstruction,
                                                        WorkAssignment inWorkAssignment) throws BizViolation {
        // Reports no violation, so this dispatch is never blocked by validation.
        return null;
      }
    };
    try {
      CheUnitAssignment cheUnitAssignment1
          = new CheUnitAssignment(inWi.getWiUyv().getUyvGkey(),
                                  inWi.getWiToPosition(),
                                  QueueServerClass.getAsynchronousTransferType());
      CheAssignment cheAssignment
          = new CheAssignment(inAsc.getPrimaryKey(),
                              Arrays.asList(cheUnitAssignment1),
                              WaMovePurposeEnum.TRANSFER_OUT);
      WorkAssignment ascWa = controlDispatcher.dispatch(cheAssignment);
      Date date = Calendar.getInstance().getTime();
      AscTasks ascTasks = new AscTasks();
      // The "at TZ laden" event is sent only when the dispatched WA really has purpose
      // TRANSFER_OUT. The landed and order-completed events are sent in every case, all with the
      // same timestamp.
      if (WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getWorkassignmentMovePurposeEnum())) {
        ascTasks.processAscAtTzLaden(ascWa, date);
      }
      ascTasks.processAscContainerLanded(ascWa, null, date);
      ascTasks.processAscOrderCompleted(ascWa, date);
    } catch (BizViolation inBizViolation) {
      LOGGER.debug("Could mot perform ASC move");
    }
  }

  private static boolean checkSecondTwinRackAction(Collection<IAhtControlAction> inActions, String inMoveId) {
    for (IAhtControlAction action : inActions) {
      // All three checks must hold for the same action; one action marked SecondTwin and another
      // marked Asynchronous do not count. An empty collection gives false.
      if (action.getMove().getNameKey().equals(inMoveId) &&
          action.getControlActionType().isMatchingAny(Arrays.asList("SecondTwin")) &&
          action.getControlActionType().isMatchingAny(Arrays.asList("Asynchronous"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets up a twin load whose containers come from two different blocks.
   *
   * @param inCurDirOfFirstTwin      The current direction of the first twin
   * @param inCurDirOfSecondTwin     The current direction of the second twin
   * @param inPlannedDirOfFirstTwin  The planned direction of the first twin
   * @param inPlannedDirOfSecondTwin The planned direction of the second twin
   * @throws BizViolation the biz violation
   */
  private BasicVesselTwinLoadJobTestData setupTwinLoadFromDifferentBlock(DoorDirectionEnum inCurDirOfFirstTwin,
                                                                         DoorDirectionEnum inCurDirOfSecondTwin,
                                                                         DoorDirectionEnum inPlannedDirOfFirstTwin,
                                                                         DoorDirectionEnum inPlannedDirOfSecondTwin) throws
                                                                                                                     BizViolation {
    BasicVesselTwinLoadJobTestData twinData = getTwinLoadDataFromDiffBlocks();
    initData(twinData, inCurDirOfFirstTwin, inCurDirOfSecondTwin, inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin);
    return twinData;
  }

  /**
   * Sets up a twin load whose containers come from two different blocks and whose destination positions are
   * swapped.
   *
   * @param inCurDirOfFirstTwin      The current direction of the first twin
   * @param inCurDirOfSecondTwin     The current direction of the second twin
   * @param inPlannedDirOfFirstTwin  The planned direction of the first twin
   * @param inPlannedDirOfSecondTwin The planned direction of the second twin
   * @throws BizViolation the biz violation
   */
  private BasicVesselTwinLoadJobTestData setupTwinLoadFromDifferentBlockDestinationSwapped(DoorDirectionEnum inCurDirOfFirstTwin,
                                                                                           DoorDirectionEnum inCurDirOfSecondTwin,
                                                                                           DoorDirectionEnum inPlannedDirOfFirstTwin,
                                                                                           DoorDirectionEnum inPlannedDirOfSecondTwin) throws
                                                                                                                                       BizViolation {
    BasicVesselTwinLoadJobTestData twinData = getTwinLoadDataFromDiffBlocks();
    // The destinations are swapped before initData, so all data is built with the swapped
    // positions.
    String tempPos = twinData.getDestination1();
    twinData.setDestination1(twinData.getDestination2());
    twinData.setDestination2(tempPos);
    initData(twinData, inCurDirOfFirstTwin, inCurDirOfSecondTwin, inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin);
    return twinData;
  }

  /**
   * Retrieves the twin load data for a different block twin move. Only the second twin's origin settings of the
   * default twin load data are changed.
   *
   * @return The basic vessel twin load test data instance.
   */
  private static BasicVesselTwinLoadJobTestData getTwinLoadDataFromDiffBlocks() {
    BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    // Only the second twin's origin moves, to block 02ASC served by ASC02. The first twin keeps
    // the defaults.
    twinData.setFetchChe2Name("ASC02");
    twinData.setOrigin2("020111.1");
    twinData.setOrigin2AscBlockName("02ASC");
    twinData.setOrigin2TzPosition("020421.1");

    twinData.setAutoDbPos2Origin("YARD.02ASC.1.011.1");
    twinData.setAutoDbPosOrigin2WsTzSlot("WSTP.02WS.1");
    return twinData;
  }

  /**
   * Sets up a twin load whose containers come from the same block.
   *
   * @param inCurDirOfFirstTwin      The current direction of the first twin
   * @param inCurDirOfSecondTwin     The current direction of the second twin
   * @param inPlannedDirOfFirstTwin  The planned direction of the first twin
   * @param inPlannedDirOfSecondTwin The planned direction of the second twin
   * @throws BizViolation the biz violation
   */
  private BasicVesselTwinLoadJobTestData setupTwinLoadFromSameBlock(DoorDirectionEnum inCurDirOfFirstTwin,
                                                                    DoorDirectionEnum inCurDirOfSecondTwin,
                                                                    DoorDirectionEnum inPlannedDirOfFirstTwin,
                                                                    DoorDirectionEnum inPlannedDirOfSecondTwin) throws
                                                                                                                BizViolation {
    BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    initData(twinData, inCurDirOfFirstTwin, inCurDirOfSecondTwin, inPlannedDirOfFirstTwin, inPlannedDirOfSecondTwin);
    return twinData;
  }

  /**
   * Sets up a ws tz block as straddle for the indicated stow block and ASC, then flushes the session.
   *
   * @param inStowBlockCode The block code that is stowed to the indicated tz
   * @param inTzBlockCode   The straddle tz block code
   * @param inAsc           The asc against which the setup operation is invoked upon
   */
  private void setupWsTzAsStraddle(String inStowBlockCode, String inTzBlockCode, Che inAsc) {
    ControlTestUtils.setupWsTzAsStraddle(inStowBlockCode, inTzBlockCode, inAsc);
    // Flushing makes the new tz rows visible to queries in the same open session.
    _hibernateApi.flush();
  }

  /**
   * Asserts whether the twin WI must be fetched direct when it is the second twin.
   *
   * @param inWi                  The primary WI on which the operation is performed
   * @param inTwinWi              The twin wi that is to be fetched 2nd
   * @param inMustFetchTwinDirect The expected result
   */
  private static void assertMustFetchTwinWiDirect(@NotNull WorkInstruction inWi,
                                                  @NotNull WorkInstruction inTwinWi, boolean inMustFetchTwinDirect) {
    // The second argument is the twin fetched second. The result is compared with the expected
    // flag.
    TwinTransferTypeResolver transferTypeResolver = new TwinTransferTypeResolver(inWi, inTwinWi);
    assertEquals("Expecting mustFetchTwinDirect as ", inMustFetchTwinDirect, transferTypeResolver.mustFetchDirectIfSecondTwin());
  }

  /**
   * Reads the gKey of the indicated block.
   *
   * @param inBlockName The block name of the target block
   * @return The gKey of the indicated block. Returned value will  <code>-1L</code> if the block is not found for the
   * given name.
   */
  @NotNull
  private static Serializable getBlockGKey(String inBlockName) {
    StackBlock block = StackBlock.findStackBlock(inBlockName);
    // -1L stands in for a missing block. Callers get this value instead of null, and nothing here
    // checks for it.
    return block != null ? block.getPrimaryKey() : Long.valueOf(-1L);
  }

  /**
   * Returns the bean identified by "ascMoveManager".
   *
   * @return The ASC move manager.
   */
  private IAscMoveManager getAscMoveManager() {
    return (IAscMoveManager) Roastery.getBean("ascMoveManager");
  }

  /**
   * These aliases make each result row read as current first, current second, planned first,
   * planned second.
   */
  private static final DoorDirectionEnum CURRENT_FWD = DoorDirectionEnum.FWD;
  private static final DoorDirectionEnum CURRENT_AFT = DoorDirectionEnum.AFT;

  private static final DoorDirectionEnum PLANNED_FWD = DoorDirectionEnum.FWD;
  private static final DoorDirectionEnum PLANNED_AFT = DoorDirectionEnum.AFT;

  private final AgvTasks _agvTasks = new AgvTasks();
  private static final Logger LOGGER = Logger.getLogger(AgvSchedulerDoorDirectionSaTestSuite.class);

}
