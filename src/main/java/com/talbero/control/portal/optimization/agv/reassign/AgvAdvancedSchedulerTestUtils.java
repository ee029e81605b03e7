package com.talbero.control.portal.optimization.agv.reassign;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.dispatch.CheDispatchDataHolder;
import com.talbero.control.portal.dispatch.CheDispatchDataHolderCollection;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.portal.solver.events.BasicAgvSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The class provides common utilities to be used by the AvgReassign test case and all the
 * derived test cases.
 */
public class AgvAdvancedSchedulerTestUtils {
//--------------------------------------------------------------------------
//  CONSTRUCTOR
//--------------------------------------------------------------------------

  /**
   * AgvAdvancedSchedulerTestUtils
   */
  private AgvAdvancedSchedulerTestUtils() {
  }

//--------------------------------------------------------------------------
//  TEST CODE ENVIRONMENT SETUP METHODS
//--------------------------------------------------------------------------

  /**
   * setLoggingMoreVerbose
   */
  public static void setLoggingMoreVerbose() {
    // These logger levels are static and global, so they stay in force for later tests until
    // setLoggingLessVerbose resets them to WARN.
    AgvTestUtils.setMoreVerboseLogging(true);
    Logger.getLogger(Che.class).setLevel(Level.DEBUG);
    Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
    Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
    Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
    Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
  }

