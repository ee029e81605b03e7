/*
 * Selects the candidate moves that a crane is executing right now, records each one as its crane's
 * current move in the RTG model, and publishes them to the shared context. doRun first loads the
 * model and coordinate transform from the context. It then asks findCraneHandlingMove for the
 * crane of an active work assignment and filters the result with isMoveAllowedToBeCurrent. The
 * unit of any move with an active assignment is added to _ufvsBeingHandled, which is also
 * published, even when no crane matches.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Sets;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RtgCurrentMoveComponent extends AbstractRtgDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(RtgCurrentMoveComponent.class);

    /**
     * Filled by findCraneHandlingMove for every move whose work assignment is active, whether or
     * not its crane is found in the model.
     */
    protected Set<UnitFacilityVisit> _ufvsBeingHandled = Sets.newHashSet();
    protected IRtgModel _model;
    protected AffineTransformation _affineTransformation;

    @Override
    protected void doRun() {
        _model = (IRtgModel) findResource(IRtgDataProviderContext.RTG_MODEL);
        _affineTransformation = (AffineTransformation) findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
        Set<IRtgCandidateMove> currentMoves = new HashSet<>();
        // The crane lookup runs before the eligibility check, so its side effects (audit message,
        // unit tracking) also apply to moves that are rejected afterwards.
        for (IRtgCandidateMove move : getCandidateMoves()) {
            Optional<IRtgCrane> activeCrane = findCraneHandlingMove(move);
            if (activeCrane.isPresent() && isMoveAllowedToBeCurrent(move)) {
                _model.setCurrentMove(activeCrane.get(), move.getMove());
                currentMoves.add(move);
            }
        }
        // Runs only after every eligibility check, so isMoveAllowedToBeCurrent compares the
        // coordinates before they are transformed.
        transformCoordinates(currentMoves);
        _context.setCurrentMoves(currentMoves);
        _context.putValue(IRtgDataProviderContext.UFVS_BEING_HANDLED_BY_ANY_CRANE, _ufvsBeingHandled);
    }

    protected void transformCoordinates(Set<IRtgCandidateMove> inCurrentMoves) {
        for (IRtgCandidateMove move : inCurrentMoves) {
            // Null coordinates cannot reach this point because isMoveAllowedToBeCurrent rejects
            // them first.
            move.setStartCoordinate(move.getStartCoordinate().transform(_affineTransformation));
            move.setEndCoordinate(move.getEndCoordinate().transform(_affineTransformation));
        }
    }


    protected Optional<IRtgCrane> findCraneHandlingMove(IRtgCandidateMove inMove) {
        WorkInstruction liftWi = inMove.getLiftWi();
        if (liftWi == null) {
            return Optional.empty();
        }
        // A move counts as executing only if an assignment is found and its status is in
        // ACTIVE_WA_STATUSES; otherwise the result is empty and no audit message is written.
        WorkAssignment wa = liftWi.findCheWaFromGkeyOrPkey();
        if (wa == null) {
            return Optional.empty();
        }
        if (!WorkAssignment.ACTIVE_WA_STATUSES.contains(wa.getWorkassignmentStatusEnum())) {
            return Optional.empty();
        }
        Che che = wa.getWorkassignmentChe();
        inMove.addAuditMessage(Level.DEBUG, "move is currently being executed by " + che);
        Optional<IRtgCrane> toReturn = findCraneForChe(che);
        if (!toReturn.isPresent()) {
            // The move is excluded, yet its unit is still recorded below as being handled.
            inMove.setStateExcluded(Level.DEBUG, "move is being executed, but crane is not present in model: " + che);
        }
        _ufvsBeingHandled.add(inMove.getUfv());
        return toReturn;
    }

    protected boolean isMoveAllowedToBeCurrent(IRtgCandidateMove inMove) {
        if (inMove.getStartCoordinate() == null || inMove.getEndCoordinate() == null) {
            /*
             A current move transfers the container from one position to another,
             thus both start and end position must not be empty.
             */
            inMove.addAuditMessage(Level.WARN, "not eligible to be current move because start or end coordinate is missing");
            return false;
        }
        // Moves that are not INCLUDED are still accepted when their start equals their end. For
        // example, an excluded move that starts and ends at the same coordinate returns true
        // because it shifts nothing in the model.
        if (inMove.getState() != IRtgCandidateMove.State.INCLUDED) {
            if (Objects.equals(inMove.getStartCoordinate(), inMove.getEndCoordinate())) {
                /*
                 If start and end coordinates are the same, then the current move does
                 no harm to the model.
                 */
                return true;
            }
            inMove.addAuditMessage(Level.WARN, "not eligible to be current move because state=" + inMove.getState());
            return false;
        }
        return true;
    }

    /**
     * Compares the che's short name with each crane's che name and returns the first match in the
     * model's crane order, or empty if none match.
     */
    protected Optional<IRtgCrane> findCraneForChe(Che inChe) {
        return _model
                .getCranes()
                .stream()
                .filter(r -> Objects.equals(inChe.getCheShortName(), r.getCheName()))
                .findFirst();
    }


}
