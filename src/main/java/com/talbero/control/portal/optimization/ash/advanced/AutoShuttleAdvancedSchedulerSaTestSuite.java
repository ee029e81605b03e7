/*
 * Exercises the advanced auto-shuttle scheduler against a mocked control setup for yard 1111,
 * covering re-dispatch after shuttle trouble, refused cancellation, twin pick aborts, twin weight
 * limits and twin companion lookup. Each test builds vessel load, discharge or inter-block data
 * inside a yard session, assigns an ITV pool, ends the session, runs the scheduler through
 * runAshScheduler, and then opens a fresh session to check the work assignments attached to the
 * carry work instructions. Entities are carried between sessions only as gkeys and re-read with
 * hydrate or through the test data getters. The twin abort tests share helpers that drive a
 * twinned carry through dispatch, raise a COULD_NOT_PICK_AS_TWIN order abort through the
 * HandleAshOrderAborted extension, and then reschedule. tearDown purges the shuttles that tests
 * create by fixed id and re-enables the rack suitability extension that the total-weight tests
 * switch off.
 */
package com.talbero.control.portal.optimization.ash.advanced;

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
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test methods follow the JUnit 3 naming style; most open with changeModelForYard1111 and a string
 * key, and each stage that changes data runs in its own yard 1111 session.
 */
