/*
 * Supports tests of container-move task handlers: subclasses supply the scenario-specific handler
 * runs and state checks, and this class adds shared steps for the ASC order lifecycle. Each ascXxx
 * helper runs one handler against the caller's input map and then asserts the WA, WI and CHE
 * states that handler should leave. The expected states move from SENDING/PLANNED/IDLE through
 * SENT and ACCEPTED/CARRY_READY/EMPTYTOROW to CARRY_UNDERWAY/LADENTOROW, so each helper assumes
 * the state left by the one before it. Helpers that touch persisted data run inside a yard-1111
 * session or between startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class BaseTaskHandlerTestCaseForCntrMoves extends BaseTaskHandlerTestCase {

  public BaseTaskHandlerTestCaseForCntrMoves(String inS) {
    super(inS);
  }

  public BaseTaskHandlerTestCaseForCntrMoves(@NotNull String inTestName, @NotNull String inMockEciAdapterType, @NotNull String inMockEciAdapterId) {
    super(inTestName, inMockEciAdapterType, inMockEciAdapterId);
  }

  protected abstract void handleQcUnloadedToAgv();

  /**
   * Returns a Serializable to the caller; the flag lets a subclass run the unload for an empty
   * job.
   */
  protected abstract Serializable handleQcUnloadedToQcLane(boolean inEmptyJob);

  protected abstract void handleRgcUnloadedToAgv();

  protected abstract void assertWaWiStates(Long inWaGkey, WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage);

  protected abstract void assertWaWiCheStates(WaStatusEnum inExpectedWaStatus,
                                              WiMoveStageEnum inExpectedWiMoveStage,
                                              CheJobStepStateEnum inExpectedCheJobStepState);

  /**
   * Runs inside a yard-1111 session so that hydrating the CHE and setting its position happen in
   * that context. The position is built from the given name with a 20-foot basic length. Both
   * lookups are asserted non-null before the update, and throwIfError rethrows any failure from
   * the session to the test.
   */
  protected void updateCheLastKnownPos(@NotNull String inPosition, @NotNull Serializable inCheGkey) throws BizViolation {
    sessionForYard1111().invokeRunnable(() -> {
      final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosition, null, EquipBasicLengthEnum.BASIC20, true);
      assertNotNull(pos);
      final Che che = Che.hydrate(inCheGkey);
      assertNotNull(che);
      che.setCheLastKnownLocPos(pos);
    }).throwIfError();
  }


  protected void ascOrderInitialized(@NotNull Map<String, Object> inInputMap) {
    assertHandlerRunsOk(new HandleAscInitializeOrder(), inInputMap);
    // Right after initialization the work assignment is still being sent, the instruction is only
    // planned and the CHE is idle.
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // no IDLE or ETRW EC event is expected at this point
    assertEcEvent("IDLE", false);
    assertEcEvent("ETRW", false);
  }

  protected void ascOrderSent(@NotNull Map<String, Object> inInputMap) {
    assertHandlerRunsOk(new HandleAscOrderSent(), inInputMap);
    // Only the work-assignment status moves on, from SENDING to SENT; the WI stage and CHE step
    // are unchanged.
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
  }

  protected void ascOrderAccepted(@NotNull Map<String, Object> inInputMap) {
    assertHandlerRunsOk(new HandleAscOrderAccepted(), inInputMap);
    // Acceptance is the first step that changes the WI and CHE: the move becomes carry-ready and
    // the CHE heads empty to the row.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
  }

  protected void ascContainerLifted(@NotNull Map<String, Object> inInputMap) {
    assertHandlerRunsOk(new HandleAscContainerLifted(), inInputMap);
    // The work assignment stays ACCEPTED; only the WI stage and CHE step move to the laden leg.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
  }


  protected void ascOrderAborted(@NotNull Map<String, Object> inInputMap) {
    // The yard key is read inside a yard-1111 session because it comes from that thread's user
    // context.
    final Long yardKey = sessionForYard1111().invokeCallable(() -> (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext()))
            .throwIfError().getResult();
    // Rebuilds the live positionable cache for that yard before the abort handler runs. This
    // helper asserts no states afterwards, so the caller must check them.
    YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

    // The abort handler is run as a task-handler extension looked up by name, not as a class
    // instance.
    assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", inInputMap);
  }

  protected void assertWaWiStates(BaseCntrMoveTestData inData, Long inWaGkey, WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage) {
    startHibernateAtYard1111();
    // The check is delegated to the test-data object, which runs it while the yard-1111 Hibernate
    // session is open.
    inData.assertWaWiStates(inWaGkey, inExpectedWaStatus, inExpectedWiMoveStage);
    endHibernate();
  }

  /**
   * Overload that also checks the WI suspend state.
   */
  protected abstract void assertWaWiCheStates(WaStatusEnum inExpectedWaStatus,
                                              WiMoveStageEnum inExpectedWiMoveStage,
                                              WiSuspendStateEnum inExpectedWiSuspendState,
                                              CheJobStepStateEnum inExpectedCheJobStepState);

  protected void assertUfvDoorAndOrientation(BaseCntrMoveTestData inData, Long inUfvGkey, DoorDirectionEnum inExpectedDoorDir, String inExpectedOrientation) {
    startHibernateAtYard1111();
    inData.assertUfvDoorAndOrientation(inUfvGkey, inExpectedDoorDir, inExpectedOrientation);
    endHibernate();
  }

  protected abstract void assertCarryWaProgress(String inExpectedProgress);

  protected abstract void assertWiItvUndispatched();

  protected abstract void assertPowLastQuayOrRailAccessTime();

  protected void assertEcEvent(BaseCntrMoveTestData inData, String inEcEventType, boolean inExists) {
    startHibernateAtYard1111();
    // Looks up EC events for the CHE that the test data names as the carry CHE.
    assertEcEvent(inData.getCarryCheName(), inEcEventType, inExists);
    endHibernate();
  }

  protected void setBackgroundJobSendsDschBento(boolean inValue) {
    // Stores the discharge-bento background-job setting from within a yard-1111 session.
    sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, inValue)).throwIfError();

  }
}
