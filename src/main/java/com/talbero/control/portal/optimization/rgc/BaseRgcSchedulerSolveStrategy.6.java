package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.external.optimization.AbstractSolveStrategy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for RGC scheduling strategies. Subclasses must fill _workPerRow and _firstLastMovePerRow
 * per move type before rebalanceAllocation runs.
 */
public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {

  protected IRgcSchedulerConfigurationProvider _configProvider;
  protected IRgcSchedulerSolverModel _solverModel;

  private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

  //Indexed by move type value, then by row index: the workable
  //duration in the row for that move type
  protected final List<ArrayList<Double>> _workPerRow = new ArrayList<ArrayList<Double>>();

  //Indexed by move type value, then by row index. For each row, entry [0]
  //holds the data of the first move in the row and entry [1] the data of
  //the last move in the row.
  protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow;

  /***
   * Method to determine how to rebalance the allocation between RGCs based on the new overall balance of the lift types
   */
  protected void rebalanceAllocation() {

    LOGGER.debug("*** Rebalance allocation");

    List<RgcStatus> activeRgcList = getActiveRgcList();

    //If the list is empty, there is nothing to do.
    if (activeRgcList.isEmpty()) {
      return;
    }

    //If there is only one RGC OR if the number of RGCs is equal to or greater than the total
    //number of rows to be worked, then only compute the boundary values of the first RGC and return
    if ((activeRgcList.size() == 1) || (activeRgcList.size() >= _solverModel.getNumActiveRows())) {
      RgcStatus rgcStatus = activeRgcList.get(0);
      computeAndSetBoundaryValues(rgcStatus);
      return;
    }

    int iterationNumber = 0;
    int prevMaxIndex = -1;
    int prevDeltaIndex = -1;
    List<Integer> cycleDetector = new ArrayList<Integer>();
    int prevSum = 0;

    List<Double> workAmount = new ArrayList<Double>();
    List<Integer> bestStartingIndices = new ArrayList<Integer>();
    List<Integer> bestEndingIndicies = new ArrayList<Integer>();

    // Starting at Double.MAX_VALUE lets the first evaluated allocation replace the initial best
    // indices.
    double maxWork = Double.MAX_VALUE;

    boolean debugEnabled = LOGGER.isDebugEnabled();

    for (RgcStatus theRgc : activeRgcList) {
      workAmount.add(0.0);
      cycleDetector.add(0);

      if (debugEnabled) {
        LOGGER.debug(theRgc.getLoggingLabel() + " has locked rows: " + theRgc.rowsLocked());
      }

      // Locked RGCs start with their own rows as the best allocation. Unlocked ones hold -1 until
      // an iteration records rows.
      if (theRgc.rowsLocked() ) {
        bestStartingIndices.add(theRgc.getRowStart());
        bestEndingIndicies.add(theRgc.getRowEnd());
      }
      else {
        bestStartingIndices.add(-1);
        bestEndingIndicies.add(-1);
      }
    }

    int iterationCount = 0;

    //Iterate at most 100 times
    while (iterationCount++ < 100) {

      LOGGER.info("Iteration: " + iterationNumber++);

      int currentIdx = 0;
      double averageWork = 0;

      double work = -Double.MAX_VALUE;
      for (RgcStatus theRgc : activeRgcList) {
        // Reset each pass because row ranges change between iterations.
        workAmount.set(currentIdx, 0.0);
        int startRow = theRgc.getRowStart();
        int endRow = theRgc.getRowEnd();

        if (debugEnabled) {
          LOGGER.debug(theRgc.getLoggingLabel() + " start row " + startRow + ", end row " + endRow);
        }

        // An RGC without rows contributes zero work, yet it still counts in the average when
        // unlocked.
        if ((startRow == -1) || (endRow == -1)) {
          //If there are no assigned rows, then there is no need to do this work.
          continue;
        }

        //Outside loop over the move types. Then for each row, within the move type, do the
        //work amount calculation and then add all values per row into a
        //total amount for the work
        for (RgcMoveType moveType : RgcMoveType.values()) {
          // Only move types declared before NONE in RgcMoveType are counted, so reordering that
          // enum changes the totals.
          if (moveType == RgcMoveType.NONE) {
            //Stop at the NONE move type
            break;
          }
          IRgcMove prevMove = null;
          List<IRgcMove> rgcMoves = theRgc.getSequencedMoveList();
          if (!rgcMoves.isEmpty()) {
            // This value is replaced at the first row with work, before any unladen time is
            // computed from it.
            prevMove = rgcMoves.get(rgcMoves.size() - 1);
          }

          //Go through each row within the row starts/ends. For this row, check
          //if there is a move available via this._firstLastMovePerRow. If
          //there is not, then row is in the range but has no moves available
          //here. If a move is available, then get the work
          //available for that row. Based on whether this is the first row
          //being counted or not will determine whether the unladen travel time
          //is added in a call to computeUnladenMoveTime() or not. Then
          //add the work amount to the total for the RGC work allocated,
          //and move on to the row's last move

          int prevRow = -1;
          // Rows run inclusive from startRow to endRow. The per-type lists in _workPerRow and
          // _firstLastMovePerRow must cover every such index.
          for (int rowIdx = startRow; rowIdx <= endRow; rowIdx++) {
            double workAvailable = _workPerRow.get(moveType.getValue()).get(rowIdx);

            //If there is no work available for this row in this move type, then go to the next row.
            if (!(workAvailable > 0.0)) {
              continue;
            }

            //If there are no moves available to be added in this row, then keep on
            //going to the next row.
            if (_firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0) == null) {
              continue;
            }

            IRgcMove theMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getFirstMove();

            //If the prevRow is currently invalid/not initialized, there is nothing to
            //do but to count the work in the row. If there
            //is a previous row, then we want to add the unladen travel from
            //the previous move to the first move in this
            //new row.

            //The previous row should only ever be
            //NOT valid for the very first row.
            if (prevRow == -1) {
              // The first counted row adds its work with no unladen travel.
              prevMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(0).getFirstMove();

              workAmount.set(currentIdx, workAmount.get(currentIdx) + workAvailable);
            }
            else {
              // Unladen travel runs from the end waypoint of prevMove to the start waypoint of
              // this row's first move.
              double unladenMoveTime = computeUnladenMoveTime(theRgc.getWorker(),
                  theMove.getStartWaypoint(),
                  prevMove.getEndWaypoint());

              workAmount.set(currentIdx, workAmount.get(currentIdx) + workAvailable + unladenMoveTime);

              // Entry [1] of the row supplies the move that the next counted row travels from.
              prevMove = _firstLastMovePerRow.get(moveType.getValue()).get(rowIdx).get(1).getSecondMove();
            }

            prevRow = rowIdx;

            if (debugEnabled) {
              LOGGER.debug("Move " + theMove.toString() + ", previous move " + prevMove.toString());
              LOGGER.debug("Row " + rowIdx + ": available work " + workAvailable);
            }
          }
        }

        //Take the workAmount for particular RGC if greater than work
        if (workAmount.get(currentIdx) > work) {
          work = workAmount.get(currentIdx);
        }

        //Only RGCs without locked rows count towards the average
        if (!theRgc.rowsLocked()) {
          averageWork += workAmount.get(currentIdx);
        }
        else {
          if (debugEnabled) {
            LOGGER.debug("Rows are locked for " + theRgc.getLoggingLabel() + " and do not count towards average");
          }
        }
        LOGGER.info("= Work for " + theRgc.getLoggingLabel() + " " + workAmount.get(currentIdx));
        currentIdx++;
      }

      int countLockedRgcs = countLockedRgcs();
      // Locked RGCs are left out of the divisor. If every active RGC is locked, this is a double
      // division by zero and yields NaN or infinity instead of throwing.
      averageWork /= activeRgcList.size() - countLockedRgcs;

      if (debugEnabled) {
        LOGGER.debug("average work = " + averageWork + ", active RGCs = " + activeRgcList.size() + ", count locked RGCs = " + countLockedRgcs);
      }

      //This chunk of code determines whether a difference can be swapped between itself and another rgc
      List<PotentialSwap> potentialSwapList = new ArrayList<PotentialSwap>();

      //For each RGC without locked rows, sum the offsets from the average work of the
      //unlocked RGCs before it and after it, and record them as potential swaps
      //with the neighbouring RGC on that side.
      for (int i = 0; i < activeRgcList.size(); i++) {
        if (activeRgcList.get(i).rowsLocked()) {

          if (debugEnabled) {
            LOGGER.debug(activeRgcList.get(i).getLoggingLabel() + " has locked rows: " + activeRgcList.get(i).rowsLocked());
          }
        }
        else {
          LOGGER.info("Difference of work " + activeRgcList.get(i).getLoggingLabel() + " and average = " + (workAmount.get(i) - averageWork));

          if (i == 0) {
            //General case 1: the first RGC in the list does not have a preceding RGC.
            //Only evaluate it if the next RGC does not have locked rows.
            if (!activeRgcList.get(i + 1).rowsLocked()) {
              double postSum = 0;
              for (int j = 1; j < activeRgcList.size(); j++) {
                if (!activeRgcList.get(j).rowsLocked()) {
                  //Sum up the work of all the remaining rgcs n >=1
                  postSum += workAmount.get(j) - averageWork;
                }
              }
              potentialSwapList.add(new PotentialSwap(postSum, i + 1, workAmount.get(i), i));
              if (debugEnabled) {
                LOGGER.debug("i = " + i + ", postSum = " + postSum);
              }
            }
          }
          else if (i == activeRgcList.size() - 1) {
            //General case 2: the mirror of case 1 above, evaluated only
            //if the preceding RGC does not have locked rows.
            if (!activeRgcList.get(i - 1).rowsLocked()) {

              //The last RGC does not have a subsequent RGC. Sum all previous RGCs and
              //then store the value.
              double precedingSum = 0;
              for (int j = 0; j < activeRgcList.size() - 1; j++) {
                if (!activeRgcList.get(j).rowsLocked()) {
                  //Sum up the work of all the indices prior to this index and add to the swap list
                  precedingSum += workAmount.get(j) - averageWork;
                }
              }
              potentialSwapList.add(new PotentialSwap(precedingSum, i - 1, workAmount.get(i), i));
              if (debugEnabled) {
                LOGGER.debug("i = " + i + ", precedingSum = " + precedingSum);
              }
            }
          }
          else {
            double precedingSum = 0;
            double postSum = 0;
            for (int j = 0; j < activeRgcList.size(); j++) {

              if (activeRgcList.get(j).rowsLocked()) {
                //RGCs with locked rows do not contribute to the
                //preceding and post sums.
                continue;
              }

              if (j < i) {
                //Sum up the work of all the indices prior to this index and add to the swap list
                precedingSum += workAmount.get(j) - averageWork;
              }
              else if (j > i) {
                //Sum up the work of all the indices past i and add to the swap list
                postSum += workAmount.get(j) - averageWork;
              }
            }
            //General case 3: There is a preceding RGC. Add the previous RGC and this
            //RGC i to the swap list (will be used for comparison).
            if (!activeRgcList.get(i - 1).rowsLocked()) {
              // Middle RGCs skip sums within 1e-6 of zero. The first and last RGCs record their
              // sum unconditionally.
              if (Math.abs(precedingSum) > 1e-6) {
                potentialSwapList.add(new PotentialSwap(precedingSum, i - 1, workAmount.get(i), i));
              }
            }

            //Both sides may be added, so use an if instead of an else if here.
            //General case 3: There is a next RGC. Add this
            //RGC i and the next RGC to the swap list (will be used for comparison).
            if (!activeRgcList.get(i + 1).rowsLocked()) {
              if (Math.abs(postSum) > 1e-6) {
                potentialSwapList.add(new PotentialSwap(postSum, i + 1, workAmount.get(i), i));
              }
            }

            if (debugEnabled) {
              LOGGER.debug("i = " + i + ", postSum = " + postSum + ", precedingSum = " + precedingSum);
            }
          }
        }
      }

      //Remember the allocation with the lowest maximum work so far, so that
      //it can be restored after the iterations end.
      if (work < maxWork) {
        currentIdx = 0;
        maxWork = work;
        for (RgcStatus theRgc : activeRgcList) {
          bestStartingIndices.set(currentIdx, theRgc.getRowStart());
          bestEndingIndicies.set(currentIdx, theRgc.getRowEnd());
          currentIdx++;
        }
      }

      LOGGER.debug("Average Work: " + averageWork);

      // At least two candidate swaps are needed to continue.
      if (potentialSwapList.size() < 2) {
        LOGGER.debug("There are no potential swap rows. Size of swap list: " + potentialSwapList.size() + ". Breaking out of iteration.");
        break;
      }

      //Find the swap with the lowest absolute amount of work in the list so that it can swap a row
      //with the preceding or next RGC.
      PotentialSwap swapTarget = Collections.min(potentialSwapList);

      double maxDifference = swapTarget._amountOfWork;
      int maxIndex = swapTarget._listIndex;
      int deltaIndex = swapTarget._deltaIndex;

      if (debugEnabled) {
        LOGGER.debug("swapTarget = " + swapTarget + ", maxDifference = " + maxDifference + ", maxIndex = " + maxIndex + ", deltaIndex = " + deltaIndex);
      }

      if (averageWork > 1e-6) {
        LOGGER.info("%diff: " + 100 * Math.abs(maxWork - averageWork) / averageWork + "%");
      }

      double workDiffTolerance = _configProvider.getDifferenceInWorkTolerance();
      if (debugEnabled) {
        LOGGER.debug("averageWork = " + averageWork + ", maxDifference = " + maxDifference + ", maxWork = " + maxWork + ", workDiffTolerance = " + workDiffTolerance);
      }

      // The averageWork < 1e-6 test comes before the division, so a near-zero average stops the
      // loop before the ratio is used. Example: maxWork 110 and average 100 give a spread of 0.10,
      // which is compared with the tolerance.
      if ((Math.abs(averageWork - maxDifference) < 1e-6) ||
          (averageWork < 1e-6) ||
          (Math.abs(maxWork - averageWork) / averageWork <= workDiffTolerance)) {

        LOGGER.debug("Did not pass averageWork, maxDifference, maxWork, workDiffTolerance condition");
        break;
      }

      if (deltaIndex > maxIndex) {
        //Shift the last row of the RGC at maxIndex to the next RGC at deltaIndex.
        RgcStatus toRgc = activeRgcList.get(deltaIndex);
        RgcStatus fromRgc = activeRgcList.get(maxIndex);

        //Stop if the swap would leave the CHE zone of the receiving RGC
        //or leave the giving RGC without rows
        if ((toRgc.getCheZoneStart() > (toRgc.getRowStart() - 1)) ||
            ((fromRgc.getRowEnd() - 1) < fromRgc.getRowStart())) {

          //This cannot be resolved, so go with the present allocation.
          if (debugEnabled) {
            LOGGER.debug("No swap performed from " + fromRgc.getLoggingLabel() + " to " + toRgc.getLoggingLabel() +
            " due to cheZone violation or swap will result in zero rows assigned");
          }
          break;
        }
        //The from RGC ends one row earlier and the to RGC starts one row earlier.
        fromRgc.setRowEnd(fromRgc.getRowEnd() - 1);
        toRgc.setRowStart(toRgc.getRowStart() - 1);

        if (debugEnabled) {
          LOGGER.debug(fromRgc.getLoggingLabel() + ", setting end row to " + (fromRgc.getRowEnd() - 1));
          LOGGER.debug(toRgc.getLoggingLabel() + ", setting start row to " + (toRgc.getRowStart() - 1));
        }
        // cycleDetector keeps a net shift count per RGC: -1 each time it gives its last row
        // forward, +1 each time it gives its first row back.
        cycleDetector.set(maxIndex, cycleDetector.get(maxIndex) - 1);
      }
      else if (deltaIndex < maxIndex) {
        //Shift the first row of the RGC at maxIndex to the previous RGC at deltaIndex.
        RgcStatus toRgc = activeRgcList.get(deltaIndex);
        RgcStatus fromRgc = activeRgcList.get(maxIndex);
        // Mirror of the forward check: the receiver's end may not pass its CHE zone end, and the
        // giver must keep at least one row.
        if ((toRgc.getCheZoneEnd() < (toRgc.getRowEnd() + 1)) ||
            ((fromRgc.getRowStart() + 1) > fromRgc.getRowEnd())) {
          //This cannot be resolved, so go with the present allocation.
          LOGGER.debug("No swap performed from " + fromRgc.getLoggingLabel() + " to " + toRgc.getLoggingLabel() +
          " due to cheZone violation or swap will result in zero rows assigned");
          break;
        }
        //The to RGC ends one row later and the from RGC starts one row later.
        toRgc.setRowEnd(toRgc.getRowEnd() + 1);
        fromRgc.setRowStart(fromRgc.getRowStart() + 1);

        if (debugEnabled) {
          LOGGER.debug(fromRgc.getLoggingLabel() + ", setting start row to " + (fromRgc.getRowStart() + 1));
          LOGGER.debug(toRgc.getLoggingLabel() + ", setting end row to " + (toRgc.getRowEnd() + 1));
        }
        cycleDetector.set(maxIndex, cycleDetector.get(maxIndex) + 1);
      }

      LOGGER.debug("Cycle Detector: " + cycleDetector.toString());
      int cycleSum = 0;
      for (Integer i : cycleDetector) {
        cycleSum += i;
      }

      //Stop when the row shifts start to oscillate: the same RGC keeps shifting in the same
      //direction, the shifts cancel out, or the last swap undoes the previous one
      if (((Math.abs(cycleSum - (prevSum - Math.signum(cycleSum))) < 1e-6) && maxIndex == prevMaxIndex) ||
          ((cycleSum == 0))
          || ((maxIndex == prevDeltaIndex) && (deltaIndex == prevMaxIndex))) {

        LOGGER.info("Cycle detected: " + cycleDetector.toString());
        break;
      }

      prevSum = cycleSum;
      prevMaxIndex = maxIndex;
      prevDeltaIndex = deltaIndex;

      if (debugEnabled) {
        LOGGER.debug("prevSum = " + prevSum + ", prevMaxIndex = " + prevMaxIndex + ", prevDeltaIndex = " + prevDeltaIndex);
      }
    }

    // Rows are restored from the best recorded allocation, but workAmount still holds the values
    // of the last evaluated iteration, so the two may not correspond.
    int currentIdx = 0;
    for (RgcStatus theRgc : activeRgcList) {
      if (debugEnabled) {
        LOGGER.debug("=== " + theRgc.getLoggingLabel() + ", setting work allocated to " + workAmount.get(currentIdx) +
      ", setting end row to " + bestStartingIndices.get(currentIdx) + ", setting start row to " + bestEndingIndicies.get(currentIdx));
      }

      theRgc.setWorkAllocated(workAmount.get(currentIdx));
      theRgc.setRowStart(bestStartingIndices.get(currentIdx));

      // Every track column gets the same start boundary. getRowStart() must already hold the
      // restored value, which is why setRowStart comes first.
      for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
        theRgc.setStartRowBoundaryIndices(colIdx, theRgc.getRowStart());
      }

      theRgc.setRowEnd(bestEndingIndicies.get(currentIdx));

      // The end boundaries likewise read the restored end row, so setRowEnd must precede this
      // loop.
      for (int colIdx = 0; colIdx < _solverModel.getNumTracks(); colIdx++) {
        theRgc.setEndRowBoundaryIndices(colIdx, theRgc.getRowEnd());
      }
      computeAndSetBoundaryValues(theRgc);
      currentIdx++;
    }
  }

  //Counts the active RGCs whose rows are locked.
  protected int countLockedRgcs() {

    int count = 0;
    List<RgcStatus> activeRgcList = getActiveRgcList();
    for (RgcStatus r : activeRgcList) {
      if (r.rowsLocked()) {
        count++;
      }
    }
    return count;
  }

  /**
   * The work zone end distance is set before the start distance. Both come from the RGC's current
   * rows.
   */
  protected void computeAndSetBoundaryValues(RgcStatus inRgc) {
    double maxDistance = determineWorkZoneExtremumDistance(false, inRgc);
    inRgc.setWorkZoneEndDistanceAlongAnchorLineString(maxDistance);

    double minDistance = determineWorkZoneExtremumDistance(true, inRgc);
    inRgc.setWorkZoneStartDistanceAlongAnchorLineString(minDistance);
    LOGGER.debug(inRgc.getLoggingLabel() + ", start and end distances: s = " +
        inRgc.getWorkZoneStartDistanceAlongAnchorLineString() + ", e = " + inRgc.getWorkZoneEndDistanceAlongAnchorLineString());
  }
}
