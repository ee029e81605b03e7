/*
 * Integration tests for cancelling AGV work assignments: whether the control facade treats one as
 * cancellable, and whether it asks for a cancel when ASC landings leave containers where the AGV
 * was not sent. Each step runs in its own Hibernate session, opened by startHibernateAtYard1111
 * and closed by endHibernate, so later sessions and the ESB see committed data. The single-AGV
 * tests reuse the _data fixture installed in setUp, reset it, and place the carry CHE before
 * calling the facade. The inter-block tests build straddle transfer zones with racks, dispatch the
 * AGV, drive ASC moves to chosen landing stacks, and then wait on a CHE reset event queue for the
 * cancel request.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.business.taskhandlers.asc.IAscTaskDelegate;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a test suite class which covers test cases with respect to cancellable work assignments.
 *
 */
public class CancellableAgvWorkAssignmentSaTestSuite extends BaseMockEciControlTestCase {

  public CancellableAgvWorkAssignmentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    // The fixture and yard model are set before super.setUp() runs; setTestData asserts _data was
    // null, so setUp can run only once per test instance.
    setTestData(BasicVesselDschOnAgvJobTestData.getDefaultData());
    changeModelForYard1111(YARD_MODEL_NAME);
    super.setUp();
    // The tests later wait for events on the bus, so the CONTROL ESB context is awaited before
    // configurations and rules are loaded.
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
    ControlTestUtils.loadSystemProvidedJobStepConfigurations();
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    resetWorkflowRulesArtifacts();
    // Logging is raised to DEBUG for the duration of each test; tearDown puts it back.
    CancellableAgvWorkAssignmentSaTestSuite.setLogLevel(Level.DEBUG);
    ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
  }

  /**
   * Sets the log level of the control facade and extension callback loggers.
   *
   * @param inLevel the level to set
   */
  private static void setLogLevel(Level inLevel)
  {
    // Logger levels are global log4j state, so whatever is set here outlasts the test unless it is
    // reset, as tearDown does.
    Logger theLogger = LogManager.getLogger(ControlBizFacadeImpl.class);
    theLogger.setLevel(inLevel);
    theLogger = LogManager.getLogger(AbstractExtensionCallback.class);
    theLogger.setLevel(inLevel);
  }

  @Override
  protected void tearDown() throws Exception {
    // The base teardown runs first, then both loggers are set to WARN, which may differ from the
    // level they had before setUp.
    super.tearDown();
    CancellableAgvWorkAssignmentSaTestSuite.setLogLevel(Level.WARN);
    ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
  }

  /**
   * Test case for isCancellableAgvWorkAssignment.
   *
   */
  public void testCancellableAgvWAWithAgvAtQCTP() throws BizViolation
  {
    LOGGER.warn("Testing AGV at parallel buffer.");

    // resetTestData purges moves, history and AHTs, resets the fixture and lays out parallel
    // buffers in its own committed session, so this session starts from a known yard.
    resetTestData();
    startHibernateAtYard1111();

    UserContext userContext = ContextHelper.getThreadUserContext();
    // Dispatching the carry WI and then starting the QC move leaves the carry work assignment
    // active, which the cancellable check needs.
    _data.dispatchCarryWi();
    _data.initiateQcMove();

    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    // The dispatch is committed before the AGV position is changed in a second session.
    endHibernate();

    startHibernateAtYard1111();
    // Putting the carry CHE at the QC102 transfer zone is the condition this test expects to make
    // the work assignment cancellable.
    moveAgvToQCTP(_data.getCarryChe(),"QC102");
    endHibernate();

    // The Java assert only runs when assertions are enabled; the context captured in the first
    // session is reused after it has ended.
    assert userContext != null;
    // The facade is called with no session opened by the test, and it reads the committed state
    // from the two sessions above.
    Boolean isCancellable = getControlBizFacade().isCancellableAgvWorkAssignment(userContext, mc, _data.getCarryWaGkey());
    LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " cancellable? " + isCancellable);

    assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is not cancellable when it should be.", isCancellable);
  }

  /**
   * Test case for isCancellableAgvWorkAssignment.
   *
   */
  public void testCancellableAgvWAWithAgvNotAtQCTP() throws BizViolation
  {
    LOGGER.warn("Testing AGV at parallel buffer.");

    resetTestData();
    startHibernateAtYard1111();

    UserContext userContext = ContextHelper.getThreadUserContext();
    _data.dispatchCarryWi();
    _data.initiateQcMove();

    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    endHibernate();

    startHibernateAtYard1111();
    // The CHE is placed at yard position 02WS instead of a QC transfer zone, which is the case
    // this test expects to make the work assignment not cancellable.
    LocPosition testPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "02WS", null,
            EquipBasicLengthEnum.BASIC40, true);

    // Unlike moveAgvToQCTP there is no explicit save here; the change is only written when
    // endHibernate ends the session.
    _data.getCarryChe().setCheLastKnownLocPos(testPosition);
    endHibernate();

    assert userContext != null;
    Boolean isCancellable = getControlBizFacade().isCancellableAgvWorkAssignment(userContext, mc, _data.getCarryWaGkey());
    LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " cancellable? " + isCancellable);

    assertFalse("WorkAssignment " + _data.getCarryWaGkey() + " is cancellable when it should not be.", isCancellable);
  }

  /**
   * Test case for cancelAgvWorkAssignment.
   *
   */
  public void testCancelAgvWABasic() throws BizViolation, InterruptedException
  {
    LOGGER.warn("Testing AGV at parallel buffer.");

    resetTestData();
    startHibernateAtYard1111();

    UserContext userContext = ContextHelper.getThreadUserContext();
    _data.dispatchCarryWi();
    // Here the AGV is reported at the ASC to load rather than the QC move being started, before it
    // is moved to the QC transfer zone.
    _data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());

    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    endHibernate();

    startHibernateAtYard1111();
    moveAgvToQCTP(_data.getCarryChe(),"QC102");
    endHibernate();

    assert userContext != null;
    Boolean isCancellable = getControlBizFacade().isCancellableAgvWorkAssignment(userContext, mc, _data.getCarryWaGkey());
    LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " cancellable? " + isCancellable);

    // The reset-event queue is obtained before cancelAgvWorkAssignment runs, because the
    // assertions below poll it for the event that the cancel produces.
    BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();

    assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is not cancellable when it should be.", isCancellable);

    // Both gkeys are cast to Long; the returned list holds the work assignments being cancelled,
    // expected to be exactly one here.
    List<Long> workAssignmentsBeingCancelled = getControlBizFacade().cancelAgvWorkAssignment(userContext, mc, (Long) _data.getFetchCheGkey(), (Long)_data.getCarryWaGkey());

    assertNotNull("List of WorkAssignments being cancelled is unexpectedly null", workAssignmentsBeingCancelled);
    assertEquals("Unexpected number of WorkAssignments being cancelled", 1, workAssignmentsBeingCancelled.size());

    // poll blocks for up to MAX_WAIT_SECONDS (60) and returns null on timeout, which fails the
    // following assertNotNull.
    IBusEvent firstBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
    assertNotNull(firstBusEvent);
    assertEquals("wrong event type", BusEventTypeEnum.ECI_CHE_RESET.getName(), firstBusEvent.getEventType());
    // The event must name the carry work assignment as its primary entity, by gkey and by entity
    // name.
    assertEquals("wrong primary entity gkey", _data.getCarryWaGkey(), firstBusEvent.getFieldValue(firstBusEvent.getPrimaryKeyField()));
    assertEquals("wrong primary entity type", "WorkAssignment", firstBusEvent.getPrimaryEntityName());
  }

    /*
      * Intermediate lands import ctr to a rack in different lane to origin stack: Cancel AHT Loaded ITV
      */
  public void testCancelAgvAscLandsCtrToDifferentLane() throws BizViolation {
    // Moves, history and AHTs from earlier tests are purged in a separate session before the
    // fixture is built.
    purgeHistory();
    BasicInterBlockJobTestData interBlockJobTestData = BasicInterBlockJobTestData.getTestData();
    try {
      startHibernateAtYard1111();
      ControlTestUtils.purgeAllAhts();
      // The origin TZ name is cleared before reset(false); setupWsTzAsStraddle then creates TZ
      // block A beside the origin block, served by the fetch CHE.
      interBlockJobTestData.setOriginAscBlockTzName(null);
      interBlockJobTestData.reset(false);
      setupWsTzAsStraddle(interBlockJobTestData.getOriginAscBlockName(), "A", interBlockJobTestData.getFetchChe());
      // The carry CHE is marked FULL for its lift status.
      interBlockJobTestData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
      //Layout the yard with bollards.
      ControlTestUtils.layoutYardWithBollards();
    } catch(Throwable t) {
      // Setup failures are logged but not rethrown, so the test goes on and fails later at its own
      // assertions.
      LOGGER.error("testCancelAgvAscLandsCtrToDifferentLane :: data setup error ::", t);
    } finally {
      endHibernate();
    }
    // The queue is taken before dispatch and landing so that it is already in place when the
    // cancel request for the landing is raised.
    BlockingQueue<IBusEvent> blockingQueue = getEventQueueForCheResetEvent();
    startHibernateAtYard1111();
    // The gkey of the work assignment created by dispatching the carry WI is kept for the final
    // assertion.
    Serializable ahtWaGkey = interBlockJobTestData.dispatchCarryWi().getWorkassignmentGkey();
    interBlockJobTestData.getMoveTo1stTz();
    endHibernate();
    startHibernateAtYard1111();
    // With inSameLane false the landing stack is one row away from the planned stack, meaning a
    // different lane from where the AGV was sent.
    EciPosition actualLandingPosAtTp = getRackTpRelativeToDeckedLane(interBlockJobTestData.getCarryWi(), false);
    WorkInstruction wiTo1stTz = interBlockJobTestData.getMoveTo1stTz();
    // The ASC order for the move to the first TZ is driven to completion with that landing
    // position reported as the actual one.
    completeAscMove(wiTo1stTz.getWiCheWorkAssignment(), actualLandingPosAtTp);
    endHibernate();
    // This check happens after endHibernate, so the ESB sees the committed landing before the
    // queue is examined.
    assertCancelRequestedForWa(blockingQueue, ahtWaGkey);
  }

  /*
   * Intermediate lands import ctr to a different rack in same lane: do not cancel AHT Loaded ITV
   */
  public void testDoNotCancelAgvAscLandsCtrToDiffTpInSameLane() throws  BizViolation {
    purgeHistory();
    BasicInterBlockJobTestData interBlockJobTestData = BasicInterBlockJobTestData.getTestData();
    try {
      startHibernateAtYard1111();
      interBlockJobTestData.getOriginTzName();
      interBlockJobTestData.setOriginAscBlockTzName(null);
      interBlockJobTestData.reset(false);
      setupWsTzAsStraddle(interBlockJobTestData.getOriginAscBlockName(), "A", interBlockJobTestData.getFetchChe());
    } catch(Throwable t) {
      LOGGER.error("testDoNotCancelAgvAscLandsCtrToDiffTpInSameLane :: data setup error ::", t);
    } finally {
      endHibernate();
    }
    startHibernateAtYard1111();
    interBlockJobTestData.dispatchCarryWi();
    endHibernate();
    startHibernateAtYard1111();
    // With inSameLane true the row offset is 0, so the landing stays in the decked lane but at
    // another stack.
    EciPosition actualLandingPosAtTp = getRackTpRelativeToDeckedLane(interBlockJobTestData.getCarryWi(), true);
    WorkInstruction wiTo1stTz = interBlockJobTestData.getMoveTo1stTz();
    completeAscMove(wiTo1stTz.getWiCheWorkAssignment(), actualLandingPosAtTp);
    endHibernate();
    startHibernateAtYard1111();
    // Instead of waiting on the event queue, this test reads the carry work assignment in a fresh
    // session and expects it to still have an active status.
    assertTrue("Agv WA should NOT be cancelled as the container is still in same lane though different TP",
            WorkAssignment.hasSomeActiveStatus(interBlockJobTestData.getCarryWaFromWi().getWorkassignmentStatusEnum()));
    endHibernate();
  }

  /*
   * Case: Two import containers from SAME BSM moved to WS with two ASCs.  Second ASC lands to a different
   *     lane than the first container that the ITV really went after.  ITV should be cancelled because it travelled to the wrong lane.
   */
  public void testTwinInterFromSameOriginAscLandsSecondTwinAtDiffLane() throws BizViolation {
    // In this fixture both twins come from the same origin block, so setupTwinInterblockData
    // builds only TZ block A.
    BasicInterBlockTwinJobTestData twinIbData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
    setupTwinInterblockData(twinIbData);
    // Passing true assigns the second twin to the same pending work assignment as the first.
    Serializable ahtWaGkey = dispatchAgvToIbTwin(twinIbData, true);
    // The queue is taken after dispatch and before any landing, so only events raised by the
    // landings are waited for.
    BlockingQueue<IBusEvent> blockingQueue = getEventQueueForCheResetEvent();
    startHibernateAtYard1111();
    assertTrue("Agv not dispatched", WorkAssignment.hasSomeActiveStatus(twinIbData.getCarryWaFromWi().getWorkassignmentStatusEnum()));
    endHibernate();
    startHibernateAtYard1111();
    // The off-lane position is worked out from the first twin's planned stack and is used for the
    // second twin's landing.
    EciPosition actualLandingPosOfSecondTwin = getRackTpRelativeToDeckedLane(twinIbData.getCarryWi1(), false);
    WorkInstruction ascWi1 = twinIbData.initiateAscMove(twinIbData.getUyv1(), twinIbData.getFetchChe1());
    // The first twin is landed with a null actual position.
    completeAscMove(ascWi1.getWiCheWorkAssignment(), null);
    endHibernate();
    startHibernateAtYard1111();
    WorkInstruction ascWi2 = twinIbData.initiateAscMove(twinIbData.getUyv2(), twinIbData.getFetchChe2());
    // The second twin lands one row away from the first twin's planned stack, which is the case
    // expected to raise the cancel.
    completeAscMove(ascWi2.getWiCheWorkAssignment(), actualLandingPosOfSecondTwin);
    endHibernate();
    assertCancelRequestedForWa(blockingQueue, ahtWaGkey);
  }

  /*
   * Case: Two import containers from SAME BSM moved to WS with two ASCs.  First ASC lands to a different
   *     lane than the first container that the ITV really went after.  ITV should be cancelled because it travelled to the wrong lane.
   */
  public void testTwinInterFromSameOriginAscLandsFirstTwinAtDiffLane() throws BizViolation {
    BasicInterBlockTwinJobTestData twinIbData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
    setupTwinInterblockData(twinIbData);
    Serializable ahtWaGkey = dispatchAgvToIbTwin(twinIbData, true);
    BlockingQueue<IBusEvent> blockingQueue = getEventQueueForCheResetEvent();
    startHibernateAtYard1111();
    assertTrue("Agv not dispatched", WorkAssignment.hasSomeActiveStatus(twinIbData.getCarryWaFromWi().getWorkassignmentStatusEnum()));
    endHibernate();
    startHibernateAtYard1111();
    // The off-lane position here is applied to the first twin itself, so the cancel is expected
    // without the second ASC move.
    EciPosition actualLandingPosOfSecondTwin = getRackTpRelativeToDeckedLane(twinIbData.getCarryWi1(), false);
    WorkInstruction ascWi1 = twinIbData.initiateAscMove(twinIbData.getUyv1(), twinIbData.getFetchChe1());
    completeAscMove(ascWi1.getWiCheWorkAssignment(), actualLandingPosOfSecondTwin);
    endHibernate();
    assertCancelRequestedForWa(blockingQueue, ahtWaGkey);
  }

  /*
   * Case: Two import containers from diff BSM moved to WS with two ASCs.  First ASC lands to a different
   *     lane than the first container that the ITV really went after.  ITV should be cancelled because it travelled to the wrong lane.
   */
  public void testTwinInterFromDiffOriginAscLandsFirstTwinAtDiffLane() throws BizViolation {
    // The twin fixtures are read from the XML resource, and the first entry of the map's iteration
    // is used.
    Map<String, BasicInterBlockTwinJobTestData> dataMap = TwinCntrMoveDataProvider.getInterBlockTwinTestData(INTER_BLOCK_TWIN_DIFF_ORIGIN_DATA);
    //select first ib-twin data
    BasicInterBlockTwinJobTestData twinIbData = dataMap.values().iterator().next();
    setupTwinInterblockData(twinIbData);
    // Passing false pre-dispatches the second twin without assigning it to the AGV work
    // assignment.
    Serializable ahtWaGkey = dispatchAgvToIbTwin(twinIbData, false);
    BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
    startHibernateAtYard1111();
    assertTrue("Agv not dispatched", WorkAssignment.hasSomeActiveStatus(twinIbData.getCarryWaFromWi().getWorkassignmentStatusEnum()));
    endHibernate();
    startHibernateAtYard1111();
    EciPosition actualLandingPosOfSecondTwin = getRackTpRelativeToDeckedLane(twinIbData.getCarryWi1(), false);
    WorkInstruction ascWi1 = twinIbData.initiateAscMove(twinIbData.getUyv1(), twinIbData.getFetchChe1());
    // The AGV work assignment is loaded in this session, and its status is captured before the
    // landing.
    WorkAssignment ahtWa = WorkAssignment.hydrate(ahtWaGkey);

    WaStatusEnum waStatusEnum = ahtWa.getWorkassignmentStatusEnum();

    completeAscMove(ascWi1.getWiCheWorkAssignment(), actualLandingPosOfSecondTwin);

    // Completing the off-lane landing leaves the status unchanged in this session; the cancel is
    // expected only as a bus event.
    assertEquals(waStatusEnum, ahtWa.getWorkassignmentStatusEnum());

    //Commit before waiting for the event because esb needs to see that data updated.
    endHibernate();
    //Must have received cancel request for the pending aht wa.
    assertCancelRequestedForWa(busEventQueue, ahtWaGkey);
  }

  /*
   * Case: Two import containers from diff BSM moved to WS with two ASCs.  Second ASC lands to a different
   *     lane than the first container that the ITV really went after.  ITV should be cancelled because it travelled to the wrong lane.
   */
  public void testTwinInterFromDiffOriginAscLandsSecondTwinAtDiffLane() throws BizViolation {
    Map<String, BasicInterBlockTwinJobTestData> dataMap = TwinCntrMoveDataProvider.getInterBlockTwinTestData(INTER_BLOCK_TWIN_DIFF_ORIGIN_DATA);
    //select first ib-twin data
    BasicInterBlockTwinJobTestData twinIbData = dataMap.values().iterator().next();
    setupTwinInterblockData(twinIbData);
    dispatchAgvToIbTwin(twinIbData, false);
    startHibernateAtYard1111();
    assertTrue("Agv not dispatched", WorkAssignment.hasSomeActiveStatus(twinIbData.getCarryWaFromWi().getWorkassignmentStatusEnum()));
    endHibernate();
    // The AGV task delegate bean is fetched from Roastery, as the ASC delegate is in
    // completeAscMove.
    IAgvTaskDelegate agvTasks = (IAgvTaskDelegate)Roastery.getBean("agvTasks");
    startHibernateAtYard1111();
    WorkInstruction ascWi1 = twinIbData.initiateAscMove(twinIbData.getUyv1(), twinIbData.getFetchChe1());
    // The first twin is landed with a null actual position, and then the AGV is reported as loaded
    // at the ASC so that it counts as laden.
    completeAscMove(ascWi1.getWiCheWorkAssignment(), null);
    agvTasks.processAhtLoadedAtAsc(twinIbData.getCarryWaFromWi(), new Date());
    endHibernate();
    // dispatchLadenAgv returns the gkey of the work assignment dispatched for the second twin,
    // which is the one expected to be cancelled.
    Serializable ahtWaGkay = dispatchLadenAgv(twinIbData.getCarryCheGkey());
    BlockingQueue<IBusEvent> blockingQueue = getEventQueueForCheResetEvent();//must assign after first dispatch.
    startHibernateAtYard1111();
    //Second itv wa should be dispatched.
    assertTrue("Agv not dispatched", WorkAssignment.hasSomeActiveStatus(twinIbData.getCarryWi2().getWiItvWorkAssignment().getWorkassignmentStatusEnum()));
    endHibernate();
    startHibernateAtYard1111();
    // The off-lane position is now worked out from the second twin's planned stack.
    EciPosition actualLandingPosOfSecondTwin = getRackTpRelativeToDeckedLane(twinIbData.getCarryWi2(), false);
    WorkInstruction ascWi2 = twinIbData.initiateAscMove(twinIbData.getUyv2(), twinIbData.getFetchChe2());
    completeAscMove(ascWi2.getWiCheWorkAssignment(), actualLandingPosOfSecondTwin);
    endHibernate();
    assertCancelRequestedForWa(blockingQueue, ahtWaGkay);
  }

  /**
   * Creates a pending ITV_RECEIVE work assignment for the carry CHE and pre-dispatches WI 1 as
   * TWIN_FIRST, always assigned, and WI 2 as TWIN_SECOND, assigned only when
   * inAssignSecondTwinToWa is true. It commits, then dispatches in a new session and returns the
   * work assignment's primary key.
   */
  private Serializable dispatchAgvToIbTwin(BasicInterBlockTwinJobTestData inTwinData, boolean inAssignSecondTwinToWa) throws BizViolation {
    startHibernateAtYard1111();

    // The work assignment object from this session is still used after endHibernate, but only to
    // read its primary key.
    WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inTwinData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
    getControlManager().preDispatchUnitMoveToPendingAssignment(inTwinData.getCarryWi1(), workAssignment, JobExecutionOrderEnum.TWIN_FIRST, true,
            TransferLocationEnum.ROWHIGH, QueueServerClass.getAsynchronousTransferTypeRequest(true), TransferLocationEnum.ROWHIGH, QueueServerClass.getAsynchronousTransferType());
    getControlManager().preDispatchUnitMoveToPendingAssignment(inTwinData.getCarryWi2(), workAssignment, JobExecutionOrderEnum.TWIN_SECOND, inAssignSecondTwinToWa,
            TransferLocationEnum.ROWHIGH, QueueServerClass.getAsynchronousTransferTypeRequest(true), TransferLocationEnum.ROWHIGH, QueueServerClass.getAsynchronousTransferType());
    endHibernate();
    startHibernateAtYard1111();
    // The carry work assignment is looked up again from WI 1 in the new session before being
    // dispatched.
    getControlDispatcher().dispatchPendingWorkAssignment(inTwinData.getCarryWaFromWi()); //Always dispatch first twin.

    endHibernate();
    return workAssignment.getPrimaryKey();
  }

  /**
   * Asks the facade to dispatch the ITV of the given CHE if it is laden, using a fresh message
   * collector, and returns the resulting work assignment gkey.
   */
  private Serializable dispatchLadenAgv(Serializable inCheGkey) {
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    return getControlBizFacade().dispatchItvIfLaden(getTestUserContextAtYrd1111(), mc, inCheGkey);
  }

  /**
   * Drives an ASC work assignment through container lifted, at TZ laden, container landed and
   * order completed, in that order, each stamped with the current time; a null inActualCtrPosAtTp
   * is passed through as the landed position. The caller must have a session open.
   */
  private static void completeAscMove(WorkAssignment inAscWa, @Nullable EciPosition inActualCtrPosAtTp) throws BizViolation {
    IAscTaskDelegate ascTasks = (IAscTaskDelegate)Roastery.getBean("ascTasks");
    ascTasks.processAscContainerLifted(inAscWa, null, null, new Date());
    ascTasks.processAscAtTzLaden(inAscWa, new Date());
    ascTasks.processAscContainerLanded(inAscWa, inActualCtrPosAtTp, new Date());
    ascTasks.processAscOrderCompleted(inAscWa, new Date());
  }

  /**
   * Purges history, then in one session resets the twin fixture, marks the carry CHE FULL, builds
   * the transfer zones, lays out bollards and assigns an ITV pool. It returns the pool gkey, or
   * null if setup threw, since errors are only logged.
   */
  private Serializable setupTwinInterblockData(BasicInterBlockTwinJobTestData inIbTwinData) throws BizViolation {
    purgeHistory();
    Serializable agvPoolGKey = null;
    try {
      startHibernateAtYard1111();
      // diffOrigin must be computed before the origin TZ names are cleared below; if the first
      // name is null, equals throws and the catch only logs it, leaving setup incomplete.
      boolean diffOrigin = !inIbTwinData.getOrigin1AscBlockTzName().equals(inIbTwinData.getOrigin2AscBlockTzName());
      inIbTwinData.setOrigin1AscBlockTzName(null);
      inIbTwinData.setOrigin2AscBlockTzName(null);
      inIbTwinData.reset(false);
      inIbTwinData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
      setupWsTzAsStraddle(inIbTwinData.getOrigin1AscBlockName(), "A", inIbTwinData.getFetchChe1());
      // A second TZ block B with the second fetch CHE is built only when the two origins differ;
      // same-origin twins share block A.
      if(diffOrigin)
        setupWsTzAsStraddle(inIbTwinData.getOrigin2AscBlockName(), "B", inIbTwinData.getFetchChe2());
      //Layout the yard with bollards.
      ControlTestUtils.layoutYardWithBollards();
      agvPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(inIbTwinData);
    } catch(Throwable t) {
      LOGGER.error("setupTwinInterblockData :: data setup error ::", t);
    } finally {
      endHibernate();
    }
    return agvPoolGKey;
  }
  /**
   * Runs in its own session and only logs failures, so callers go on even if the purge did not
   * happen.
   */
  private void purgeHistory() {
    try {
      startHibernateAtYard1111();
      ControlTestUtils.purgeMovesAndHistory();
      ControlTestUtils.purgeAllAhts();
    } catch (Throwable t) {
      LOGGER.error("purgeHistory() failed::", t);
    } finally {
      endHibernate();
    }
  }

  /*
   * inSameLane:
   * true: returns a Tp in the same decked lane
   * false: returns a Tp in a lane different from the source decked lane
   */
  private EciPosition getRackTpRelativeToDeckedLane(WorkInstruction inAgvWi, boolean inSameLane) {
    // The AGV WI's previous instruction is the ASC move, and the bin of its position is the rack
    // stack where the container was planned to land.
    WorkInstruction ascWi = inAgvWi.getPreviousWorkInstruction();
    assertNotNull(ascWi);
    AbstractBin tpBin = ascWi.getWiPosition().getPosBin();
    assertNotNull(tpBin);
    YardStack stack = YardStack.downcast(tpBin);
    // Row offset 0 keeps the same lane and 1 moves to the next row; the column offset is maxColumn
    // minus the stack's column, for example 4 - 3 = 1 and 4 - 4 = 0.
    int relRowIndex = inSameLane ? 0 : 1;
    Long relColIndex = stack.getOwningBlock().getMaxColumn() - stack.getAstColIndex();
    // If no stack exists at that offset the assertion fails the test instead of a landing position
    // being built.
    Serializable adjacentStackGKey = stack.getAdjacentStackGkey(relRowIndex, relColIndex.intValue());
    assertNotNull(adjacentStackGKey);
    YardStack anotherTpStack = YardStack.hydrate(adjacentStackGKey);
    // A 40-foot yard position at the adjacent stack is built and wrapped as an ECI position with
    // the test user context.
    LocPosition anotherLocPos = LocPosition.createYardPosition(getYrd1111(), anotherTpStack, "", EquipBasicLengthEnum.BASIC40, Long.valueOf(1));
    return new EciPosition(getTestUserContextAtYrd1111(), anotherLocPos);
  }

  /**
   * Creates TZ block inTzBlockCode beside stow block inStowBlockCode, associated on ROWHIGH and
   * allowing vessel load, vessel discharge and yard moves over range 1, 6, 1, 4. It puts racks on
   * the stacks at columns 3 and 4, gives inAsc a CHE zone over the same range, and lays out
   * bollards.
   */
  private void setupWsTzAsStraddle(String inStowBlockCode, String inTzBlockCode, Che inAsc) throws BizViolation {
    StackBlock stowBlock = StackBlock.findStackBlock(inStowBlockCode);
    assertNotNull(stowBlock);
    StackBlock wsTz = ControlTestUtils.initTz(stowBlock, inTzBlockCode, inStowBlockCode,
            new WiMoveKindEnum[] {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove},
            YardTestUtils.getDefaultStraddleTZBlockFieldChanges(),
            YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), 1, 6, 1, 4, TZBlockAssociationEnum.ROWHIGH);
    // The flush writes the new TZ so that the descendant-bin query below finds its stacks.
    _hibernateApi.flush();
    List<AbstractBin> wsStacks = wsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    for (AbstractBin stack : wsStacks) {
      YardStack ys = YardStack.downcast(stack);
      // Stacks outside columns 3 and 4 get no rack.
      if(ys.getAstColIndex() != 3l && ys.getAstColIndex() != 4l)
        continue;
      ControlTestUtils.setupRackForBin(ys);
    }
    ControlTestUtils.findOrCreateCheZone(inAsc, new BlockRange(wsTz, 1, 6, 1, 4, 0, 0));
    // The CHE zone is flushed before bollards are laid out on the updated yard.
    _hibernateApi.flush();
    ControlTestUtils.layoutYardWithBollards(false);
  }

  /**
   * The assertNull allows the fixture to be set only once per instance; a second call fails.
   */
  public void setTestData(@NotNull BasicVesselDschOnAgvJobTestData inData) {
    assertNull(_data);
    _data = inData;
  }
  private void resetTestData() throws BizViolation
  {
    // purge history
    purgeHistory();

    startHibernateAtYard1111();

    // reset(false) restores the fixture, and parallel buffers are laid out before the session
    // commits.
    _data.reset(false);
    ControlTestUtils.layoutYardWithParallelBuffers();

    endHibernate();
  }

  /**
   * Sets the CHE's last known position to the yard bin named after the QC's transfer zone block
   * and saves it; the caller must have a session open, since the bin is loaded through
   * _hibernateApi.
   */
  private void moveAgvToQCTP(Che inAgvChe, String inQcName) throws BizViolation {
    Serializable qctzGkey = getYardUtils().getQcTransferZoneBlockGkey(inQcName);
    AbstractBin qctzBin = (AbstractBin)_hibernateApi.load(AbstractBin.class, qctzGkey);

    inAgvChe.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), qctzBin.getAbnName(), null,EquipBasicLengthEnum.BASIC40, true));
    _hibernateApi.save(inAgvChe);
  }

  public BasicVesselDschOnAgvJobTestData getTestData() {
    return _data;
  }

  /**
   * The vessel-discharge fixture is shared by setUp and the single-AGV tests; it is null until
   * setTestData runs.
   */
  private BasicVesselDschOnAgvJobTestData _data;
  /**
   * Resource path read by TwinCntrMoveDataProvider for the twin fixtures with different origins.
   */
  private static final String INTER_BLOCK_TWIN_DIFF_ORIGIN_DATA = "testdata/integration/twin/InterBlockTwinTransferTestData.xml";
  /**
   * Yard model passed to changeModelForYard1111 in setUp.
   */
  private static final String YARD_MODEL_NAME = "DISWA1";
  private static final Logger LOGGER = org.apache.log4j.LogManager.getLogger(ExpeditableWorkAssignmentSaTestSuite.class);
  /**
   * Upper bound, in seconds, for polling the bus event queue.
   */
  private static final int MAX_WAIT_SECONDS = 60;
}
