/*
 * Maps a work assignment's job type to the step state where a container transfer waits, or where
 * the machine drives empty, and fetches the job step projection stored for that state. The two
 * state resolvers only translate job types; the two projection resolvers query projections by the
 * assignment's primary key and the resolved state, and keep the first match. The file also links
 * AGV work instructions to ASC instructions and ASC work assignments, using AscMoves as the
 * fallback when a WorkInstruction carries no usable assignment. Finder and manager beans are
 * fetched from Roastery on each call.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of convenience methods for TZ wait step handling.
 *
 * @see com.talbero.control.business.jsm.TzReservationConverter
 */
public class JsmUtils {
  private static final Logger LOGGER = Logger.getLogger(JsmUtils.class);

  /**
   * Checked by isInboundTransfer: EMPTYATROW is the ASC inbound wait state and the rest are drop
   * states, so LADENATROW and the collect states count as not inbound.
   */
  private static List<CheJobStepStateEnum> INBOUND_TZ_WAIT_STEPS = Arrays.asList(CheJobStepStateEnum.EMPTYATROW,
                                                                                 CheJobStepStateEnum.ATROWTODROPCNTR,
                                                                                 CheJobStepStateEnum.ATRAILTODROPCNTR,
                                                                                 CheJobStepStateEnum.ATSHIPTODROPCNTR);

  /**
   * Checks run in order and the first match wins; any other job type, for example AGV_VSL_RECEIVE,
   * yields null, so callers must handle a missing wait step.
   */
  public static CheJobStepStateEnum resolveTzWaitStep(WorkAssignment inWorkAssignment) {
    if (CheInstructionTypeEnum.ASC_INBOUND.equals(inWorkAssignment.getWorkassignmentJobType())) {
      return CheJobStepStateEnum.EMPTYATROW;
    } else if (CheInstructionTypeEnum.ASC_OUTBOUND.equals(inWorkAssignment.getWorkassignmentJobType())) {
      return CheJobStepStateEnum.LADENATROW;
    } else if (isAgvReceiveAtRow(inWorkAssignment)) {
      return CheJobStepStateEnum.ATROWTOCOLLECTCNTR;
    } else if (isAgvDeliverAtRow(inWorkAssignment)) {
      return CheJobStepStateEnum.ATROWTODROPCNTR;
    }
    return null;
  }

  private static boolean isAgvReceiveAtRow(WorkAssignment inWorkAssignment) {
    return CheInstructionTypeEnum.AGV_ROW_RECEIVE.equals(inWorkAssignment.getWorkassignmentJobType());
  }

  private static boolean isAgvDeliverAtRow(WorkAssignment inWorkAssignment) {
    return CheInstructionTypeEnum.AGV_ROW_DELIVER.equals(inWorkAssignment.getWorkassignmentJobType());
  }

  /**
   * Finds Asc WorkAssignment which matches to given Asc instruction. Instruction can be of type <code>AscMove</code>
   * or it can be of type <code>WorkInstruction</code>. If the <code>WorkInstruction</code> has no Che WorkAssignment,
   * the WorkAssignment of the matching <code>AscMove</code> is returned.
   *
   * @return WorkAssignment associated to given Asc instruction. If given instruction is <code>null</code>, no
   *         WorkAssignment could be found, or the found WorkAssignment is aborted or rejected, then <code>null</code>
   *         is returned.
   */
  @Nullable
  public static WorkAssignment resolveAscWaFromAscInstruction(IJobStepModelInstruction inInstruction) {
    WorkAssignment wa = null;
    if(inInstruction != null) {
      if (inInstruction instanceof WorkInstruction) {
        // The WorkInstruction's own CHE assignment is preferred; the AscMove lookup by the
        // instruction's gkey is only tried when that assignment is null.
        wa = ((WorkInstruction)inInstruction).getWiCheWorkAssignment();
        if (wa == null) {
          LogUtils.forceLogAtInfo(LOGGER, ((WorkInstruction)inInstruction).describeWi() + " has no Che WorkAssignment, checking AscMoves for ASC WorkAssignment");
          IAscMoveManager manager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
          final AscMove move = manager.findMoveByWorkInstruction(((WorkInstruction)inInstruction).getWiGkey());
          if (move != null) {
            LogUtils.forceLogAtInfo(LOGGER, "Found ASC WA on " + move + " matching " + ((WorkInstruction)inInstruction).describeWi());
            wa = move.getAscmoveWorkAssignment();
          } else {
            LogUtils.forceLogAtInfo(LOGGER, ((WorkInstruction)inInstruction).describeWi() + " does not match any AscMove, cannot resolve an ASC WorkAssignment");
          }
        }
      } else if (inInstruction instanceof AscMove) {
        wa = ((AscMove)inInstruction).getAscmoveWorkAssignment();
      }
    }
    // The aborted or rejected filter runs last, so a WorkInstruction whose own assignment is
    // aborted returns null without the AscMove fallback being tried.
    return (wa != null && !wa.isWorkAssignmentAbortedOrRejected()) ? wa : null;
  }

