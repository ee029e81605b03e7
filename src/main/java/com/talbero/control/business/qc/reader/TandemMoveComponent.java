package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Groups candidate moves by tandem ref id and resolves each group. A lone survivor is unlinked or
 * excluded, a group with an excluded member or mixed flows is unlinked, and a direct full pair is
 * merged. Any other group is split into platform half moves linked by precedence.
 */
public class TandemMoveComponent extends AbstractQcModelReaderComponent {

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
    collectTandemData();

    for (Serializable refId : _tandemMoveMap.keySet()) {
      List<IQcCandidateMove> tandems = _tandemMoveMap.get(refId);
      // The multimap only holds keys with at least one move, so index 0 always exists.
      IQcCandidateMove candidateMove = tandems.get(0);

      // If there is only one move, proceed with it, and discard
      // the tandem link upon success
      if (tandems.size() == 1) {
        IQcMove move = candidateMove.getQcMove();
        // Only a lone discharge can survive, as a move from the platform. A lone load always falls
        // through to exclusion.
        if (move.isDischarge()) {
          move.setMoveFlow(QcMoveFlow.DSCH_FROM_PLATFORM);
          QcMoveState state = move.getCurrentMoveState();
          // With no state, the move is put at its flow's first state at the model reference time,
          // so the contains check below passes.
          if (state == null) {
            candidateMove.setCurrentMoveState(move.getMoveFlow().first(), _model.getReferenceTime());
          }
          if (move.getMoveFlow().contains(move.getCurrentMoveState())) {
            removeTandemRef(tandems);
            continue;
          }
        }
        // Reached by a lone load, or by a lone discharge whose state is outside its flow.
        candidateMove.addAuditMessage(Level.ERROR, "excluding left-over tandem move due to mismatching flow");
        candidateMove.setStateExcluded("left-over tandem move flow exception");
      }
      // If any have been excluded, cancel the tandem link
      else if (isBrokenTandemPair(tandems)) {
        removeTandemRef(tandems);
      }

      else {
        // If it's a direct full move, keep only one of the tandem moves;
        // otherwise treat all of them, synchronize the moves
        IQcMove firstMove = tandems.get(0).getQcMove();
        // Checking only the first flow is enough because isBrokenTandemPair has already required
        // every flow in the group to match it.
        if (firstMove.getMoveFlow().isDirectFullMove()) {
          removeOneOfDirectTandemMoves(tandems);
        } else {
          handleHalfMoveTandems(tandems);
        }
      }
    }
  }

  /**
   * All the tandem refs must be removed if one (or more) of the tandems
   * is excluded or there's a left-over tandem move
   *
   * @param inTandems collection of blocks which contain the move data
   */
  private void removeTandemRef(List<IQcCandidateMove> inTandems) {
    for (IQcCandidateMove move : inTandems) {
      move.addAuditMessage(Level.INFO, "removing tandem refId for left-over or broken tandem move");
      move.setTandemRefId(null);
    }
  }

  /**
   * Detects the case when one of the tandem moves is not included into model or the two moves are covering
   * different move flow
   * @param inTandems list of moves that can represent full move
   * @return true if this tandem move cannot be used
   */
  private boolean isBrokenTandemPair(List<IQcCandidateMove> inTandems) {
    // The first move's flow is the reference that every other member must equal.
    QcMoveFlow referenceFlow = inTandems.get(0).getQcMove().getMoveFlow();
    for (IQcCandidateMove candidateMove : inTandems) {
      QcMoveFlow flow = candidateMove.getQcMove().getMoveFlow();
      // A null state counts as not included.
      if (!QcCandidateMoveState.INCLUDED.equals(candidateMove.getState()) || !flow.equals(referenceFlow)) {
        return true;
      }

    }
    return false;
  }

  private static boolean isLeadTandemMove(IQcCandidateMove inMove) {
    // The lead is the move whose tandem ref id equals its own WI gkey.
    return inMove.isTandem() && inMove.getTandemRefId().equals(inMove.getQcMove().getWiGkey());
  }

  /**
   * Sets the platform flows of the tandem half moves, creates the main trolley move for the lead move
   * and links the main trolley and portal trolley moves by precedence relations.
   * 
   * @param inTandems collection of blocks which represent the same tandem key
   */
  private void handleHalfMoveTandems(List<IQcCandidateMove> inTandems) {

    // This minimum time is the lag only on main trolley relations. The portal-to-portal relation
    // gets none.
    final int transitionTime = _context.getConfigProvider().getMinPlatformTransitionTime();

    IQcMove mainTrolleyMove = null;
    IQcMove leadPortalTrolleyMove = null;
    IQcMove nonLeadPortalTrolleyMove = null;

    for (IQcCandidateMove move : inTandems) {
      final QcMoveFlow flow = move.isLoad() ? QcMoveFlow.LOAD_TO_PLATFORM : QcMoveFlow.DSCH_FROM_PLATFORM;
      move.setMoveFlow(flow);
      if (isLeadTandemMove(move)) {
        // A main trolley move is made for the lead before the lead's completion check, so it
        // exists even if the lead is then excluded.
        final IQcCandidateMove mainTrolleyCandidateMove = createMainTrolleyMove(move);
        // Null marks a half move excluded as completed. Only non-null moves are linked below.
        leadPortalTrolleyMove = excludeIfCompleted(move) ? null : move.getQcMove();
        mainTrolleyMove = excludeIfCompleted(mainTrolleyCandidateMove) ? null : mainTrolleyCandidateMove.getQcMove();

      } else {
        // If a group has several non-lead moves, only the last one is kept here.
        nonLeadPortalTrolleyMove = excludeIfCompleted(move) ? null : move.getQcMove();
      }
    }
    // Discharge starts with main trolley, load ends at main trolley

    if (leadPortalTrolleyMove != null && nonLeadPortalTrolleyMove != null) {
      // For a discharge the lead portal move precedes the non-lead one. For a load the order is
      // reversed.
      QcMoveRelation portalRelation = leadPortalTrolleyMove.isDischarge()
          ? _model.getMoveRelations().createRelation(leadPortalTrolleyMove, nonLeadPortalTrolleyMove, null)
          : _model.getMoveRelations().createRelation(nonLeadPortalTrolleyMove, leadPortalTrolleyMove, null);
      _model.getMoveRelations().addDirectPrecedence(portalRelation); // adding sentinels
    }

    // The main trolley is linked to the lead portal move, and to the non-lead only when the lead
    // was excluded as completed.
    if (leadPortalTrolleyMove != null && mainTrolleyMove != null) {
      // Main trolley precedes the portal trolley for discharge, follows it for load
      QcMoveRelation mainRelation = mainTrolleyMove.isDischarge()
          ? _model.getMoveRelations().createRelation(mainTrolleyMove, leadPortalTrolleyMove, transitionTime)
          : _model.getMoveRelations().createRelation(leadPortalTrolleyMove, mainTrolleyMove, transitionTime);
      _model.getMoveRelations().addPrecedence(mainRelation);
    } else if (nonLeadPortalTrolleyMove != null && mainTrolleyMove != null) {
      // Main trolley precedes the portal trolley for discharge, follows it for load
      QcMoveRelation mainRelation = mainTrolleyMove.isDischarge()
          ? _model.getMoveRelations().createRelation(mainTrolleyMove, nonLeadPortalTrolleyMove, transitionTime)
          : _model.getMoveRelations().createRelation(nonLeadPortalTrolleyMove, mainTrolleyMove, transitionTime);
      _model.getMoveRelations().addPrecedence(mainRelation);
    }
  }

  /**
   * Checks the portal trolley move for completion
   * 
   * @param inMove portal trolley move
   * 
   * @return true if the move has been excluded as completed
   */
  protected boolean excludeIfCompleted(IQcCandidateMove inMove) {
    QcMoveState state = inMove.getQcMove().getCurrentMoveState();
    QcMoveFlow flow = inMove.getQcMove().getMoveFlow();
    QcMoveState flowTrolley = flow.firstTrolley();
    // The through-platform flow gives one order over the states of both half flows, so states from
    // either half can be compared.
    QcMoveFlow refFlow = inMove.getQcMove().isLoad() ? QcMoveFlow.LOAD_THROUGH_PLATFORM : QcMoveFlow.DSCH_THROUGH_PLATFORM;

    // check if move is completed up to the platform
    if (state != null) {
      // A current state later than this half's first trolley state in the through flow means this
      // half has already been done.
      if (refFlow.isBefore(flowTrolley, state)) { //means that the move has already been completed, but didn't have end DONE yet
        inMove.setStateExcluded("tandem half-move completion");
        return true;
      }

      // A state outside this half's flow is cleared, so the move is not placed at a state its flow
      // lacks.
      if (!flow.contains(state)){
        inMove.setCurrentMoveState(null, null); // state doesn't belong to this flow, reset it
      }
    }
    return false;
  }

  /**
   * Copies lead candidate move with Main trolley move flow
   * 
   * @param inMove lead tandem move
   * 
   * @return the duplicate block
   */
  protected IQcCandidateMove createMainTrolleyMove(IQcCandidateMove inMove) {
    WorkInstruction wi = inMove.getWorkInstruction();
    IQcCandidateMove candidateMove = _context.createCandidateMove("for " + wi);
    // The main trolley move is included regardless of the lead's state. Completion is checked
    // later by the caller.
    candidateMove.setStateIncluded("main trolley tandem");
    candidateMove.setWorkInstruction(wi);
    candidateMove.getQcMove().setEmt(inMove.getQcMove().getEmt());
    candidateMove.getQcMove().setTwin(QcModelHelper.isTwin(wi));

    // Main trolley moves to the platform for Unload,
    // from the platform for Load
    QcMoveFlow flow = inMove.isLoad() ? QcMoveFlow.LOAD_FROM_PLATFORM : QcMoveFlow.DSCH_TO_PLATFORM;
    // The flow is set before the state copy below, because that copy checks membership in this
    // flow.
    candidateMove.setMoveFlow(flow);

    // keep tandem reference for later identification
    candidateMove.setTandemRefId(inMove.getTandemRefId());

    // The main trolley move shares the lead's QC work assignment.
    WorkAssignment qcWa = inMove.getQcWorkAssignment();
    candidateMove.setQcWorkAssignment(qcWa);

    // Assuming that both main trolley moves leave the platform at
    // the same time, using the state data of the portal move
    QcMoveState state = inMove.getQcMove().getCurrentMoveState();
    Date time = inMove.getQcMove().getLastKnownMoveTime();
    // The portal state is copied only when both state and time are known and the state belongs to
    // the main trolley flow. Otherwise no state is set.
    if (state != null && time != null && flow.contains(state)) {
      candidateMove.setCurrentMoveState(state, time);
    }

    return candidateMove;
  }

  /**
   * Removes one of the two direct tandem moves, since such moves are
   * considered for processing as one move only. 
   * The move with the earliest arrival is excluded; if that one is the lead move, the arrivals are swapped
   * and the next move is excluded instead.
   * 
   * @param inTandems two tandem moves which should be merged
   */
  private void removeOneOfDirectTandemMoves(List<IQcCandidateMove> inTandems) {
    // copying since list could be immutable
    List<IQcCandidateMove> copy = new ArrayList<IQcCandidateMove>(inTandems);
    // Sorts by arrival time when both moves have an arrival. On a tie or a missing arrival, the
    // non-lead move sorts first.
    Collections.sort(copy, new Comparator<IQcCandidateMove>() {
      @Override
      public int compare(IQcCandidateMove inObj1, IQcCandidateMove inObj2) {
        ITransportArrival arrival1 = inObj1.getQcMove().getTransportArrival();
        ITransportArrival arrival2 = inObj2.getQcMove().getTransportArrival();
        if (arrival1 != null && arrival2 != null) {
          int compare = arrival1.getArrivalTime().compareTo(arrival2.getArrivalTime());
          if (compare != 0) {
            return compare;
          }
        }
        return isLeadTandemMove(inObj1) ? 1 : -1;
      }
    });
    IQcCandidateMove earliestArrival = copy.get(0);
    // The lead is never excluded. If it arrived earliest, it takes the later arrival and the next
    // move is excluded instead. For example, a lead at 10:00 and a non-lead at 10:05 become 10:05
    // and 10:00, and the non-lead is dropped.
    if (isLeadTandemMove(earliestArrival) && inTandems.size() > 1) {
      ITransportArrival earliestArrivalState = earliestArrival.getQcMove().getTransportArrival();
      IQcCandidateMove latestArrival = copy.get(1);
      ITransportArrival latestArrivalState = latestArrival.getQcMove().getTransportArrival();
      // Without both arrivals nothing is swapped, but the non-lead is still excluded.
      if (earliestArrivalState != null && latestArrivalState != null) {
        earliestArrival.setTransportArrival(latestArrivalState);
        latestArrival.setTransportArrival(earliestArrivalState);
      }
      earliestArrival = latestArrival;
    }
    // Exactly one move is excluded. In a group of more than two, the rest stay included.
    earliestArrival.setStateExcluded("removing earliets arrival direct tandem");
  }

  /**
   * Builds an internal map of all candidate moves under the corresponding
   * tandem key
   */
  private void collectTandemData() {
    for (IQcCandidateMove move : _context) {
      Serializable refId = move.getTandemRefId();
      if (refId != null) {
        // Groups keep the context's iteration order, so the first move found for a ref id is index
        // 0 in doRun.
        _tandemMoveMap.put(refId, move);
      }
    }
  }

  private final ListMultimap<Serializable, IQcCandidateMove> _tandemMoveMap = ArrayListMultimap.create();

  private static final Logger LOGGER = Logger.getLogger(TandemMoveComponent.class);

}
