package com.talbero.yard.business.api;

import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's provider of quay crane inventory: only what this module calls. */
public interface ICraneInventoryProvider {

    /** @return the occupants of the cranes' points of work, by point-of-work key */
    Map<Long, List<ICranePositionOccupant>> findOccupants(List<Long> inPowGkeys);

    /** @return the occupants of the given slot types of the cranes' points of work, by point-of-work key */
    Map<Long, List<ICranePositionOccupant>> findOccupants(List<Long> inPowGkeys, List<CraneSlotTypeEnum> inSlotTypes);

    /** @return the number of backreach lanes free for a container, by point-of-work key */
    Map<Long, Long> getAvailableBackreachLaneCount(List<Long> inPowGkeys, boolean inPartlyOccupiedIsAvailable, boolean inFlag);

    /** @return the number of backreach lanes taken, for the point of work */
    Long getOccupiedBackreachLaneCount(Long inPowGkey, boolean inOnlyFullyOccupied);

    /** @return the number of backreach lanes holding identified containers, by point-of-work key */
    Map<Long, Integer> getBackreachLanesWithIdentifiedContainers(List<Long> inPowGkeys);

    /** @return the number of occupied platform and portal trolley positions of the point of work */
    int getPlatformAndPortalTrolleyOccupancy(Long inPowGkey);

    /** @return the number of free platform positions, by point-of-work key */
    Map<Long, Integer> getPowAvailablePlatformPosCountMap(Map<Long, List<ICranePositionOccupant>> inOccupants);

    /** @return whether the lane holds a container without an id */
    boolean hasUnIdentifiedContainerInLane(Long inLaneBinGkey);

    /** @return whether the container is at a backreach position */
    boolean isContainerAtBackreach(String inUnitId);

    /** @return the number of backreach lanes free for a container, for the point of work */
    Long getAvailableBackreachLaneCount(Long inPowGkey, boolean inPartlyOccupiedIsAvailable, boolean inFlag);
}