  /**
   * setLoggingLessVerbose
   */
  public static void setLoggingLessVerbose() {
    // This covers the same loggers as setLoggingMoreVerbose; a logger added there must be added
    // here too, or it stays at DEBUG.
    AgvTestUtils.setMoreVerboseLogging(false);
    Logger.getLogger(Che.class).setLevel(Level.WARN);
    Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
    Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
    Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.WARN);
    Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.WARN);
  }

  /**
   * createSynchLoadAscMoveWaAndJsp
   * @param inJspStartTime
   * @param inJspEndTime
   * @param inAsc
   * @param inLoadWi
   */
  public static void createSynchLoadAscMoveWaAndJsp(Date inJspStartTime, Date inJspEndTime, Che inAsc, WorkInstruction inLoadWi) {

    // Load moves pair TRANSFER_OUT with LADENATROW, and both synchronous variants use SYNC_SOFT.
    WaMovePurposeEnum waMovePurpose = WaMovePurposeEnum.TRANSFER_OUT;
    ControlHorizTransferTypeEnum transferType = ControlHorizTransferTypeEnum.SYNC_SOFT;
    ControlAscMoveTypeEnum moveType = ControlAscMoveTypeEnum.LOAD;
    CheJobStepStateEnum jobStepState = CheJobStepStateEnum.LADENATROW;

    // Create work assignment & associate to che and wi
    createAscMoveWaAndJsp(waMovePurpose, inJspStartTime, inJspEndTime, inAsc, inLoadWi, transferType, moveType, jobStepState);
  }

  /**
   * createSynchDischargeAscMoveWaAndJsp
   * @param inJspStartTime
   * @param inJspEndTime
   * @param inAsc
   * @param inDischWi
   */
  public static void createSynchDischargeAscMoveWaAndJsp
      (Date inJspStartTime, Date inJspEndTime, Che inAsc, WorkInstruction inDischWi) {

    // Discharge moves pair TRANSFER_IN with EMPTYATROW.
    WaMovePurposeEnum waMovePurpose = WaMovePurposeEnum.TRANSFER_IN;
    ControlHorizTransferTypeEnum transferType = ControlHorizTransferTypeEnum.SYNC_SOFT;
    ControlAscMoveTypeEnum moveType = ControlAscMoveTypeEnum.DISCHARGE;
    CheJobStepStateEnum jobStepState = CheJobStepStateEnum.EMPTYATROW;
    // Create work assignment & associate to che and wi
    createAscMoveWaAndJsp(waMovePurpose, inJspStartTime, inJspEndTime, inAsc, inDischWi, transferType, moveType, jobStepState);
  }

  /**
   * createAsynchLoadAscMoveWaAndJsp
   * @param inJspStartTime
   * @param inJspEndTime
   * @param inAsc
   * @param inLoadWi
   */
  public static void createAsynchLoadAscMoveWaAndJsp(Date inJspStartTime, Date inJspEndTime, Che inAsc, WorkInstruction inLoadWi) {

    WaMovePurposeEnum waMovePurpose = WaMovePurposeEnum.TRANSFER_OUT;
    // The asynchronous load uses ASYNC_FETCH_SOFT, while the asynchronous discharge below uses
    // ASYNC_PUT_HARD.
    ControlHorizTransferTypeEnum transferType = ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
    ControlAscMoveTypeEnum moveType = ControlAscMoveTypeEnum.LOAD;
    CheJobStepStateEnum jobStepState = CheJobStepStateEnum.LADENATROW;

    // Create work assignment & associate to che and wi
    createAscMoveWaAndJsp(waMovePurpose, inJspStartTime, inJspEndTime, inAsc, inLoadWi, transferType, moveType, jobStepState);
  }

  /**
   * createAsynchDischargeAscMoveWaAndJsp
   * @param inJspStartTime
   * @param inJspEndTime
   * @param inAsc
   * @param inDischWi
   */
  public static void createAsynchDischargeAscMoveWaAndJsp
      (Date inJspStartTime, Date inJspEndTime, Che inAsc, WorkInstruction inDischWi) {

    WaMovePurposeEnum waMovePurpose = WaMovePurposeEnum.TRANSFER_IN;
    ControlHorizTransferTypeEnum transferType = ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
    ControlAscMoveTypeEnum moveType = ControlAscMoveTypeEnum.DISCHARGE;
    CheJobStepStateEnum jobStepState = CheJobStepStateEnum.EMPTYATROW;

    // Create work assignment & associate to che and wi
    createAscMoveWaAndJsp(waMovePurpose, inJspStartTime, inJspEndTime, inAsc, inDischWi, transferType, moveType, jobStepState);
  }

   /**
    * createAscMoveWaAndJsp
    * @param inMovePurpose
    * @param inStartTime
    * @param inEndTime
    * @param inChe
    * @param inWi
    * @param inTransferType
    * @param inMoveType
    * @param inJobStepState
    */
  public static void createAscMoveWaAndJsp(WaMovePurposeEnum inMovePurpose,
                                           Date inStartTime,
                                           Date inEndTime,
                                           Che inChe,
                                           WorkInstruction inWi,
                                           ControlHorizTransferTypeEnum inTransferType,
                                           ControlAscMoveTypeEnum inMoveType,
                                           CheJobStepStateEnum inJobStepState) {

    // Order matters: the work assignment is created first because both the job step projection and
    // the ASC move refer to it by gkey.
    IWorkAssignmentManager waManager = (IWorkAssignmentManager)Roastery.getBean("workAssignmentManager");
    // Create work assignment & associate to che and wi
    WorkAssignment wa = waManager.createPendingDispatchWorkAssignment(inChe, inMovePurpose);

    // Create jsp
    JobStepProjection.createJobStepProjection(wa, inJobStepState, JobExecutionOrderEnum.SINGLE, inStartTime, inEndTime);

    // Create asc move
    FieldChanges changesDispDisch = new FieldChanges();
    // Every ASC move made here gets the same fixed block, stack and tier values (1) and UFV gkey
    // 0; none are looked up from the yard, so moves from repeated calls share one origin and
    // destination.
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_CRANE_GKEY, inChe.getCheGkey());
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_YARD, ContextHelper.getThreadYardKey());
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, inWi.getWiGkey());
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, wa.getWorkassignmentGkey());
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_TRANSFER_TYPE, inTransferType);
    // The purpose is read back from the new work assignment rather than taken from inMovePurpose,
    // so the move and its assignment cannot disagree.
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_PURPOSE, wa.getWorkassignmentMovePurposeEnum());
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_UFV_GKEY, 0L);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_BLOCK_GKEY, 1L);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_MOVE_TYPE, inMoveType);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_ORIGIN_YARD_STACK_GKEY, 1L);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_ORIGIN_TIER, 1L);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_DEST_YARD_STACK_GKEY, 1L);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_DEST_TIER, 1L);
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT);
    // Only the start time goes on the move; the end time is recorded only on the job step
    // projection.
    changesDispDisch.setFieldChange(ControlField.ASCMOVE_START_TIME, inStartTime);

    IAscMoveManager moveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
    moveManager.createMove(changesDispDisch);

  }

