package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.calculators.CachedImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.CachedImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.CachedTimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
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
public class AscidExcelFileReader extends AbstractAscExcelReader {

  private static final Logger LOGGER = Logger.getLogger(AscidExcelFileReader.class);

  /**
   * Creates a new instance of this data reader using the input filepath as the workbook source.
   *
   * @param inFilepath The source file for the ASC data.
   */
  public AscidExcelFileReader(String inFilepath) {
    super(inFilepath);
  }



  @Override
  protected void afterRegistration() {
    try {
      Date tZero = _snapshot.getSnapshotTime();

      for (BasicAscMove m : _registeredMoves) {
        // Every move in this workbook is treated as IMMINENT.
        m.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
      }


      // Imminent extensions
      for (BasicAscWorker w : _registeredWorkers) {
        // This default is overwritten below for each crane that lists an ongoing move.
        w.setStartTime(tZero);
      }

      // @note:  Anecdotally, it looks like percentage done always == 0 in ASCID workbooks.  It's actually
      // impossible for this data to be non-zero in interpreting the 'canonical' source spreadsheet, since the key data
      // would be elsewhere if this were the case.

      CellRangeIterator ongoingJobs = createCellRangeIterator("DISPATCH_ONGOING_JOBS", "ImminentDispatchData");
      CellRangeIterator remainingTimes = createCellRangeIterator("DISPATCH_ONGOING_MOVE_ESTIMATES", "ImminentDispatchData");
      for (BasicAscWorker w : _registeredWorkers) {
        int moveIndex = ongoingJobs.nextInt();
        int remainingTime = remainingTimes.nextInt();
        if (moveIndex > 0) {
          BasicAscMove currentMove = _registeredMoves.getByIndex(moveIndex);
          w.setCurrentMove(currentMove);
          // The remaining time is in seconds from the snapshot time. For example, 90 gives tZero +
          // 90000 ms. The product uses int arithmetic.
          w.setStartTime(new Date(tZero.getTime() + 1000 * remainingTime));  // s->ms

          // Rough estimation that cranes end moves where they start them.  This has about
          // a 50% success rate actual, but really isn't a big deal, since the ASCID solver rarely does this.

          // Finally, we _largely_ treat these cranes as if they just picked up the load (even though that is
          // _sometimes_ incorrect).
          w.setStartWaypoint(currentMove.getEndWaypoint());  // Dock in the middle of row
          w.setLastKnownWaypoint(currentMove.getStartWaypoint());  // We may be at this position now, or again in future.  Carried load means it's somewhere midpoint.  Still, 1 waypoint in % done is the best we can do
          w.setJobStepStateEnum(CheJobStepStateEnum.LADENTOROW);

          // @fixme  We need to create a record of this move in the itinerary though, so that caching doesn't override it.
        }

        // Every crane must list an ongoing move with an index greater than 0, or reading stops
        // with an exception.
        if (w.getCurrentMove() == null) {
          throw new IllegalStateException("crane does not list an ongoing move, and we don't know how to read that case from the spreadsheet");
        }

      }


      CellRangeIterator assignedMoves = createCellRangeIterator("DISPATCH_CRANE_SEQUENCE", "ImminentDispatchData");
      for (BasicAscWorker w : _registeredWorkers) {
        // A crane's row is read for at most as many entries as there are registered moves. A 0
        // ends the row early.
        int n = _registeredMoves.size();
        for (int i = 0; i < n; i++) {
          int moveIndex = assignedMoves.nextInt();

          if (moveIndex == 0) {
            // No move listed.  Jump to next crane's row
            assignedMoves.endOfRow();
            break;
          }

          // Index should match in the _registeredMoves
          BasicAscMove myMove = _registeredMoves.getByIndex(moveIndex);
          w.addNextAssignedMove(myMove);
          // The sequence position is 1-based.
          myMove.setAssignedWorker(w, i + 1);
        }
      }


      CellRangeIterator interchangeTimes = createCellRangeIterator("DISPATCH_TRANSFER_TIMES", "ImminentDispatchData");
      for (BasicAscMove m : _registeredMoves) {
        // One cell is consumed per move even when it is ignored, so later moves stay aligned with
        // their cells.
        int myTime = interchangeTimes.nextInt();
        if (!m.getTransferType().getEnum().equals(ControlHorizTransferTypeEnum.NO_TRANSFER)) {  // Exclude extraneous transfer times for no_transfer moves.
          m.setTransportInterchangeTime(new Date(tZero.getTime() + (myTime * 1000)));
        }
      }


      // The calculators are built after assignments and interchange times are set, and registered
      // under their interface name keys.
      _snapshot.getCalculators().addCalculator(IImminentCollisionCalculator.NAME_KEY, createCollisionCalculator());

      _snapshot.getCalculators().addCalculator(ITimeWindowCalculator.NAME_KEY, createTimeWindowCalculator());

      _snapshot.getCalculators().addCalculator(IImminentHorizonCalculator.NAME_KEY, createImminentHorizonCalculator());

    } catch (BizViolation inBizViolation) {
      throw new IllegalStateException("failed to read imminent dispatch data", inBizViolation);
    }
  }

