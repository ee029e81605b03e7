package com.talbero.control.portal.optimization.asc.gm.ilog;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IAscBucketRateCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.LoggedDataSourceWriter;
import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import com.talbero.optimization.portal.api.ilog.IIlogElementParser;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.util.excel.CellRangeIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class to translate from Java to ILog.
 */
public class AscgmIlogTranslator implements IIlogInputCalculator, IIlogSnapshot {

  // --------------------------------------------------------------------------
  /**
   * Log4j Logger
   */
  protected static final Logger LOGGER = Logger.getLogger(AscgmIlogTranslator.class);

  // --------------------------------------------------------------------------
  /**
   * The snapshot we're going to translate.
   */
  protected final IAscProblemSnapshot _snapshot;

  /**
   * {@link IAscModel}
   */
  protected final IAscModel _model;

  /**
   * {@link IAscCalculators}
   */
  protected final IAscCalculators _calculators;

  /**
   * The snapshot time, computed from the model.
   */
  protected final Date _snapshotTime;

  // --------------------------------------------------------------------------
  /**
   * Constructor with ASC model to read data from.
   *
   * @param inSnapshot
   */
  public AscgmIlogTranslator(final IAscProblemSnapshot inSnapshot) {
    // The snapshot time is read once here, so every relative time written below (bucket bounds,
    // horizon, ready and due times) is measured from the same origin.
    _snapshot = inSnapshot;
    _model = _snapshot.getModel();
    _calculators = _snapshot.getCalculators();

    // Take our own copy of the snapshot time so the data is consistent
    _snapshotTime = _model.getSnapshotTime();
  }

  // --------------------------------------------------------------------------
  @Override
  public List<ISnapshotCalculator> getConfigurationCalculators() {
    return Collections.emptyList();
  }

  // --------------------------------------------------------------------------
  @Override
  public List<IIlogInputCalculator> getInputCalculators() {
    // This translator is its own only input calculator, so the data source handed to
    // acceptDataSource is written by customRead on this instance.
    return Collections.singletonList((IIlogInputCalculator) this);
  }

  // --------------------------------------------------------------------------
  @Override
  public List<IIlogSolutionCalculator> getSolutionCalculators() {
    return Collections.emptyList();
  }

  // --------------------------------------------------------------------------
  @Override
  public void acceptCellRangeFeeder(@NotNull final CellRangeIterator inCellRangeFeeder) {
    // ignore
  }

  // --------------------------------------------------------------------------
  @Override
  public void acceptDataSource(@NotNull IIlogDataSourceWriter inDataSource) {
    // Wrapping only when debug is on means every parameter written is also logged, while the
    // writer is used unwrapped otherwise.
    if (LOGGER.isDebugEnabled()) {
      inDataSource = new LoggedDataSourceWriter(inDataSource, LOGGER, Level.DEBUG);
    }

    customRead(inDataSource);
  }

  // --------------------------------------------------------------------------
  @Override
  public void acceptElementParser(@NotNull final IIlogElementParser inElementParser) {
    // Ignore
  }

