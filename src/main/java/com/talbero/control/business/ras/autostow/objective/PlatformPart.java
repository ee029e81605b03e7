/*
 * Snapshot of one part of a railcar platform. The constructor copies the given positions and
 * records their slot ids. It then walks the positions to collect the unit facility visits found on
 * them, the gkeys of RAS-planned units and the summed goods-and-container weight. Slots must be
 * recorded before the weight pass, because a 40-foot unit is counted only when its paired slot
 * belongs to this same part. Occupancy queries read isUsed live from the cached positions, while
 * the weights and visit sets are fixed once construction ends.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PlatformPart {
    /**
     * A set, so a 40-foot visit found on both of its paired positions is held once.
     */
    private final Set<UnitFacilityVisit> _ufvs;
    private final Set<Long> _loadListUfvGkeys;
    private final List<RasPosition> _positions; // All the positions of this part
    /**
     * Slot ids of this part, filled before the weight pass and used only to test whether a 40-foot
     * unit's paired slot lies in this part.
     */
    private final Set<String> _posSlots;
    /**
     * Computed once in the constructor and not updated later, even though the positions' usage can
     * change.
     */
    private double _totalWeightKg;
    private final RailAutoStowUtils.PlatformPartSeq _partSeq; //The part sequence of this part

    public PlatformPart(@NotNull RailAutoStowUtils.PlatformPartSeq inPartSeq, List<RasPosition> inRasPositions) throws BizViolation {
        _partSeq = inPartSeq;

        _totalWeightKg = 0.0;
        // Copied, so later changes to the caller's list do not alter this part's membership.
        _positions = new ArrayList<RasPosition>(inRasPositions); //Caching all the positions on this part
        _posSlots = new HashSet<>();
        _ufvs = new HashSet<>();
        _loadListUfvGkeys = new HashSet<>();

        addAllRasPositions(inRasPositions);
    }

    public RailAutoStowUtils.PlatformPartSeq getPartSeq() {
        return _partSeq;
    }

    public Set<UnitFacilityVisit> getUfvs() {
        return Collections.unmodifiableSet(_ufvs);
    }

    /**
     * Returns true for a part with no positions, since the loop finds nothing unused.
     */
    public boolean isPlatformPartFull() throws BizViolation {
        for (RasPosition position : _positions) {
            if (!position.isUsed()) {
                return false;
            }
        }
        return true;
    }

    public double getTotalWeightKg() {
        return _totalWeightKg;
    }

    public Set<Long> getLoadListUfvGkeys() {
        return Collections.unmodifiableSet(_loadListUfvGkeys);
    }

    /**
     * Scans this part to see if all the other positions is occupied
     * apart from inRasPos. If we are dealing with a 40' paired unit
     * make sure we don't look at its paired spot
     *
     * @param inRasPosition    - Position we want to be avoiding
     * @param inIs40Unit       Indicates if the UFV current under consideration is a 40' unit
     * @return true if every other position of this part is used
     */
    public boolean areAllPosOccupiedApartFromCurrPos(@NotNull RasPosition inRasPosition, boolean inIs40Unit) {
        for (RasPosition position : _positions) {
            // The position under consideration is skipped, since it is the one being filled.
            if (!position.getLocPosition().isSamePosition(inRasPosition.getLocPosition())) {
                // For a 40-foot unit the paired slot will be taken by the same unit, so it is not
                // treated as free. Example: positions A, B, C and D, with current A paired to B,
                // and C and D used, gives true even when B is free.
                if (inIs40Unit && position.getLocPosition().isSamePosition(inRasPosition.getPairedLocPosition())) {
                    continue;
                }

                if (!position.isUsed()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void addAllRasPositions(@NotNull List<RasPosition> inRasPositions) throws BizViolation {
        //Adding slots we are interested in and adding up the weights
        addAllSlots(inRasPositions);
        calcTotalWeightKgAndAddUfvs(inRasPositions);
    }

    private static boolean isPosOccupiedOrPlanned(@NotNull RasPosition inRasPosition) {
        return inRasPosition.isOccupied() || inRasPosition.isWiPlanned();
    }

    private void addAllSlots(@NotNull List<RasPosition> inRasPositions) {
        for (RasPosition rasPosition : inRasPositions) {
            _posSlots.add(rasPosition.getLocPosition().getPosSlot());
        }
    }

    private void calcTotalWeightKgAndAddUfvs(List<RasPosition> inRasPositions) throws BizViolation {
        for (RasPosition rasPosition : inRasPositions) {
            UnitFacilityVisit ufv = RailAutoStowUtils.findUfvOnSlot(rasPosition);
            if (ufv != null) {
                // A 40-foot unit spans two positions and is counted only when its paired position
                // is in this part and holds the same visit. A unit whose pair lies in another part
                // adds no weight, visit or gkey here.
                if (RailAutoStowUtils.is40ftUnit(ufv)) {
                    if (_posSlots.contains(rasPosition.getPairedLocPosition().getPosSlot())) {
                        RasPosition pairedPosition = rasPosition.findPairedRasPosition(_positions);

                        // If the paired slot id is present but no matching position is found in
                        // the cached list, the unit is skipped without being counted.
                        if (pairedPosition == null) {
                            continue;
                        }

                        UnitFacilityVisit pairedPositionUfv = RailAutoStowUtils.findUfvOnSlot(pairedPosition);

                        if (pairedPositionUfv != null && ufv.equals(pairedPositionUfv)) {
                            // This check stops double counting when the loop reaches the second
                            // position of the pair. Example: a 30000 kg unit on slots A and B adds
                            // 30000 once, not 60000.
                            if (!_ufvs.contains(ufv)) {
                                _ufvs.add(ufv);

                                if (rasPosition.getRasUnit() != null && rasPosition.isRasPlanned()) {
                                    _loadListUfvGkeys.add(rasPosition.getRasUnit().getRasUfvGKey());
                                }

                                _totalWeightKg += ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
                            }
                        }
                    }

                    // A 40-foot unit never falls through to the single-slot path below, even when
                    // it was not counted.
                    continue;
                }

                _ufvs.add(ufv);

                // A visit on a position without a RAS unit, or one not RAS-planned, still adds its
                // weight and joins _ufvs but contributes no gkey.
                if (rasPosition.getRasUnit() != null && rasPosition.isRasPlanned()) {
                    _loadListUfvGkeys.add(rasPosition.getRasUnit().getRasUfvGKey());
                }

                _totalWeightKg += ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
            }
        }
    }
}
