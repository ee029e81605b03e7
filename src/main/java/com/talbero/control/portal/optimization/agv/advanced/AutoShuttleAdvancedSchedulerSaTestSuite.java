package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.taskhandlers.ash.HandleAshCancelAccepted;
import com.talbero.control.business.taskhandlers.ash.HandleAshRequestCancel;
import com.talbero.control.business.taskhandlers.qc.AhtTargetLockedHandler;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.tls.ITlsCntrMoveTestData;
import com.talbero.control.data.tls.TlsInterBlockTwinJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.events.BasicAgvSolveCompletionEvent;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test SA scenarios for Auto Shuttle Advanced-Scheduler
 */
public class AutoShuttleAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

  /**
   * Named flags for resetRackSuitabilityExtension. tearDown always restores the enabled state, so
   * tests that disable it do not affect later tests.
   */
  private static final boolean ENABLE_RACK_SUITABILITY_EXTENSION = true;
  private static final boolean DISABLE_RACK_SUITABILITY_EXTENSION = false;
  /**
   * Shared by the weight tests, and purged in tearDown so the next test can create it again.
   */
  private static final String ASH_SH108086 = "SH108086";

  public AutoShuttleAdvancedSchedulerSaTestSuite(@NotNull final String inName) {
    super(inName, "tls", "tls1");
    AgvTestUtils.setMoreVerboseLogging(true);
  }

  @Override
  public void tearDown() throws Exception {
    // purgeChe needs an open session. Only SH108086 and SH948341 are purged here, while other
    // tests call purgeAllAhts themselves.
    startHibernateAtYard1111();
    ControlTestUtils.purgeChe(ASH_SH108086);
    ControlTestUtils.purgeChe("SH948341");
    endHibernate();
    TlsControlTestUtils.resetRackSuitabilityExtension(getTestUserContextGlobal(), ENABLE_RACK_SUITABILITY_EXTENSION);
    super.tearDown();
  }

  /**
   * Test to verify that job will not be cancelled if it passed PNR.
   * Steps:
   * 1) Use load job and assign pool to the move
   * 2) Run ASH Scheduler to pre-dispatch the move
   * 3) Dispatch the pending carry WA with PNR passed and push back the estimated move time
   * 4) Rerun ASH Scheduler
   * 5) Verify the WA is still pending completion
   *
   * @throws BizViolation if failed
   */
  public void testCannotCancelPnrPassedJob() throws BizViolation {
    // Each test passes its own id here, and the shuttle ids created below follow the same digits.
    changeModelForYard1111("774572");
    startHibernateAtYard1111();
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();
    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();
    endHibernate();

    // The scheduler always runs with no test session open, so the setup must be ended before each
    // run.
    startHibernateAtYard1111();
    final Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    loadData.dispatchPendingCarryWa(true);
    // Ten minutes later makes the move a candidate for rescheduling; the PNR passed flag set just
    // above must still keep the WA.
    loadData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 10));
    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    // PENDING_COMPLETION, not REJECTED, shows that the rerun left the WA alone.
    assertEquals("Ash WA should NOT be cancelled as its past PNR.",
        WaStatusEnum.PENDING_COMPLETION, loadData.getCarryWaFromWi().getWorkassignmentStatusEnum());
    endHibernate();
  }

  /**
   * Test to verify that a move dispatched to a shuttle which became unavailable, will be redispatch to another shuttle.
   * <p/>
   * Steps:
   * 1) Prepare load data
   * 2) Assign pool to the move
   * 3) Run Scheduler to pre-dispatch move to a shuttle
   * 4) Mark the pre-dispatched shuttle as UNAVAILABLE
   * 5) Position another shuttle (SH774573) and the pre-dispatched shuttle under the block.
   * 6) Rerun the Scheduler
   * 7) Verify the move is rescheduled with the another shuttle (SH774573)
   *
   * @throws BizViolation if failed
   */
  public void testRedispatchJobOfUnavailableShuttle() throws BizViolation {
    changeModelForYard1111("774573");
    final String anotherShuttleId = "SH774573";
    startHibernateAtYard1111();
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();
    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();
    endHibernate();

    startHibernateAtYard1111();
    final Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment originalCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched", originalCarryWa);
    final Serializable carryWaGkey = originalCarryWa.getWorkassignmentGkey();

    // Status is set directly, so the rerun sees the shuttle as unavailable without any simulator
    // event.
    originalCarryWa.getWorkassignmentChe().setCheStatusEnum(CheStatusEnum.UNAVAIL); // override actual simulator logic

    final Che anotherShuttle = ControlTestUtils.initAhtChe(anotherShuttleId, CheKindEnum.ASH);
    // Both shuttles sit at the same transfer zone, so only the changed status separates them.
    AgvTestUtils.positionAhtAtTz(anotherShuttle, loadData.getOriginTzName());
    AgvTestUtils.positionAhtAtTz(originalCarryWa.getWorkassignmentChe(), loadData.getOriginTzName());
    // Gkeys are kept because entities are rehydrated in a later session.
    final Serializable anotherShuttleGkey = anotherShuttle.getCheGkey();
    endHibernate();
    runAshScheduler(ahtPoolGkey);
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111()); // as dispatcher was intercepted. need this to finalize the dispatching

    startHibernateAtYard1111();
    originalCarryWa = WorkAssignment.hydrate(carryWaGkey);
    assertEquals("Original carry WA should be cancelled", WaStatusEnum.REJECTED, originalCarryWa.getWorkassignmentStatusEnum());

    final WorkAssignment redispatchedCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched again", redispatchedCarryWa);
    assertEquals("Load move is NOT pre-dispatched to another shuttle",
        Che.hydrate(anotherShuttleGkey), redispatchedCarryWa.getWorkassignmentChe());
    endHibernate();
  }

  /**
   * Test to verify that a move dispatched to a shuttle which becomes stuck, will be redispatch to another shuttle.
   * <p/>
   * Steps:
   * 1) Prepare load data
   * 2) Assign pool to the move
   * 3) Run Scheduler to pre-dispatch move to a shuttle
   * 4) modify dispatch time of the pre-dispatched shuttle to a future time.
   * 5) Position another shuttle (SH774574) and the pre-dispatched shuttle under the block.
   * 6) Rerun the Scheduler
   * 7) Verify the move is rescheduled with the another shuttle (SH774574)
   *
   * @throws BizViolation if failed
   */
  public void testRedispatchJobOfStuckShuttle() throws BizViolation {
    changeModelForYard1111("774574");
    final String anotherShuttleId = "SH774574";
    startHibernateAtYard1111();
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();
    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();
    endHibernate();

    startHibernateAtYard1111();
    final Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment originalCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched", originalCarryWa);
    final Serializable carryWaGkey = originalCarryWa.getWorkassignmentGkey();

    // Only the dispatch time differs from the unavailable-shuttle test; the status is left
    // unchanged.
    originalCarryWa.getWorkassignmentChe().setCheTimeDispatch(ControlTestUtils.incrementByMinute(new Date(), 5)); // simulate a stuck shuttle

    final Che anotherShuttle = ControlTestUtils.initAhtChe(anotherShuttleId, CheKindEnum.ASH);
    AgvTestUtils.positionAhtAtTz(anotherShuttle, loadData.getOriginTzName());
    AgvTestUtils.positionAhtAtTz(originalCarryWa.getWorkassignmentChe(), loadData.getOriginTzName());
    final Serializable anotherShuttleGkey = anotherShuttle.getCheGkey();
    endHibernate();
    runAshScheduler(ahtPoolGkey);
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111()); // as dispatcher was intercepted. need this to finalize the dispatching

    startHibernateAtYard1111();
    originalCarryWa = WorkAssignment.hydrate(carryWaGkey);
    assertEquals("Original carry WA should be cancelled", WaStatusEnum.REJECTED, originalCarryWa.getWorkassignmentStatusEnum());

    final WorkAssignment redispatchedCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched again", redispatchedCarryWa);
    assertEquals("Load move is NOT pre-dispatched to another shuttle",
        Che.hydrate(anotherShuttleGkey), redispatchedCarryWa.getWorkassignmentChe());
    endHibernate();
  }

  /**
   * Verifies that an aborted twin carry is rescheduled as single-carry moves when build-twin at bridge is supported.
   * Steps:
   * 1. Use TlsVesselTwinLoadJobTestData with build-twin-at-bridge enabled
   * 2. Dispatch the twin carry, complete the ASC moves and pass PNR
   * 3. Abort the carry with 'could not pick as twin' and cancel the deliver WA
   * 4. Add a new shuttle in same block
   * 5. Assign pool to the moves and run the ASH scheduler
   * 6. Verify that carry wis are single
   *
   * @throws BizViolation if failed
   */
  public void testCouldNotPickAsTwinAbortBuildTwinAtBrSupported() throws BizViolation {
    changeModelForYard1111("909221");
    // Events stay off during setup; the helper switches them on after its dispatcher run.
    EventBusTestUtils.setEventDistribution(false);
    TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

    // Abort the twin carry with 'could not pick as twin'
    setupTwinJobAbortWithCouldNotPickAsTwin(twinLoadData, true);
    startHibernateAtYard1111();

    // Create another shuttle
    final Che anotherShuttle = ControlTestUtils.initAhtChe("SH909221", CheKindEnum.ASH);
    // Load twins start at origin block 1, so the new shuttle waits there.
    AgvTestUtils.positionAhtAtTz(anotherShuttle, twinLoadData.getOrigin1AscBlockTzName());

    final Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa1 = twinLoadData.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment receiveWa2 = twinLoadData.getCarryWi2().getWiItvWorkAssignment();
    assertNotNull("Twin move not pre-dispatched", receiveWa1);
    assertNotNull("Twin move not pre-dispatched", receiveWa2);
    // Two distinct WAs mean the twins were split into single carries.
    assertTrue("Twin moves must be pre-dispatched as single-carry with 2 different carry WorkAssignment",
        !receiveWa1.equals(receiveWa2));
    endHibernate();
  }

  /**
   * Verifies that aborted twin carry moves are marked as SYSTEM_BYPASS
   * given that build twin at bridge is not supported.
   * Steps:
   * 1. Use TlsVesselTwinLoadJobTestData with build-twin-at-bridge disabled
   * 2. Dispatch the twin carry, complete the ASC moves and pass PNR
   * 3. Abort the carry with 'could not pick as twin' and cancel the deliver WA
   * 4. Verify that carry wis are SYSTEM_BYPASS
   *
   * @throws BizViolation if failed
   */
  public void testCouldNotPickAsTwinAbortBuildTwinAtBrNotSupported() throws BizViolation {
    changeModelForYard1111("909222");
    EventBusTestUtils.setEventDistribution(false);
    TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

    // Abort the twin carry with 'could not pick as twin'
    setupTwinJobAbortWithCouldNotPickAsTwin(twinLoadData, false);
    startHibernateAtYard1111();
    assertEquals("WI not marked as SYSTEM_BYPASS", WiSuspendStateEnum.SYSTEM_BYPASS, twinLoadData.getCarryWi1().getWiSuspendState());
    assertEquals("WI not marked as SYSTEM_BYPASS", WiSuspendStateEnum.SYSTEM_BYPASS, twinLoadData.getCarryWi2().getWiSuspendState());
    endHibernate();
  }

  /**
   * Verifies that twin carry moves will be rescheduled as single-carry after a 'could not pick as twin' abort
   * when the target was not locked.
   * Steps:
   * 1. Use TlsVesselTwinDschJobTestData
   * 2. Dispatch the twin carry and let it exit the origin
   * 3. Complete the QC move to the QC lane
   * 4. Abort the carry with 'could not pick as twin'
   * 5. Add a new shuttle in same block.
   * 6. Assign pool to the moves and run the ASH scheduler
   * 7. Verify that carry wis are single
   *
   * @throws BizViolation if failed
   */
  public void testCouldNotPickAsTwinAbortBeforeTargetLocked() throws BizViolation {
    changeModelForYard1111("948341");
    runCouldNotPickAsTwinAbort(TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData(), false);
  }

  /**
   * Verifies that twin carry moves will be rescheduled as single-carry after a 'could not pick as twin' abort
   * when the target was locked.
   * Steps:
   * 1. Use TlsVesselTwinDschJobTestData
   * 2. Dispatch the twin carry and let it exit the origin
   * 3. Complete the QC move to the QC lane
   * 4. Trigger the target locked
   * 5. Abort the carry with 'could not pick as twin' and cancel the deliver WA
   * 6. Add a new shuttle in same block.
   * 7. Assign pool to the moves and run the ASH scheduler
   * 8. Verify that carry wis are single
   *
   * @throws BizViolation if failed
   */
  public void testCouldNotPickAsTwinAbortAfterTargetLocked() throws BizViolation {
    changeModelForYard1111("981751");
    runCouldNotPickAsTwinAbort(TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData(), true);
  }

  /**
   * Runs a discharge twin through a 'could not pick as twin' abort. When inAfterTargetLocked is
   * true, it first sends target locked, then captures the deliver WA and cancels it after the
   * abort. A fresh shuttle at destination block 1 must then receive two separate WAs.
   */
  private void runCouldNotPickAsTwinAbort(TlsVesselTwinDschJobTestData inTestData, boolean inAfterTargetLocked) throws BizViolation {
    AshTasks ashTasks = new AshTasks();

    // Events stay off until the dispatcher has finalized the twin dispatch, and are switched on
    // before the DSPT wait and the abort.
    EventBusTestUtils.setEventDistribution(false);
    startHibernateAtYard1111();
    inTestData.reset();
    endHibernate();

    // Dispatch the twin carry
    startHibernateAtYard1111();
    WorkAssignment ahtWa = inTestData.dispatchTwinnedCarryWi();
    Serializable receiveWaGkey = ahtWa.getWorkassignmentGkey();
    // Let master Wa pass the QUAY_SIDE

    ashTasks.processAhtTravelToQcToLoad(ahtWa, new Date());
    ashTasks.processAhtExitedOrigin(ahtWa, new Date());
    endHibernate();

    startHibernateAtYard1111();
    inTestData.completeQcMoveCtrFromVesselToQcLane(inTestData.dispatchQcMove(), true);
    endHibernate();

    if (inAfterTargetLocked) {
      startHibernateAtYard1111();
      ahtWa = WorkAssignment.hydrate(receiveWaGkey);
      // send target locked message to TLS
      new AhtTargetLockedHandler(ahtWa, new Date(), Arrays.asList(inTestData.getUfv1(), inTestData.getUfv2())).handleAshTargetLocked();
      // wait for the event handled then continue to next step
      ControlTestUtils.listenForEvent(inTestData.getCarryCheName(), "DSPT", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
      endHibernate();
    }

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111()); // as dispatcher was intercepted. need this to finalize the dispatching

    EventBusTestUtils.setEventDistribution(true);

    // This stays null unless the target was locked, and cancelDispatch below runs only in that
    // same branch, so it never receives null.
    Serializable deliverWaGkey = null;
    if (inAfterTargetLocked) {
      // Fetch master Wa from LANDSIDE to QC
      startHibernateAtYard1111();
      // 60L is the wait limit passed to waitForEvent.
      ControlTestUtils.waitForEvent(inTestData.getCarryCheName(), "DSPT", 60L, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
      WorkAssignment deliverWa = getControlFinder().findActiveWorkAssignmentForChe(inTestData.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
      assertNotNull("No laden WA found", deliverWa);
      deliverWaGkey = deliverWa.getWorkassignmentGkey();
      endHibernate();
    }

    // Send 'could not pick as twin' event from Ash.
    mockAshAbortCouldNotPickAsTwin(receiveWaGkey);

    if (inAfterTargetLocked) {
      // QC cancels the deliver WA
      getControlBizFacade().cancelDispatch(getTestUserContextAtYrd1111(), MessageCollectorFactory.createMessageCollector(), deliverWaGkey, "Receive Aborted");
    }

    startHibernateAtYard1111();
    ahtWa = WorkAssignment.hydrate(receiveWaGkey);
    // Either ABORTED or REJECTED is accepted here, unlike the stricter ABORTED check in the setup
    // helper.
    assertTrue("Twin carry WorkAssignment must be aborted", ahtWa.isWorkAssignmentAbortedOrRejected());

    // Create another shuttle
    final Che anotherShuttle = ControlTestUtils.initAhtChe("SH948341", CheKindEnum.ASH);
    // Discharge twins end at destination block 1, so the new shuttle is placed there.
    AgvTestUtils.positionAhtAtTz(anotherShuttle, inTestData.getDest1AscBlockTzName());
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(inTestData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa1 = inTestData.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment receiveWa2 = inTestData.getCarryWi2().getWiItvWorkAssignment();
    assertNotNull("Twin move not pre-dispatched", receiveWa1);
    assertNotNull("Twin move not pre-dispatched", receiveWa2);
    assertTrue("Twin moves must be pre-dispatched as single-carry with 2 different carry WorkAssignment",
        !receiveWa1.equals(receiveWa2));
    endHibernate();
  }

  /**
   * Same abort flow for an inter-block twin; the passed null leaves the single-carry setting
   * untouched.
   */
  public void testCouldNotPickAsTwinAbortForLongShuffle() throws BizViolation {
    changeModelForYard1111("948342");
    EventBusTestUtils.setEventDistribution(false);
    TlsInterBlockTwinJobTestData twinIbData = TlsInterBlockTwinJobTestData.getTestData();

    // Abort the twin carry with 'could not pick as twin'
    setupTwinJobAbortWithCouldNotPickAsTwin(twinIbData, null);
    startHibernateAtYard1111();

    // Create another shuttle
    final Che anotherShuttle = ControlTestUtils.initAhtChe("SH948342", CheKindEnum.ASH);
    AgvTestUtils.positionAhtAtTz(anotherShuttle, twinIbData.getOrigin1AscBlockTzName());

    final Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinIbData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa1 = twinIbData.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment receiveWa2 = twinIbData.getCarryWi2().getWiItvWorkAssignment();
    assertNotNull("Twin move not pre-dispatched", receiveWa1);
    assertNotNull("Twin move not pre-dispatched", receiveWa2);
    assertTrue("Twin moves must be pre-dispatched as single-carry with 2 different carry WorkAssignment",
        !receiveWa1.equals(receiveWa2));
    endHibernate();
  }

  /**
   * Opportunistic cancellations should not bypass the WI.
   * Steps:
   * 1. Use the load job
   * 2. Pre-dispatch the move to an ASH
   * 3. Dispatch and accept the ASH work assignment
   * 4. Run scheduler and make sure it recommend an opportunistic cancellation
   * 5. Send the cancellation, and confirmation of that
   * 6. Once rejected, make sure that the WI is not bypassed
   */
  public void testOpportunisticCancelWiNotBypassed() throws BizViolation {
    changeModelForYard1111("969281");
    EventBusTestUtils.setEventDistribution(false);
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);

    // A second shuttle at the origin gives the scheduler another choice besides the carry shuttle.
    final Che anotherShuttle = ControlTestUtils.initAhtChe("SH96928", CheKindEnum.ASH);
    AgvTestUtils.positionAhtAtTz(anotherShuttle, loadData.getOriginTzName());
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull(receiveWa);
    Serializable waGkey = receiveWa.getWorkassignmentGkey();

    // Actual move not on bridge yet
    loadData.getCarryChe().setCheTimeDispatch(DateUtils.addMinutes(new Date(), 4));
    loadData.getCarryWi().setEstimatedMoveTime(DateUtils.addMinutes(new Date(), 6));

    // manually push to accepted
    getControlDispatcher().dispatchPendingWorkAssignment(receiveWa);
    getControlManager().advanceWorkAssignmentStatus(receiveWa, null, WaStatusEnum.ACCEPTED);

    endHibernate();
    // Called directly rather than through runAshScheduler so the control actions can be inspected.
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),
        ahtPoolGkey,
        new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
    Collection<IAhtControlAction> controlActions = ((BasicAgvSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
    final Collection<IAhtControlAction> actions =
        AgvTestUtils.findControlActionForMove(controlActions, loadData.getUnitId(), Arrays.asList("Cancel"));
    assertTrue("Move is NOT marked for opportunistic cancel", !actions.isEmpty());

    // Cancel the ASH work job
    // Using same pathway as opportunistic cancel process
    startHibernateAtYard1111();
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, "Opportunistic cancel - test");
    // The request step must leave the WA in PENDING_REJECTION; only the accepted step that follows
    // rejects it.
    new HandleAshRequestCancel().execute(BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), eventFieldMap));
    endHibernate();

    startHibernateAtYard1111();
    receiveWa = WorkAssignment.hydrate(waGkey);
    assertEquals("Work assignment must be marked for rejection", WaStatusEnum.PENDING_REJECTION, receiveWa.getWorkassignmentStatusEnum());

    // Confirm the cancellation
    eventFieldMap = new HashMap<>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
    eventFieldMap.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, new Date());
    new HandleAshCancelAccepted().execute(BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), eventFieldMap));
    endHibernate();

    startHibernateAtYard1111();
    receiveWa = WorkAssignment.hydrate(waGkey);
    assertTrue("Work assignment must be rejected", receiveWa.isWorkAssignmentAbortedOrRejected());
    // The error details from the request must survive the rejection.
    assertEquals("Opportunistic cancel - test", receiveWa.getWorkassignmentErrorDetails());
    // NONE, not SYSTEM_BYPASS, proves the WI is still available for a new dispatch.
    assertEquals("Work instruction should NOT be bypassed", WiSuspendStateEnum.NONE, loadData.getCarryWi().getWiSuspendState());
    endHibernate();
  }

  /**
   * ASH scheduler should schedule twin LIFT off moves as single carry moves if their weight difference
   * exceeds the ASH twin weight allowance and single-carry twin is allowed.
   * <p>
   * 1. Prepare twin LIFT off moves with gross weights 5000 and 7000
   * 2. Register an ASH with twin weight allowance 1000
   * 3. Position the ASH under the origin block
   * 4. Assign the move to an ASH pool
   * 5. Run the advanced ASH scheduler
   * 6. Validate if move dispatched as single carry moves
   *
   * @throws BizViolation if failed
   */
  public void testTwinLoadWithExceedingWeightDifference() throws BizViolation {
    changeModelForYard1111("1080861");
    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();
    // Allowing single-carry is what lets the scheduler split the twin instead of dropping it.
    setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);
    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    // 7000 minus 5000 gives 2000 kg, which is over the 1000 kg allowance.
    ash.setCheTwinDiffWgtAllowanceInKg(1000D);
    setupTwinWithGrossWeight(twinLoad, 5000D, 7000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoad);
    AgvTestUtils.positionAhtAtTz(ash, twinLoad.getOrigin1AscBlockTzName());
    endHibernate();

    ISolveStatusEvent solveStatus = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),
        ahtPoolGkey, new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinLoad, controlActions);
  }

  /**
   * ASH scheduler should prevent twin dispatch if the weight difference exceeds the ASH twin weight allowance
   * and single-carry twin is not allowed
   * <p>
   * 1. Prepare twin LIFT off moves with gross weights 5000 and 7000
   * 2. Register an ASH with twin weight allowance 1000
   * 3. Position the ASH under the origin block
   * 4. Assign the move to an ASH pool
   * 5. Run the advanced ASH scheduler
   * 6. Validate that moves are not dispatched at all
   *
   * @throws BizViolation if failed
   */
  public void testTwinLoadWithExceedingWeightDiffTwinBuildAtBrNotAllowed() throws BizViolation {
    changeModelForYard1111("1080862");
    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();
    // With single-carry not allowed, the same 2000 kg difference must leave both moves
    // undispatched.
    setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.FALSE);
    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    ash.setCheTwinDiffWgtAllowanceInKg(1000D);
    setupTwinWithGrossWeight(twinLoad, 5000D, 7000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoad);
    AgvTestUtils.positionAhtAtTz(ash, twinLoad.getOrigin1AscBlockTzName());
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment wa1 = twinLoad.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment wa2 = twinLoad.getCarryWi2().getWiItvWorkAssignment();
    assertNull("Move must NOT be pre-dispatched", wa1);
    assertNull("Move must NOT be pre-dispatched", wa2);
    endHibernate();
  }

  /**
   * ASH scheduler should schedule twin DISCHARGE moves as single carry moves if their weight difference
   * exceeds the ASH twin weight allowance
   * <p>
   * 1. Prepare twin DISCHARGE moves with gross weights 5000 and 7000
   * 2. Register an ASH with twin weight allowance 1000
   * 3. Position the ASH under the destination block
   * 4. Assign the move to an ASH pool
   * 5. Run the advanced ASH scheduler
   * 6. Validate if move dispatched as single carry moves
   *
   * @throws BizViolation if failed
   */
  public void testTwinDischWithExceedingWeightDifference() throws BizViolation {
    // This test does not set CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY.
    changeModelForYard1111("1080863");
    TlsVesselTwinDschJobTestData twinDsch = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
    startHibernateAtYard1111();
    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    ash.setCheTwinDiffWgtAllowanceInKg(1000D);
    setupTwinWithGrossWeight(twinDsch, 5000D, 7000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinDsch);
    AgvTestUtils.positionAhtAtTz(ash, twinDsch.getDest1AscBlockTzName());
    endHibernate();

    ISolveStatusEvent solveStatus = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),
        ahtPoolGkey, new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinDsch, controlActions);
  }

  /**
   * ASH scheduler should schedule twin LIFT off moves as single carry moves if their combined weight
   * exceeds the CHE weight limits and single-carry twin is allowed
   * <p>
   * 1. Prepare twin LIFT off moves with gross weights 30000 each
   * 2. Apply the test CHE weight limits settings
   * 3. Register an ASH and position it under the origin block
   * 4. Assign the move to an ASH pool
   * 5. Run the advanced ASH scheduler
   * 6. Validate if move dispatched as single carry moves
   *
   * @throws Exception if failed
   */
  public void testTwinLoadWithExceedingTotalWeight() throws Exception {
    changeModelForYard1111("1174081");
    // Disabled for this test; tearDown re-enables it with the global context.
    TlsControlTestUtils.resetRackSuitabilityExtension(getTestUserContextGlobal(), DISABLE_RACK_SUITABILITY_EXTENSION);
    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    // Test weight limits are applied before the weights; 30000 plus 30000 gives 60000 kg combined.
    InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
    setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);
    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    setupTwinWithGrossWeight(twinLoad, 30000D, 30000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoad);
    AgvTestUtils.positionAhtAtTz(ash, twinLoad.getOrigin1AscBlockTzName());
    endHibernate();

    ISolveStatusEvent solveStatus = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),
        ahtPoolGkey, new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinLoad, controlActions);
  }

  /**
   * ASH scheduler should prevent twin dispatch if the combined weight exceeds the CHE weight limits
   * and single-carry twin is not allowed
   * <p>
   * 1. Prepare twin LIFT off moves with gross weights 30000 each
   * 2. Apply the test CHE weight limits settings
   * 3. Assign the move to an ASH pool
   * 4. Run the advanced ASH scheduler
   * 5. Validate that moves are not dispatched at all and move creation failed
   *
   * @throws BizViolation if failed
   */
  public void testTwinLoadWithExceedingTotalWeightTwinBuildAtBrNotAllowed() throws BizViolation {
    // No ASH is created here. The expected outcome is a move-creation failure for both WIs, not
    // just an idle scheduler.
    changeModelForYard1111("1174082");
    TlsControlTestUtils.resetRackSuitabilityExtension(getTestUserContextAtYrd1111(), DISABLE_RACK_SUITABILITY_EXTENSION);
    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
    setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.FALSE);
    setupTwinWithGrossWeight(twinLoad, 30000D, 30000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoad);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment wa1 = twinLoad.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment wa2 = twinLoad.getCarryWi2().getWiItvWorkAssignment();
    assertNull("Move must NOT be pre-dispatched", wa1);
    assertNull("Move must NOT be pre-dispatched", wa2);

    AgvTestUtils.assertAhtSchedulerMoveCreationFailureForMoves(twinLoad.getCarryWi1Gkey(), twinLoad.getCarryWi2Gkey());
    endHibernate();
  }

  /**
   * ASH scheduler should schedule twin DISCHARGE moves as single carry moves if their combined weight
   * exceeds the CHE weight limits
   * <p>
   * 1. Prepare twin DISCHARGE moves with gross weights 30000 each
   * 2. Apply the test CHE weight limits settings
   * 3. Register an ASH and position it under the destination block
   * 4. Assign the move to an ASH pool
   * 5. Run the advanced ASH scheduler
   * 6. Validate if move dispatched as single carry moves
   *
   * @throws BizViolation if failed
   */
  public void testTwinDischargeWithExceedingTotalWeight() throws BizViolation {
    changeModelForYard1111("1174083");
    TlsControlTestUtils.resetRackSuitabilityExtension(getTestUserContextAtYrd1111(), DISABLE_RACK_SUITABILITY_EXTENSION);
    TlsVesselTwinDschJobTestData twinDsch = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    setupTwinWithGrossWeight(twinDsch, 30000D, 30000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinDsch);
    AgvTestUtils.positionAhtAtTz(ash, twinDsch.getDest1AscBlockTzName());
    endHibernate();

    ISolveStatusEvent solveStatus = ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(),
        ahtPoolGkey, new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinDsch, controlActions);
  }

  /**
   * ASH scheduler should schedule a discharge container already on the BR.
   * <p>
   * 1. Complete the QC move of a discharge container to the QC lane
   * 2. Assign the move to an ASH pool
   * 3. Run the ASH scheduler
   * 4. Validate if move is scheduled
   *
   * @throws BizViolation if failed
   */
  public void testScheduleDischargeCtrFromBr() throws BizViolation {
    changeModelForYard1111("1080962");
    TlsVesselDischargeJobTestData dischargeData = TlsVesselDischargeJobTestData.getTestData();
    startHibernateAtYard1111();
    dischargeData.reset();
    dischargeData.completeQcMoveKnownCtrFromVesselToQcLane(dischargeData.dispatchQcMove());
    // Guards the precondition that the container is on the BR before the pool is assigned.
    assertEquals("Container is not transferred to BR yet", WiMoveStageEnum.CARRY_READY, dischargeData.getCarryWi().getWiMoveStage());
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(dischargeData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment wa = dischargeData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Discharge move not scheduled", wa);
    endHibernate();
  }

  /**
   * Verifies that twins whose actual sequences are flipped are still dispatched to one shuttle as twin-carry.
   */
  public void testFindTwinCompanionForContainersWithActualSequenceFlipped() throws BizViolation {
    startHibernateAtYard1111();
    TlsVesselTwinDschJobTestData twinData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
    twinData.reset();
    twinData.completeQcMoveCtrFromVesselToQcLane(
        twinData.dispatchQcMove(), true);

    // alter actual sequence to simulate ASC behavior and set twin flag
    WorkInstruction firstTwin = twinData.getCarryWi1();
    WorkInstruction secondTwin = twinData.getCarryWi2();
    // The actual sequences are crossed, for example planned 1 and 2 become actual 2 and 1. The
    // twin-fetch and PREV/NEXT flags are also set, as an ASC would set them.
    firstTwin.updateWiActualSequence(secondTwin.getWiSequence());
    firstTwin.updateMvhsTwinFetch(true);
    firstTwin.updateWiTwinWith(TwinWithEnum.PREV);
    secondTwin.updateWiActualSequence(firstTwin.getWiSequence());
    secondTwin.updateMvhsTwinFetch(true);
    secondTwin.updateWiTwinWith(TwinWithEnum.NEXT);

    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinData);
    endHibernate();
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    // One shared WA for both WIs means twin-carry; the single-carry tests assert the opposite.
    assertEquals("Twins must be dispatched to one shuttle as twin-carry",
        twinData.getCarryWi1().getWiItvWorkAssignment(),
        twinData.getCarryWi2().getWiItvWorkAssignment());
    endHibernate();
  }

  /**
   * Passes only if both control actions have no related move keys, both WIs carry dispatch order
   * SINGLE, and the two WIs hold different WAs. It opens its own session, so call it with none
   * open.
   */
  private void assertTwinScheduledAsSingleCarry(BaseTwinCntrMoveTestData inTwinData, Collection<IAhtControlAction> inControlActions) {
    startHibernateAtYard1111();
    IAhtControlAction ca1 = AgvTestUtils.findControlActionForMove(inControlActions, inTwinData.getUnit1Id());
    assertControlActionHasNoTwinReference(ca1);

    IAhtControlAction ca2 = AgvTestUtils.findControlActionForMove(inControlActions, inTwinData.getUnit2Id());
    assertControlActionHasNoTwinReference(ca2);

    assertEquals("Move must be scheduled as single", JobExecutionOrderEnum.SINGLE,
        AbstractJobExecutionOrderEnum.convertFrom(inTwinData.getCarryWi1().getWiItvDispatchOrder()));
    assertEquals("Move must be scheduled as single", JobExecutionOrderEnum.SINGLE,
        AbstractJobExecutionOrderEnum.convertFrom(inTwinData.getCarryWi2().getWiItvDispatchOrder()));

    WorkAssignment wa1 = inTwinData.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment wa2 = inTwinData.getCarryWi2().getWiItvWorkAssignment();
    assertNotNull(wa1);
    assertTrue("Twin moves must be dispatched as single-carry", !wa1.equals(wa2));
    endHibernate();
  }

  /**
   * A null action fails at once, which covers the case where no action was found for the unit.
   */
  private static void assertControlActionHasNoTwinReference(@Nullable IAhtControlAction inControlAction) {
    assertNotNull(inControlAction);
    assertTrue("Move must not have a twin reference", inControlAction.getMove().getRelatedMoveKeys().isEmpty());
  }

  /**
   * Weights are written after reset so that reset runs before them. Callers must hold an open
   * session.
   */
  private static void setupTwinWithGrossWeight(BaseTwinCntrMoveTestData inTwinData, Double inCtr1GrossWeight, Double inCtr2GrossWeight) throws BizViolation {
    inTwinData.reset();
    inTwinData.getUfv1().getUfvUnit().updateGoodsAndCtrWtKg(inCtr1GrossWeight);
    inTwinData.getUfv2().getUfvUnit().updateGoodsAndCtrWtKg(inCtr2GrossWeight);
  }

  /**
   * Dispatches a twin carry, passes PNR, aborts it with 'could not pick as twin' and cancels the deliver WA.
   */
  private Serializable setupTwinJobAbortWithCouldNotPickAsTwin(BaseTwinCntrMoveTestData inTwinLoadData, Boolean inBuildTwinAtBr) throws BizViolation {
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    // A null keeps the current value of CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY; only true or false
    // overwrites it.
    if (inBuildTwinAtBr != null) {
      setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, inBuildTwinAtBr);
    }
    endHibernate();
    startHibernateAtYard1111();
    inTwinLoadData.reset();
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment ahtWa = inTwinLoadData.dispatchTwinnedCarryWi();
    assertNotNull(ahtWa);
    final Serializable receiveWaGkey = ahtWa.getWorkassignmentGkey();
    endHibernate();

    startHibernateAtYard1111();
    completeAscMove(inTwinLoadData, inTwinLoadData.getUyv1(), inTwinLoadData.getFetchChe1());
    // Flushed between the two ASC moves so the first move's changes are written before the second
    // is performed in the same session.
    _hibernateApi.flush();
    completeAscMove(inTwinLoadData, inTwinLoadData.getUyv2(), inTwinLoadData.getFetchChe2());

    // Pass PNR.
    ((ITlsCntrMoveTestData) inTwinLoadData).markWorkAssignmentPnrPassed(WorkAssignment.hydrate(receiveWaGkey));

    endHibernate();
    startHibernateAtYard1111();
    // Now TLS will react on the PNR passed event (Send master inbound to QC)
    ControlTestUtils.listenForEvent(inTwinLoadData.getCarryCheName(), "DSPT", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    endHibernate();

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111()); // as dispatcher was intercepted. need this to finalize the dispatching
    // Distribution is switched on only after the dispatcher has run, so that the DSPT event
    // awaited below is delivered.
    EventBusTestUtils.setEventDistribution(true);

    // Fetch master Wa that is sent to QC
    startHibernateAtYard1111();
    ControlTestUtils.waitForEvent(inTwinLoadData.getCarryCheName(), "DSPT", 60L, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    WorkAssignment deliverWa = getControlFinder().findActiveWorkAssignmentForChe(inTwinLoadData.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
    assertNotNull("No laden WA found", deliverWa);
    Serializable deliverWaGkey = deliverWa.getWorkassignmentGkey();
    endHibernate();

    // Send 'could not pick as twin' event from Ash.
    mockAshAbortCouldNotPickAsTwin(receiveWaGkey);

    //QC cancel
    getControlBizFacade().cancelDispatch(getTestUserContextAtYrd1111(), MessageCollectorFactory.createMessageCollector(),
        deliverWaGkey, "Receive Aborted");

    startHibernateAtYard1111();
    ahtWa = WorkAssignment.hydrate(receiveWaGkey);
    // This expects exactly ABORTED for the receive WA, while the deliver WA, cancelled by the QC,
    // must be REJECTED.
    assertEquals("Twin carry receive WorkAssignment must be aborted", WaStatusEnum.ABORTED, ahtWa.getWorkassignmentStatusEnum());

    deliverWa = WorkAssignment.hydrate(deliverWaGkey);
    assertEquals("Twin carry deliver WorkAssignment must be rejected", WaStatusEnum.REJECTED, deliverWa.getWorkassignmentStatusEnum());
    endHibernate();
    return receiveWaGkey;
  }

  /**
   * Simulates the ASH abort by running the HandleAshOrderAborted extension. Problem code and
   * detail are both COULD_NOT_PICK_AS_TWIN. It opens its own session, so call it with none open.
   */
  protected void mockAshAbortCouldNotPickAsTwin(final Serializable inWaGkey) {
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
    eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK_AS_TWIN");
    eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "COULD_NOT_PICK_AS_TWIN");

    Map<String, Object> theMap = BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), eventFieldMap);

    startHibernateAtYard1111();
    ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAshOrderAborted", theMap);
    endHibernate();

  }

  /**
   * The ASC move is initiated before it is performed; both use the same visit and ASC.
   */
  private void completeAscMove(BaseTwinCntrMoveTestData inTestData, UnitYardVisit inUyv, Che inAsc) throws BizViolation {
    inTestData.initiateAscMove(inUyv, inAsc);
    inTestData.performAscMove(inUyv, inAsc);
  }

  /**
   * The solve event is discarded; tests that inspect control actions call runAdvancedAshScheduler
   * directly.
   */
  protected void runAshScheduler(Serializable inAhtPoolGkey) {
    ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(), inAhtPoolGkey, new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
  }

  private static final Logger LOGGER = Logger.getLogger(AutoShuttleAdvancedSchedulerSaTestSuite.class);
}
