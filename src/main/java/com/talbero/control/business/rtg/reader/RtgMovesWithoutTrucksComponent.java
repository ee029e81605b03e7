/*
 * Finds candidate moves that still have no truck and gives each one a newly created placeholder
 * truck. Moves that form a twin carry share one truck. doRun filters the moves with
 * isMoveWithoutTruck and groups them by work queue through getWorkQueue. It then sorts each group
 * with orderByWiSequence and passes it to createTrucks. createTrucks walks each sorted list, tests
 * each move against its immediate neighbour with isTwinCarryCompanion, and calls
 * createOneTruckForMoves with one or two moves. Sorting must come before createTrucks, because
 * pairing only ever looks at the next move in the list.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.collect.PeekingIterator;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.NoTruck;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RtgMovesWithoutTrucksComponent extends AbstractRtgDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(RtgMovesWithoutTrucksComponent.class);

  @Override
  protected void doRun() {
    // group the moves that have no truck yet by their WorkQueue
    Map<WorkQueue, List<IRtgCandidateMove>> groupedByWorkQueue =
        getCandidateMoves()
              .stream()
              .filter(this::isMoveWithoutTruck)
              .collect(Collectors.groupingBy(this::getWorkQueue));

    // sort the moves by WorkInstruction Sequence for each WorkQueue.
    groupedByWorkQueue.values().forEach((list) -> list.sort(orderByWiSequence()));

    // create trucks but take into account twin carries which need to reside on the same truck
    groupedByWorkQueue.values().forEach(this::createTrucks);
  }

  /**
   * The conditions short-circuit in order, so getTruck and getCarryWi are only called for moves
   * that are neither intrastack nor gate moves. Requiring a carry WI here means getWorkQueue,
   * orderByWiSequence and isTwinCarryCompanion can call getCarryWi() later without their own null
   * checks.
   */
  protected boolean isMoveWithoutTruck(IRtgCandidateMove inMove) {
    return !inMove.isIntrastack()
        && !inMove.isGateMove()
        && inMove.getTruck() instanceof NoTruck
        && inMove.getCarryWi() != null;
  }

  protected WorkQueue getWorkQueue(IRtgCandidateMove inMove) {
    return inMove.getCarryWi().getWiWorkQueue();
  }

  protected Comparator<IRtgCandidateMove> orderByWiSequence() {
    // Moves whose WI has no sequence go after all numbered ones; for example, sequences 2, null, 1
    // sort to 1, 2, null.
    return Comparator.comparing((m) -> m.getCarryWi().getWiSequence(), Comparator.nullsLast(Ordering.natural()));
  }

  protected void createTrucks(List<IRtgCandidateMove> inSortedMoves) {
    PeekingIterator<IRtgCandidateMove> it = Iterators.peekingIterator(inSortedMoves.iterator());
    while (it.hasNext()) {
      IRtgCandidateMove earlierMove = it.next();
      // At the last element there is nothing to peek, so null is passed and isTwinCarryCompanion
      // returns false, giving that move a truck of its own.
      IRtgCandidateMove laterMove = it.hasNext() ? it.peek() : null;
      if (isTwinCarryCompanion(earlierMove, laterMove)) {
        it.next(); // consume the subsequent move because it was matched side by side with the earlierMove
        // map the earlierMove and the laterMove to a new Truck
        createOneTruckForMoves(earlierMove, laterMove);
      }
      else {
        // map the earlierMove to a new Truck
        createOneTruckForMoves(earlierMove);
      }
    }
  }

  /**
   * This is an instance field that is never reset, so truck names stay distinct across work-queue
   * groups and across repeated runs of the same component instance.
   */
  private int _truckCounter;

  protected void createOneTruckForMoves(IRtgCandidateMove... inMoves) {
    // Pre-increment makes the first name futureTruck-1.
    String truckName = "futureTruck-" + ++_truckCounter;
    BasicTruck truck = new BasicTruck(truckName);
    for (IRtgCandidateMove m : inMoves) {
      m.setTruck(truck);
    }
    if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("created truck " + truckName);
    }
  }

  protected boolean isTwinCarryCompanion(IRtgCandidateMove inEarlierMove, IRtgCandidateMove inLaterMove) {
    if (inEarlierMove == null || inLaterMove == null) {
      return false;
    }
    WorkInstruction earlierWi = inEarlierMove.getCarryWi();
    WorkInstruction laterWi = inLaterMove.getCarryWi();
    if (earlierWi.getWiTwinWith() == TwinWithEnum.NEXT
        && laterWi.getWiTwinWith() == TwinWithEnum.PREV) {
      if (earlierWi.getWiSequence() == null || laterWi.getWiSequence() == null) {
        return false;
      }
      // Only the immediate successor counts: NEXT at sequence 5 pairs with PREV at 6, but not with
      // PREV at 7.
      long expectedSequence = earlierWi.getWiSequence() + 1L;
      return (laterWi.getWiSequence() == expectedSequence);
    }
    return false;
  }

}