//--------------------------------------------------------------------------
//  HELPER METHODS
//--------------------------------------------------------------------------

  public static ISolveStatusEvent runCheDispatcher(@NotNull UserContext inUserContext,
                                                   @NotNull Long inChePoolGkey) {
    // The solve context is scoped to one che pool through the EntityName and EntityGkey
    // properties.
    DefaultCheDispatchSolveContext solveContext = new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider());
    solveContext.setProperty("EntityName", "ChePool");
    solveContext.setProperty("EntityGkey", inChePoolGkey);

    // The timeout value is passed through unchanged to ControlTestUtils.runCheDispatcher.
    return ControlTestUtils.runCheDispatcher(inUserContext, 3000000L, solveContext);
  }

  /**
   * Run the Avg Advanced Scheduler and assert it reports success.
   * @param inUserContext - unique user for the context
   * @param inChePoolGkey - che pool gkey to run the AGV scheduler for
   * @return ISolveStatusEvent - event status after run (assumed to be success)
   */
  public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext,
                                                          @NotNull Long inChePoolGkey) {
    // The run is asserted to succeed, so callers only ever receive a successful status event.
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(inUserContext, inChePoolGkey);
    Assert.assertTrue("Problem solver returned with a failed status",
                      solveStatusEvent.isSuccess());

    return solveStatusEvent;
  }

  /**
   * get the control actions for each move
   * @param inMoves names of the expected moves
   * @param inControlActions the control actions to sort through
   * @return map of control action by move name
   */
  @NotNull
  public static Map<String,List<IAhtControlAction>> getControlActionsByMove(@NotNull List<String> inMoves,
                                                                            @NotNull Collection<IAhtControlAction> inControlActions) {
    // Only moves named in inMoves get entries, and a named move with no action has no key at all.
    // Callers get null from get(), not an empty list. Actions keep the iteration order of
    // inControlActions.
    Map<String,List<IAhtControlAction>> actionsByMove = new HashMap<>();
    for (IAhtControlAction controlAction : inControlActions) {
      IAhtMove move = controlAction.getMove();
      String moveKey = move.getNameKey();

      // This is a linear List.contains per action, and duplicate names in inMoves are harmless.
      if (inMoves.contains(moveKey)) {
        List<IAhtControlAction> moveActions = actionsByMove.get(moveKey);
        if (moveActions == null) {
          moveActions = new ArrayList<>();
          actionsByMove.put(moveKey, moveActions);
        }
        moveActions.add(controlAction);
      }
    }
    return actionsByMove;
  }

  /**
   * Run the Avg Advanced Scheduler and return the control actions from its
   * completion event.
   * @param inUserContext - unique user for the context
   * @param inChePoolGkey - che pool gkey to run the AGV scheduler for
   * @return Collection<IAhtControlAction> - control actions from the scheduler completion event
   */
  public static Collection<IAhtControlAction> runAdvancedAgvSchedulerAndGetControlActions(@NotNull UserContext inUserContext,
                                                                                          @NotNull Long inChePoolGkey) {

    ISolveStatusEvent firstRunStatusEvent = runAdvancedAgvScheduler(inUserContext, inChePoolGkey);

    // The cast assumes the scheduler's completion event is a BasicAgvSolveCompletionEvent; any
    // other type throws ClassCastException. A failed run never reaches this line, because
    // runAdvancedAgvScheduler asserts success first.
    BasicAgvSolveCompletionEvent firstAgvComplEvent = (BasicAgvSolveCompletionEvent)firstRunStatusEvent.getCompletionEvent();

    return firstAgvComplEvent.getControlActions();
  }


  /**
   * Find or create the che pool by name and return the gkey
   * @param inChePoolName - name of che pool
   * @return Long - gkey of che pool
   */
  public static Long getChePoolGkey(@NotNull String inChePoolName) {
    // The pool is created if absent, so once the assertion passes the returned gkey is never null.
    ChePool chePool = ControlTestUtils.findOrCreateChePool(inChePoolName);
    Long chePoolGkey = chePool.getPoolGkey();
    Assert.assertNotNull("The che pool by name " + inChePoolName + " could not be found in the database",
                         chePoolGkey);
    return chePoolGkey;
  }

  /**
   * Verify that the carry move is in wi itv dispatch state.
   *
   * Dispatch AGV laden and assert that the work assignment is correct.
   * @param inCarryWi - WI for moving the unit to the target location
   * @param inCarryChe - carry AGV
   * @return - the laden work assignment
   */
  public static WorkAssignment attemptAgvDispatchLadenAndAssert(@NotNull WorkInstruction inCarryWi,
                                                                @NotNull Che inCarryChe) throws BizViolation {

    // Precondition: the WI must already have a laden dispatch requested. A successful dispatch
    // clears this flag, which is checked again below.
    Assert.assertTrue("isLadenDispatchRequested", inCarryWi.isLadenDispatchRequested());
    WorkAssignment agvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(inCarryChe);
    Assert.assertNotNull("dispatch by CheDispatcher", agvDeliverWa);

    // Verify an laden work assignment was dispatched
    Assert.assertNotNull("Laden WA present", agvDeliverWa);
    // A freshly laden-dispatched assignment is expected to be in UNKNOWN status, not
    // PENDING_DISPATCH.
    Assert.assertEquals("Laden WA status",
        WaStatusEnum.UNKNOWN , agvDeliverWa.getWorkassignmentStatusEnum());
    Assert.assertEquals("Laden WA is for the same CHE", inCarryChe, agvDeliverWa.getWorkassignmentChe());
    // verify the wi itv dispatch request flag was reset.
    Assert.assertFalse("isLadenDispatchRequested", inCarryWi.isLadenDispatchRequested());

    return agvDeliverWa;
  }

  /**
   * preDispatchCarryWiAndAssert
   * @param inCarryWi - WI for moving the unit to the target location
   * @param inCarryChe - carry AGV
   * @return gkey of the pre-dispatched work assignment
   */
  public static Long predispatchCarryWiAndAssert(@NotNull WorkInstruction inCarryWi,
                                                 @NotNull Che inCarryChe) {
    // pre-dispatch it for itv carry
    IControlDispatcher dispatcher = BaseControlTestCase.getControlDispatcher();
    // Both transfer locations are NONE with an undefined transfer type request, and the dispatch
    // time is the current wall clock.
    WorkAssignment wa = dispatcher.preDispatchUnitMove(inCarryWi,
                                                       inCarryChe.getCheGkey(),
                                                       WaMovePurposeEnum.ITV_RECEIVE,
                                                       TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(),
                                                       TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(),
                                                       new Date());
    Assert.assertNotNull("The work assignment was not pre-dispatched", wa);

    // verify the work assignment created as expected
    Assert.assertEquals("Work Assignment status should be ",
        WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
    assertWiLinkedToWa(inCarryWi, wa);

    // Only the gkey is returned; callers must hydrate it again to get the entity.
    return wa.getWorkassignmentGkey();
  }


  /**
   * Asserts wi is linked to inWa.
   * @param inWi: a WI for assertion
   * @param inWa: a work assignment for assertion
   */
  public static void assertWiLinkedToWa(WorkInstruction inWi, WorkAssignment inWa) {
    // The assignment is re-hydrated by primary key so the comparison is made against the persisted
    // instance. Reassigning the parameter changes only the local reference.
    inWa = WorkAssignment.hydrate(inWa.getPrimaryKey());
    Assert.assertEquals(inWi.describeWi() + " should be linked to WorkAssignment ",
                        inWa, inWi.getWiItvWorkAssignment());
  }

  /**
   * updatePowForSchedulerCompatability
   * @param inQc
   * @param inAgvPool
   * @return the updated point of work of the qc
   */
  public static PointOfWork updatePowForSchedulerCompatability(@NotNull Che inQc, @NotNull ChePool inAgvPool) {

    PointOfWork qcPow = PointOfWork.findPointOfWorkByCheId(inQc.getCheId(), ContextHelper.getThreadYardKey());
    // The QC's point of work is moved into the AGV pool and set to dispatch mode A4, so the
    // scheduler treats it as served by that pool.
    qcPow.updatePointofworkOwnerPool(inAgvPool);

    // configure pow dispatch mode
    qcPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    return qcPow;

  }

  /**
   * Update the work shift to start 10 seconds before the earliest EMT.
   * @param inWorkShift - work shift to update
   * @param inEarliestEmt - timestamp of earliest EMT in the horizon
   */
  public static void updateWorkShift(@NotNull WorkShift inWorkShift, @NotNull Date inEarliestEmt) {

    // set shift start 10 seconds before the earliest EMT
    Date dischWorkShiftStart = new Date(inEarliestEmt.getTime() - TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
    // Subtracts 10000 ms from the earliest EMT, so an EMT at t ms gives a shift start of t − 10000
    // ms. The shift is saved straight away so the solver reads the new start.
    inWorkShift.setFieldValue(ArgoField.WORKSHIFT_START_TIME, dischWorkShiftStart);
    HibernateApi.getInstance().save(inWorkShift);
  }

  /**
   * IControlDispatcher
   *
   * @return IControlDispatcher
   */
  @NotNull
  public static IControlDispatcher getControlDispatcher() {
    return (IControlDispatcher) Roastery.getBean("controlDispatcher");
  }

  /**
   * Convert the completion event into map of che gkeys to work assignment gkeys.
   * @param inCompletionEvent - CheDispatchSolveCompletionEvent from the solver
   * @return Map<cheGkey,workAssignmentGkey> - the work assignments dispatched
   */
  @NotNull
  public static Map<Long,Long> getWorkAssignmentsByChe(@NotNull CheDispatchSolveCompletionEvent inCompletionEvent) {
    Map<Long,Long> dispatchActionMap = new HashMap<Long, Long>();
    CheDispatchDataHolderCollection dispatchActionCollection = inCompletionEvent.getCheDispatchDataHolderCollection();

    Assert.assertNotNull("Evaluated the CheDispatchSolveCompletionEvent. The data holder collection is null.",
                         dispatchActionCollection);

    List<CheDispatchDataHolder> cheDispatchActionList = dispatchActionCollection.getCheDispatchDataHolderList();

    Assert.assertNotNull("Evaluated the CheDispatchSolveCompletionEvent. The dispatch action list is null.",
                         cheDispatchActionList);

    for (CheDispatchDataHolder cheDispatchAction : cheDispatchActionList) {

      // skip actions with no assignment
      if (cheDispatchAction.getProperty("WORK_ASSIGNMENT_GKEY") == null) continue;

      Long cheGkey = (Long)cheDispatchAction.getCheGkey();
      Assert.assertNotNull("The che gkey should not be null for any dispatch action.", cheGkey);

      Object waGkey = cheDispatchAction.getProperty("WORK_ASSIGNMENT_GKEY");
      Assert.assertNotNull("The work assignment gkey should not be null", waGkey);

      // The map is keyed by che gkey, so if two actions name the same che, the later one in the
      // list replaces the earlier.
      dispatchActionMap.put(cheGkey, (Long)waGkey);
    }

    return dispatchActionMap;
  }
  /**
   * Run the Che Dispatcher and get the received work by che.  This
   * will assert the dispatch reports a success.
   * @param inUserContext - unique user for the context
   * @param inChePoolGkey - che pool to dispatch cares for
   * @return Map<cheGkey,workAssignmentGkey> - the work assignments dispatched
   */
  public static Map<Long,Long> runDispatcherAndGetDispatchActions(@NotNull UserContext inUserContext,
                                                                  @NotNull Long inChePoolGkey) {

    ISolveStatusEvent dispatcherStatusEvent = runCheDispatcher(inUserContext, inChePoolGkey);

    // A failed dispatch stops the test here, before the completion event is cast to
    // CheDispatchSolveCompletionEvent.
    Assert.assertTrue("The che dispatcher should have successfully run",
                      dispatcherStatusEvent.isSuccess());

    return getWorkAssignmentsByChe((CheDispatchSolveCompletionEvent)dispatcherStatusEvent.getCompletionEvent());
  }

  /**
   * assertOneControlActionAssignedToWorker
   * @param inActionsForMove
   * @param inMove
   * @param inExpectedControlActionTypes
   * @param inMatchingAll
   * @param inExpectedWorker
   */
  public static void assertOneControlActionAssignedToWorker(@NotNull List<IAhtControlAction> inActionsForMove,
                                                            @NotNull String inMove,
                                                            @NotNull List<String> inExpectedControlActionTypes,
                                                            boolean inMatchingAll,
                                                            @NotNull String inExpectedWorker) {
    // Exactly one action is required for the move; zero or several fail before the type is
    // checked.
    Assert.assertTrue("There should only be one control action for " + inMove,
                      inActionsForMove.size() == 1);

    IAhtControlAction controlAction = inActionsForMove.get(0);

    // When inMatchingAll is true, the action type must match every expected type; when it is
    // false, matching any one is enough.
    if (inMatchingAll) {
      Assert.assertTrue("The control action type for " + inMove + " should be " + inExpectedControlActionTypes,
                        controlAction.getControlActionType().isMatchingAll(inExpectedControlActionTypes));
    } else {
      Assert.assertTrue("The control action type for " + inMove + " should be " + inExpectedControlActionTypes,
                        controlAction.getControlActionType().isMatchingAny(inExpectedControlActionTypes));
    }
    // A null worker skips the worker check even though the parameter is annotated @NotNull.
    if (inExpectedWorker != null) {
      Assert.assertTrue("The control action type for " + inMove + " should assigned to " + inExpectedWorker,
                        inExpectedWorker.equals(controlAction.getWorker().getNameKey()));
    }

  }

  /**
   * Create the ec event for a qc.
   * @param inQcChe - qc to create the events for
   * @param inWSPlatformOccupied - is the WS platform occupied
   * @param inLSPlatformOccupied - is the LS platform occupied
   * @param inMainSpreaderOccupied - is the main spreader occupied
   * @param inPortalTrolleyOccupied - is the portal trolley occupied
   * @param inEventTimeOffsetInSeconds - event time to track from "now"
   */
  public static void  generateQcOccupancyEcEvents(Che inQcChe, boolean inWSPlatformOccupied, boolean inLSPlatformOccupied,
                                                  boolean inMainSpreaderOccupied, boolean inPortalTrolleyOccupied,
                                                  int inEventTimeOffsetInSeconds) {
    String qcName = inQcChe.getCheShortName();
    // The product is computed in int, so offsets beyond about 2,147,483 seconds overflow. Example:
    // 30 seconds gives 30000 ms added to now; a negative offset dates the event in the past.
    int timeOffsetInMilliseconds = inEventTimeOffsetInSeconds*1000;
    // Each flag is independent and registers one event; with all four false nothing is created.
    // Each event gets its own new WorkAssignment for the crane and its own call to timeNow, so the
    // event times can differ by a few milliseconds.
    if (inWSPlatformOccupied) {
      // add a ec event for the WS platform
      LocPosition qcPlatformWS = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), null, qcName + "WC.1", null);
      qcPlatformWS.setPosOperationalPosId("QCPLATFORM."+qcName+".WS.C");
      List<EcEvent> eventWS = BaseControlTestCase.getControlManager().registerEcEvent(
          "QCPL",
          new Date(ArgoUtils.timeNow().getTime()+timeOffsetInMilliseconds),
          WorkAssignment.create(inQcChe),
          qcPlatformWS);
      // Only the first returned event is labelled; an empty list from registerEcEvent would throw
      // here. Unit names and references differ per position so a test can tell the occupants
      // apart.
      eventWS.get(0).setEceventUnitIdName("UNIT_A");
      eventWS.get(0).setEceventUnitReference("12345678");
    }
    if (inLSPlatformOccupied) {
      // add a ec event for the LS platform
      LocPosition qcPlatformLS = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), null, qcName + "LC.1", null);
      qcPlatformLS.setPosOperationalPosId("QCPLATFORM."+qcName+".LS.C");
      List<EcEvent> eventLS = BaseControlTestCase.getControlManager().registerEcEvent(
          "QCPL",
          new Date(ArgoUtils.timeNow().getTime()+timeOffsetInMilliseconds),
          WorkAssignment.create(inQcChe),
          qcPlatformLS);
      eventLS.get(0).setEceventUnitIdName("UNIT_B");
      eventLS.get(0).setEceventUnitReference("22345678");
    }
    if (inMainSpreaderOccupied) {
      // add a ec event for the main spreader
      LocPosition qcPortalTrolley = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), null, qcName + "MC.1", null);
      qcPortalTrolley.setPosOperationalPosId("QCSPREADER."+qcName+".M.C.C");
      // The spreader and trolley positions register "QCFL" events, while the two platforms
      // register "QCPL".
      List<EcEvent> eventPortal = BaseControlTestCase.getControlManager().registerEcEvent(
          "QCFL",
          new Date(ArgoUtils.timeNow().getTime()+timeOffsetInMilliseconds),
          WorkAssignment.create(inQcChe),
          qcPortalTrolley);
      eventPortal.get(0).setEceventUnitIdName("UNIT_C");
      eventPortal.get(0).setEceventUnitReference("32345678");
    }
    if (inPortalTrolleyOccupied) {
      // add a ec event for the portal trolley
      LocPosition qcPortalTrolley = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), null, qcName + "PC.1", null);
      qcPortalTrolley.setPosOperationalPosId("QCSPREADER."+qcName+".P.C.C");
      List<EcEvent> eventPortal = BaseControlTestCase.getControlManager().registerEcEvent(
          "QCFL",
          new Date(ArgoUtils.timeNow().getTime()+timeOffsetInMilliseconds),
          WorkAssignment.create(inQcChe),
          qcPortalTrolley);
      eventPortal.get(0).setEceventUnitIdName("UNIT_D");
      eventPortal.get(0).setEceventUnitReference("42345678");
    }
  }
}
