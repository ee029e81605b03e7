package com.talbero.control.business.qc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains useful common code for QC model operations.
 */
public final class QcModelHelper {

  /**
   * String.split takes a regex. A bare "." matches every character and would leave no parts.
   */
  public static final String LOC_DELIMITER_REGEXP = "\\.";

  /**
   *
   * @param inWorkInstruction work instruction.
   * @return identifies whether work instruction is part of twin move or not
   */
  public static boolean isTwin(WorkInstruction inWorkInstruction){
    // Any value other than NONE counts as twin, including null, because NONE.equals(null) is
    // false.
    return ! TwinWithEnum.NONE.equals(inWorkInstruction.getWiTwinWith());
  }

  /**
   * Calculates the start time of a QC work queue. Only times before the current time (less two minutes) are used;
   * if none is found, that time is returned.
   *
   * @param inWorkQueue work queue to calculate start time for. Cannot be {@code null}.
   * @return calculated start time. Cannot be {@code null}.
   */
  @NotNull
  public static Date getWorkQueueStartTime(@NotNull WorkQueue inWorkQueue) {
    // At 10:00 the cutoff is 09:58. Times at or after 09:58 are ignored, because getIfBeforeNow
    // uses a strict before.
    Date now = DateUtils.addMinutes(ArgoUtils.timeNow(), -2);

    // first, use the restart time after the last status change if it has passed
    Date startTime = getIfBeforeNow(inWorkQueue.getEstimatedRestartTimeAfterLastStatusChange(), now);
    if (startTime != null) {
      return startTime;
    }

    // then check the end time of the previous work queue and the estimated start time
    WorkQueue prev = inWorkQueue.findPreviousWorkQueue();
    // The previous queue's end time counts only if it is already past the cutoff.
    Date prevEndTime = (prev != null) ? getIfBeforeNow(prev.getEstimatedEndTime(), now) : null;

    startTime = getIfBeforeNow(inWorkQueue.getEstimatedStartTime(), now);

    // If the previous queue ended at 09:30, an estimated start of 09:45 gives 09:45, while 09:15
    // gives 09:30.
    if (prevEndTime != null) {
      // use fixed start time only if it is later than calculated end time of previous work queue
      return (startTime != null && startTime.after(prevEndTime)) ? startTime : prevEndTime;
    } else if (startTime != null) {
      return startTime;
    }

    // no good start time found
    return now;
  }

  /**
   * Identifies productivity rate for the work queue
   * @param inWorkQueue {@code WorkQueue}
   * @return {@code Long} - identifies moves per hour
   */
  public static Long getProductionRate(@NotNull WorkQueue inWorkQueue) {
    // Without a standard productivity, the rate comes from the first related shift, so that shift
    // must exist.
    return (inWorkQueue.getWqProductivityStd() != null)
        ? inWorkQueue.getWqProductivityStd() : inWorkQueue.getWqFirstRelatedShift().getWorkshiftProduction();
  }

  /**
   * Returns the given time if it is before the supplied time; otherwise {@code null} is returned.
   *
   * @param inDate date to test. Can be {@code null}, in which case {@code null} is returned.
   * @param inNow  current time. Cannot be {@code null}.
   * @return {@code inDate} if it is before the supplied time; otherwise, {@code null}.
   */
  @Nullable
  private static Date getIfBeforeNow(@Nullable Date inDate, @NotNull Date inNow) {
    // A date equal to inNow gives null.
    return (inDate != null && inDate.before(inNow)) ? inDate : null;
  }

  /**
   * Returns all work instructions that are in same tandem set.
   * @param workInstruction work instruction.
   * @param inWiSequence List of work instructions to intersect with. It may be that some WIs in tandem set are not returned,
   * but if they are returned, it is always in sequence order.
   * @return tandem set.
   */
  public static List<WorkInstruction> getTandemSet(WorkInstruction workInstruction, List<WorkInstruction> inWiSequence) {
    Set<WorkInstruction> tandems = workInstruction.getAllWorkInstructionsInTandemSet();
    tandems.retainAll(inWiSequence); // only return those WIs that exist in inWiSequence
    List<WorkInstruction> result = new ArrayList<WorkInstruction>(tandems);
    // The comparator calls compareTo on getWiSequence, so every WI left in the set needs a
    // non-null sequence.
    Collections.sort(result, WI_SEQUENCE_COMPARATOR); // sort by sequence
    return result;
  }

