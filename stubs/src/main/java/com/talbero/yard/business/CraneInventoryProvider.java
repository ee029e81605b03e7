package com.talbero.yard.business;

import com.talbero.yard.business.api.CranePositionOccupant;
import com.talbero.yard.business.api.ICraneInventoryProvider;
import com.talbero.yard.business.api.ICranePositionOccupant;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's crane inventory provider: only what this module calls. Reading the occupants needs the
 * host's crane inventory data and fails with UnsupportedOperationException; the counts are worked out from the occupants.
 * A backreach lane is the set of positions that share a lane bin; a position is taken when it is occupied or blocked.
 */
public class CraneInventoryProvider implements ICraneInventoryProvider {

    @Override
    public Map<Long, List<ICranePositionOccupant>> findOccupants(final List<Long> inPowGkeys) {
        return findOccupants(inPowGkeys, Arrays.asList(CraneSlotTypeEnum.Apron, CraneSlotTypeEnum.Backreach, CraneSlotTypeEnum.MainTrolley,
                                                       CraneSlotTypeEnum.Platform, CraneSlotTypeEnum.PortalTrolley));
    }

    @Override
    public Map<Long, List<ICranePositionOccupant>> findOccupants(final List<Long> inPowGkeys, final List<CraneSlotTypeEnum> inSlotTypes) {
        throw new UnsupportedOperationException("reading crane slot occupants needs the host's crane inventory data");
    }

    private Map<Serializable, List<ICranePositionOccupant>> backreachLanes(final Long inPowGkey) {
        Map<Long, List<ICranePositionOccupant>> occupants =
                findOccupants(Collections.singletonList(inPowGkey), Collections.singletonList(CraneSlotTypeEnum.Backreach));
        Map<Serializable, List<ICranePositionOccupant>> lanes = new LinkedHashMap<>();
        List<ICranePositionOccupant> ofPow = occupants == null ? null : occupants.get(inPowGkey);
        if (ofPow != null) {
            for (ICranePositionOccupant occupant : ofPow) {
                Serializable lane = occupant instanceof CranePositionOccupant && ((CranePositionOccupant) occupant).getLaneBinGkey() != null
                                    ? ((CranePositionOccupant) occupant).getLaneBinGkey() : occupant.getOpsPosId();
                lanes.computeIfAbsent(lane, inKey -> new ArrayList<>()).add(occupant);
            }
        }
        return lanes;
    }

    private static boolean isTaken(final ICranePositionOccupant inOccupant) {
        return inOccupant.isOccupied() || inOccupant instanceof CranePositionOccupant && ((CranePositionOccupant) inOccupant).isBlocked();
    }

    private static long countTakenLanes(final Map<Serializable, List<ICranePositionOccupant>> inLanes, final boolean inOnlyFullyTaken) {
        long count = 0L;
        for (List<ICranePositionOccupant> lane : inLanes.values()) {
            boolean any = lane.stream().anyMatch(CraneInventoryProvider::isTaken);
            boolean all = lane.stream().allMatch(CraneInventoryProvider::isTaken);
            if (inOnlyFullyTaken ? all : any) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param inOnlyFullyOccupied count only lanes all of whose positions are taken (else lanes with any position taken)
     * @return the number of taken backreach lanes of the point of work
     */
    @Override
    public Long getOccupiedBackreachLaneCount(final Long inPowGkey, final boolean inOnlyFullyOccupied) {
        return countTakenLanes(backreachLanes(inPowGkey), inOnlyFullyOccupied);
    }

    /**
     * @param inPartlyOccupiedIsAvailable whether a lane with a free position counts as available (else only empty lanes do)
     * @param inFlag not used by the stand-in
     * @return the number of available backreach lanes of the point of work
     */
    @Override
    public Long getAvailableBackreachLaneCount(final Long inPowGkey, final boolean inPartlyOccupiedIsAvailable, final boolean inFlag) {
        Map<Serializable, List<ICranePositionOccupant>> lanes = backreachLanes(inPowGkey);
        return lanes.size() - countTakenLanes(lanes, inPartlyOccupiedIsAvailable);
    }

    @Override
    public Map<Long, Long> getAvailableBackreachLaneCount(final List<Long> inPowGkeys, final boolean inPartlyOccupiedIsAvailable,
                                                          final boolean inFlag) {
        Map<Long, Long> counts = new LinkedHashMap<>();
        for (Long pow : inPowGkeys) {
            counts.put(pow, getAvailableBackreachLaneCount(pow, inPartlyOccupiedIsAvailable, inFlag));
        }
        return counts;
    }

    @Override
    public Map<Long, Integer> getBackreachLanesWithIdentifiedContainers(final List<Long> inPowGkeys) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Long pow : inPowGkeys) {
            int count = 0;
            for (List<ICranePositionOccupant> lane : backreachLanes(pow).values()) {
                if (lane.stream().anyMatch(inOccupant -> inOccupant.getUnitId() != null)) {
                    count++;
                }
            }
            counts.put(pow, count);
        }
        return counts;
    }

    @Override
    public int getPlatformAndPortalTrolleyOccupancy(final Long inPowGkey) {
        Map<Long, List<ICranePositionOccupant>> occupants =
                findOccupants(Collections.singletonList(inPowGkey), Arrays.asList(CraneSlotTypeEnum.Platform, CraneSlotTypeEnum.PortalTrolley));
        List<ICranePositionOccupant> ofPow = occupants == null ? null : occupants.get(inPowGkey);
        return ofPow == null ? 0 : (int) ofPow.stream().filter(ICranePositionOccupant::isOccupied).count();
    }

    @Override
    public Map<Long, Integer> getPowAvailablePlatformPosCountMap(final Map<Long, List<ICranePositionOccupant>> inOccupants) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<Long, List<ICranePositionOccupant>> entry : inOccupants.entrySet()) {
            counts.put(entry.getKey(), (int) entry.getValue().stream().filter(inOccupant -> inOccupant.isPlatform() && !isTaken(inOccupant)).count());
        }
        return counts;
    }

    @Override
    public boolean hasUnIdentifiedContainerInLane(final Long inLaneBinGkey) {
        throw new UnsupportedOperationException("reading a lane's occupants needs the host's crane inventory data");
    }

    @Override
    public boolean isContainerAtBackreach(final String inUnitId) {
        throw new UnsupportedOperationException("finding a unit's crane slot needs the host's crane inventory data");
    }
}
