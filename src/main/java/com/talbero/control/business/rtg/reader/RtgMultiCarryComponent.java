package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

/**
 * Links moves that share a multi-carry truck as carry partners of one another.
 */
public class RtgMultiCarryComponent extends AbstractRtgDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(RtgMultiCarryComponent.class);

  /**
   * A truck may arrive at a lane that will service multiple
   * moves -- the ITruck instance of those moves will be the same.
   * So we group the multi-carry candidate moves by truck and
   * identify the 'partners' of each candidate move.
   */
  @Override
  protected void doRun() {
    ListMultimap<ITruck, IRtgCandidateMove> groups = groupByTruck();
    for (Map.Entry<ITruck, Collection<IRtgCandidateMove>> e : groups.asMap().entrySet()) {
      Collection<IRtgCandidateMove> allPartners = e.getValue();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("identified multi-carry (truck=" + e.getKey().getTruckName() + ", n=" + allPartners.size() + ") for moves: " + allPartners);
      }

      // identify all partners of the 'main/current' move and attach
      for (IRtgCandidateMove myMove : allPartners) {
        // copy the list because the current move is removed from it below
        List<IRtgCandidateMove> myPartners = Lists.newLinkedList(allPartners);

        // the 'main/current' move itself is not a partner
        myPartners.remove(myMove);
        // Each move gets its own list of the others: three moves on one truck give each move two
        // partners, and a lone move gets an empty list.
        myMove.setCarryPartners(myPartners);
      }
    }
  }

  protected ListMultimap<ITruck, IRtgCandidateMove> groupByTruck() {
    // Multimaps.index rejects null keys, so every filtered move needs a truck. Within a truck,
    // moves keep their candidate order.
    return Multimaps.index(getCandidateMoves(filter()), IRtgMoveCommon::getTruck);
  }

  protected Predicate<IRtgCandidateMove> filter() {
    // Only moves whose truck properties mark them as multi-carry are grouped.
    return ITruckProperties::isTruckMultiCarry;
  }
}
