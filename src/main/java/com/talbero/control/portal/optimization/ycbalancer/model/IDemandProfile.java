/*
 * Holds DemandRange entries, adds them one at a time, finds those within a given block range and
 * exposes the set of demand sources.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlockRange;

import java.util.Collection;
import java.util.Set;

/**
 * Interface of objects which contain demand profile ranges
 */
public interface IDemandProfile {

  Collection<DemandRange> getAllDemandRanges();

  void addDemandRange(DemandRange inRange);

  Collection<DemandRange> findDemandRangesIn(IBlockRange inBlockRange);

  Set<IDemandSource> getAllDemandSources();
}
