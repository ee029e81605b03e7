/*
 * Creates, finds, unassigns and deletes persisted AscMove and AscMoveStep entities through
 * HibernateApi. It can find moves by block, crane, work assignment, work instruction, or unit
 * together with purpose. Unassigning a move closes the gap it leaves in its crane's sequence by
 * renumbering the later moves on the same crane and block. createControlAction turns a stored move
 * into an AscControlAction with origin and destination waypoints, a map of job step projections
 * keyed by job step state, and a worker built from the assigned Che's short name. The overloads
 * that take a work instruction, work assignment or IJobStepModelInstruction resolve to a move gkey
 * and reuse the gkey overload.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.asc.snapshot.action.AscControlAction;
import com.talbero.control.portal.optimization.asc.snapshot.action.AscLocPositionWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pea implementation of the {@link IAscMoveManager} interface.
 */

@SuppressWarnings("unchecked")
public class AscMoveManagerPea extends BaseSessionPea implements IAscMoveManager {

  /**
   * {@inheritDoc}
   */

  public void deleteMoves() {
    // Passing null leaves out the block filter in the overload below, so every AscMove is deleted.
    deleteMoves(null);
  }


  /**
   * {@inheritDoc}
   */

  public void deleteMoves(Serializable inBlockGkey) {
    // Delete the ASC moves.
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");

    // With a null block no predicate is added, and the query matches all moves.
    if(inBlockGkey != null){
      dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
    }

    // Each move is loaded and deleted one at a time, unlike deleteMoveStepsByMove, which deletes
    // through deleteByDomainQuery.
    List moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (Object o : moves) {
      HibernateApi.getInstance().delete(o, true);
    }
  }



  /**
   * {@inheritDoc}
   */

  public void deleteMoves(@NotNull Serializable inBlockGkey, @NotNull PredicateIntf inPredicate) {
    // Delete the ASC moves.
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");

    // Despite the @NotNull annotations, a null block or a null predicate just leaves out that
    // filter. If both are null, every move is deleted.
    if(inBlockGkey != null){
      dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
    }

    if(inPredicate != null){
      // The caller's predicate goes into the same query as the block filter.
      dq.addDqPredicate(inPredicate);
    }

    List moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for (Object o : moves) {
      HibernateApi.getInstance().delete(o, true);
    }
  }


  /**
   * {@inheritDoc}
   */

  public void deleteMove(@NotNull AscMove inMove) {
    // The move is unassigned first so that the later moves on its crane are renumbered before it
    // is removed; deleting it directly would leave a gap in the crane's sequence.
    unassignMove(inMove);
    HibernateApi.getInstance().delete(inMove, true);
  }

  /**
   * {@inheritDoc}
   */