public class AutoShuttleAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

  /**
   * The test name goes to the base class together with the two fixed strings. The cache clear runs
   * inside a yard 1111 session because it reads the yard key from the thread context, and
   * throwIfError makes any failure in the runnable fail construction.
   */
  public AutoShuttleAdvancedSchedulerSaTestSuite(@NotNull String inS) {
    super(inS, "tls", "tls1");
    AgvTestUtils.setMoreVerboseLogging(true);
    sessionForYard1111().invokeRunnable(() -> {
      YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
    }).throwIfError();
  }


  /**
   * Named flags for TlsControlTestUtils.resetRackSuitabilityExtension, so call sites show whether
   * the extension is being switched on or off.
   */
  private static final boolean ENABLE_RACK_SUITABILITY_EXTENSION = true;
  private static final boolean DISABLE_RACK_SUITABILITY_EXTENSION = false;

  /**
   * Shuttle id shared by the weight tests; tearDown purges it so the next initAhtChe call with
   * this id does not find a leftover shuttle.
   */
  private static final String ASH_SH108086 = "SH108086";

  /**
   * Cleanup needs its own session, because a test may finish with its session already ended. Only
   * the two fixed ids used by several tests are purged here. The rack suitability extension is set
   * back to enabled on every run, including tests that never disabled it, before the base class
   * teardown.
   */
  @Override
  public void tearDown() throws Exception {
    startHibernateAtYard1111();
    ControlTestUtils.purgeChe(ASH_SH108086);
    ControlTestUtils.purgeChe("SH948341");
    endHibernate();
    TlsControlTestUtils.resetRackSuitabilityExtension(getTestUserContextGlobal(), ENABLE_RACK_SUITABILITY_EXTENSION);
    super.tearDown();
  }

  /**
   * Pre-dispatches the load carry, dispatches it, then moves the WI's estimated move time and runs
   * the scheduler a second time. The dispatched WA must stay PENDING_COMPLETION instead of being
   * cancelled by that second run.
   */
  public void testCannotCancelPnrPassedJob() throws BizViolation {

    // Selects the model stored under this key for yard 1111 before any test data is created.
    changeModelForYard1111("774572");

    startHibernateAtYard1111();

    // Moves, history and all AHTs are purged first, so the pool assigned below holds only shuttles
    // that come from this test's data.
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();

    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();

    endHibernate();

    startHibernateAtYard1111();
    // The pool gkey is kept as a Serializable so it can be used after the session ends, by every
    // later scheduler run in this test.
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);
    endHibernate();

    // The first run pre-dispatches the carry WI of the load job.
    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();

    // Dispatches the pending carry WA that the first scheduler run created, so the second run
    // finds an already dispatched job.
    loadData.dispatchPendingCarryWa(true);

    // Sets the estimated move time to ten minutes after the current time, for example 10:00
    // becomes 10:10. This gives the second run a changed input for the dispatched job.
    loadData.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 10));

    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    // The WA is reached again through the WI in a new session, so the status shown is the one
    // stored after the second run.
    assertEquals("Ash WA should NOT be cancelled as its past PNR.", WaStatusEnum.PENDING_COMPLETION,
        loadData.getCarryWaFromWi().getWorkassignmentStatusEnum());
    endHibernate();

  }


  /**
   * Makes the shuttle holding the pre-dispatched carry WA UNAVAIL and adds a second ASH at the
   * same origin transfer zone. After the scheduler and the CHE dispatcher run, the old WA must be
   * REJECTED and the WI must hold a new WA on the second shuttle.
   */
  public void testRedispatchJobOfUnavailableShuttle() throws BizViolation {

    changeModelForYard1111("774573");

    String anotherShuttleId = "SH774573";

    startHibernateAtYard1111();

    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();

    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();

    endHibernate();

    startHibernateAtYard1111();
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);
    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment originalCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched", originalCarryWa);
    // The gkey is kept because the WI will point at a new WA later, and the old WA can then only
    // be reached through hydrate.
    Serializable carryWaGkey = originalCarryWa.getWorkassignmentGkey();

    // Marks the shuttle that owns the pre-dispatched WA as unavailable; this is the only status
    // change made to it.
    originalCarryWa.getWorkassignmentChe().setCheStatusEnum(CheStatusEnum.UNAVAIL);
    Che anotherShuttle = ControlTestUtils.initAhtChe(anotherShuttleId, CheKindEnum.ASH);
    // Both shuttles are placed at the same origin transfer zone, so the status set above is the
    // only difference between them in this setup.
    AgvTestUtils.positionAhtAtTz(anotherShuttle, loadData.getOriginTzName());
    AgvTestUtils.positionAhtAtTz(originalCarryWa.getWorkassignmentChe(), loadData.getOriginTzName());

    Serializable anotherShuttleGkey = anotherShuttle.getCheGkey();

    endHibernate();

    runAshScheduler(ahtPoolGkey);

    // The dispatcher runs after the scheduler and outside any session; the assertions below expect
    // both the rejection and the new WA once both runs are done.
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    startHibernateAtYard1111();

    originalCarryWa = WorkAssignment.hydrate(carryWaGkey);
    assertEquals("Original carry WA should be cancelled", WaStatusEnum.REJECTED,
        originalCarryWa.getWorkassignmentStatusEnum());

    WorkAssignment redispatchedCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched again", redispatchedCarryWa);
    // The expected shuttle is hydrated from its gkey in this session, so the comparison is made
    // against the entity as currently loaded.
    assertEquals("Load move is NOT pre-dispatched to another shuttle", Che.hydrate(anotherShuttleGkey),
        redispatchedCarryWa.getWorkassignmentChe());
    endHibernate();
  }

  /**
   * Same flow as the unavailable-shuttle test, but the original shuttle stays available and only
   * its dispatch time changes. The scheduler and dispatcher must reject the old WA and move the WI
   * to the new shuttle.
   */
  public void testRedispatchJobOfStuckShuttle() throws BizViolation {

    changeModelForYard1111("774574");

    String anotherShuttleId = "SH774574";

    startHibernateAtYard1111();

    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();

    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();

    endHibernate();

    startHibernateAtYard1111();
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);
    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment originalCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched", originalCarryWa);
    Serializable carryWaGkey = originalCarryWa.getWorkassignmentGkey();
    // Sets the shuttle's dispatch time five minutes after the current time; this is the only
    // change made to the original shuttle before the second run.
    originalCarryWa.getWorkassignmentChe()
        .setCheTimeDispatch(ControlTestUtils.incrementByMinute(new Date(), 5));

    Che anotherShuttle = ControlTestUtils.initAhtChe(anotherShuttleId, CheKindEnum.ASH);
    AgvTestUtils.positionAhtAtTz(anotherShuttle, loadData.getOriginTzName());
    AgvTestUtils.positionAhtAtTz(originalCarryWa.getWorkassignmentChe(), loadData.getOriginTzName());

    Serializable anotherShuttleGkey = anotherShuttle.getCheGkey();

    endHibernate();

    runAshScheduler(ahtPoolGkey);

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    startHibernateAtYard1111();

    originalCarryWa = WorkAssignment.hydrate(carryWaGkey);
    assertEquals("Original carry WA should be cancelled", WaStatusEnum.REJECTED,
        originalCarryWa.getWorkassignmentStatusEnum());

    WorkAssignment redispatchedCarryWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull("Load move is NOT pre-dispatched again", redispatchedCarryWa);
    assertEquals("Load move is NOT pre-dispatched to another shuttle", Che.hydrate(anotherShuttleGkey),
        redispatchedCarryWa.getWorkassignmentChe());
    endHibernate();
  }

  /**
   * Runs the twin-pick abort with CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY set to true, then adds a
   * shuttle at the first origin ASC block zone and reschedules. Both twin WIs must then be
   * pre-dispatched again, each on its own WA.
   */
  public void testCouldNotPickAsTwinAbortBuildTwinAtBrSupported() throws BizViolation {
    changeModelForYard1111("909221");

    // Event distribution is off during setup; setupTwinJobAbortWithCouldNotPickAsTwin turns it
    // back on after its dispatcher run.
    EventBusTestUtils.setEventDistribution(false);
    TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

    setupTwinJobAbortWithCouldNotPickAsTwin(twinLoadData, true);

    startHibernateAtYard1111();

    Che anotherShuttle = ControlTestUtils.initAhtChe("SH909221", CheKindEnum.ASH);
    AgvTestUtils.positionAhtAtTz(anotherShuttle, twinLoadData.getOrigin1AscBlockTzName());
    // The pool is assigned after the new shuttle exists, in the same session.
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);

    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();

    WorkAssignment receiveWa1 = twinLoadData.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment receiveWa2 = twinLoadData.getCarryWi2().getWiItvWorkAssignment();
    assertNotNull("Twin move not pre-dispatched", receiveWa1);
    assertNotNull("Twin move not pre-dispatched", receiveWa2);
    // Distinct WAs for the two WIs mean the twins were planned as two single carries and not as
    // one twin carry.
    assertTrue("Twin moves must be pre-dispatched as single-carry with 2 different carry WorkAssignment",
        !receiveWa1.equals(receiveWa2));
    endHibernate();
  }

  /**
   * With CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY set to false, no reschedule is run, and the abort
   * must leave both twin WIs in SYSTEM_BYPASS.
   */
  public void testCouldNotPickAsTwinAbortBuildTwinAtBrNotSupported() throws BizViolation {
    changeModelForYard1111("909222");

    EventBusTestUtils.setEventDistribution(false);
    TlsVesselTwinLoadJobTestData twinLoadData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

    setupTwinJobAbortWithCouldNotPickAsTwin(twinLoadData, false);

    startHibernateAtYard1111();

    assertEquals("WI not marked as SYSTEM_BYPASS", WiSuspendStateEnum.SYSTEM_BYPASS,
        twinLoadData.getCarryWi1().getWiSuspendState());
    assertEquals("WI not marked as SYSTEM_BYPASS", WiSuspendStateEnum.SYSTEM_BYPASS,
        twinLoadData.getCarryWi2().getWiSuspendState());

    endHibernate();
  }

  /**
   * Discharge twin abort before the target lock: the helper skips the lock and deliver steps and
   * only aborts the receive WA.
   */
  public void testCouldNotPickAsTwinAbortBeforeTargetLocked() throws BizViolation {
    changeModelForYard1111("948341");
    runCouldNotPickAsTwinAbort(TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData(), false);
  }

  /**
   * Discharge twin abort after both units are target-locked: the helper also cancels the deliver
   * WA created by the dispatcher.
   */
  public void testCouldNotPickAsTwinAbortAfterTargetLocked() throws BizViolation {
    changeModelForYard1111("981751");
    runCouldNotPickAsTwinAbort(TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData(), true);
  }

  /**
   * Discharge twins where the target lock names only the first unit. After dispatch, the first WI
   * must hold an ITV_DELIVER WA and the second none. After a new shuttle is added and the
   * scheduler runs, the first WI keeps its deliver WA and the second gets an ITV_RECEIVE
   * pre-dispatch.
   */
  public void testTwinDischDispatchedAsSinglesWhenTargetLockedAsSingles() throws BizViolation {
    changeModelForYard1111("981751");
    AshTasks ashTasks = new AshTasks();

    EventBusTestUtils.setEventDistribution(false);
    TlsVesselTwinDschJobTestData testData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();

    // Setup
    sessionForYard1111().invokeRunnable(() -> {
      // Each stage runs in its own sessionForYard1111 runnable, and throwIfError turns any failure
      // inside the runnable into a test failure.
      testData.reset();
    }).throwIfError();

    //receiveCtr 1st  moves
    Serializable[] receiveWaGkey = new Serializable[1];
    sessionForYard1111().invokeRunnable(() -> {
      // Creates one WA for both twin WIs and walks it through travel to the QC and leaving its
      // origin.
      WorkAssignment ahtWa = testData.dispatchTwinnedCarryWi();
      receiveWaGkey[0] = ahtWa.getWorkassignmentGkey();
      ashTasks.processAhtTravelToQcToLoad(ahtWa, new Date());
      ashTasks.processAhtExitedOrigin(ahtWa, new Date());
    }).throwIfError();

    //pick
    sessionForYard1111().invokeRunnable(() -> {
      // The QC moves the twin containers from the vessel to the QC lane, which puts them where the
      // shuttle can pick them up.
      testData.completeQcMoveCtrFromVesselToQcLane(testData.dispatchQcMove(), true);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // Re-reads the WA by gkey, because the object from the earlier runnable belonged to a
      // session that has ended.
      WorkAssignment ahtWa = WorkAssignment.hydrate(receiveWaGkey[0]);
      ashTasks.processAhtTravelToQcToLoad(ahtWa, new Date());
      ashTasks.processAhtExitedOrigin(ahtWa, new Date());

      // The lock list holds only the first unit, unlike runCouldNotPickAsTwinAbort, which passes
      // both; this is what splits the twins into singles.
      AhtTargetLockedHandler ahtTargetLockedHandler = new AhtTargetLockedHandler(ahtWa, new Date(), Arrays.asList(testData.getUfv1()));
      ahtTargetLockedHandler.handleAshTargetLocked();

      // Reports the shuttle at the QC transfer point. Listening for DSPT starts before the
      // dispatcher runs, so the event it raises can be caught by waitForCheEvent afterwards.
      ashTasks.processAhtAtQcToLoad(ahtWa, getEciPositionFor("QCTP.QC101"), new Date());
      ControlTestUtils.listenForCheEvent(testData.getCarryCheName(), "DSPT", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    }).throwIfError();
    // Distribution is switched back on before the dispatcher runs, so the DSPT event awaited below
    // can be delivered.
    EventBusTestUtils.setEventDistribution(true);

    //dispatch job
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    sessionForYard1111().invokeRunnable(() -> {
      // Blocks with a limit of 60 for the DSPT event registered earlier, so the WA checks below
      // see the dispatcher's result.
      ControlTestUtils.waitForCheEvent(testData.getCarryCheName(), "DSPT", 60L, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);

      //assert 1st WI has laden move to transfer zone
      WorkAssignment deliverWa = getControlFinder().findActiveWorkAssignmentForChe(testData.getCarryChe(),
          com.talbero.argo.business.atoms.WaMovePurposeEnum.ITV_DELIVER);
      assertNotNull("No laden WA found", deliverWa);

      //assert 2nd WI is for pick at QC. It should not have a scheduled move.
      assertNull("Wi2 should not have itv Wa ", testData.getCarryWi2().getWiItvWorkAssignment());
    }).throwIfError();

    //AGV to DestTZ
    Serializable[] ahtPoolGkey = new Serializable[1];
    sessionForYard1111().invokeRunnable(() -> {
      // The new shuttle starts at the first destination ASC block zone. The pool is then
      // reassigned so that it includes this shuttle.
      Che anotherShuttle = ControlTestUtils.initAhtChe("SH948341", CheKindEnum.ASH);
      AgvTestUtils.positionAhtAtTz(anotherShuttle, testData.getDest1AscBlockTzName());
      ahtPoolGkey[0] = AgvTestUtils.assignItvPoolForTwinMoves(testData);
    }).throwIfError();

    runAshScheduler(ahtPoolGkey[0]);

    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment deliverWa1 = testData.getCarryWi1().getWiItvWorkAssignment();
      assertNotNull("Expected deliverWa for Wi1 ", deliverWa1);
      assertEquals("Expected deliverWa ", WaMovePurposeEnum.ITV_DELIVER, deliverWa1.getWorkassignmentMovePurposeEnum());

      WorkAssignment receiveWa2 = testData.getCarryWi2().getWiItvWorkAssignment();
      assertNotNull("Expected Wi2 should be pre-dispatched ", receiveWa2);
      assertEquals("Expected receive Wa ", WaMovePurposeEnum.ITV_RECEIVE, receiveWa2.getWorkassignmentMovePurposeEnum());
    }).throwIfError();
  }

  /**
   * Inter-block twin variant; passing null leaves CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY unchanged.
   * After the abort, a new shuttle at the first origin zone must receive both twins as separate
   * single carries.
   */
  public void testCouldNotPickAsTwinAbortForLongShuffle() throws BizViolation {

    changeModelForYard1111("948342");

    EventBusTestUtils.setEventDistribution(false);
    TlsInterBlockTwinJobTestData twinIbData = TlsInterBlockTwinJobTestData.getTestData();

    setupTwinJobAbortWithCouldNotPickAsTwin(twinIbData, null);

    startHibernateAtYard1111();

    Che anotherShuttle = ControlTestUtils.initAhtChe("SH948342", CheKindEnum.ASH);
    AgvTestUtils.positionAhtAtTz(anotherShuttle, twinIbData.getOrigin1AscBlockTzName());
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinIbData);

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
   * Cancel requested by the shuttle side on an accepted WA. HandleAshRequestCancel must mark it
   * PENDING_REJECTION, and HandleAshCancelAccepted must then reject it while keeping the error
   * text. The WI must not be bypassed, so its suspend state stays NONE.
   */
  public void testOpportunisticCancelWiNotBypassed() throws BizViolation {

    changeModelForYard1111("969281");

    EventBusTestUtils.setEventDistribution(false);

    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();

    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.reset();
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData);

    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa = loadData.getCarryWi().getWiItvWorkAssignment();
    assertNotNull(receiveWa);
    Serializable waGkey = receiveWa.getWorkassignmentGkey();

    // The WA is dispatched and advanced to ACCEPTED, so the cancel below hits a job the shuttle
    // has already taken on.
    getControlDispatcher().dispatchPendingWorkAssignment(receiveWa);
    getControlManager().advanceWorkAssignmentStatus(receiveWa,
        null, WaStatusEnum.ACCEPTED);

    // Clears the WI's intended CHE and preferred transfer fields, so the WI is no longer tied to
    // the shuttle when the cancel arrives.
    loadData.getCarryWi().updateIntendedChe(null);
    getControlManager().resetPrefTransferFields(loadData.getCarryWi());
    endHibernate();

    startHibernateAtYard1111();

    // The handler input is built from a field map the same way the event would carry it. The WA
    // gkey selects the assignment, and the error details text is checked after rejection.
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, "Opportunistic cancel - test");

    new HandleAshRequestCancel()
        .execute(BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), eventFieldMap));

    endHibernate();

    startHibernateAtYard1111();
    // The WA is re-read by gkey, because the handler ran in the previous session.
    receiveWa = WorkAssignment.hydrate(waGkey);
    assertEquals("Work assignment must be marked for rejection", WaStatusEnum.PENDING_REJECTION,
        receiveWa.getWorkassignmentStatusEnum());

    eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, waGkey);
    // The cancel-accepted event needs only the WA gkey and a commands-updated time, here the
    // current time.
    eventFieldMap.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, new Date());

    new HandleAshCancelAccepted()
        .execute(BaseTaskHandlerTestCase.handlerInputMap(getTestUserContextAtYrd1111(), eventFieldMap));

    endHibernate();

    startHibernateAtYard1111();
    receiveWa = WorkAssignment.hydrate(waGkey);
    assertTrue("Work assignment must be rejected", receiveWa.isWorkAssignmentAbortedOrRejected());
    assertEquals("Opportunistic cancel - test", receiveWa.getWorkassignmentErrorDetails());
    assertEquals("Work instruction should NOT be bypassed", WiSuspendStateEnum.NONE,
        loadData.getCarryWi().getWiSuspendState());

    endHibernate();
  }

  /**
   * Twin load with gross weights of 5000 and 7000 kg gives a 2000 kg difference, twice the
   * shuttle's 1000 kg allowance. With CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY true, the solver output
   * and the WIs must show two single carries.
   */
  public void testTwinLoadWithExceedingWeightDifference() throws BizViolation {
    changeModelForYard1111("1080861");

    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();

    setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);
    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    ash.setCheTwinDiffWgtAllowanceInKg(1000D);
    setupTwinWithGrossWeight(twinLoad, 5000D, 7000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoad);
    AgvTestUtils.positionAhtAtTz(ash, twinLoad.getOrigin1AscBlockTzName());

    endHibernate();

    ISolveStatusEvent solveStatus = runAshScheduler(ahtPoolGkey);

    // The completion event is cast to the AGV scheduler type to reach its control actions; a
    // completion event of any other type would fail here with a ClassCastException.
    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinLoad, controlActions);
  }

  /**
   * Same 2000 kg difference against a 1000 kg allowance, but with
   * CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY false: neither twin WI may receive a WA.
   */
  public void testTwinLoadWithExceedingWeightDiffTwinBuildAtBrNotAllowed() throws BizViolation {
    changeModelForYard1111("1080862");

    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();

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
   * Discharge counterpart of the weight-difference test. The shuttle starts at the first
   * destination zone and the setting is not touched; single carries are still expected.
   */
  public void testTwinDischWithExceedingWeightDifference() throws BizViolation {
    changeModelForYard1111("1080863");

    TlsVesselTwinDschJobTestData twinDsch = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
    startHibernateAtYard1111();

    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    ash.setCheTwinDiffWgtAllowanceInKg(1000D);
    setupTwinWithGrossWeight(twinDsch, 5000D, 7000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinDsch);
    AgvTestUtils.positionAhtAtTz(ash, twinDsch.getDest1AscBlockTzName());

    endHibernate();

    ISolveStatusEvent solveStatus = runAshScheduler(ahtPoolGkey);

    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinDsch, controlActions);
  }

  /**
   * Each container weighs 30000 kg, 60000 kg combined. This is checked against the CHE weight
   * limits loaded from InventoryTestUtils test settings, with rack suitability disabled; the test
   * expects single carries. tearDown re-enables the extension.
   */
  public void testTwinLoadWithExceedingTotalWeight() throws Exception {
    changeModelForYard1111("1174081");

    TlsControlTestUtils.resetRackSuitabilityExtension(getTestUserContextGlobal(), DISABLE_RACK_SUITABILITY_EXTENSION);

    TlsVesselTwinLoadJobTestData twinLoad = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    // The weight limits are installed after all AHTs are purged and before the shuttle is created.
    InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());
    setSetting(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);

    Che ash = ControlTestUtils.initAhtChe(ASH_SH108086, CheKindEnum.ASH);
    setupTwinWithGrossWeight(twinLoad, 30000D, 30000D);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoad);
    AgvTestUtils.positionAhtAtTz(ash, twinLoad.getOrigin1AscBlockTzName());

    endHibernate();

    ISolveStatusEvent solveStatus = runAshScheduler(ahtPoolGkey);

    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinLoad, controlActions);
  }

  /**
   * Same 60000 kg twin load with CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY false. Neither WI may get a
   * WA, and the scheduler must have recorded a move-creation failure for both WI gkeys.
   */
  public void testTwinLoadWithExceedingTotalWeightTwinBuildAtBrNotAllowed() throws BizViolation {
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
   * Discharge counterpart of the total-weight test with the same 30000 kg per container; the twins
   * must come out as single carries.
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

    ISolveStatusEvent solveStatus = runAshScheduler(ahtPoolGkey);

    Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatus.getCompletionEvent()).getControlActions();
    assertTwinScheduledAsSingleCarry(twinDsch, controlActions);
  }

  /**
   * A discharge container already placed in the QC lane (the WI is at CARRY_READY) must be
   * pre-dispatched by the scheduler.
   */
  public void testScheduleDischargeCtrFromBr() throws BizViolation {

    changeModelForYard1111("1080962");

    TlsVesselDischargeJobTestData dischargeData = TlsVesselDischargeJobTestData.getTestData();

    startHibernateAtYard1111();
    dischargeData.reset();
    dischargeData.completeQcMoveKnownCtrFromVesselToQcLane(dischargeData.dispatchQcMove());
    // Guards the setup: if the QC move had not left the WI at CARRY_READY, the scheduler check
    // below would test a different stage.
    assertEquals("Container is not transferred to BR yet",
        WiMoveStageEnum.CARRY_READY, dischargeData.getCarryWi().getWiMoveStage());
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(dischargeData);
    endHibernate();


    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();

    assertNotNull("Discharge move not scheduled", dischargeData.getCarryWi().getWiItvWorkAssignment());
    endHibernate();
  }

  /**
   * Swaps the two twins' WI sequences and their PREV/NEXT twin links, after marking both as twin
   * fetch. The scheduler must still pair them, giving both WIs the same WA.
   */
  public void testFindTwinCompanionForContainersWithActualSequenceFlipped() throws BizViolation {
    startHibernateAtYard1111();

    TlsVesselTwinDschJobTestData twinData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
    twinData.reset();
    twinData.completeQcMoveCtrFromVesselToQcLane(twinData.dispatchQcMove(), true);
    WorkInstruction firstTwin = twinData.getCarryWi1();
    WorkInstruction secondTwin = twinData.getCarryWi2();
    // The first sequence is saved before it is overwritten, because the second twin needs it
    // afterwards.
    Long firstTwinWiSequence = firstTwin.getWiSequence();

    //Flip sequence
    firstTwin.updateWiSequence(secondTwin.getWiSequence());
    firstTwin.updateMvhsTwinFetch(true);
    firstTwin.updateWiTwinWith(TwinWithEnum.PREV);
    secondTwin.updateWiSequence(firstTwinWiSequence);
    secondTwin.updateMvhsTwinFetch(true);
    secondTwin.updateWiTwinWith(TwinWithEnum.NEXT);


    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinData);

    endHibernate();

    runAshScheduler(ahtPoolGkey);

    startHibernateAtYard1111();
    assertEquals("Twins must be dispatched to one shuttle as twin-carry",
        twinData.getCarryWi1().getWiItvWorkAssignment(), twinData.getCarryWi2().getWiItvWorkAssignment());
    endHibernate();

  }

  /**
   * Inter-block twin with both estimated move times cleared to null. The scheduler is called
   * directly, which is the same call runAshScheduler wraps; the test checks only that each WI got
   * a WA.
   */
  public void testScheduleTwinYardMove() {
    changeModelForYard1111("1450641");

    TlsInterBlockTwinJobTestData twinData = TlsInterBlockTwinJobTestData.getTestData();

    Serializable[] chePoolGkey = new Serializable[1];
    sessionForYard1111().invokeRunnable(() -> {
      ControlTestUtils.purgeAllAhts();
      twinData.reset();
      chePoolGkey[0] = AgvTestUtils.assignItvPoolForTwinMoves(twinData);
      twinData.getCarryWi1().setEstimatedMoveTime(null);
      twinData.getCarryWi2().setEstimatedMoveTime(null);
      // The test data's own carry shuttle is placed at the first origin zone; no extra shuttle is
      // created.
      AgvTestUtils.positionAhtAtTz(twinData.getCarryChe(), twinData.getOrigin1AscBlockTzName());
    }).throwIfError();

    ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(), chePoolGkey[0]);

    sessionForYard1111().invokeRunnable(() -> {
      assertNotNull("Twin move #1 not scheduled", twinData.getCarryWi1().getWiItvWorkAssignment());
      assertNotNull("Twin move #2 not scheduled", twinData.getCarryWi2().getWiItvWorkAssignment());
    }).throwIfError();
  }

  /**
   * Dispatches a twin carry to the QC and marks both WIs as twin fetch. It then resets the shuttle
   * and confirms the cancel with a hard reset reason. Rescheduling must put both twins back on one
   * shared WA.
   */
  public void testFindTwinCompanionForContainersAfterAshWaReset() throws BizViolation {
    AshTasks ashTasks = new AshTasks();
    TlsVesselTwinDschJobTestData twinData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
    Serializable[] agvPoolGKey = new Serializable[1];

    // Dispatch moves till At QC
    sessionForYard1111().invokeRunnable(() -> {
      twinData.reset();
      agvPoolGKey[0] = AgvTestUtils.assignItvPoolForTwinMoves(twinData);
      WorkAssignment ahtWa = twinData.dispatchTwinnedCarryWi();
      ahtWa.getWorkassignmentGkey();
      ashTasks.processAhtTravelToQcToLoad(ahtWa, new Date());
      ashTasks.processAhtExitedOrigin(ahtWa, new Date());
      twinData.completeQcMoveCtrFromVesselToQcLane(twinData.dispatchQcMove(), true);
      WorkInstruction firstTwin = twinData.getCarryWi1();
      WorkInstruction secondTwin = twinData.getCarryWi2();
      firstTwin.updateMvhsTwinFetch(true);
      secondTwin.updateMvhsTwinFetch(true);
    }).throwIfError();

    // Reset CHE
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    // The reset goes through the business facade outside any session, with the shuttle gkey passed
    // as a string; messages go to a new collector.
    getControlBizFacade().resetChe(getTestUserContextAtYrd1111(), mc, String.valueOf(twinData.getCarryCheGkey()), null, true);

    // Confirm the AHT WA cancellation
    sessionForYard1111().invokeRunnable(() -> {
      // Confirms the cancel on the carry WA that the WI still refers to, which frees the twins for
      // the scheduler run below.
      ashTasks.processAhtCancelAccepted(twinData.getCarryWaFromWi(), "Hard Reset", new Date());
    }).throwIfError();

    // Reschedule and expect the twins on one shuttle
    runAshScheduler(agvPoolGKey[0]);
    sessionForYard1111().invokeRunnable(() -> {
      assertEquals("Twins must be dispatched to one shuttle as twin-carry",
          twinData.getCarryWi1().getWiItvWorkAssignment(), twinData.getCarryWi2().getWiItvWorkAssignment());
    }).throwIfError();
  }

  //--------------------------------------------------------------------
  // Helper methods
  //--------------------------------------------------------------------

  private void runCouldNotPickAsTwinAbort(TlsVesselTwinDschJobTestData inTestData,
                                          boolean inAfterTargetLocked) throws BizViolation {

    // Drives a twinned discharge carry to the QC, optionally target-locks both units and waits for
    // the deliver dispatch, then raises a COULD_NOT_PICK_AS_TWIN abort. It then reschedules with a
    // new shuttle at the first destination zone and expects two separate single-carry WAs.
    AshTasks ashTasks = new AshTasks();

    EventBusTestUtils.setEventDistribution(false);

    startHibernateAtYard1111();

    inTestData.reset();

    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment ahtWa = inTestData.dispatchTwinnedCarryWi();
    // The receive WA gkey is the handle for the abort and for every later check, since the WA
    // object does not outlive this session.
    Serializable receiveWaGkey = ahtWa.getWorkassignmentGkey();
    ashTasks.processAhtTravelToQcToLoad(ahtWa, new Date());
    ashTasks.processAhtExitedOrigin(ahtWa, new Date());

    endHibernate();

    startHibernateAtYard1111();
    inTestData.completeQcMoveCtrFromVesselToQcLane(inTestData.dispatchQcMove(), true);
    endHibernate();

    // Only the after-lock path locks both units and reports the shuttle at the QC, which leads the
    // dispatcher to create a deliver WA.
    if (inAfterTargetLocked) {
      startHibernateAtYard1111();
      ahtWa = WorkAssignment.hydrate(receiveWaGkey);

      AhtTargetLockedHandler ahtTargetLockedHandler = new AhtTargetLockedHandler(ahtWa, new Date(), Arrays.asList(inTestData.getUfv1(), inTestData.getUfv2()));
      ahtTargetLockedHandler.handleAshTargetLocked();

      ashTasks.processAhtAtQcToLoad(ahtWa, getEciPositionFor("QCTP.QC101"), new Date());
      ControlTestUtils.listenForCheEvent(inTestData.getCarryCheName(), "DSPT", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
      endHibernate();
    }

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    EventBusTestUtils.setEventDistribution(true);

    // Stays null on the before-lock path; it is read only inside the after-lock branch below.
    Serializable deliverWaGkey = null;

    if (inAfterTargetLocked) {
      startHibernateAtYard1111();
      ControlTestUtils.waitForCheEvent(inTestData.getCarryCheName(), "DSPT", 60L, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);

      //assert 1st WI has laden move to transfer zone
      WorkAssignment deliverWa = getControlFinder().findActiveWorkAssignmentForChe(inTestData.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
      assertNotNull("No laden WA found", deliverWa);
      deliverWaGkey = deliverWa.getWorkassignmentGkey();
      endHibernate();
    }

    // simulate abort of work order with ORDER_ABORTED status
    mockAshAbortCouldNotPickAsTwin(receiveWaGkey);

    // The deliver WA created after the lock is cancelled separately, because the abort event
    // handles only the receive WA.
    if (inAfterTargetLocked) {
      getControlBizFacade().cancelDispatch(getTestUserContextAtYrd1111(),
          MessageCollectorFactory.createMessageCollector(),
          deliverWaGkey, "Receive Aborted");
    }

    startHibernateAtYard1111();
    ahtWa = WorkAssignment.hydrate(receiveWaGkey);
    // Either aborted or rejected is accepted here, while setupTwinJobAbortWithCouldNotPickAsTwin
    // insists on ABORTED.
    assertTrue("Twin carry WorkAssignment must be aborted", ahtWa.isWorkAssignmentAbortedOrRejected());

    //AGV to DestTZ
    Che anotherShuttle = ControlTestUtils.initAhtChe("SH948341", CheKindEnum.ASH);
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
   * Checks single-carry scheduling in three places: the solver's control action for each unit has
   * no related move keys, each WI's ITV dispatch order converts to SINGLE, and the two WIs hold
   * different WAs. It opens and closes its own session, so callers must not have one open.
   */
  private void assertTwinScheduledAsSingleCarry(BaseTwinCntrMoveTestData inTwinData,
                                                Collection<IAhtControlAction> inControlActions) {
    startHibernateAtYard1111();

    IAhtControlAction ca1 = AgvTestUtils.findControlActionForMove(inControlActions, inTwinData.getUnit1Id());
    assertControlActionHasNoTwinReference(ca1);
    IAhtControlAction ca2 = AgvTestUtils.findControlActionForMove(inControlActions, inTwinData.getUnit2Id());
    assertControlActionHasNoTwinReference(ca2);

    assertEquals("Move must be scheduled as single",
        JobExecutionOrderEnum.SINGLE, AbstractJobExecutionOrderEnum.convertFrom(inTwinData.getCarryWi1().getWiItvDispatchOrder()));
    assertEquals("Move must be scheduled as single",
        JobExecutionOrderEnum.SINGLE, AbstractJobExecutionOrderEnum.convertFrom(inTwinData.getCarryWi2().getWiItvDispatchOrder()));

    WorkAssignment wa1 = inTwinData.getCarryWi1().getWiItvWorkAssignment();
    WorkAssignment wa2 = inTwinData.getCarryWi2().getWiItvWorkAssignment();
    assertNotNull(wa1);
    assertTrue("Twin moves must be dispatched as single-carry", !wa1.equals(wa2));

    endHibernate();
  }

  /**
   * The parameter is nullable because findControlActionForMove may find nothing for a unit;
   * assertNotNull then fails before getMove is reached.
   */
  private static void assertControlActionHasNoTwinReference(@Nullable IAhtControlAction inControlAction) {
    assertNotNull(inControlAction);
    assertTrue("Move must not have a twin reference", inControlAction.getMove().getRelatedMoveKeys().isEmpty());
  }

  /**
   * Rebuilds the twin data first and then writes the gross weight of each unit reached through its
   * UFV, so these weights are in place when the pool is assigned. Callers invoke it inside an open
   * session.
   */
  private static void setupTwinWithGrossWeight(BaseTwinCntrMoveTestData inTwinData, Double inCtr1GrossWeight, Double inCtr2GrossWeight) throws BizViolation {
    inTwinData.reset();
    inTwinData.getUfv1().getUfvUnit().updateGoodsAndCtrWtKg(inCtr1GrossWeight);
    inTwinData.getUfv2().getUfvUnit().updateGoodsAndCtrWtKg(inCtr2GrossWeight);
  }

  /**
   * Purges AHTs, optionally sets CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY (null leaves it as is), and
   * dispatches one twinned carry. It completes both ASC fetches and waits for the dispatcher's
   * deliver WA. It then aborts the receive WA as COULD_NOT_PICK_AS_TWIN and cancels the deliver
   * WA. Returns the receive WA gkey.
   */
  private Serializable setupTwinJobAbortWithCouldNotPickAsTwin(BaseTwinCntrMoveTestData inTwinLoadData, Boolean inBuildTwinAtBr) throws BizViolation {
    startHibernateAtYard1111();
    ControlTestUtils.purgeAllAhts();
    // Set twin at BR setting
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
    Serializable receiveWaGkey = ahtWa.getWorkassignmentGkey();
    endHibernate();

    /*
     * Complete ASC moves
     */
    startHibernateAtYard1111();
    completeAscMove(inTwinLoadData, inTwinLoadData.getUyv1(), inTwinLoadData.getFetchChe1());
    // Flushes the first ASC move's changes before the second twin's move runs in the same session.
    _hibernateApi.flush();
    completeAscMove(inTwinLoadData, inTwinLoadData.getUyv2(), inTwinLoadData.getFetchChe2());
    ((ITlsCntrMoveTestData) inTwinLoadData).markWorkAssignmentTravelToPick(WorkAssignment.hydrate(receiveWaGkey));

    endHibernate();

    startHibernateAtYard1111();
    // Listening starts in its own session before the dispatcher runs, so the DSPT event raised by
    // that run can be awaited below.
    ControlTestUtils.listenForCheEvent(inTwinLoadData.getCarryCheName(), "DSPT", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    endHibernate();

    // Run CHE dispatcher
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    EventBusTestUtils.setEventDistribution(true);

    startHibernateAtYard1111();
    ControlTestUtils.waitForCheEvent(inTwinLoadData.getCarryCheName(), "DSPT", 60L, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);

    //assert 1st WI has laden move to transfer zone
    WorkAssignment deliverWa = getControlFinder().findActiveWorkAssignmentForChe(inTwinLoadData.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
    assertNotNull("No laden WA found", deliverWa);
    Serializable deliverWaGkey = deliverWa.getWorkassignmentGkey();
    endHibernate();

    // simulate abort of work order with ORDER_ABORTED status
    mockAshAbortCouldNotPickAsTwin(receiveWaGkey);


    getControlBizFacade().cancelDispatch(getTestUserContextAtYrd1111(),
        MessageCollectorFactory.createMessageCollector(),
        deliverWaGkey, "Receive Aborted");

    startHibernateAtYard1111();
    ahtWa = WorkAssignment.hydrate(receiveWaGkey);
    // The expected end state is exact: the receive WA is ABORTED by the order-aborted handling,
    // and the deliver WA is REJECTED by cancelDispatch.
    assertEquals("Twin carry receive WorkAssignment must be aborted", WaStatusEnum.ABORTED, ahtWa.getWorkassignmentStatusEnum());

    deliverWa = WorkAssignment.hydrate(deliverWaGkey);
    assertEquals("Twin carry deliver WorkAssignment must be rejected", WaStatusEnum.REJECTED, deliverWa.getWorkassignmentStatusEnum());

    endHibernate();

    return receiveWaGkey;
  }

  /**
   * Builds handler input holding the WA gkey and COULD_NOT_PICK_AS_TWIN as both problem code and
   * detail. It runs the HandleAshOrderAborted extension in a session of its own and asserts that
   * the extension ran without error, so callers must call it with no session open.
   */
  protected void mockAshAbortCouldNotPickAsTwin(Serializable inWaGkey) {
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
   * Initiation comes before performance for the given unit and ASC, and both steps run in the
   * caller's session.
   */
  private void completeAscMove(BaseTwinCntrMoveTestData inTestData, UnitYardVisit inUyv, Che inAsc) throws BizViolation {
    inTestData.initiateAscMove(inUyv, inAsc);
    inTestData.performAscMove(inUyv, inAsc);
  }

  /**
   * Runs the advanced scheduler outside any session for the given pool and returns its solve
   * status, whose completion event the weight tests read for control actions.
   */
  protected ISolveStatusEvent runAshScheduler(Serializable inAhtPoolGkey) {
    return ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(), inAhtPoolGkey);
  }

  private static final Logger LOGGER = Logger.getLogger(AutoShuttleAdvancedSchedulerSaTestSuite.class);
}