  protected IImminentHorizonCalculator createImminentHorizonCalculator() {
    try {
      CachedImminentHorizonCalculator calc = new CachedImminentHorizonCalculator();

      CellRangeIterator it = createCellRangeIterator("DISPATCH_UHORIZON", "ImminentDispatchData");
      // The horizon duration is stored as read from the cell, with no unit conversion here.
      calc.setImminentHorizonDuration(it.nextInt());

      return calc;
    } catch (BizViolation inBizViolation) {
      // shouldn't happen
      throw new IllegalStateException("failed to read imminent horizon data", inBizViolation);
    }
  }

  protected IImminentCollisionCalculator createCollisionCalculator() {
    try {
      CachedImminentCollisionCalculator calc = new CachedImminentCollisionCalculator();

      Iterator<BasicAscWorker> workerIt = _registeredWorkers.iterator();
      // The first registered worker is the waterside crane and the second is the landside crane.
      // At least two workers are required, or next() throws.
      IAscWorker waterSideWorker = workerIt.next();
      IAscWorker landSideWorker = workerIt.next();

      CellRangeIterator it = createCellRangeIterator("DISPATCH_MOVE_OFFSET", "ImminentDispatchData");
      calc.setMoveOffsetMatrix(createIntMatrix(it));


      CellRangeIterator interceptIt = createCellRangeIterator("DISPATCH_COLLISION_INTERCEPT", "ImminentDispatchData");
      calc.setInterceptMatrix(createDoubleMatrix(interceptIt));


      CellRangeIterator waterSideSlopeIt = createCellRangeIterator("DISPATCH_COLLISION_SLOPEWS", "ImminentDispatchData");
      calc.setSlopeMatrixForWorker(waterSideWorker, createDoubleMatrix(waterSideSlopeIt));

      CellRangeIterator landSideSlopeIt = createCellRangeIterator("DISPATCH_COLLISION_SLOPELS", "ImminentDispatchData");
      calc.setSlopeMatrixForWorker(landSideWorker, createDoubleMatrix(landSideSlopeIt));


      // The collision count is passed with the offset matrix, which may have more rows than this
      // count.
      int nbrCollisions = createCellRangeIterator("DISPATCH_NUMCOLLISIONS", "ImminentDispatchData").nextInt();

      CellRangeIterator collisionOffsetIt = createCellRangeIterator("DISPATCH_COLLISION_OFFSET", "ImminentDispatchData");
      calc.setCollisionOffsetMatrix(createIntMatrix(collisionOffsetIt), nbrCollisions);

      return calc;
    } catch (BizViolation inBizViolation) {
      // Not expected to occur
      throw new IllegalStateException("failed to read collision data", inBizViolation);
    }

  }