  public void unassignMove(@NotNull AscMove inAscMove) {
    // Do nothing if the ASC move is already unassigned.
    if(!inAscMove.isAssigned()) {
      // Returning here keeps the renumbering query below from running with the crane and sequence
      // values of an unassigned move.
      return;
    }

    // Retrieve the crane GKEY and sequence for reuse later.
    Long cheGkey = inAscMove.getAscmoveCraneGkey();
    // These values are read before setAssignedCrane(null, null) clears them on the move.
    Serializable blockGkey = inAscMove.getAscmoveBlockGkey();
    Long sequenceIndex = inAscMove.getAscmoveSequenceIndex();

    // Unassign the current move.
    inAscMove.setAssignedCrane(null, null);

    // Retrieve and update the sequence indexes of moves that come after the current move.
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_CRANE_GKEY, cheGkey));
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, blockGkey));
    // Only moves strictly after the removed one, on the same crane and block, are shifted.
    dq.addDqPredicate(PredicateFactory.gt(ControlField.ASCMOVE_SEQUENCE_INDEX, sequenceIndex));
    dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_SEQUENCE_INDEX));
    List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    // Renumbering starts at the removed move's index, so each later move moves down by one. For
    // example, with indexes 0, 1, 2 and 3, unassigning index 1 renumbers 2 to 1 and 3 to 2.
    long mySequence = sequenceIndex;
    for(AscMove move : moves) {
      move.setAssignedCrane(cheGkey, mySequence);
      mySequence++;
    }

    // Flushing writes the reassignments to the database within the session before the method
    // returns.
    HibernateApi.getInstance().flush();
  }

  /**
   * {@inheritDoc}
   */

  public void unassignChe(@NotNull Serializable inCheGkey) {
    // Every move on this crane in any block is cleared, so no renumbering is needed.
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_CRANE_GKEY, inCheGkey));
    List<AscMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    for(AscMove m : moves) {
      m.setAssignedCrane(null, null);
    }
    HibernateApi.getInstance().flush();
  }

  /**
   * Steps are removed by a bulk delete query, without being loaded as entities.
   */
  public void deleteMoveStepsByMove(@NotNull Serializable inMoveGkey) {
    DomainQuery dqSteps = QueryUtils.createDomainQuery("AscMoveStep");
    dqSteps.addDqPredicate(PredicateFactory.eq(ControlField.ASCSTEP_MOVE, inMoveGkey));
    HibernateApi.getInstance().deleteByDomainQuery(dqSteps);
  }

  /**
   * The field changes are applied before the save, so the move is stored with them.
   */
  public AscMove createMove(@NotNull FieldChanges inChanges) {
    AscMove myMove = new AscMove();
    myMove.applyFieldChanges(inChanges);
    HibernateApi.getInstance().save(myMove);
    return myMove;
  }

  /**
   * Built in the same way as createMove, but for a single step.
   */
  public AscMoveStep createMoveStep(@NotNull FieldChanges inChanges) {
    AscMoveStep moveStep = new AscMoveStep();
    moveStep.applyFieldChanges(inChanges);
    HibernateApi.getInstance().save(moveStep);
    return moveStep;
  }


  /**
   * {@inheritDoc}
   */

  public List<AscMove> findMoves(@NotNull Serializable inBlockGkey) {
    // Returns the block's moves in ascending start-time order, as set by createAscMoveDomainQuery.
    DomainQuery dq = createAscMoveDomainQuery(inBlockGkey);
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }


  /**
   * {@inheritDoc}
   */

  public Collection<AscMove> findMovesByAsc (@NotNull Long inCheGkey) {
    // Moves are ordered by start time, not by their sequence index on the crane.
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_CRANE_GKEY, inCheGkey));
    dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_START_TIME));
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * {@inheritDoc}
   */

  @NotNull()
  public List<Serializable> findMoveGkeys(@NotNull Serializable inBlockGkey) {
    DomainQuery dq = createAscMoveDomainQuery(inBlockGkey);
    Serializable[] gkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
    // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or remove
    // gkeys.
    return Arrays.asList(gkeys);
  }

  /**
   * {@inheritDoc}
   */

  @NotNull()
  public Collection<AscMoveStep> findMoveSteps(@NotNull Serializable inAscMoveGkey) {
    DomainQuery dq = QueryUtils.createDomainQuery("AscMoveStep");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCSTEP_MOVE, inAscMoveGkey));
    dq.addDqOrdering(Ordering.asc(ControlField.ASCSTEP_START_TIME));
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  @Override
  @Nullable
  public AscMove findMoveByWorkAssignment(@NotNull Serializable inWaGkey) {
    DomainQuery moveDq = QueryUtils.createDomainQuery("AscMove");
    moveDq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, inWaGkey));
    List<AscMove> moveList = HibernateApi.getInstance().findEntitiesByDomainQuery(moveDq);
    if (!moveList.isEmpty()) {
      // Duplicates are only logged. The first row is returned, and the query sets no ordering.
      if (moveList.size() > 1) {
        LOGGER.warn("Queried AscMove entity by waGkey, found more than one matching AscMove entity, " +
            "expected only one [waGkey=" + inWaGkey + "]");
      }
      return moveList.get(0);
    } else {
      // No move references this assignment, so the caller gets null.
      LOGGER.info("Queried AscMove entity by waGkey, found zero matching AscMove entities [waGkey=" + inWaGkey + "]");
      return null;
    }
  }

  @Override
  @Nullable
  public AscMove findMoveByWorkInstruction(@NotNull Serializable inWiGkey) {
    DomainQuery moveDq = QueryUtils.createDomainQuery("AscMove");
    moveDq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, inWiGkey));
    List<AscMove> moveList = HibernateApi.getInstance().findEntitiesByDomainQuery(moveDq);
    if (!moveList.isEmpty()) {
      if (moveList.size() > 1) {
        // When several moves share the WI, the WI's own state decides which group of purposes to
        // choose from. A WI that is not found falls to the outbound branch.
        WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
        // A WI being carried or sitting in a transfer zone is treated as inbound for the ASC.
        if (agvWi != null && (agvWi.isBeingCarried() || agvWi.getWiPosition().isTransferZone())) {
          // If no move in the list has a purpose in the chosen set, the result is null even though
          // matching moves exist.
          return identifyAscMoveWithMatchingPurpose(moveList, INBOUND_ASC_MOVE_PURPOSE_VALUES);
        } else {
          // Otherwise the WI is treated as outbound for the ASC.
          return identifyAscMoveWithMatchingPurpose(moveList, OUTBOUND_ASC_MOVE_PURPOSE_VALUES);
        }
      }
      // A single match is returned without any purpose check.
      return moveList.get(0);
    } else {
      LOGGER.info("Queried AscMove entity by wiGkey, found zero matching AscMove entities [wiGkey=" + inWiGkey + "]");
      return null;
    }
  }


  /**
   * Identifies the AscMove that matches one of the given WaMovePurposeEnum values in "inWaMovePurposeValues", or null
   * if none matches.
   */
  private AscMove identifyAscMoveWithMatchingPurpose(List<AscMove> inAscMoves,
                                                     Set<WaMovePurposeEnum> inWaMovePurposeValues) {
    // The first move in list order whose purpose is in the set wins.
    for (AscMove move : inAscMoves) {
      if (inWaMovePurposeValues.contains(move.getAscmovePurpose())) {
        return move;
      }
    }
    return null;
  }

  /**
   * findMoves and findMoveGkeys both use this query, so they return a block's moves in the same
   * start-time order.
   */
  protected DomainQuery createAscMoveDomainQuery(@NotNull Serializable inBlockGkey) {
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
    dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_START_TIME));
    return dq;
  }

  /**
   * {@inheritDoc}
   */

  public IControlAction createControlAction(@NotNull Serializable inAscMoveGkey) {
    // Returns null when no move has this gkey.
    AscMove ascMoveEntity = (AscMove) HibernateApi.getInstance().get(AscMove.class, inAscMoveGkey);

    if(ascMoveEntity == null) {
      return null;
    }

    AscControlAction action = new AscControlAction(ascMoveEntity.getAscmoveGkey(), ascMoveEntity.toString());

    LocPosition originLocation = ascMoveEntity.createAscmoveOriginLocPosition();
    LocPosition destinationLocation = ascMoveEntity.createAscmoveDestinationLocPosition();

    // A move that lacks either an origin or a destination position gives null rather than a partly
    // filled action.
    if(originLocation == null || destinationLocation == null) {
      return null;
    }

    action.setStartWaypoint(new AscLocPositionWaypoint(originLocation));
    action.setEndWaypoint(new AscLocPositionWaypoint(destinationLocation));
    action.setCheInstructionTypeEnum(ascMoveEntity.getAscmoveCheInstructionTypeEnum());
    action.setTransferTypeEnum(ascMoveEntity.getAscmoveTransferType());
    action.setProjectionMap(getProjectionsMap(ascMoveEntity));

    // Only assigned moves get a worker. For an unassigned move the worker is left unset.
    if(ascMoveEntity.isAssigned()) {
      Serializable cheGkey = ascMoveEntity.getAscmoveCraneGkey();

      // Only the Che's short name is requested as a field, filtered by the move's crane gkey.
      DomainQuery dq = QueryUtils.createDomainQuery("Che")
        .addDqField(ArgoField.CHE_SHORT_NAME)
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_GKEY, cheGkey));

      QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);

      // If no Che matches, the action is returned without a worker.
      if(qr.getTotalResultCount() > 0) {
        String shortName = (String) qr.getValue(0, ArgoField.CHE_SHORT_NAME);
        Long gkey = (Long) qr.getValue(0, ArgoField.CHE_GKEY);

        // A matching Che row with a missing gkey or short name throws instead of building a worker
        // with null values.
        if(gkey == null || shortName == null) {
          throw new NullPointerException();
        }

        BasicAscWorker worker = new BasicAscWorker(gkey, shortName);
        action.setWorker(worker);
      }
    }

    return action;
  }

  private Map<CheJobStepStateEnum, IJobStepProjection> getProjectionsMap(@NotNull AscMove inAscMove) {
    Map<CheJobStepStateEnum, IJobStepProjection> projectionMap = new HashMap<CheJobStepStateEnum, IJobStepProjection>();
    BasicAscMoveStep myStep;
    List<IJobStepProjection> projections = new ArrayList<IJobStepProjection>();
    // The work assignment's projections are used when present and non-empty. If the assignment or
    // its projection list is null or empty, the method falls back to the move's own steps.
    if(inAscMove.getAscmoveWorkAssignment()!=null &&
       inAscMove.getAscmoveWorkAssignment().getWorkassignmentJobStepProjections()!=null && !inAscMove.getAscmoveWorkAssignment().getWorkassignmentJobStepProjections().isEmpty()){
      projections.addAll(inAscMove.getAscmoveWorkAssignment().getWorkassignmentJobStepProjections());
    }else{
      projections.addAll(inAscMove.getAscmoveMoveSteps());
    }
    for(IJobStepProjection projection : projections) {
      myStep = new BasicAscMoveStep(projection.getPrimaryKey(), projection.toString());
      myStep.setStartTime(projection.getStartTime());
      myStep.setEndTime(projection.getEndTime());
      myStep.setJobStepStateEnum(projection.getJobStep());
      // Steps are keyed by job step state, so a later projection with the same state replaces an
      // earlier one. The map holds at most one step per state.
      projectionMap.put(myStep.getJobStep(), myStep);
    }
    return projectionMap;
  }

  /**
   * {@inheritDoc}
   */

  @Nullable
  public IControlAction createControlAction(@NotNull IJobStepModelInstruction inAscJobStepModelInstruction) {
    // A WI is resolved through findMoveByWorkInstruction, which picks by purpose when several
    // moves share the WI.
    if (inAscJobStepModelInstruction instanceof WorkInstruction) {
      WorkInstruction wi = (WorkInstruction) inAscJobStepModelInstruction;
      AscMove ascMove = findMoveByWorkInstruction(wi.getWiGkey());
      if (ascMove != null) {
        return createControlAction(ascMove.getPrimaryKey());
      }
    } else if (inAscJobStepModelInstruction instanceof AscMove) {
      AscMove move = (AscMove) inAscJobStepModelInstruction;
      return createControlAction(move.getPrimaryKey());
    }

    // Any other instruction type, or a WI with no move, gives null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  public IControlAction createControlAction(@NotNull WorkAssignment inWorkAssignment) {
    AscMove ascMove = findMoveByWorkAssignment(inWorkAssignment.getWorkassignmentGkey());
    // The overload returns null when the assignment has no move or when the move cannot be turned
    // into an action.
    return ascMove != null ? createControlAction(ascMove.getPrimaryKey()) : null;
  }

  @Nullable
  public AscMove findAscMove(@NotNull Serializable inUfvGkey, @NotNull WaMovePurposeEnum inMovePurpose) {
    DomainQuery dq = QueryUtils.createDomainQuery("AscMove").
            addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_UFV_GKEY, inUfvGkey)).
            addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, inMovePurpose));

    // If several moves match the unit and purpose, the first is returned without a warning. If
    // none match, the result is null.
    List<AscMove> results = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    return !results.isEmpty() ? results.get(0) : null;
  }

  /**
   * These two sets are filled once, in the static block below.
   */
  private static final Set<WaMovePurposeEnum> OUTBOUND_ASC_MOVE_PURPOSE_VALUES = new HashSet<WaMovePurposeEnum>();
  private static final Set<WaMovePurposeEnum> INBOUND_ASC_MOVE_PURPOSE_VALUES = new HashSet<WaMovePurposeEnum>();

  static {
    // Each purpose lands in at most one set, and the inbound check runs first. A purpose that is
    // neither inbound nor outbound is in neither set, so findMoveByWorkInstruction never selects
    // such a move when several moves share a WI.
    for (Object o : WaMovePurposeEnum.getEnumList()) {
      WaMovePurposeEnum p = (WaMovePurposeEnum) o;
      if (AscMove.isInbound(p)) {
        INBOUND_ASC_MOVE_PURPOSE_VALUES.add(p);
      } else if (AscMove.isOutbound(p)) {
        OUTBOUND_ASC_MOVE_PURPOSE_VALUES.add(p);
      }
    }
  }
  private static final Logger LOGGER = Logger.getLogger(AscMoveManagerPea.class);
}