  /**
   * Find associated ASC <code>IJobStepModelInstruction</code> i.e WorkInstruction or AscMove for
   * given AGV <code>WorkInstruction</code>
   *
   * @return associated ASC instruction
   */
  @Nullable
  public static IJobStepModelInstruction getAssociatedAscInsturction(WorkInstruction inAgvWi) {
    // A related ASC WorkInstruction is tried first; only if none exists is an AscMove keyed by the
    // AGV instruction's primary key used.
    IJobStepModelInstruction ascIns = getControlFinder().findRelatedAscWi(inAgvWi);
    if (ascIns == null) {
      ascIns = getAscMoveManager().findMoveByWorkInstruction(inAgvWi.getPrimaryKey());
    }
    if (ascIns != null) {
      WorkAssignment ascWa = resolveAscWaFromAscInstruction(ascIns);
      // An ASC WorkInstruction without a live assignment is swapped for the AscMove found from its
      // own key; that lookup may return null, so the method can return null even after a related
      // instruction was found.
      if ((ascWa == null || ascWa.isWorkAssignmentAbortedOrRejected()) && ascIns instanceof WorkInstruction) {
        ascIns = getAscMoveManager().findMoveByWorkInstruction(((WorkInstruction)ascIns).getPrimaryKey());
      }
    }
    return ascIns;
  }

  @Nullable
  public static JobStepProjection resolveTzWaitProjection(@NotNull WorkAssignment inWorkAssignment) {
    JobStepProjection waitStepProjection = null;
    CheJobStepStateEnum waitStep = resolveTzWaitStep(inWorkAssignment);
    if (waitStep != null) {
      // The wait state is resolved before the query, so job types without a wait step skip the
      // lookup and give null.
      List<JobStepProjection> projections = JobStepProjection.findJobStepProjection(inWorkAssignment.getPrimaryKey(),
                                                                                    waitStep);
      // If several projections match, only the first in the returned list is used.
      waitStepProjection = !projections.isEmpty() ? projections.get(0) : null;
    }
    return waitStepProjection;
  }

  @Nullable
  public static JobStepProjection resolveUnladenDrivingStepProjection(@NotNull WorkAssignment inWorkAssignment) {
    JobStepProjection unladenDriveJsp = null;
    CheJobStepStateEnum unladenDrivingStep = resolveUnladenDrivingStep(inWorkAssignment.getWorkassignmentJobType());
    if (unladenDrivingStep != null) {
      List<JobStepProjection> projections = JobStepProjection.findJobStepProjection(inWorkAssignment.getPrimaryKey(),
                                                                                    unladenDrivingStep);
      unladenDriveJsp = !projections.isEmpty() ? projections.get(0) : null;
    }

    return unladenDriveJsp;
  }

  /**
   * Unlike resolveTzWaitStep, this throws instead of returning null: AGV_ROW_DELIVER, for example,
   * raises a BizFailure. Both ASC job types map to the same EMPTYTOROW state.
   */
  public static CheJobStepStateEnum resolveUnladenDrivingStep(@NotNull CheInstructionTypeEnum inJobType) {
    if(CheInstructionTypeEnum.AGV_ROW_RECEIVE.equals(inJobType)) {
      return CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
    } else if (CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals(inJobType)) {
      return CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR;
    } else if (CheInstructionTypeEnum.ASC_INBOUND.equals(inJobType) || CheInstructionTypeEnum.ASC_OUTBOUND.equals(inJobType)) {
      return CheJobStepStateEnum.EMPTYTOROW;
    } else {
      // Because of this throw, resolveUnladenDrivingStepProjection also fails for unsupported job
      // types; its null result only comes from an empty projection query.
      throw BizFailure.create("Unsupported job type");
    }
  }

  /**
   * Determines whether given WaitJobStepProjection is one of ASC inbound TZ wait step or not.
   *
   * @return <code>true</code> if is one of inbound wait steps else <code>false</code>
   */
  public static boolean isInboundTransfer(@NotNull JobStepProjection inWaitStep) {
    // For example, a projection in LADENATROW returns false, while one in ATSHIPTODROPCNTR returns
    // true.
    return INBOUND_TZ_WAIT_STEPS.contains(inWaitStep.getJspJobStepState());
  }

  /**
   * The bean is fetched from Roastery on every call rather than cached in a field.
   */
  public static IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  public static IAscMoveManager getAscMoveManager() {
    return (IAscMoveManager) Roastery.getBean("ascMoveManager");
  }
}