  protected ITimeWindowCalculator<IAscMove> createTimeWindowCalculator() {
    try {
      Date tZero = _snapshot.getSnapshotTime();
      CachedTimeWindowCalculator<IAscMove> calc = new CachedTimeWindowCalculator<IAscMove>();

      CellRangeIterator readyTimes = createCellRangeIterator("DISPATCH_RTWLB", "ImminentDispatchData");
      CellRangeIterator dueTimes = createCellRangeIterator("DISPATCH_RTWUB", "ImminentDispatchData");

      for (IAscMove m : _registeredMoves) {
        // The ready bound (lower bound) and due bound (upper bound) are seconds after the snapshot
        // time. One pair is read per move in registration order.
        Date readyTime = new Date(readyTimes.nextInt() * 1000 + (tZero.getTime()));
        Date dueTime = new Date(dueTimes.nextInt() * 1000 + (tZero.getTime()));
        calc.setTimeWindow(m, readyTime, dueTime);
      }


      return calc;

    } catch (BizViolation inBizViolation) {
      // Not expected to occur
      throw new IllegalStateException("failed to read time window data", inBizViolation);
    }
  }


  @Override
  protected IMovePrecedenceTree createMovePrecedenceTree() {
    CellRangeIterator it = createCellRangeIterator("DISPATCH_JOB_ORDER_CONSTRAINTS", "ImminentDispatchData");
    return readMovePrecedence(it);
  }

  @Override
  protected void populateMoveTimeCalculator() {
    try {
      CellRangeIterator moveTimeIterator = createCellRangeIterator("DISPATCH_DUR", "ImminentDispatchData");
      readLadenCarryTimes(moveTimeIterator);

      CellRangeIterator feasibleMoveIterator = createCellRangeIterator("DISPATCH_CRANE_FEASIBLE_JOBS", "ImminentDispatchData");
      readFeasibleMoves(feasibleMoveIterator);

      for (IAscWorker w : _registeredWorkers) {
        CellRangeIterator it = createCellRangeIterator("DISPATCH_UNLADEN_TT_CRANE" + w.getIndex(), "ImminentDispatchData");
        readUnladenTravelTimes(w, it);
      }

      // Idle cutoffs are read worker-major: for each crane, one value per registered move.
      CellRangeIterator idleCutoffIterator = createCellRangeIterator("DISPATCH_IDLE_TIME_CUTOFF", "ImminentDispatchData");
      for (IAscWorker w : _registeredWorkers) {
        for (IAscMove m : _registeredMoves) {
          _moveTimeCalculator.putCraneIdleCutoffTime(w, m, idleCutoffIterator.nextDouble());
        }
      }

    } catch (BizViolation inBizViolation) {
      // Not expected to occur
      throw new IllegalStateException("failed to read move time data", inBizViolation);
    }


  }

  @Override
  protected CellRangeIterator getProcessedJobsRange() {
    CellRangeIterator it = createCellRangeIterator("DISPATCH_PROCESSEDJOBS", "ImminentDispatchData");

    // Skip the expected 'yes' or 'no' declaration.
    it.next();
    it.endOfRow();

    return it;
  }



  /**
   * Consumes exactly rows × cols cells in row-major order. An empty range gives an empty array.
   */
  public double[][] createDoubleMatrix(CellRangeIterator inIterator) throws BizViolation {
    int nbrRows = inIterator.getNbrRows();
    int nbrCols = inIterator.getNbrCols();
    double[][] arr = new double[nbrRows][nbrCols];
    for (int i = 0; i < nbrRows; i++) {
      for (int j = 0; j < nbrCols; j++) {
        arr[i][j] = inIterator.nextDouble();
      }
    }

    return arr;
  }

  /**
   * Same row-major layout as createDoubleMatrix, but reading integer cells.
   */
  public int[][] createIntMatrix(CellRangeIterator inIterator) throws BizViolation {
    int nbrRows = inIterator.getNbrRows();
    int nbrCols = inIterator.getNbrCols();
    int[][] arr = new int[nbrRows][nbrCols];
    for (int i = 0; i < nbrRows; i++) {
      for (int j = 0; j < nbrCols; j++) {
        arr[i][j] = inIterator.nextInt();
      }
    }

    return arr;
  }



}
