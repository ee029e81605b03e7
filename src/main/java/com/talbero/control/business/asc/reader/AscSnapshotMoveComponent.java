/*
 * Turns the accepted candidate moves into the scheduling snapshot model. It first drops workers
 * that are not available. Each accepted move's snapshot is then given its worker, block, unit,
 * transfer type and transport and remote-operator data, and registered. Units, workers and moves
 * are then linked to each other, and accepted twin-lift pairs are collapsed into a single carrying
 * move. beforeProcess caches the context's model collections in fields and must run before doRun.
 * doRun's steps depend on their order: linking reads the moves registered in the loop, and
 * twin-lift processing reads the workers and units set by the earlier steps.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveMutator;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscUnitAndMoveLinker;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscSnapshotMoveComponent extends AbstractAscModelReaderComponent {
    
    /**
     * Assigned in beforeProcess from the context; every other method reads these fields, so none
     * of them may run before it.
     */
    protected ICandidateMoveCollection _candidateMoves;
    protected IndexSet<IAscMove> _registeredMoves;
    protected IndexSet<IAscWorker> _registeredWorkers;
    protected IndexSet<ITransferType> _transferTypes;
    protected IndexSet<IAscUnit> _registeredUnits;
    protected Serializable _blockGkey;

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);

        _candidateMoves = inContext.getCandidateMoves();
        _registeredMoves = inContext.getModel().getMoves();
        _registeredWorkers = inContext.getModel().getWorkers();
        _registeredUnits = inContext.getModel().getUnits();
        _transferTypes = inContext.getModel().getTransferTypes();
        _blockGkey = inContext.getBlockGkey();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        // Runs before the loop, so worker lookups by gkey miss removed workers: an ongoing move
        // then fails its assertion, and an imminent-dispatch assignment only records a warning.
        removeUnavailableWorkers();

        //Create snapshot moves.
        for (ICandidateMove c : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {

            //Update the worker to the given crane
            updateAssignedWorker(c);

            //Perform validation and enrichment
            finalizeSnapshotMove(c);

            //Record the move
            _registeredMoves.add(c.getSnapshotMove());
        }

        //Now that units & moves are registered, we'll hook them to each other.
        linkUnitsAndMoves();
        linkWorkersAndMoves();
        
        // Runs after linking, so a deleted twin companion can still be unassigned from the worker
        // and unit that linking attached it to.
        processTwinLiftCandidateMoves(inContext);
    }

    /**
     * Removes each worker that reports itself unavailable, through the iterator while traversing
     * the registered worker set.
     */
    protected void removeUnavailableWorkers() {
        for (Iterator<IAscWorker> it = _registeredWorkers.iterator(); it.hasNext(); ) {

            IAscWorker worker = it.next();

            // The status is only read for the debug message below; availability is decided by
            // isAscWorkerAvailable alone.
            CheStatusEnum status = worker.getCheStatusEnum();
            if (!worker.isAscWorkerAvailable()) {
                LOGGER.debug("removing worker= " + worker.getNameKey() + ", status=" + status + " suspendAutoDispatch= " + worker.getOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH"));
                it.remove();
            }
        }
    }

    /**
     * Ongoing moves always take the worker named by ONGOING_MOVE_CHE_GKEY at sequence 1.
     * Otherwise, only during imminent dispatch, a move entity that is already assigned keeps its
     * crane and sequence index if that crane is still registered. Moves in neither case keep
     * whatever worker their snapshot already has.
     */
    protected void updateAssignedWorker(ICandidateMove inCandidateMove) {

        IAscMoveMutator snapshotMove = inCandidateMove.getSnapshotMove().getMutator();

        if (inCandidateMove.isOngoingMove()) {

            Serializable cheGkey = (Serializable) inCandidateMove.getOptionalProperty("ONGOING_MOVE_CHE_GKEY");
            IAscWorker myWorker = _registeredWorkers.getByKey(cheGkey);

            assertNotNull("cannot locate worker: " + cheGkey + " for ongoing move: " + inCandidateMove, myWorker);

            // Sequence 1 puts the ongoing move ahead of the worker's other moves;
            // linkWorkersAndMoves renumbers every assigned move afterwards anyway.
            snapshotMove.setAssignedWorker(myWorker, 1);
        } else if (getContext().isImminentDispatch() && inCandidateMove.hasAscMoveEntity()) {

            //Don't care about changing worker assignments unless doing Imminent Dispatch
            AscMove moveEntity = inCandidateMove.getAscMoveEntity();
            if (moveEntity.isAssigned()) {

                IAscWorker myWorker = _registeredWorkers.getByKey(moveEntity.getAscmoveCraneGkey());

                if (myWorker != null) {
                    //Copy over the assigned worker from the candidate move
                    snapshotMove.setAssignedWorker(myWorker, moveEntity.getAscmoveSequenceIndex().intValue());
                    inCandidateMove.addAuditMessage("assigned to " + myWorker);
                } else {
                    // A missing crane is not an error here: the move simply stays without that
                    // assignment and the warning is kept in its audit trail.
                    inCandidateMove.addAuditMessage(Level.WARN, "worker previously assigned to this move is no longer available, gkey=" + moveEntity.getAscmoveCraneGkey());
                }
            }
        }
    }

    /**
     * The assertions require both waypoints and a purpose before any enrichment happens. After
     * that, every optional value is copied only when present, so an absent value leaves the
     * snapshot's own value untouched.
     */
    protected void finalizeSnapshotMove(ICandidateMove inCandidateMove) {

        IAscMoveMutator snapshotMove = inCandidateMove.getSnapshotMove().getMutator();

        assertNotNull("null start waypoint: " + snapshotMove, snapshotMove.getStartWaypoint());
        assertNotNull("null end waypoint: " + snapshotMove, snapshotMove.getEndWaypoint());

        assertNotNull("null move purpose: " + snapshotMove, snapshotMove.getMovePurpose());

        //Set block
        snapshotMove.setBlockGkey(_blockGkey);

        updateUnit(snapshotMove, inCandidateMove);

        ControlHorizTransferTypeEnum transferTypeEnum = inCandidateMove.getTransferType();
        // A null enum, or one with no matching registered type, leaves the snapshot's transfer
        // type unchanged.
        ITransferType transferType = findTransferTypeMaybeNull(transferTypeEnum);
        if (transferType != null) {
            snapshotMove.setTransferType(transferType);
        }

        //If the move is part of a transport, set the key
        String transportId = (String) inCandidateMove.getOptionalProperty("TRANSPORT_ID");
        if (transportId != null) {
            snapshotMove.setTransportId(transportId);
        }

        // The transport sequence must be an Integer when present; processTwinLiftCandidateMoves
        // later compares it to order twin-lift pairs.
        if (inCandidateMove.getOptionalProperty("TRANSPORT_SEQUENCE") != null) {
            snapshotMove.setTransportSequence((Integer)(inCandidateMove.getOptionalProperty("TRANSPORT_SEQUENCE")));
        }

        //If the move wants to be handled by a remote operator, copy that flag and related times
        if (inCandidateMove.containsOptionalProperty("REMOTE_OPERATOR_LIFT", Boolean.class)) {
            snapshotMove.setOptionalProperty("REMOTE_OPERATOR_LIFT",
                    inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_LIFT"));
            snapshotMove.setOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS",
                    inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS"));
        }
        if (inCandidateMove.containsOptionalProperty("REMOTE_OPERATOR_SET", Boolean.class)) {
            snapshotMove.setOptionalProperty("REMOTE_OPERATOR_SET",
                    inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_SET"));
            snapshotMove.setOptionalProperty("REMOTE_OPERATOR_SET_SECONDS",
                    inCandidateMove.getOptionalProperty("REMOTE_OPERATOR_SET_SECONDS"));
        }

        //Save the estimated move time
        snapshotMove.setOptionalProperty("ESTIMATED_MOVE_TIME", inCandidateMove.getWiEstimatedMoveTime());

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("finalized move: " + snapshotMove);
        }
    }

    /**
     * Scans the model's transfer types linearly and returns the first whose enum equals the
     * argument. It reads them through getContext rather than the cached _transferTypes field.
     */
    protected ITransferType findTransferTypeMaybeNull(ControlHorizTransferTypeEnum inTransferTypeEnum) {
        if (inTransferTypeEnum == null) {
            return null;
        }

        IndexSet<ITransferType> types = getContext().getModel().getTransferTypes();
        for (ITransferType t : types) {
            if (t.getEnum().equals(inTransferTypeEnum)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Every candidate move must carry a unit facility visit; its snapshot move then points at the
     * registered unit for that visit.
     */
    protected void updateUnit(IAscMove inMove, ICandidateMove inCandidateMove) {
        //Get the unit facility visit from the candidate move
        UnitFacilityVisit ufv = inCandidateMove.getUfv();
        assertNotNull("candidate move must reference an existing ufv", ufv);

        //Lookup unit, or create
        IAscUnit unit = findOrCreateUnit(ufv);

        //Reference unit from snapshot move
        inMove.getMutator().setUnit(unit);
    }

    /**
     * Units are keyed by UFV gkey, so two candidate moves on the same visit share one unit.
     * Registering the new unit makes the next lookup find it. The reefer flag is set only when the
     * unit is created.
     */
    protected IAscUnit findOrCreateUnit(UnitFacilityVisit inUfv) {

        //Attempt to locate unit based on UFV gkey
        IAscUnit myUnit = _registeredUnits.getByKey(inUfv.getUfvGkey());

        if (myUnit != null) {
            return myUnit;
        }

        // Not found, create it
        myUnit = new BasicAscUnit(inUfv.getUfvGkey(), inUfv.getUfvUnit().getUnitId());
        myUnit.getMutator().setIsReefer(AscSchedulerUtils.isReefer(inUfv));
        
        //And record it
        _registeredUnits.add(myUnit);

        return myUnit;
    }

    /**
     * Link units and the moves associated with the units 
     */
    protected void linkUnitsAndMoves() {

        new AscUnitAndMoveLinker().linkUnitsAndMoves(_registeredMoves);
    }

    /**
     * Wire up the assigned moves of each worker and set their assigned sequence numbers.
     */
    protected void linkWorkersAndMoves() {

        //First link the ongoing moves
        Iterator<ICandidateMove> iter = _candidateMoves.filter(ICandidateMove.ONGOING).iterator();
        while (iter.hasNext()) {

            ICandidateMove ongoingMove = iter.next();

            //Get che gkey
            Serializable cheGkey = (Serializable) ongoingMove.getOptionalProperty("ONGOING_MOVE_CHE_GKEY");
            assertNotNull("cannot find che gkey for ongoing move: " + ongoingMove, cheGkey);

            //Lookup worker
            IAscWorker worker = _registeredWorkers.getByKey(cheGkey);
            assertNotNull("cannot find worker for ongoing move, cheGkey=" + cheGkey, worker);

            //Associate the current move
            IAscMove snapshotMove = ongoingMove.getSnapshotMove();
            worker.getMutator().setCurrentMove(snapshotMove);

            worker.getMutator().addNextAssignedMove(snapshotMove);
        }

        //Orders moves by assigned sequence, then by index
        Comparator<IAscMove> sequenceComparator = new Comparator<IAscMove>() {
                @Override
                public int compare(IAscMove inMove1, IAscMove inMove2) {
                    int myCompare = Integer.compare(inMove1.getAssignedSequence(), inMove2.getAssignedSequence());
                    if (myCompare == 0) {
                        return Integer.compare(inMove1.getIndex(), inMove2.getIndex());
                    }
                    return myCompare;
                }
            };
        
        //Then add all the moves assigned to each CHE into the assigned moves collection (in order,
        //but leave out the current move)
        for (IAscWorker w : _registeredWorkers) {

            //The set will maintain appropriate order
            Set<IAscMove> assignedMovesSorted = new TreeSet<>(sequenceComparator);

            //Find moves of interest
            for (IAscMove m : _registeredMoves) {                                
                // Identity comparison on the worker. The current move is skipped because the first
                // pass already added it.
                if (m.getAssignedWorker() == w && m != w.getCurrentMove()) {
                    assignedMovesSorted.add(m);
                }
            }

            //Now feed moves into crane's structure
            for (IAscMove m : assignedMovesSorted) {
                w.getMutator().addNextAssignedMove(m);
            }
        }

        //Finally, move through the assigned move collection one more time, and set the worker sequence number
        for (IAscWorker w : _registeredWorkers) {
            // Numbers follow the order that getAssignedMoves returns, overwriting the sequences
            // used for sorting above.
            int sequenceIndex = 1;
            for (IAscMove m : w.getAssignedMoves()) {
                m.getMutator().setAssignedWorker(w, sequenceIndex++);
            }
        }
    }
    
    /**
     * If either move of a twin pair is not accepted, the link is cleared on both sides and neither
     * is deleted, so both run as single lifts. If both are accepted, one keeps the other as its
     * twin and the other is queued for deletion. The contains check skips the pair when it is met
     * again from the companion's side.
     */
    protected void processTwinLiftCandidateMoves(@NotNull IAscModelReaderContext inContext) {
        Collection<ICandidateMove>  movesToDelete = new ArrayList<>();
        for (ICandidateMove candidateMove : _candidateMoves) {
            ICandidateMove twinLiftCompanionMove = candidateMove.getTwinLiftCompanion();
            if (twinLiftCompanionMove != null) {
                if (!candidateMove.isAccepted() || !twinLiftCompanionMove.isAccepted()) {
                    LOGGER.debug("Moves will be executed as single lift " + candidateMove + " and " + twinLiftCompanionMove);
                    candidateMove.setTwinLiftCompanion(null);
                    twinLiftCompanionMove.setTwinLiftCompanion(null);
                    movesToDelete.remove(candidateMove);
                    movesToDelete.remove(twinLiftCompanionMove);
                } else if (!movesToDelete.contains(twinLiftCompanionMove) && !movesToDelete.contains(candidateMove)) {
                    IAscMove cSnapshotMove = candidateMove.getSnapshotMove();
                    IAscMove twinSnapshotMove = twinLiftCompanionMove.getSnapshotMove();
                    
                    // The kept move is the candidate if it is ongoing, or if the companion is not
                    // ongoing and the candidate has the lower transport sequence. Example:
                    // sequences 2 and 5, neither ongoing, keeps the candidate. Equal sequences
                    // keep the companion.
                    if (candidateMove.isOngoingMove() || (!twinLiftCompanionMove.isOngoingMove() && cSnapshotMove.getTransportSequence() < twinSnapshotMove.getTransportSequence())) {
                        addAscMoveTwinCompanion(cSnapshotMove, twinSnapshotMove);
                        movesToDelete.add(twinLiftCompanionMove);
                    } else {
                        addAscMoveTwinCompanion(twinSnapshotMove, cSnapshotMove);
                        movesToDelete.add(candidateMove);
                    }
                }
            }
        }
        
        //Remove all candidate moves awaiting deletion:
        for (ICandidateMove c : movesToDelete) {
            IAscMove m = c.getSnapshotMove();
            IAscWorker worker = m.getAssignedWorker();
            if (worker != null) {
                worker.getMutator().unassignMove(m, m.getStartTime());
            }
            inContext.getModel().getMoves().remove(m);
            m.getUnit().getMutator().deleteMove(m);
            c.setStateDeleted("Removing one of the candidate move as part ASC twin lift move");
        }
    }
    
    /**
     * Only the first move records the pair: it holds the second move as AYC_TWIN_LIFT_COMPANION
     * and the second move's unit as its twin unit. The second move is not changed.
     */
    protected void addAscMoveTwinCompanion(@NotNull IAscMove inMove1, @NotNull IAscMove inMove2) {
        inMove1.setOptionalProperty("AYC_TWIN_LIFT_COMPANION", inMove2);
        inMove1.getMutator().setTwinUnit(inMove2.getUnit());
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AscSnapshotMoveComponent.class);
}
