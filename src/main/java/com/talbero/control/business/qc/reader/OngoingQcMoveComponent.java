/*
 * Sets the current state of each candidate QC move from equipment-control events, then trims
 * states that hold more moves than allowed. doRun first loads the fetch-lift and put-land events
 * of every candidate's work assignment in one query, into a map keyed by work assignment gkey with
 * the newest event first. Each move then gets a state from its latest event, from defaults, or
 * through the apron handling. Finally, included ongoing moves are grouped by state, and the oldest
 * surplus moves in each state are advanced to their next state or excluded. The event map is
 * shared by these steps, so it must be loaded first.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Derives the state of ongoing QC moves from the EC events for the move, and sets the
 * resulting state on the corresponding candidate move.  Afterwards, moves that exceed the
 * maximum occupancy of a state are advanced to their next state or excluded.
 */
public class OngoingQcMoveComponent
    extends AbstractQcModelReaderComponent {


  @Override
  protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {

    // Must run before the per-move loop, since findLastEcEvent and findLastFetchEcEventMatching
    // only read the map this fills.
    initEcEvents();

    for (IQcCandidateMove m : inContext) {

      setOngoingMoveData(m);
    }

    // Runs only after every move has its state, because the occupancy counts group all included
    // ongoing moves of the context by their current state.
    reconcileOccupancyExceptions();
  }


  /**
   * Inspects the last EC event for the work instruction (if any) to set the current state, and in turn
   * repairs the move flow if the last event differs from what is indicated by the existing flow and state
   * previously identified from the WI.
   *
   * @param inMove Move to inspect
   */
  protected void setOngoingMoveData(IQcCandidateMove inMove) {

    // The move is treated as started here only when its QC work assignment exists and is past
    // PENDING_DISPATCH; otherwise the unit's last known position decides.
    WorkAssignment qcWa = inMove.getQcWorkAssignment();

    // check to see if the move was "ongoing" at the referenced point in time
    if (qcWa != null && !WaStatusEnum.PENDING_DISPATCH.equals(qcWa.getWorkassignmentStatusEnum())) {

      inMove.addAuditMessage("ongoing move component detects dispatched work assignment: " + qcWa.describeWa());

      IQcMove qcMove = inMove.getQcMove();

      EcEvent lastEvent = findLastEcEvent(qcWa.getPrimaryKey());
      if (lastEvent != null) {
        try {
          inMove.addAuditMessage("using event to determine current state: " + lastEvent);
          // Throws IllegalStateException when the event maps to no state, e.g. a put-land away
          // from a platform position; the catch below handles that case.
          QcMoveState state = resolveQcMoveState(lastEvent);
          Date lastTime = lastEvent.getEceventTimestamp();

          QcMoveFlow flow = qcMove.getMoveFlow();

          // check to see if the current flow matches, if not then the flow should be corrected and such noted
          if (!isFlowMatchingPastProgress(inMove, state, flow)) {
            resetFullFlowToMatchState(inMove, state, flow);
          }
          inMove.addAuditMessage("setting current state: " + state + " from: " + lastEvent);
          inMove.setCurrentMoveState(state, lastTime);
        } catch (IllegalStateException e) {

          // container is on the apron although its work assignment was already dispatched
          if (isCtrOnApron(lastEvent.getEceventPosOperationalPosId())) {
            handleApronCase(inMove);
          } else {

            inMove.addAuditMessage(Level.WARN, "excluding ongoing move due to: " + e);

            // apply the "excluded" state to prevent the move from being scheduled
            inMove.setStateExcluded("transient completion state for ongoing moves");
          }

        }
      } else {

        // no EC event found for the work assignment, so fall back to the first state of the flow
        if (qcMove.getCurrentMoveState() == null) {
          inMove.addAuditMessage(Level.INFO, "using defaults for transient ongoing move");
          inMove.setCurrentMoveState(qcMove.getMoveFlow().first(), _model.getReferenceTime());
        }
      }

    } else {

      // no dispatched work assignment: derive the state from the last known position of the unit
      WorkInstruction wi = inMove.getWorkInstruction();
      LocPosition current = wi.getWiUfv().getUfvLastKnownPosition();
      QcMoveState firstState = inMove.getQcMove().getMoveFlow().first();

      // With no known position, or a position that is neither a platform matching a PLATFORM-first
      // flow nor an apron, the move keeps whatever state it already had.
      if (current != null) {

        // This is an exception case and the ongoing logic (via EC Events) doesn't apply
        if (current.isQcPlatformPosition() && QcMoveState.PLATFORM.equals(firstState)) {
          inMove.addAuditMessage(Level.INFO, "using defaults for exceptional ongoing move");
          inMove.setCurrentMoveState(firstState, _model.getReferenceTime());
        } else if (current.isApron()) {
          handleApronCase(inMove);
        }
      }

    }
  }

  /**
   * Inspects the max occupancy for each state (upon move-type specific flows) and modifies move flows and/or current state to repair any possible inconsistency
   * introduced by the event-based state detection process vs. time-based event aging.
   */
  protected void reconcileOccupancyExceptions() {


    // Groups included ongoing moves by current state; an ArrayListMultimap holds several moves per
    // state in insertion order.
    Multimap<QcMoveState, IQcMove> ongoingMoves = ArrayListMultimap.<QcMoveState, IQcMove>create();

    for (IQcCandidateMove candidateMove : this._context) {
      IQcMove move = candidateMove.getQcMove();
      if (QcCandidateMoveState.INCLUDED.equals(candidateMove.getState())) {
        if (move.isOngoingMove()) {
          ongoingMoves.put(move.getCurrentMoveState(), move);
        }
      }
    }

    if (!ongoingMoves.isEmpty()) {

      // The direction of the first move in the multimap picks which platform flow is checked
      // first; both flows are always checked, so the choice only sets the order in which states
      // are trimmed.
      boolean isDischarge = ongoingMoves.values().iterator().next().isDischarge();

      updateExceptionalLastKnownStates(isDischarge ? QcMoveFlow.DSCH_FROM_PLATFORM : QcMoveFlow.LOAD_THROUGH_PLATFORM, ongoingMoves);
      updateExceptionalLastKnownStates(!isDischarge ? QcMoveFlow.DSCH_FROM_PLATFORM : QcMoveFlow.LOAD_THROUGH_PLATFORM, ongoingMoves);
    }
  }

  private void updateExceptionalLastKnownStates(QcMoveFlow inMoveFlow, Multimap<QcMoveState, IQcMove> inOngoingMoves) {

    // States are visited in flow order, so a move pushed into a state visited later is counted
    // again when that state's turn comes; TZ is never trimmed.
    for (QcMoveState s : inMoveFlow) {

      if (!QcMoveState.TZ.equals(s)) {

        List<IQcMove> stateMoves = new ArrayList<IQcMove>(inOngoingMoves.get(s));
        // Ascending by last known move time, so the oldest moves come first and are the ones
        // advanced.
        Collections.sort(stateMoves, LAST_MOVE_TIME_COMPARATOR);

        // The bound of size minus one means the last move in the sorted list is never advanced.
        // The loop also stops once the recount of moves still in state s is within the limit.
        // Example: three PLATFORM moves at times 10, 20 and 30 against a limit of 2 advance only
        // the move at 10, if that drops the recount to 2.
        for (int counter = 0; counter < stateMoves.size() - 1 && getCurrentOccupancy(stateMoves, s) > getMaxOccupancy(s); counter++) {
          final IQcMove staleMove = stateMoves.get(counter);
          inOngoingMoves.remove(s, staleMove);

          final QcMoveState nextState = staleMove.getNextState();
          final Date lastMoveTime = staleMove.getLastKnownMoveTime();

          // Looks up the candidate by work instruction gkey; if none is found, the move is still
          // removed from the multimap but its state is left as it was.
          final IQcCandidateMove staleCandidateMove = findCandidateMove(staleMove.getWiGkey(), null);
          if (staleCandidateMove != null) {

            staleCandidateMove.addAuditMessage(Level.WARN, "ongoing state occupancy exception");

            // A move with no next state, or whose next state is TZ, cannot be advanced, so it is
            // excluded and its state cleared. Otherwise it takes the next state with its old
            // timestamp and is counted under that state.
            if (nextState == null || QcMoveState.TZ.equals(nextState)) {

              staleCandidateMove.addAuditMessage(Level.WARN, "excluding ongoing move due to state occupancy exception");
              // apply the "excluded" state to prevent the move from being scheduled
              staleCandidateMove.setStateExcluded("transient completion state for ongoing moves");

              staleCandidateMove.setCurrentMoveState(null, null);
            } else {

              staleCandidateMove.setCurrentMoveState(nextState, lastMoveTime);
              inOngoingMoves.put(nextState, staleMove);
            }
          }
        }
      }
    }
  }

  private int getMaxOccupancy(QcMoveState inState) {

    // Trolley states hold 1 move, PLATFORM holds 2, and every other state holds 6.
    return inState.isTrolley() ? 1 : QcMoveState.PLATFORM.equals(inState) ? 2 : 6;
  }

  private int getCurrentOccupancy(List<IQcMove> inQcMoves, QcMoveState inMoveState) {

    // Counts distinct keys rather than moves. Tandem moves in MAIN are keyed by tandem ref id, so
    // two tandem moves sharing one ref id in MAIN count as 1; any other move counts by its work
    // instruction gkey.
    Set<Serializable> occupancy = new HashSet<Serializable>();
    for (IQcMove move : inQcMoves) {
      if (inMoveState.equals(move.getCurrentMoveState())) {
        occupancy.add(move.isTandem() && QcMoveState.MAIN.equals(inMoveState) ? move.getTandemRefId() : move.getWiGkey());
      }
    }
    return occupancy.size();
  }


  /**
   * Treats the move as bypassing its QC work assignment by clearing the assignment and the EMT.
   * Loads switch to DIRECT_LOAD and start at its first state at the reference time; discharges
   * switch to DIRECT_DSCH and their state is left unchanged.
   */
  protected void handleApronCase(IQcCandidateMove inMove) {

    inMove.addAuditMessage(Level.WARN, "container is currently on Apron ");
    inMove.setQcWorkAssignment(null);
    inMove.addAuditMessage(Level.WARN, "considering move on Apron as Bypassed");
    inMove.getQcMove().setEmt(null);

    if (inMove.isLoad()) {
      inMove.setMoveFlow(QcMoveFlow.DIRECT_LOAD);
      inMove.addAuditMessage(Level.INFO, "using defaults for exceptional ongoing move");
      inMove.setCurrentMoveState(inMove.getQcMove().getMoveFlow().first(), _model.getReferenceTime());
    } else {
      inMove.setMoveFlow(QcMoveFlow.DIRECT_DSCH);
    }
  }

  /**
   * Takes the first flow in enum order that is a full move, differs from the current flow, has the
   * same direction and contains the state; when none qualifies, the flow is left as it was.
   */
  private void resetFullFlowToMatchState(@NotNull IQcCandidateMove inMove, @NotNull QcMoveState inCurrentState, @NotNull QcMoveFlow inMoveFlow) {

    // find another full flow with corresponding current state to update the logic above
    for (QcMoveFlow newFlow : QcMoveFlow.values()) {

      if (!newFlow.isHalfMove() && !(newFlow.equals(inMoveFlow)) && newFlow.isSameDirection(inMoveFlow) && newFlow.contains(inCurrentState)) {
        inMove.addAuditMessage(Level.INFO, "revising move flow from " + inMoveFlow + " to " + newFlow);
        inMove.setMoveFlow(newFlow);
        break;
      }
    }
  }


  /**
   * Events are stored newest first by timestamp, with ties broken by descending gkey, so index 0
   * is the latest event for the work assignment; returns null when the assignment had none.
   */
  @Nullable
  protected EcEvent findLastEcEvent(Serializable inWaGkey) {

    List<EcEvent> waEvents = _qcEventsOfInterest.get(inWaGkey);

    if (waEvents != null && !waEvents.isEmpty()) {
      return waEvents.get(0);
    } else {
      return null;
    }
  }


  /**
   * Scans the assignment's events newest first and returns the first fetch-lift from the portal
   * trolley when inMatchPortalTrolley is true, otherwise from the main trolley; returns null when
   * the gkey is null or nothing matches.
   */
  @Nullable
  protected EcEvent findLastFetchEcEventMatching(@Nullable Serializable inWaGkey, boolean inMatchPortalTrolley) {

    if (inWaGkey == null) {
      return null;
    }
    List<EcEvent> waEvents = _qcEventsOfInterest.get(inWaGkey);

    if (waEvents != null && !waEvents.isEmpty()) {
      for (EcEvent event : waEvents) {
        Long trolleySubType = inMatchPortalTrolley ? ECEVENT_SUBTYPE_QC_PORTAL_TROLLEY : ECEVENT_SUBTYPE_QC_MAIN_TROLLEY;
        if ((QC_FETCH_LIFT.equals(event.getEceventTypeDescription()) && trolleySubType.equals(event.getEceventSubType())))
          return event;
      }
      return null;

    } else {
      return null;
    }
  }


  protected void initEcEvents() {

    List<Serializable> qcWaGkeys = new ArrayList<Serializable>();

    for (IQcCandidateMove move : _context) {
      if (move.getQcWorkAssignment() != null)
        qcWaGkeys.add(move.getQcWorkAssignment().getPrimaryKey());
    }

    // With no work assignments there is nothing to query, and the map stays empty.
    if (qcWaGkeys.isEmpty()) {
      return;
    }

    // One query covers all assignments: only fetch-lift and put-land events, without the
    // auto-pilot sub type, ordered newest first so each per-assignment list keeps that order as
    // storeEcEvent appends.
    DomainQuery dq = QueryUtils
        .createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, qcWaGkeys))
        .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, QC_EVENTS_OF_INTEREST))
        .addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, ECEVENT_SUBTYPE_AUTO_PILOT))
        .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP))
        .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));

    List<EcEvent> ecEvents = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    for (EcEvent event : ecEvents) {
      storeEcEvent(event);
    }
  }

  @NotNull
  protected QcMoveState resolveQcMoveState(@NotNull EcEvent inEcEvent) throws IllegalStateException {

    String eventType = inEcEvent.getEceventTypeDescription();
    QcMoveState moveState = null;

    // A fetch maps to the state of the trolley that lifted; a put-land only counts when its
    // position is a QC platform position.
    if (isMainTrolleyFetch(inEcEvent)) {

      moveState = QcMoveState.MAIN;

    } else if (isPortalTrolleyFetch(inEcEvent)) {

      moveState = QcMoveState.PORTAL;

    } else if (isPut(eventType) && isCtrOnPlatform(inEcEvent.getEceventPosOperationalPosId())) {

      moveState = QcMoveState.PLATFORM;

    }

    if (moveState == null) {
      throw new IllegalStateException("Transient state identified for EcEvent gkey = " + inEcEvent.getPrimaryKey());
    } else {

      return moveState;
    }
  }

  /**
   * Each trolley state that the flow places before the current state needs a fetch-lift from that
   * trolley among the assignment's events, and one missing fetch makes the flow a mismatch.
   * Example: a current state of PLATFORM in a flow where PORTAL comes first requires a
   * portal-trolley fetch.
   */
  protected boolean isFlowMatchingPastProgress(@NotNull IQcCandidateMove inMove, @NotNull QcMoveState inCurrentState, @NotNull QcMoveFlow inMoveFlow) {

    if (!inMoveFlow.contains(inCurrentState)) {

      inMove.addAuditMessage(Level.INFO, "flow" + inMoveFlow + " does not contain state " + inCurrentState);
      return false;
    }

    // now, to be a fully-qualified match, the past trolley fetches must match the flow for any truly inconsistent moves

    List<QcMoveState> trolleysThatMustBeComplete = new ArrayList<QcMoveState>();

    for (QcMoveState state : inMoveFlow.trolleys()) {
      if (inMoveFlow.isBefore(state, inCurrentState)) {

        trolleysThatMustBeComplete.add(state);
      }
    }

    for (QcMoveState state : trolleysThatMustBeComplete) {

      // Only PORTAL asks for the portal-trolley sub type; any other trolley state looks for a
      // main-trolley fetch.
      EcEvent event = findLastFetchEcEventMatching(inMove.getQcMove().getWaGkey(), (QcMoveState.PORTAL.equals(state)));
      if (event == null) {
        inMove.addAuditMessage(Level.INFO, "did not find fetch EC event for " + state);
        return false;
      }
    }

    return true;
  }

  protected boolean isCtrOnPlatform(String inEcEventPos) {
      return inEcEventPos != null && QcModelHelper.isQcPlatformPosition(inEcEventPos);
  }

  protected boolean isCtrOnApron(String inEcEventPos) {
    return inEcEventPos != null && QcModelHelper.isApronPosition(inEcEventPos);
  }

  protected boolean isMainTrolleyFetch(@NotNull EcEvent inEcEvent) {
    return isMainTrolley(inEcEvent.getEceventSubType()) && isFetch(inEcEvent.getEceventTypeDescription());
  }

  protected boolean isPortalTrolleyFetch(@NotNull EcEvent inEcEvent) {
    return isPortalTrolley(inEcEvent.getEceventSubType()) && isFetch(inEcEvent.getEceventTypeDescription());
  }

  protected boolean isPut(String inEventType) {
    return QC_PUT_LAND.equals(inEventType);
  }

  protected boolean isFetch(String inEventType) {
    return QC_FETCH_LIFT.equals(inEventType);
  }

  protected boolean isMainTrolley(Long inSubType) {
    return inSubType != null && ECEVENT_SUBTYPE_QC_MAIN_TROLLEY.equals(inSubType);
  }

  protected boolean isPortalTrolley(Long inSubType) {
    return inSubType != null && ECEVENT_SUBTYPE_QC_PORTAL_TROLLEY.equals(inSubType);
  }


  /**
   * Appends to the list for the event's work assignment, creating the list on first use, so each
   * list keeps the query's newest-first order.
   */
  private void storeEcEvent(EcEvent inEvent) {

    List<EcEvent> sublist = _qcEventsOfInterest.get(inEvent.getEceventWorkAssignmentGkey());

    if (sublist == null) {
      sublist = new ArrayList<EcEvent>();
      _qcEventsOfInterest.put(inEvent.getEceventWorkAssignmentGkey(), sublist);
    }
    sublist.add(inEvent);
  }

  private static final Long ECEVENT_SUBTYPE_AUTO_PILOT = 44L;

  private static final Long ECEVENT_SUBTYPE_QC_MAIN_TROLLEY = 1L;
  private static final Long ECEVENT_SUBTYPE_QC_PORTAL_TROLLEY = 2L;


  private static final String QC_PUT_LAND = "QCPL";
  private static final String QC_FETCH_LIFT = "QCFL";

  /**
   * Filled in the static block below and used as the event-type filter of the query in
   * initEcEvents.
   */
  private static final List<String> QC_EVENTS_OF_INTEREST = new ArrayList<String>();
  private static final Comparator<IQcMove> LAST_MOVE_TIME_COMPARATOR = new LastMoveTimeComparator();

  /**
   * Maps a work assignment gkey to its fetch and put events, newest first; filled by initEcEvents
   * and read by the lookup methods.
   */
  private final Map<Serializable, List<EcEvent>> _qcEventsOfInterest = new HashMap<Serializable, List<EcEvent>>();

  private static final Logger LOGGER = Logger.getLogger(OngoingQcMoveComponent.class);

  static {
    QC_EVENTS_OF_INTEREST.add(QC_FETCH_LIFT);
    QC_EVENTS_OF_INTEREST.add(QC_PUT_LAND);
  }

  private static class LastMoveTimeComparator implements Comparator<IQcMove> {

    @Override
    public int compare(IQcMove inMove1, IQcMove inMove2) {
      // A null time on either side makes the pair compare as equal.
      if (inMove1.getLastKnownMoveTime() == null || inMove2.getLastKnownMoveTime() == null) {
        return 0;
      }
      return inMove1.getLastKnownMoveTime().compareTo(inMove2.getLastKnownMoveTime());
    }
  }
}