  /**
   * Returns the projected arrival times for the given WorkAssignments, keyed by work assignment primary key.
   * --Job step projection start times are used
   * --EC event timestamps ("AVCO", "AVDR") override them where present
   * @param inItvWas ITV work assignments.
   * @return projected arrival times for given WorkAssignments; empty if no work assignments are given.
   */
  @SuppressWarnings("unchecked")
  public static Map<Serializable, Date> resolveProjectedArrivalTime(Collection<WorkAssignment> inItvWas){
    //map for all the estimated arrival times of the given ITV work assignments
    Map<Serializable, Date> result = new HashMap<Serializable, Date>();
    // The keys feed both IN predicates. The early return below skips both queries when there are
    // no keys.
    Collection<Serializable> itvWaGkeys = new ArrayList<Serializable>();
    for(WorkAssignment wa: inItvWas) {
      itvWaGkeys.add(wa.getPrimaryKey());
    }

    //if collection of ITV assignments is empty then return the empty map
    if(itvWaGkeys.isEmpty()){
      return result;
    }
    //get the ITV related Work Assignment Projection by using the start time of WAP as the projected arrival time for the given work assignment
    DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
                               .addDqPredicate(PredicateFactory.in(ArgoField.JSP_WORK_ASSIGNMENT, itvWaGkeys))
                               .addDqPredicate(PredicateFactory.in(ArgoField.JSP_JOB_STEP_STATE, Arrays.asList(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR)))
                               .addDqOrdering(Ordering.desc(ArgoField.JSP_START_TIME));
    // Rows come newest start first. When an assignment has several projections, the last put wins,
    // so the earliest start time is kept.
    List<JobStepProjection> jsps = (List<JobStepProjection>)HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for(JobStepProjection jsp : jsps) {
      // Assignments with no projection in either at-ship state get no map entry at all, rather
      // than a null value.
      result.put(jsp.getJspWorkAssignment().getPrimaryKey(), jsp.getJspStartTime());
    }
    //EC event timestamps override the projection times for the same work assignment
    dq = QueryUtils.createDomainQuery("EcEvent")
                   .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, itvWaGkeys))
                   .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, Arrays.asList("AVCO","AVDR")))
                   .addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY)); // asc order lets later events overwrite earlier ones for same work assignment
    List<EcEvent> events = (List<EcEvent>)HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for(EcEvent event: events) {
      // An event replaces the projection time for the same assignment. Among several events for
      // one assignment, the highest gkey wins.
      result.put(event.getEceventWorkAssignmentGkey(), event.getEceventTimestamp());
    }
    return result;
  }

  /**
   * Returns the arrival state of the ITV involved in the move, given it's work assignment and whether the work is load or discharge.
   *
   * @param inItvWa  work assignment of involved ITV or AGV. Cannot be {@code null}.
   * @param inIsLoad {@code true} if collection of load or transfer move (ITV is hauling the container to the QC platform);
   *                 {@code false} if delivery or discharge move (ITV is dropping container and/or the HC).
   * @return arrival state of the ITV involved in the move; never {@code null}.
   */
   @NotNull
  public static ITransportArrival.ArrivalState resolveArrivalState(WorkAssignment inItvWa, boolean inIsLoad) {

    // Automated ITV.
    if (inItvWa.getWorkassignmentChe().isAutomatedItv()) {

      // If the move is pending dispatch, or was aborted/rejected, it has not arrived.
      if (WaStatusEnum.PENDING_DISPATCH.equals(inItvWa.getWorkassignmentStatusEnum()) || inItvWa.isWorkAssignmentAbortedOrRejected()) {
        // This check comes before the job step state, so a pending or aborted automated ITV never
        // reports arrival whatever its step.
        return ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;
      }
      
      CheJobStepStateEnum ahtJobState = inItvWa.getWorkassignmentChe().getCheJobStepStateEnum();

      if (inIsLoad) {
        // For a load, ITV_RECEIVE is tested before the finished flag, so a finished receive
        // assignment still reports not arrived.
        if (WaMovePurposeEnum.ITV_RECEIVE.equals(inItvWa.getWorkassignmentMovePurposeEnum())) {
          // pre-assigned receive ITV. not arrived yet
          return ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;
        } else if (inItvWa.isWorkAssignmentFinished()) {
          return ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE;
        } else if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(ahtJobState)) {
          return ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;
        }
      } else {
        // For a discharge, ITV_DELIVER counts as departed even when the assignment is not
        // finished.
        if (inItvWa.isWorkAssignmentFinished() || WaMovePurposeEnum.ITV_DELIVER.equals(inItvWa.getWorkassignmentMovePurposeEnum())) {
          return ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE;
        } else if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(ahtJobState)) {
          return ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;
        }
      }
    } else {
      // Manned ITV. If finished, it has left. If in correct state, it has arrived.
      if (inItvWa.isWorkAssignmentFinished()) {
        return ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE;
      }

      CheJobStepStateEnum itvJobState = inItvWa.getWorkassignmentChe().getCheJobStepStateEnum();

      // Manned ITVs ignore inIsLoad, and either at-ship state counts as in the zone.
      if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(itvJobState) || CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(itvJobState)) {
        return ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;
      }
    }

    // Automated ITVs in any other job step also land here.
    return ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;
  }

  /**
   * Returns whether the supplied work assignment is a vessel (ship-to-stack) move.
   *
   * @param inWorkAssignment work assignment to test. Cannot be {@code null}.
   * @return {@code true} if job type is AGV_VSL_RECEIVE for the supplied work assignment; {@code false}
   * otherwise.
   */
  public static boolean isVesselReceive(WorkAssignment inWorkAssignment) {
    // A job type, when present, decides alone. A type other than AGV_VSL_RECEIVE returns false
    // without looking at the WIs.
    if (inWorkAssignment.getWorkassignmentJobType() != null) {
      return CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals(inWorkAssignment.getWorkassignmentJobType());
    } else {
      // no job type: fall back to the move kind of the first work instruction
      List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
      if (wis.size() > 0) {
        // Only the first WI returned by listWisForWa is checked.
        return WiMoveKindEnum.VeslDisch.equals(wis.get(0).getWiMoveKind());
      }
    }

    return false;
  }

  /**
   * Returns if an automated ITV can pick this move.
   *
   * @param inWi Work instruction to determine if it is qualified work instruction. Cannot be {@code null}
   * @return identifies whether work instruction is suitable for automated ITV
   */
  public static boolean isSuitableForAutomatedItv(WorkInstruction inWi) {
    //check if wis involve AGVs
    return AgvModelHelper.isValidAgvMove(inWi);
  }

  /**
   * Identifies if position is located on the QC platform.
   *
   * @param inPosition "." delimiter location. Can be {@code null}.
   * @return {@code true} if position is located on the QC platform; {@code false} otherwise.
   */
  public static boolean isQcPlatformPosition(String inPosition) {
    String posType = getPosPrefix(inPosition);
    // "QCPLATFORM.1.2" gives the prefix "QCPLATFORM", which matches. The match is case-sensitive.
    return posType != null && EciPosType.QCPLATFORM.name().equals(posType);
  }

  /**
   * Identifies if location is located on the vessel.
   *
   * @param inPosition "." delimiter location. Can be {@code null}.
   * @return {@code true} if position is located on the vessel; {@code false} otherwise.
   */
  public static boolean isVesselPosition(String inPosition) {
    String posType = getPosPrefix(inPosition);
    return posType != null && EciPosType.VESSEL.name().equals(posType);
  }

  /**
   * Identifies if location is located on the AHT.
   *
   * @param inPosition "." delimiter location. Can be {@code null}.
   * @return {@code true} if position is located on the AHT; {@code false} otherwise.
   */
  public static boolean isAhtPosition(String inPosition) {
    String posType = getPosPrefix(inPosition);
    return posType != null && EciPosType.AHT.name().equals(posType);
  }

  /**
   * Identifies if location is located on the apron.
   *
   * @param inPosition "." delimiter location. Can be {@code null}.
   * @return {@code true} if position is located on the apron; {@code false} otherwise.
   */
  public static boolean isApronPosition(String inPosition) {
    String posType = getPosPrefix(inPosition);
    // Apron positions carry the QCSTACK type.
    return posType != null && EciPosType.QCSTACK.name().equals(posType);
  }

  /**
   * Identifies if location is located on the qc spreader.
   *
   * @param inPosition "." delimiter location. Can be {@code null}.
   * @return {@code true} if position is located on the qc spreader; {@code false} otherwise.
   */
  public static boolean isQcSpreaderPosition(String inPosition) {
    String posType = getPosPrefix(inPosition);
    return posType != null && EciPosType.QCSPREADER.name().equals(posType);
  }

  /**
   * Parses position and returns 1st part of it that represents position type.
   *
   * @param inPosition "." delimiter location. Can be {@code null}.
   * @return position prefix or null if position is {@code null}.
   */
  private static String getPosPrefix(String inPosition) {
    if (inPosition == null) {
      return null;
    }
    // An empty string splits to one empty part, which matches no type. A string of only dots
    // splits to no parts, hence the length check.
    String[] parts = inPosition.split(LOC_DELIMITER_REGEXP);
    return parts.length > 0 ? parts[0] : null;
  }

  /**
   * Ascending order comparator for work instructions.
   *
   * comparision result
   * ---------- -----
   * +ve        o1.getWiSquence is greater than o2.getWiSequence
   * 0          o1.getWiSequence is equals to o2.getWiSequence
   * -ve        o1.getWiSequence is less than o2.getWiSequence
   */
  private static class WiSequenceComparator implements Comparator<WorkInstruction> {
    @Override
    public int compare(WorkInstruction o1, WorkInstruction o2) {
      // Throws NullPointerException if either sequence is null.
      return o1.getWiSequence().compareTo(o2.getWiSequence());
    }
  }

  /**
   * QC candidate move comparator.
   *
   * comparison result
   * ----------------- -----
   * +ve               o1 is ordered after o2
   * -ve               o1 is ordered before o2
   *  0                not possible to identify.
   */
  private static class CandidateMoveComparator implements Comparator<IQcCandidateMove> {

    /**
     * true orders by EMT and then work queue gkey; false orders by work queue order. Both end on
     * planned sequence.
     */
    private CandidateMoveComparator(boolean inEmtComparison) {
      _emtComparison = inEmtComparison;
    }

    @Override
    public int compare(IQcCandidateMove o1, IQcCandidateMove o2) {
      // First, compare state - excluded moves go last.
      boolean e1 = QcCandidateMoveState.EXCLUDED.equals(o1.getState());
      boolean e2 = QcCandidateMoveState.EXCLUDED.equals(o2.getState());

      // Excluded moves always sort after non-excluded ones, before any other key is looked at.
      if (e1 == e2) { // both moves have same state; same position in priority queue
        // First comparison: current move state
        QcMoveState state1 = o1.getQcMove().getCurrentMoveState();
        QcMoveState state2 = o2.getQcMove().getCurrentMoveState();
        // if both moves have qc states, then compare the flow they belong to
        if (state1 != null && state2 != null) {
          // check states are on the same flow
          QcMoveFlow flow1 = o1.isDischarge() ? QcMoveFlow.DSCH_THROUGH_PLATFORM : QcMoveFlow.LOAD_THROUGH_PLATFORM;
          QcMoveFlow flow2 = o2.isDischarge() ? QcMoveFlow.DSCH_THROUGH_PLATFORM : QcMoveFlow.LOAD_THROUGH_PLATFORM;
          // Moves on different flows, or with a state outside their flow, compare as 0 here. EMT
          // and sequence are then not consulted.
          if (flow1.equals(flow2) && flow1.contains(state1) && flow2.contains(state2)) {
            // When isBefore reports state1 ahead of state2 in the flow, o1 sorts after o2.
            return state1.equals(state2) ? 0 : flow1.isBefore(state1, state2) ? 1 : -1;
          } else {
            return 0;
          }
        } else if (state1 != null || state2 != null) {
          // A move with a current state sorts before one without.
          return state1 != null ? -1 : 1;
        }

        // Second comparison: EMT
        Date emt1 = o1.getQcMove().getEmt();
        Date emt2 = o2.getQcMove().getEmt();

        // EMT is reached only when neither move has a current state.
        if (emt1 != null && emt2 != null) { // both moves have EMT, simple case
          if (_emtComparison) {
            // E M T
            int emtCompare = emt1.compareTo(emt2);
            if (emtCompare != 0) {
              return emtCompare;
            }

            // W Q
            Long wqGkey1 = o1.getQcMove().getWqGkey();
            Long wqGkey2 = o2.getQcMove().getWqGkey();
            // The gkey tie-break is skipped if either gkey is null, and the comparison falls
            // through to planned sequence.
            if (wqGkey1 != null && wqGkey2 != null) {
              int wqCompare = wqGkey1.compareTo(wqGkey2);
              if (wqCompare != 0) {
                return wqCompare;
              }
            }
          } else {
            // W Q Order
            Double wqOrder1 = o1.getQcMove().getWqOrder();
            Double wqOrder2 = o2.getQcMove().getWqOrder();

            if (wqOrder1 != null && wqOrder2 != null) {
              int wqCompare = wqOrder1.compareTo(wqOrder2);
              if (wqCompare != 0) {
                return wqCompare;
              }
            }
          }

          // planned sequence
          return o1.getQcMove().getPlannedSequence().compareTo(o2.getQcMove().getPlannedSequence());
        }
        // either one or both of the moves does not have EMT, complex case
        return (emt1 != null) ? -1 : (emt2 != null) ? 1 : 0;
      }
      // one move has state excluded; this move goes last
      return e1 ? 1 : -1;
    }

    private boolean _emtComparison;

  }

  /**
   * The comparator holds no state, so one shared instance serves every getTandemSet call.
   */
  private static final WiSequenceComparator WI_SEQUENCE_COMPARATOR = new WiSequenceComparator();

  /** Default candidate comparator using work queue order. */
  public static final Comparator<IQcCandidateMove> STANDARD_QC_CANDIDATE_MOVES_COMPARATOR = new CandidateMoveComparator(false);
  /**
   * Candidate comparator using EMT (Estimated Move Time) if possible.
   */
  public static final Comparator<IQcCandidateMove> EMT_QC_CANDIDATE_MOVES_COMPARATOR = new CandidateMoveComparator(true);
  
}
