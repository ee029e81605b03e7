package com.talbero.inventory.business.api;

import com.talbero.inventory.business.units.AllocationRange;

import java.util.List;

/** Stand-in for the host platform's allocations manager service: only what this module calls. */
public interface AllocationsManager {

    /** @return the allocation ranges that fit the visit, active ones only where asked */
    List<AllocationRange> findAllAllocationRangesForUfv(Long inUfvGkey, boolean inActiveOnly);
}
