/*
 * Excludes RTG candidate moves whose carry work instruction's work queue has no point of work, or
 * whose point of work has no current work shift. doRun narrows the candidates to included,
 * non-intrastack, non-gate moves that have a carry instruction and no dispatched truck, then
 * checks each one. Vessel moves look up shifts by vessel visit and point-of-work name, and other
 * moves look up shifts by point of work alone. Both lookups go through findFirstCurrentShift
 * against the model's reference date. Results are kept in two instance maps, so later moves for
 * the same point of work can reuse an earlier query.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filters RTG moves where the POW is not linked to the work queue via a current work shift.
 * If the POW is not linked via a shift at all, the move will still be excluded.  Updates the
 * move state accordingly.
 *
 */
public class RtgNoCurrentShiftExcludingComponent extends AbstractRtgDataProviderComponent {
    private static final Logger LOGGER = Logger.getLogger(RtgNoCurrentShiftExcludingComponent.class);

    /**
     * Per-POW cache of the current shift for non-vessel moves, filled lazily by
     * getCurrentWorkShiftForPow and never cleared in this class.
     */
    protected Map<PointOfWork, WorkShift> _powWorkShiftMap = new HashMap<>();
    /**
     * Cache keyed by POW and then by vessel visit for vessel moves, written only through
     * updatePowVisitCache.
     */
    protected Map<PointOfWork, Map<CarrierVisit, WorkShift>> _powVisitShiftMap = new HashMap<>();


    @Override
    protected void doRun() {

        getCandidateMoves().stream()

                .filter(IRtgCandidateMove.State.INCLUDED)
                .filter(m -> !m.isIntrastack())
                .filter(m -> m.getCarryWi() != null)
                .filter(m -> !m.isTruckDispatched())
                .filter(m -> !m.isGateMove())

                .forEach(this::excludeMovesInPowNoCurrentShift);
    }

    /**
     * Picks the carrier visit and location id by move kind. A vessel discharge takes the inbound
     * visit of the from position, and any other vessel move takes the outbound visit of the to
     * position. A non-vessel move takes the location of the from position when inbound, otherwise
     * that of the to position. The location id feeds only the exclusion message.
     */
    protected void excludeMovesInPowNoCurrentShift(IRtgCandidateMove inMove) {
        WorkInstruction carryWi = inMove.getCarryWi();
        PointOfWork carryPow = carryWi.getWiWorkQueue().getPointOfWorkForWorkQueue();
        WorkShift activeShift;
        String locId;
        if (inMove.isVesselMove()) {
            CarrierVisit cv;
            if (inMove.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
                cv = ((LocPosition) inMove.findResource(IRtgCandidateMove.QUERY_WI_FROM_POS)).resolveInboundCarrierVisit();
            } else {
                cv = carryWi.getWiToPosition().resolveOutboundCarrierVisit();
            }
            activeShift = carryPow == null ? null : findWorkShiftForVslPow(cv, carryPow);
            locId = cv.getLocId();
        } else {
            activeShift = carryPow == null ? null : getCurrentWorkShiftForPow(carryPow);
            locId = inMove.isInbound() ? ((LocPosition) inMove.findResource(IRtgCandidateMove.QUERY_WI_FROM_POS)).getPosLocId() : carryWi.getWiToPosition().getPosLocId();
        }
        // A missing POW is checked before a missing shift, so such moves get the work-queue
        // message rather than the location one.
        if (carryPow == null) {
            inMove.setStateExcluded(Level.WARN, "NoCurrShift: A POW is not linked to the WQ, " + carryWi.getWiWorkQueue().getWqName() + ", via a work shift.");
        } else if (activeShift == null) {
            String powName = carryPow == null ? "" : carryPow.getPointofworkName();
            inMove.setStateExcluded(Level.WARN, "NoCurrShift: POW, " + powName + ", has no current shift for location, " + locId + ".");
        }
    }

    @Nullable
    protected WorkShift getCurrentWorkShiftForPow(@NotNull PointOfWork inPow) {
        return _powWorkShiftMap.computeIfAbsent(inPow, this::findCurrentWorkShiftForPow);
    }

    @Nullable
    protected WorkShift findCurrentWorkShiftForPow(@NotNull PointOfWork inPow){
        List<WorkShift> workShifts = WorkShift.findByPow(inPow);

        return findFirstCurrentShift(workShifts);
    }

    /**
     * A shift counts as current when its start time and duration are both set and the reference
     * date is before start plus duration, with the duration added as milliseconds. For example, a
     * start of 08:00 with a duration of 28800000 ends at 16:00, so a reference of 15:59 matches.
     * The start itself is not compared, the first match in list order wins, and an empty list
     * gives null.
     */
    protected WorkShift findFirstCurrentShift(List<WorkShift> inWorkShifts){
        Date now = getRtgModel().getReferenceDate();
        return inWorkShifts.stream()
                .filter(s -> s.getWorkshiftStartTime() != null && s.getWorkshiftDuration() != null)
                .filter(s -> now.before(new Date(s.getWorkshiftStartTime().getTime() + s.getWorkshiftDuration())))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    protected WorkShift findWorkShiftForVslPow(CarrierVisit inVslVisit, PointOfWork inQcPow){
        WorkShift powVisitShift = getCachedWorkShift(inVslVisit, inQcPow);
        if (powVisitShift != null) {
            return powVisitShift;
        }

        // Queried by the visit's location id and the POW name rather than by the entity objects.
        List<WorkShift> workShifts = WorkShift.findByVesselVisitRefAndChePow(inVslVisit.getLocId(), inQcPow.getPointofworkName());
        WorkShift foundShift = findFirstCurrentShift(workShifts);
        updatePowVisitCache(inVslVisit, inQcPow, foundShift);

        return foundShift;
    }

    /**
     * Returns null both when nothing is cached and when null was cached, so the caller cannot tell
     * the two apart and queries again.
     */
    protected WorkShift getCachedWorkShift(CarrierVisit inVslVisit, PointOfWork inQcPow) {
        if (_powVisitShiftMap.containsKey(inQcPow)) {
            Map<CarrierVisit, WorkShift> visitShiftMap = _powVisitShiftMap.get(inQcPow);
            if (visitShiftMap.containsKey(inVslVisit)) {
                return visitShiftMap.get(inVslVisit);
            }
        }
        return null;
    }

    /**
     * Creates the inner map for a POW on first use. When the inner map already exists, putting it
     * back leaves the outer map unchanged.
     */
    protected void updatePowVisitCache(CarrierVisit inVslVisit, PointOfWork inQcPow, WorkShift inFoundShift) {
        Map<CarrierVisit, WorkShift> visitShiftMap;
        if (_powVisitShiftMap.containsKey(inQcPow)) {
            visitShiftMap = _powVisitShiftMap.get(inQcPow);
        } else {
            visitShiftMap = new HashMap<>();
        }
        visitShiftMap.put(inVslVisit, inFoundShift);
        _powVisitShiftMap.put(inQcPow, visitShiftMap);
    }
}
