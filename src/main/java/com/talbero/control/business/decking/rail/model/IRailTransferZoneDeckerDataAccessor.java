package com.talbero.control.business.decking.rail.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the rail work instructions that the rail transfer zone decker decks.
 */
public interface IRailTransferZoneDeckerDataAccessor {

  /**
   * @param inWiGkeys the gkeys of the work instructions
   * @return the information of each work instruction that could be read
   */
  List<RailWiInfo> loadRailWiInfos(@NotNull List<Long> inWiGkeys);
}
