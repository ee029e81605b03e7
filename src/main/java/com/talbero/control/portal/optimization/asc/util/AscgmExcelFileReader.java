package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A simple data reader for instantiating ASC snapshot data from excel files.
 * <p>
 * This class is structured to be/become a 'master' for parsing ASCID input data in a mostly arbitrary manner.  At the moment, only
 * a relatively minimal set of information is read from the ASCID workbook.
 * </p>
 *
 */
public class AscgmExcelFileReader extends AbstractAscExcelReader {

  private static final Logger LOGGER = Logger.getLogger(AscgmExcelFileReader.class);

  /**
   * Creates a new instance of this data reader using the input filepath as the workbook source.
   *
   * @param inFilepath The source file for the ASC data.
   */
  public AscgmExcelFileReader(String inFilepath) {
    super(inFilepath);
  }

  @Override
  protected CellRangeIterator getProcessedJobsRange() {
    // The processed-jobs range comes from the "ForOutput" sheet. The ASCID reader uses
    // "ImminentDispatchData" instead.
    CellRangeIterator it = createCellRangeIterator("SOLVER_PROCESSEDJOBS", "ForOutput");

    // Skip the expected 'yes' or 'no' declaration.
    it.next();
    // Skipping the rest of the row leaves the iterator on the first job entry for the caller.
    it.endOfRow();

    return it;
  }


  @Override
  protected void afterRegistration() {
    try {
      Date tZero = _snapshot.getSnapshotTime();

      int i = 0;

      // Horizons are assigned to moves in registration order, so the workbook counts must follow
      // that order.
      Iterator<BasicAscMove> moveIterator = _registeredMoves.iterator();
      CellRangeIterator countIterator = createCellRangeIterator("SOLVER_UI_JOBS", "ForOutput");
      // The first count of moves is marked IMMINENT, starting from the first registered move.
      int nImminentMoves = countIterator.nextInt();
      for (; i < nImminentMoves; i++) {
        moveIterator.next().setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
      }

      countIterator = createCellRangeIterator("SOLVER_UC_JOBS", "ForOutput");
      int nCandidateMoves = countIterator.nextInt();
      for (; i < nImminentMoves + nCandidateMoves; i++) {
        moveIterator.next().setTimeHorizon(ControlAscTimeHorizonEnum.CANDIDATE);
      }

      countIterator = createCellRangeIterator("SOLVER_UF_JOBS", "ForOutput");
      int nFarAheadMoves = countIterator.nextInt();
      for (; i < nImminentMoves + nCandidateMoves + nFarAheadMoves; i++) {
        moveIterator.next().setTimeHorizon(ControlAscTimeHorizonEnum.FAR_AHEAD);
      }

      // Every crane starts at the snapshot time here. This reader sets no ongoing moves.
      for (BasicAscWorker w : _registeredWorkers) {
        // Just set the start time of all ASC as a convenience.  This could be used to compute derived quantities.
        w.setStartTime(tZero);
      }

      CellRangeIterator assignedMoves = createCellRangeIterator("SOLVER_IJOB_CRANE_SEQUENCE", "ForOutput");
      // Each crane has one row in the sequence range, in worker registration order. A row holds at
      // most nbrCols entries.
      int nbrCols = assignedMoves.getNbrCols();
      for (BasicAscWorker w : _registeredWorkers) {
        for (int j = 0; j < nbrCols; j++) {
          int moveIndex = assignedMoves.nextInt();

          // A 0 ends the crane's sequence, so real move indices are non-zero.
          if (moveIndex == 0) {
            // No move listed.  Jump to next crane's row
            assignedMoves.endOfRow();
            break;
          }

          // Index should match in the _registeredMoves
          BasicAscMove myMove = _registeredMoves.getByIndex(moveIndex);
          w.addNextAssignedMove(myMove);
          // The sequence position is 1-based: the first listed move gets position 1.
          myMove.setAssignedWorker(w, j + 1);
        }
      }

      for (BasicAscMove m : _registeredMoves) {
        // Every move gets the snapshot time as its interchange time, with no per-move offset.
        m.setTransportInterchangeTime(tZero);
        // Assume transport time < row-time.  Needs to run after QC workers are set.
      }


      // The start waypoint is taken from the last known waypoint, so that value must already be
      // set on each worker.
      for (BasicAscWorker w : _registeredWorkers) {
        // This move queue represents motions down the track.  We need to tell the worker where he is at present.

        /*
        * It's actually okay if we start from lastKnownWaypoint because this solver doesn't apply to moves in progress.
        *
        * In fact, since the previous solution is our best knowledge of where we're going, that's actually the better option
        * for this test.
        */

        w.setStartWaypoint(w.getLastKnownWaypoint());
      }




    } catch (BizViolation inBizViolation) {
      LOGGER.error("Could not complete ASC snapshot setup after registration", inBizViolation);
      throw new IllegalStateException("Could not complete ASC snapshot setup after registration", inBizViolation);
    }
  }

  @Override
  protected IMovePrecedenceTree createMovePrecedenceTree() {
    CellRangeIterator it = createCellRangeIterator("SOLVER_JOB_ORDER_CONSTRAINTS", "ForOutput");
    return readMovePrecedence(it);
  }

  @Override
  protected void populateMoveTimeCalculator() {
    CellRangeIterator moveTimeIterator = createCellRangeIterator("SOLVER_DUR", "ForOutput");
    readLadenCarryTimes(moveTimeIterator);

    CellRangeIterator feasibileIterator = createCellRangeIterator("SOLVER_CRANE_FEASIBLE_JOBS", "ForOutput");
    readFeasibleMoves(feasibileIterator);


    // @fixme: @todo  We cannot read GCR commit times, but presumably we should still read them.
    for (IAscWorker w : _registeredWorkers) {
      // Each crane has its own unladen travel-time range, named with the worker index as a suffix.
      CellRangeIterator it = createCellRangeIterator("SOLVER_UNLADEN_TT_CRANE" + w.getIndex(), "ForOutput");
      readUnladenTravelTimes(w, it);
    }
  }
}
