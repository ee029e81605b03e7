/*
 * Turns the accepted candidate moves in the reader context into model moves, each tied to a unit,
 * a transfer type and, where it has one, an assigned worker. beforeProcess takes the context's
 * candidate moves, the model's sets and the block key, so it must run before doRun. doRun first
 * drops workers whose CHE status is not an online status, then clears crane assignments on
 * non-ongoing moves whose crane is no longer registered. This order matters because createMove
 * asserts that any assigned crane has a registered worker. Last, units are linked to moves, and
 * each worker gets an ordered move list with its ongoing move at the head.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.ControlUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscUnitAndMoveLinker;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AscCreateMovesComponent extends AbstractAscModelReaderComponent {


  /**
   * These fields hold what the context and its model return in beforeProcess. The adds and
   * removals below go into these sets.
   */
  protected ICandidateMoveCollection _candidateMoves;
  protected IndexSet<IAscMove> _registeredMoves;
  protected IndexSet<IAscWorker> _registeredWorkers;
  protected IndexSet<ITransferType> _transferTypes;
  protected IndexSet<IAscUnit> _registeredUnits;

  protected Serializable _blockGkey;

  @Override
  protected void beforeProcess( IAscModelReaderContext inContext ) {
    super.beforeProcess(inContext);
    _candidateMoves = inContext.getCandidateMoves();
    _registeredMoves = inContext.getModel().getMoves();
    _registeredWorkers = inContext.getModel().getWorkers();
    _registeredUnits = inContext.getModel().getUnits();
    _transferTypes = inContext.getModel().getTransferTypes();
    _blockGkey = inContext.getBlockGkey();
  }

  @Override
  protected void doRun( IAscModelReaderContext inContext ) throws BizViolation {

    // remove these workers before we check for 'ongoing'
    removeUnavailableWorkers();

    // move to un-assigned any moves that are missing workers
    unassignMovesMissingWorkers();

    // create IAscMoves
    for (ICandidateMove c : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
      // Ongoing moves are accepted too, so they become moves here. linkWorkersAndMoves later looks
      // them up by gkey in _registeredMoves.
      IAscMove move = createMove(c);
      _registeredMoves.add(move);
    }

    // This runs only after the loop, because the linker walks the whole registered move set.
    linkUnitsAndMoves();

    // order/organize/sequence moves by worker
    linkWorkersAndMoves();
  }


  /**
   * Removal goes through the iterator so that workers can be dropped from the set while it is
   * being walked.
   */
  protected void removeUnavailableWorkers() {
    Iterator<IAscWorker> it = _registeredWorkers.iterator();
    while (it.hasNext()) {
      IAscWorker worker = it.next();
      CheStatusEnum status = worker.getCheStatusEnum();
      // if status not in on-line statuses, remove it
      if (!ControlUtils.getOnlineCheStatusEnums().contains(status)) {
        LOGGER.debug("removing worker because status=" + status);
        it.remove();
      }
    }
  }


  /**
   * Ongoing moves are left out, so they keep their crane. Only the entity's assignment is cleared
   * here, and createMove then treats the move as unassigned, leaving the optimizer free to choose
   * a crane.
   */
  protected void unassignMovesMissingWorkers() {

    // for all moves except ONGOING
    for (ICandidateMove c : _candidateMoves.filter(
        Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {

      AscMove moveEntity = c.getAscMoveEntity();

      if (moveEntity.isAssigned()) {
        Serializable cheGkey = moveEntity.getAscmoveCraneGkey();
        // Workers are keyed by the CHE gkey, the same key the entity stores as its crane.
        if (!_registeredWorkers.containsKey(cheGkey)) {
          // if the worker doesn't exist, unassign the move
          // this will allow ASCID to select a new crane for this move
          LOGGER.debug("can't find che: " + cheGkey + ", unassign move: " + c);
          moveEntity.setAssignedCrane(null, null);
        }
      }

    }
  }


  /**
   * Builds a BasicAscMove keyed by the entity's gkey and copies the entity's scheduling fields
   * onto it. It then resolves the transfer type and the unit and copies the optional properties.
   * If the entity has a crane, the assignment is kept with the entity's sequence index, which
   * linkWorkersAndMoves renumbers later.
   */
  protected IAscMove createMove( ICandidateMove inCandidateMove ) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("creating move for: " + inCandidateMove);
    }

    AscMove moveEntity = inCandidateMove.getAscMoveEntity();

    // getting key from the entity (that presumably came from the database)
    Serializable ascMoveGkey = moveEntity.getAscmoveGkey();
    assertNotNull("asc move does not have move gkey", ascMoveGkey);

    String moveName = inCandidateMove.getDisplayName();

    BasicAscMove myMove = new BasicAscMove(ascMoveGkey, moveName);
    myMove.setStartWaypoint(inCandidateMove.getStartWaypoint());
    myMove.setEndWaypoint(inCandidateMove.getEndWaypoint());
    myMove.setBlockGkey(_blockGkey);

    myMove.setTimeHorizon(moveEntity.getAscmoveTimeHorizon());
    myMove.setMovePurpose(moveEntity.getAscmovePurpose());
    myMove.setHolisticTargetTime(moveEntity.getAscmoveHolisticTargetTime());
    // A null initiated flag becomes false.
    myMove.setAscInitiatedMove(Boolean.TRUE.equals(moveEntity.getAscmoveIsInitiated()));
    myMove.setWiGkey(moveEntity.getAscmoveWorkInstructionGkey());

    ControlHorizTransferTypeEnum transferTypeEnum = moveEntity.getAscmoveTransferType();
    // findTransferType returns null when no registered type matches the enum, so the move can end
    // up with a null transfer type.
    myMove.setTransferType(findTransferType(transferTypeEnum));

    myMove.setTransportInterchangeTime(moveEntity.getAscmoveInterchangeTime());
    
    updateUnit(myMove, inCandidateMove);

    // glue any missing unitVisit stuff onto the move
    Boolean createWi = moveEntity.getAscmoveCreateWiToDestination();
    // The create-WI flag is stored even when it is null, unlike the related WI gkey below, which
    // is set only when present.
    myMove.setOptionalProperty("CREATE_WORK_INSTRUCTION_TO_DESTINATION", createWi);

    Serializable relatedWiGkey = moveEntity.getAscmoveRelatedWiGkey();
    if(relatedWiGkey != null) {
      myMove.setOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY", relatedWiGkey);
    }
    
    String transportId = (String) inCandidateMove.getOptionalProperty("TRANSPORT_ID");
    if (transportId != null) {
      myMove.setTransportId(transportId);
    }
    
    if (inCandidateMove.getOptionalProperty("TRANSPORT_SEQUENCE") != null) {
      myMove.setTransportSequence((Integer) inCandidateMove.getOptionalProperty("TRANSPORT_SEQUENCE"));
    }

    // keep the existing crane assignment and its sequence
    if (moveEntity.isAssigned()) {
      IAscWorker myWorker = _registeredWorkers.getByKey(moveEntity.getAscmoveCraneGkey());
      assertNotNull("cannot locate worker: " + moveEntity.getAscmoveCraneGkey() + " for move: " + moveEntity, myWorker);
      // Assigned moves need a non-null sequence index, since intValue is called on it.
      myMove.setAssignedWorker(myWorker, moveEntity.getAscmoveSequenceIndex().intValue());
    }
    
    // If this move was touched by the remote operator, store its lift time in the model
    if (inCandidateMove.containsOptionalProperty("REMOTE_OPERATOR_LIFT", Boolean.class)) {
      myMove.setOptionalProperty(
          "REMOTE_OPERATOR_LIFT", 
          inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_LIFT"));
      myMove.setOptionalProperty(
          "REMOTE_OPERATOR_LIFT_SECONDS", 
          inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS"));
    }
    
    if (inCandidateMove.containsOptionalProperty("REMOTE_OPERATOR_SET", Boolean.class)) {
      myMove.setOptionalProperty(
          "REMOTE_OPERATOR_SET", 
          inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_SET"));
      myMove.setOptionalProperty(
          "REMOTE_OPERATOR_SET_SECONDS", 
          inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_SET_SECONDS"));
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("created move: " + myMove);
    }

    return myMove;
  }

  protected void updateUnit(IAscMove inMove, ICandidateMove inCandidateMove){
    UnitFacilityVisit ufv = inCandidateMove.getUfv();
    assertNotNull("candidate move must reference an existing ufv", ufv);
    IAscUnit unit = findOrCreateUnit(ufv);
    inMove.getMutator().setUnit(unit);
  }

  /**
   * Units are keyed by the UFV gkey, so moves of the same visit share one unit. For two moves on
   * UFV 42, the first call creates and registers the unit and the second finds it.
   */
  protected IAscUnit findOrCreateUnit(UnitFacilityVisit inUfv) {
    IAscUnit myUnit = _registeredUnits.getByKey(inUfv.getUfvGkey());
    if(myUnit != null){
      return myUnit;
    }

    myUnit = new BasicAscUnit(inUfv.getUfvGkey(), inUfv.getUfvUnit().getUnitId());
    _registeredUnits.add(myUnit);
    return myUnit;
  }

  protected ITransferType findTransferType( ControlHorizTransferTypeEnum inTransferTypeEnum ) {
    // The scan returns the first type whose enum equals the argument.
    for (ITransferType t : _transferTypes) {
      if (t.getEnum().equals(inTransferTypeEnum)) {
        return t;
      }
    }
    return null;
  }
  
  protected void linkUnitsAndMoves() {
    new AscUnitAndMoveLinker().linkUnitsAndMoves(_registeredMoves);
  }

  /**
   * Works in three passes. First, each ongoing move becomes its worker's current move and the
   * first move in its assigned list. Second, every other move whose assigned worker is this same
   * worker object is appended in sequence order. Third, each worker's list is renumbered from 1.
   */
  protected void linkWorkersAndMoves() {
    // glue ongoing moves to their workers
    for (ICandidateMove ongoingMove : _candidateMoves.filter(ICandidateMove.ONGOING)) {

      // we glue a CHE's ongoing moves together by ensuring that the move starts first
      Serializable cheGkey = (Serializable) ongoingMove.getOptionalProperty("ONGOING_MOVE_CHE_GKEY");
      assertNotNull("cannot find che gkey for ongoing move: " + ongoingMove, cheGkey);
      IAscWorker worker = _registeredWorkers.getByKey(cheGkey);
      assertNotNull("cannot find worker for ongoing move, cheGkey=" + cheGkey, worker);

      Serializable moveGkey = ongoingMove.getAscMoveEntity().getAscmoveGkey();
      IAscMove move = _registeredMoves.getByKey(moveGkey);
      assertNotNull("ongoing move must be included in the moves sent to the optimizer: " + ongoingMove, move);

      worker.getMutator().setCurrentMove(move);
      // Adding the ongoing move first puts it at the head, ahead of the sorted moves appended
      // below.
      worker.getMutator().addNextAssignedMove(move);

    }

    //Create a comparator to sort moves by their sequence index
    Comparator<IAscMove> sequenceComparator = new Comparator<IAscMove>() {
      @Override
      public int compare( IAscMove inMove1, IAscMove inMove2 ) {
        // Ties on sequence fall back to the move index. Sequences 3, 1, 1 with indexes 7, 2, 5
        // sort as (1,2), (1,5), (3,7). The TreeSet keeps only one of any two moves that compare
        // equal.
        int myCompare = Integer.compare(inMove1.getAssignedSequence(), inMove2.getAssignedSequence());
        if (myCompare == 0) {
          return Integer.compare(inMove1.getIndex(), inMove2.getIndex());
        }
        return myCompare;
      }
    };
    
    // make IAscWorkers aware of all their moves
    for (IAscWorker w : _registeredWorkers) {
      
      //Gather a list of the worker's moves and sort it by the assigned moves'
      //sequence index
      Set<IAscMove> assignedMovesSorted = new TreeSet<>(sequenceComparator);
      for (IAscMove m : _registeredMoves) {
        // The current move is skipped because the first pass already added it to the list.
        if ((m.getAssignedWorker() == w) && (m != w.getCurrentMove())) {
          assignedMovesSorted.add(m);
        }
      }
      
      //Add the sorted list to the worker
      for (IAscMove m : assignedMovesSorted) {
        w.getMutator().addNextAssignedMove(m);
      }
    }

    // make IAscMoves aware of their IASCworkers
    for (IAscWorker w : _registeredWorkers) {
      // Entity sequence indexes such as 4 and 9 become 2 and 3 when the worker has an ongoing move
      // at 1, and 1 and 2 when it does not.
      int sequenceIndex = 1;
      for (IAscMove m : w.getAssignedMoves()) {
        m.getMutator().setAssignedWorker(w, sequenceIndex++);
      }
    }
  }

  /**
   * The base component logs through this class's logger.
   */
  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(AscCreateMovesComponent.class);

}