  // --------------------------------------------------------------------------
  @Override
  public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
    return null;
  }

  // --------------------------------------------------------------------------
  @Override
  public String getCalculatorName() {
    return AscgmIlogTranslator.class.getName();
  }

  // --------------------------------------------------------------------------
  @Override
  public boolean isValid() {
    return true;
  }

  // --------------------------------------------------------------------------
  @Override
  public void validateData(final AssertionCollector inCollector, final ISnapshotCalculatorSetting inSetting) {
    // We don't validate anything here, we are the "defaults"
    // Individual calculators like bucket rates may be configurable, but this class handles setting those defaults
  }

  // --------------------------------------------------------------------------
  @Override
  public boolean isDataNotNull() {
    return true;
  }

  // --------------------------------------------------------------------------
  /**
   * Custom reader, writes all model parameters to the data source.
   */
  protected void customRead(final IIlogDataSourceWriter inWriter) {

    // Cranes and sets
    inWriter.addIntParameter("uCranes", getCraneCount());
    inWriter.addIntParameter("uJobs", getMoveCount());

    // Imminent, Candidates and Far ahead jobs
    inWriter.addIntParameter("uIJobs", getLastImminentMoveIndex());
    inWriter.addIntParameter("lCJobs", getFirstCandidateMoveIndex());
    inWriter.addIntParameter("uCJobs", getLastCandidateMoveIndex());
    inWriter.addIntParameter("lFJobs", getFirstFarAheadMoveIndex());
    inWriter.addIntParameter("uFJobs", getLastFarAheadMoveIndex());

    // Buckets
    inWriter.addIntParameter("uBuckets", getBucketCount());
    inWriter.addIntParameter("lCBuckets", getFirstCandidateBucketIndex());
    inWriter.addIntParameter("uCBuckets", getLastCandidateBucketIndex());

    // Move categories and mixes
    inWriter.addIntParameter("uKinds", getCategoryCount());
    inWriter.addIntParameter("uMixes", getMoveMixCount());
    inWriter.addIntArrayParameter("job_kinds", getMoveCategoryArray());
    inWriter.addIntArrayParameter("job_mixes", getMoveMixArray());

    // Promotion penalties
    inWriter.addIntMatrixParameter("cbucket_promotion_penalties", getCandidateMovePromotionPenalties());
    inWriter.addIntArrayParameter("fbucket_promotion_penalties", getFarAheadMovePromotionPenalties());

    // Makespan penalty for each move mix
    inWriter.addIntArrayParameter("makespan_penalty", getMakespanPenalties());


    // Buckets
    inWriter.addIntArrayParameter("lMesh", getBucketStartTimes());
    inWriter.addIntArrayParameter("uMesh", getBucketEndTimes());
    inWriter.addIntParameter("uHorizon", getEndOfLastBucket());

    // Rates
    inWriter.addIntMatrixParameter("lRates", getMoveKindMinProductionRates());
    inWriter.addIntMatrixParameter("uRates", getMoveKindMaxProductionRates());

    // Rate penalties
    inWriter.addIntMatrixParameter("lRatePenalty", getLowerBoundRatePenalties());
    inWriter.addIntMatrixParameter("uRatePenalty", getUpperBoundRatePenalties());

    inWriter.addIntArrayParameter("bucketMaxRate", getBucketMaxProductionRates());

    // Bucket for each job
    inWriter.addIntArrayParameter("cjob_buckets", getTargetBucketsForCandidateMoves());
    inWriter.addIntArrayParameter("fjob_buckets", getTargetBucketsForFarAheadMoves());

    // Imminent moves details
    inWriter.addIntArrayParameter("lIJob_due", getImminentMoveReadyTimes());
    inWriter.addIntArrayParameter("uIJob_due", getImminentMoveDueTimes());

    // Move counting weights
    inWriter.addIntArrayParameter("job_count_weights", getJobCountWeights());

    // Tables

    // Indexed by crane then move index
    inWriter.addIntMatrixParameter("dur", getMoveDuration());

    // Indexed first by next move then previous move.
    inWriter.addIntMatrixParameter("prec", getMovePrecedenceMatrix());

    // Indexed by crane then move index
    inWriter.addIntMatrixParameter("crane_feasible_job_array", getCraneFeasibility());

    // Indexed by crane then position in that crane's imminent move sequence
    inWriter.addIntMatrixParameter("ijob_ranked", getImminentDispatchMoveSequence());

    // Unladen travel time indexed by source move then destination move.
    inWriter.addIntMatrixParameter("tt1", getUnladenTravelTimeForCrane1());
    inWriter.addIntMatrixParameter("tt2", getUnladenTravelTimeForCrane2());

    // Sockets
    inWriter.addIntParameter("uSockets", getSocketCount());
    inWriter.addIntArrayParameter("bay_orig", getOriginSockets());
    inWriter.addIntArrayParameter("bay_dest", getDestinationSockets());
  }

  protected int getCraneCount() {
    // Fixed at 2 to match the two rows always allocated for dur, crane_feasible_job_array and
    // ijob_ranked, and the separate tt1 and tt2 tables, even when the model has one worker.
    return 2;
  }

  protected int getMoveCount() {
    return _model.getMoves().size();
  }

  protected int getLastImminentMoveIndex() {
    // getLast with a null default returns null instead of throwing when there are no imminent
    // moves, giving -1.
    IAscMove lastImminentMove = Iterables.getLast(Iterables.filter(_model.getMoves(), IAscMove.IMMINENT_PREDICATE), null);
    return lastImminentMove == null ? -1 : lastImminentMove.getIndex();
  }

  protected int getFirstCandidateMoveIndex() {
    IAscMove firstCandidateMove = Iterables.find(_model.getMoves(), IAscMove.CANDIDATE_PREDICATE, null);
    // With no candidates the bounds written are lCJobs 0 and uCJobs -1, a range whose lower end is
    // above its upper end; far ahead moves use the same 0 and -1 defaults.
    return firstCandidateMove == null ? 0 : firstCandidateMove.getIndex();
  }

  protected int getLastCandidateMoveIndex() {
    IAscMove lastCandidateMove = Iterables.getLast(Iterables.filter(_model.getMoves(), IAscMove.CANDIDATE_PREDICATE), null);
    return lastCandidateMove == null ? -1 : lastCandidateMove.getIndex();
  }

  protected int getFirstFarAheadMoveIndex() {
    IAscMove firstFarAheadMove = Iterables.find(_model.getMoves(), IAscMove.FAR_AHEAD_PREDICATE, null);
    return firstFarAheadMove == null ? 0 : firstFarAheadMove.getIndex();
  }

  protected int getLastFarAheadMoveIndex() {
    IAscMove lastFarAheadMove = Iterables.getLast(Iterables.filter(_model.getMoves(), IAscMove.FAR_AHEAD_PREDICATE), null);
    return lastFarAheadMove == null ? -1 : lastFarAheadMove.getIndex();
  }

  /**
   * Returns the number of buckets in the model.
   */
  protected int getBucketCount() {
    return _model.getTimeBuckets().size();
  }

  /**
   * Returns the number of the first candidate bucket (NOT zero-based).
   */
  protected int getFirstCandidateBucketIndex() {
    // find without a default throws NoSuchElementException if no bucket is a candidate, so the
    // model must hold at least one candidate bucket.
    return Iterables.find(_model.getTimeBuckets(), IAscTimeBucket.CANDIDATE_PREDICATE).getIndex();
  }

  /**
   * Returns the number of the last candidate bucket (NOT zero-based).
   */
  protected int getLastCandidateBucketIndex() {
    // getLast on an empty filter also throws NoSuchElementException when there is no candidate
    // bucket.
    return Iterables.getLast(Iterables.filter(_model.getTimeBuckets(), IAscTimeBucket.CANDIDATE_PREDICATE)).getIndex();
  }

  /**
   * Returns the number of move categories
   */
  protected int getCategoryCount() {
    return _model.getMoveCategories().size();
  }

  /**
   * Returns the number of move mixes.  Currently only one ... sort of.
   */
  protected int getMoveMixCount() {
    // Every move is given mix 1 by getMoveMixArray, and getMakespanPenalties sizes its array from
    // this count, so the three must change together.
    return 1;
  }

  /**
   * Builds the array that defines what category each move is part of.
   */
  protected int[] getMoveCategoryArray() {
    // Get an array
    final int[] arr = new int[getMoveCount()];

    // Figure out what category each move is part of
    for (IAscMove move : _model.getMoves()) {
      // Array positions use the zero-based move index, while the stored value is the category's
      // getIndex, the same kind of number counted by uKinds.
      final int index = move.getZeroBasedIndex();
      final int catIndex = move.getMoveCategory().getIndex();
      arr[index] = catIndex;
    }

    // Done
    return arr;
  }

  /**
   * Gets a constant set of move mixes.
   * TODO Edit this thing when we need more than one set of move mixes.
   */
  protected int[] getMoveMixArray() {
    // Get an array
    final int[] arr = new int[getMoveCount()];

    // Fill with the same thing for now
    Arrays.fill(arr, 1);

    // Done
    return arr;
  }

  /**
   * Returns the penalties for promoting candidate moves to imminent ones.
   */
  protected int[][] getCandidateMovePromotionPenalties() {
    // Rows cover every move, not only candidates, and columns cover every bucket, so the solver
    // receives a full moves by buckets table.
    IPromotionPenaltyCalculator calculator = _calculators.getByName(IPromotionPenaltyCalculator.NAME_KEY);

    // Init the matrix
    final int[][] arr = new int[getMoveCount()][getBucketCount()];

    // Fill it
    for (IAscMove move : _model.getMoves()) {
      final int index = move.getZeroBasedIndex();

      for (IAscTimeBucket bucket : _model.getTimeBuckets()) {
        final int bucketIndex = bucket.getZeroBasedIndex();
        arr[index][bucketIndex] = calculator.getCandidateMoveBucketPenalty(move, bucket);
      }
    }

    // Done
    return arr;
  }

  /**
   * Returns the penalties for promoting far ahead moves to the optimization phase.
   */
  protected int[] getFarAheadMovePromotionPenalties() {
    // Calc
    IPromotionPenaltyCalculator calculator = _calculators.getByName(IPromotionPenaltyCalculator.NAME_KEY);

    // Init the matrix
    final int[] arr = new int[getMoveCount()];

    // Fill
    for (IAscMove move : _model.getMoves()) {
      // Filled for every move, not only far ahead ones, so positions line up with the zero-based
      // move index.
      arr[move.getZeroBasedIndex()] = calculator.getFarAheadMovePromotionPenalty(move);
    }

    // Done;
    return arr;
  }

  /**
   * Returns an array of makespan penalties by mix.
   *
   * @see #getMoveMixArray()
   */
  protected int[] getMakespanPenalties() {
    // Init the array
    final int[] arr = new int[getMoveMixCount()];

    // For now, penalty is 30 for any mix
    Arrays.fill(arr, 30);

    // Done
    return arr;
  }

  /**
   * Get the start time for each bucket, expressed in relative seconds.
   */
  protected int[] getBucketStartTimes() {
    // Get a new array
    final int[] arr = new int[getBucketCount()];

    // Populate
    for (IAscTimeBucket b : _model.getTimeBuckets()) {
      final int index = b.getZeroBasedIndex();
      // Bucket start and end are both converted against _snapshotTime, so lMesh and uMesh share
      // one origin with uHorizon.
      arr[index] = AscSchedulerUtils.getRelativeTimeSeconds(b.getBucketStart(), _snapshotTime);
    }

    // Done
    return arr;
  }

  /**
   * Get the end time for each bucket, expressed in relative seconds.
   */
  protected int[] getBucketEndTimes() {
    // Get a new array
    final int[] arr = new int[getBucketCount()];

    // Populate
    for (IAscTimeBucket b : _model.getTimeBuckets()) {
      final int index = b.getZeroBasedIndex();
      arr[index] = AscSchedulerUtils.getRelativeTimeSeconds(b.getBucketEnd(), _snapshotTime);
    }

    // Done
    return arr;
  }

  /**
   * Returns the end of the last bucket, expressed in relative seconds.
   */
  protected int getEndOfLastBucket() {
    // Get the end of the last bucket
    final Date bucketEnd = Iterables.getLast(_model.getTimeBuckets()).getBucketEnd();
    // Convert that to a relative time in seconds and return that
    return AscSchedulerUtils.getRelativeTimeSeconds(bucketEnd, _snapshotTime);
  }

  /**
   * Returns the minimum production rates for each move category for each time bucket.
   */
  protected int[][] getMoveKindMinProductionRates() {
    // Get a new array
    final int[][] arr = new int[getCategoryCount()][getBucketCount()];

    // Get the calculator
    IAscBucketRateCalculator calculator = _calculators.getByName(IAscBucketRateCalculator.NAME_KEY);

    // Populate
    for (IAscMoveCategory category : _model.getMoveCategories()) {
      final int categoryIndex = category.getZeroBasedIndex();

      // Get the lower rate bound for each bucket
      for (IAscTimeBucket bucket : _model.getTimeBuckets()) {
        final int bucketIndex = bucket.getZeroBasedIndex();
        arr[categoryIndex][bucketIndex] = calculator.getRateLowerBound(bucket, category);
      }
    }

    // Done
    return arr;
  }

  /**
   * Returns the maximum production rates for each move category for each time bucket.
   */
  protected int[][] getMoveKindMaxProductionRates() {
    // Max value of a job count
    final int moveCount = getMoveCount();

    // Get a new array
    final int[][] arr = new int[getCategoryCount()][getBucketCount()];

    // Get the calculator
    IAscBucketRateCalculator calculator = _calculators.getByName(IAscBucketRateCalculator.NAME_KEY);

    // Populate
    for (IAscMoveCategory category : _model.getMoveCategories()) {
      final int categoryIndex = category.getZeroBasedIndex();

      // Get the upper rate bound for each bucket
      for (IAscTimeBucket bucket : _model.getTimeBuckets()) {
        final int bucketIndex = bucket.getZeroBasedIndex();
        // For far ahead buckets, the upper rate is just the total number of moves
        int maxRate = bucket.isFarAhead() ? moveCount : calculator.getRateUpperBound(bucket, category);
        // Can't be more than the move count
        maxRate = Math.min(moveCount, maxRate);
        arr[categoryIndex][bucketIndex] = maxRate;
      }
    }

    // Done
    return arr;
  }

  /**
   * Lower bound rate penalties.
   */
  protected int[][] getLowerBoundRatePenalties() {
    // Get a new array
    final int[][] arr = new int[getCategoryCount()][getBucketCount()];

    // Get the calculator
    IAscBucketRateCalculator calculator = _calculators.getByName(IAscBucketRateCalculator.NAME_KEY);

    // Populate
    for (IAscMoveCategory category : _model.getMoveCategories()) {
      final int categoryIndex = category.getZeroBasedIndex();

      // Get the lower bound penalty for each bucket
      for (IAscTimeBucket bucket : _model.getTimeBuckets()) {
        final int bucketIndex = bucket.getZeroBasedIndex();
        // The penalty is narrowed with intValue, so any fractional part the calculator returns is
        // dropped before it reaches the solver.
        arr[categoryIndex][bucketIndex] = calculator.getLowerBoundPenalty(bucket, category).intValue();
      }
    }

    // Done
    return arr;
  }

  /**
   * Upper bound rate penalties.
   */
  protected int[][] getUpperBoundRatePenalties() {
    // Get a new array
    final int[][] arr = new int[getCategoryCount()][getBucketCount()];

    // Get the calculator
    IAscBucketRateCalculator calculator = _calculators.getByName(IAscBucketRateCalculator.NAME_KEY);

    // Populate
    for (IAscMoveCategory category : _model.getMoveCategories()) {
      final int categoryIndex = category.getZeroBasedIndex();

      // Get the upper bound penalty for each bucket
      for (IAscTimeBucket bucket : _model.getTimeBuckets()) {
        final int bucketIndex = bucket.getZeroBasedIndex();
        arr[categoryIndex][bucketIndex] = calculator.getUpperBoundPenalty(bucket, category).intValue();
      }
    }

    // Done
    return arr;
  }

  /**
   * Returns the maximum production rate for each bucket.
   */
  protected int[] getBucketMaxProductionRates() {
    // Max value of a job count
    final int moveCount = getMoveCount();

    // Get a new array
    final int[] arr = new int[getBucketCount()];

    // Get the calculator
    IAscBucketRateCalculator calculator = _calculators.getByName(IAscBucketRateCalculator.NAME_KEY);

    // Populate
    for (IAscTimeBucket b : _model.getTimeBuckets()) {
      final int bucketIndex = b.getZeroBasedIndex();
      // For far ahead buckets, the upper rate is just the total number of moves
      int maxRate = b.isFarAhead() ? moveCount : calculator.getMaxRateForBucket(b);
      // Can't be more than the move count
      maxRate = Math.min(maxRate, moveCount);
      arr[bucketIndex] = maxRate;
    }

    // Done
    return arr;
  }

  /**
   * Gets the ready times of imminent moves.
   */
  protected int[] getImminentMoveReadyTimes() {
    // These arrays are indexed by position among imminent moves in model order, not by zero-based
    // move index, so lIJob_due[i] belongs to the i-th imminent move.
    final ITimeWindowCalculator<IAscMove> calculator = _calculators.getByName(ITimeWindowCalculator.NAME_KEY);

    // Get the imminent moves
    final List<IAscMove> moves = Lists.newArrayList(Iterables.filter(_model.getMoves(), IAscMove.IMMINENT_PREDICATE));

    // Get a new array
    final int[] arr = new int[moves.size()];

    // Write out relative ready times
    for (int i = 0; i < moves.size(); i++) {
      final IMove move = moves.get(i);
      // The raw cast lets an IMove be passed to a calculator typed for IAscMove; the same cast is
      // used for due times.
      Date ready = ((ITimeWindowCalculator) calculator).getReadyTime(move);
      arr[i] = AscSchedulerUtils.getRelativeTimeSeconds(ready, _snapshotTime);
    }

    // Done
    return arr;
  }

  /**
   * Gets the due times of imminent moves.
   */
  protected int[] getImminentMoveDueTimes() {
    final ITimeWindowCalculator<IAscMove> calculator = _calculators.getByName(ITimeWindowCalculator.NAME_KEY);

    // Get the imminent moves
    final List<IAscMove> moves = Lists.newArrayList(Iterables.filter(_model.getMoves(), IAscMove.IMMINENT_PREDICATE));

    // Get a new array
    final int[] arr = new int[moves.size()];

    // Write out relative due times
    for (int i = 0; i < moves.size(); i++) {
      final IMove move = moves.get(i);
      Date due = ((ITimeWindowCalculator) calculator).getDueTime(move);
      arr[i] = AscSchedulerUtils.getRelativeTimeSeconds(due, _snapshotTime);
    }

    // Done
    return arr;
  }

  /**
   * Figures out the target buckets for candidate moves
   */
  protected int[] getTargetBucketsForCandidateMoves() {
    // Predicate filter moves so we get just candidates
    final Iterable<IAscMove> myIterator = Iterables.filter(_model.getMoves(), IAscMove.CANDIDATE_PREDICATE);

    // Get an array
    final int moveCount = Iterables.size(myIterator);
    final int[] arr = new int[moveCount];

    // Best just to iterate here
    int index = 0;
    for (IAscMove move : myIterator) {
      // Entries follow candidate order in the model, and each value is the target bucket's
      // getIndex, the same numbering used for lCBuckets and uCBuckets.
      arr[index++] = move.getTargetBucket().getIndex();
    }

    // Done
    return arr;
  }

  /**
   * Figures out the target buckets for far ahead moves.
   */
  protected int[] getTargetBucketsForFarAheadMoves() {
    // Predicate filter moves so we get just far ahead moves
    final Iterable<IAscMove> myIterator = Iterables.filter(_model.getMoves(), IAscMove.FAR_AHEAD_PREDICATE);

    // Get an array
    final int moveCount = Iterables.size(myIterator);
    final int[] arr = new int[moveCount];

    // Best just to iterate here
    int index = 0;
    for (IAscMove move : myIterator) {
      arr[index++] = move.getTargetBucket().getIndex();
    }

    // Done
    return arr;
  }

  /**
   * Gets the job counting weights for each move.
   */
  protected int[] getJobCountWeights() {
    // Calculator
    IAscBucketRateCalculator calculator = _calculators.getByName(IAscBucketRateCalculator.NAME_KEY);

    // Get a new array
    final int[] arr = new int[getMoveCount()];

    // Populate
    for (IAscMove move : _model.getMoves()) {
      final int index = move.getZeroBasedIndex();
      arr[index] = calculator.getMoveCountWeight(move);
    }

    // Done
    return arr;
  }

  /**
   * Estimated crane move/job duration.
   */
  protected int[][] getMoveDuration() {
    // Base variables
    final IndexSet<IAscWorker> workers = _model.getWorkers();
    final IndexSet<IAscMove> moves = _model.getMoves();
    final IMoveTimeCalculator<IAscWorker, IAscMove> calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

    // Get a new matrix
    // First dimension is the crane, second dimension is the move
    final int[][] arr = new int[2][moves.size()];

    // Populate for each move for each crane
    for (IAscWorker worker : workers) {
      final int workerIndex = worker.getZeroBasedIndex();
      for (IAscMove move : moves) {

        final int moveIndex = move.getZeroBasedIndex();

        // Imminent moves already have scheduled start and end times, so their duration comes from
        // those rather than from the calculator.
        if (move.isImminent()) {
          // For imminents, we need to get the start and end times and just do the math
          final long duration = move.getEndTime().getTime() - move.getStartTime().getTime();
          // Convert from millis to seconds and cast it down
          arr[workerIndex][moveIndex] = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
        } else {
          // For other moves, we use the move time calculator to add up the components
          double duration = calculator.getLiftTime(worker, move);
          duration += calculator.getLadenCarryTime(worker, move);
          duration += calculator.getSetTime(worker, move);
          // The double sum is truncated, e.g. 12.7 + 30.2 + 8.9 = 51.8 gives 51; an infinite sum
          // casts to Integer.MAX_VALUE and NaN to 0.
          arr[workerIndex][moveIndex] = (int) duration;
        }
      }
    }

    // Fill with zeroes for the second crane in a one-crane setup
    if (workers.size() == 1) {
      // Pretty sure this is set to zero automatically, but fill thing with zeros
      arr[1] = new int[moves.size()];
    }


    // Done
    return arr;
  }

  /**
   * Move precedence table; when a move has to follow another move
   */
  protected int[][] getMovePrecedenceMatrix() {
    // Base variables
    final AscMovePrecedenceTree tree = _calculators.getByName(IPrecedenceTree.NAME_KEY);
    final IndexSet<IAscMove> moves = _model.getMoves();
    // Rows are the dependent move and columns the preceding move, the reverse of the argument
    // order passed to hasDirectPrecedenceRelation.
    final int[][] precedenceMatrix = new int[moves.size()][moves.size()];

    // Fill in direct precedences between moves
    for (IAscMove dependentMove : moves) {
      for (IAscMove precedingMove : moves) {

        // Skip imminents for now until we can figure out the best way to include all of 'em
        if (!dependentMove.isImminent() && !precedingMove.isImminent()) {

          // Get out flag for a second
          final boolean hasPrecedence = tree.hasDirectPrecedenceRelation(precedingMove, dependentMove);
          precedenceMatrix[dependentMove.getZeroBasedIndex()][precedingMove.getZeroBasedIndex()] = hasPrecedence ? 1 : 0;
        }
      }
    }

    // Return them
    return precedenceMatrix;
  }

  /**
   * Whether a particular crane can do a move at this time.
   */
  protected int[][] getCraneFeasibility() {
    // Base variables
    final IndexSet<IAscWorker> workers = _model.getWorkers();
    final IndexSet<IAscMove> moves = _model.getMoves();
    final IMoveTimeCalculator<IAscWorker, IAscMove> calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

    // For each crane and each move we export a 1/0 flag
    final int[][] craneFeasibility = new int[2][moves.size()];

    // Fill with data
    for (IAscWorker worker : workers) {
      final int workerIndex = worker.getZeroBasedIndex();
      for (IAscMove move : moves) {
        // Each entry is 1 if the calculator allows the worker to take the move and 0 otherwise.
        craneFeasibility[workerIndex][move.getZeroBasedIndex()] = calculator.isAssignable(worker, move) ? 1 : 0;
      }
    }

    // Fill with zeroes for the second crane in a one-crane setup
    if (workers.size() == 1) {
      // Pretty sure this is set to zero automatically, but fill thing with zeros
      craneFeasibility[1] = new int[moves.size()];
    }

    return craneFeasibility;
  }

  /**
   * Gets the sequence of each imminent move for each worker.
   */
  protected int[][] getImminentDispatchMoveSequence() {
    // Get the count
    final int imminentJobCount = Iterables.size(Iterables.filter(_model.getMoves(), IAscMove.IMMINENT_PREDICATE));

    // Init the array.  We real quick assume at most two workers since that's all we've ever needed.
    final int[][] arr = new int[2][imminentJobCount];

    // Iterate through workers
    for (IAscWorker worker : _model.getWorkers()) {
      // Position within this worker's imminent moves
      int seq = 0;
      // Iterate over assigned moves that are imminent only
      for (IAscMove move : Iterables.filter(worker.getAssignedMoves(), IAscMove.IMMINENT_PREDICATE)) {
        // Store the sequence and increment it
        arr[worker.getZeroBasedIndex()][seq++] = move.getIndex();
      }
    }

    // Done
    return arr;
  }

  /**
   * Travel time (time between the setting of one move and ready time of the next) for crane 1.
   */
  protected int[][] getUnladenTravelTimeForCrane1() {
    // Grab the first crane and pass to util
    final IAscWorker crane1 = _model.getWorkers().iterator().next();
    return getUnladenTravelDuration(crane1);
  }

  /**
   * Travel time for crane 2.
   */
  protected int[][] getUnladenTravelTimeForCrane2() {
    final IndexSet<IAscWorker> workers = _model.getWorkers();
    if (workers.size() > 1) {
      // Skip to the next worker and get its time.  The first one is at the base index, so base index plus one.
      final int baseIndex = workers.getBaseIndex() + 1;
      final IAscWorker crane2 = workers.getByIndex(baseIndex);
      return getUnladenTravelDuration(crane2);
    } else {
      // For no crane 2, we return all zero
      final int moveCount = getMoveCount();
      // With a single crane tt2 is an all-zero moves by moves matrix, so both tables always have
      // the same shape.
      return new int[moveCount][moveCount];
    }
  }

  /**
   * Gets the matrix of unladen travel durations between each pair of moves.
   */
  protected int[][] getUnladenTravelDuration(final IAscWorker inWorker) {
    // Base variables
    final IndexSet<IAscMove> moves = _model.getMoves();
    final int[][] unladenDurations = new int[moves.size()][moves.size()];
    final IMoveTimeCalculator<IAscWorker, IAscMove> calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

    // Populate it
    for (IAscMove moveFrom : moves) {
      for (IAscMove moveTo : moves) {

        // Don't calculate the same move
        if (moveFrom != moveTo) {

          // What time does the worker calculate for unladen travel for each move
          final double unladenTravelTime = calculator.getUnladenTravelTime(inWorker, moveFrom, moveTo);
          // Cast it first, sometimes for "far away" we get infinity, which casts to max int
          int travelTime = (int) unladenTravelTime;

          // If we're both imminent, we can just take the time difference between the moves
          if (moveFrom.isImminent() && moveTo.isImminent()) {
            // Take the time between appropriate move times
            long diffTime = getTimeDiffInMoves(moveTo, moveFrom);
            // Convert from millis to seconds and cast it down
            diffTime = diffTime / 1000;
            // For this special situation, take the *minimum* of the travel time in seconds or the move time difference.
            travelTime = Math.min(travelTime, (int) diffTime);
          }

          unladenDurations[moveFrom.getZeroBasedIndex()][moveTo.getZeroBasedIndex()] = travelTime;
        }
      } // for all moveTo
    } // for all moveFrom

    return unladenDurations;
  }
  /**
   * Returns the gap in milliseconds between two moves' time spans regardless of argument order,
   * e.g. one ending at 70000 and the other starting at 100000 gives 30000; overlapping or touching
   * spans give 0.
   */
  private long getTimeDiffInMoves(IAscMove inMove1, IAscMove inMove2) {
    if (inMove1.getStartTime().getTime() > inMove2.getEndTime().getTime())
      return inMove1.getStartTime().getTime() - inMove2.getEndTime().getTime();
    else if (inMove2.getStartTime().getTime() > inMove1.getEndTime().getTime())
      return inMove2.getStartTime().getTime() - inMove1.getEndTime().getTime();
    else
      return 0;
  }

  /**
   * Returns the number of sockets in this yard
   */
  protected int getSocketCount() {
    // A fresh lookup is made on each call; uSockets, bay_orig and bay_dest all come from this
    // calculator.
    final ISocketCalculator calculator = _calculators.getByName(ISocketCalculator.NAME_KEY);
    return calculator.getSocketCount();
  }

  /**
   * Gets an array for all the moves and their origin socket (row in the yard).
   */
  protected int[] getOriginSockets() {
    final ISocketCalculator calculator = _calculators.getByName(ISocketCalculator.NAME_KEY);
    final int [] originSockets = new int[getMoveCount()];

    for (IAscMove move : _model.getMoves()) {
      final int index = move.getZeroBasedIndex();
      // The origin socket comes from the start waypoint and the destination socket from the end
      // waypoint, both stored at the zero-based move index.
      originSockets[index] = calculator.getSocketFor(move.getStartWaypoint());
    }

    return originSockets;
  }

  /**
   * Gets an array for all the moves and their destination row.
   */
  protected int[] getDestinationSockets() {
    final ISocketCalculator calculator = _calculators.getByName(ISocketCalculator.NAME_KEY);
    final int [] destinationSockets = new int[getMoveCount()];

    for (IAscMove move : _model.getMoves()) {
      final int index = move.getZeroBasedIndex();
      destinationSockets[index] = calculator.getSocketFor(move.getEndWaypoint());
    }

    return destinationSockets;
  }
}
