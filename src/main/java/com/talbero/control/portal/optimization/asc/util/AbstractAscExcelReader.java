/*
 * Builds an automated stacking crane problem snapshot from a spreadsheet workbook, for use with
 * the optimization calculators. The registries are IndexSets shared with the snapshot, so anything
 * registered is already in the snapshot. readFile fills them in a fixed order, because each step
 * looks things up in the earlier ones. Operation types come first, then workflows, categories and
 * transfer types, the three-block layout, moves read from job rows, two workers, move steps, and
 * finally the calculators. Subclasses supply the job range, the precedence tree, the move time
 * data and a post-registration hook, using the matrix readers that expect moves and workers to be
 * registered already.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.BayIndexSocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.CachedMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.CachedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.CoordinateAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.poi.ss.util.CellReference;

/**
 * Subclasses implement the job range, precedence, time calculator and afterRegistration hooks; the
 * matrix helpers here read rows and columns in the registries' iteration order.
 */
public abstract class AbstractAscExcelReader {

  /**
   * Used only to log the record whose processing failed before the exception is rethrown.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractAscExcelReader.class);

  /**
   * Appended to the two-digit block number, so block 1 becomes "01XY".
   */
  public static final String BLOCK_NAME_SUFFIX = "XY";

  /**
   * Snapshot returned by readFile; the constructor wires every registry below into it.
   */
  protected final BasicAscProblemSnapshot _snapshot;
  protected final CoordinateAscLayout      _layout;

  /**
   * Each registry is the same IndexSet instance the snapshot holds, so adding here changes the
   * snapshot directly.
   */
  protected final IndexSet<IAscWaypoint>        _registeredWaypoints;
  protected final IndexSet<BasicAscMove>   _registeredMoves;
  protected final IndexSet<BasicAscWorker> _registeredWorkers;
  protected final IndexSet<BasicAscMoveCategory> _registeredCategories;
  protected final IndexSet<BasicMoveWorkflow> _registeredWorkflows;
  protected final IndexSet<BasicAscOperationType> _registeredOperationTypes;
  protected final IndexSet<ITransferType> _registeredTransferTypes;
  protected final IndexSet<BasicAscUnit> _registeredUnits;
  protected final IndexSet<IAscMoveStep> _registeredMoveSteps;

  /**
   * Also registered in the snapshot under its name key; subclasses fill it through
   * populateMoveTimeCalculator and the read* helpers.
   */
  protected final CachedMoveTimeCalculator<IAscWorker, IAscMove> _moveTimeCalculator;

  protected final String _filepath;
  /**
   * Set by setBlockNameNumericPrefix; the constructor's call with 1 gives "01XY", "01XYWS" and
   * "01XYLS". Change them before readFile, since block and worker names are read from these fields
   * during it.
   */
  protected String _blockName = null;
  protected String _wstzName  = null;
  protected String _lstzName  = null;

  /**
   * When true, readFile ends by replacing workflows, operation types and move steps with the
   * default configuration's.
   */
  private boolean _strictDatabaseMode = true;

  // ================== cached stuff for faster access to xls file ==================
  private ExcelHandler _excelHandler;

  /**
   * Only prepares empty registries and the layout; the workbook is not opened until readFile.
   */
  public AbstractAscExcelReader(String inFilepath) {
    _filepath = inFilepath;
    _snapshot = new BasicAscProblemSnapshot();
    // Assigning inside the setter call keeps field and snapshot pointing at one instance.
    _snapshot.setMoves(_registeredMoves = new IndexSet<>(1));
    _snapshot.setWorkers(_registeredWorkers = new IndexSet<>(1));
    _snapshot.setWaypoints(_registeredWaypoints = new IndexSet<>(1));
    _snapshot.setMoveCategories(_registeredCategories = new IndexSet<>(1));
    _snapshot.setMoveWorkflows(_registeredWorkflows = new IndexSet<>(1));
    _snapshot.setOperationTypes(_registeredOperationTypes = new IndexSet<>(1));
    _snapshot.setTransferTypes(_registeredTransferTypes = new IndexSet<>(1));
    _snapshot.setMoveSteps(_registeredMoveSteps = new IndexSet<>(1));
    _snapshot.setUnits(_registeredUnits = new IndexSet<>(1));
    // Time buckets get an empty set that this class never fills or keeps.
    _snapshot.setTimeBuckets(new IndexSet<>(1));
    _snapshot.setLayout(_layout = new CoordinateAscLayout());
    // Registered now so subclasses can fill it later without registering it again.
    _snapshot.addCalculator(IMoveTimeCalculator.NAME_KEY, _moveTimeCalculator = new CachedMoveTimeCalculator<>());
    setBlockNameNumericPrefix(1);
  }

  public IAscProblemSnapshot readFile() throws BizViolation {
    // set up everything
    setExcelHandler();
    // Sets a fixed year, month, day, hour and minute; seconds and milliseconds keep the values
    // taken from the current clock by Calendar.getInstance.
    final Calendar myCalendar = Calendar.getInstance();
    myCalendar.set(2004, 3, 29, 13, 0);
    _snapshot.setSnapshotTime(myCalendar.getTime());
    // The order matters: workflows look up operation types by name and index, moves need
    // workflows, categories, transfer types and the layout, and workers need the layout's blocks.
    createOperationTypes();
    createMoveWorkflows();
    createMoveCategories();
    createTransferTypes();
    createASCLayout();
    registerMoves();
    registerWorkers();
    linkUnitsAndMoves();
    // Subclass hook, run after moves, workers and unit links exist but before any move step is
    // created.
    afterRegistration();
    
    // Needs every move to have a workflow, and every in-progress move an assigned worker.
    createMoveSteps();

    // In-progress inbound or outbound moves get the transfer type named "SyncSoft" and an
    // interchange time 100000 ms, that is 100 seconds, after the snapshot time.
    for (BasicAscMove m : _registeredMoves) {
      if (m.isMoveInProgress()) {
        if (m.isInboundMove() || m.isOutboundMove()) {
          ITransferType type = _registeredTransferTypes.findByNameKey("SyncSoft");
          m.setTransferType(type);
          m.setTransportInterchangeTime(new Date(_snapshot.getSnapshotTime().getTime() + 100000L));
        }
      }
    }

    // Runs after moves and workers are registered, which the size checks of the matrix readers
    // depend on.
    populateMoveTimeCalculator();

    _snapshot.addCalculator(IMovePrecedenceTree.NAME_KEY, createMovePrecedenceTree());
    _snapshot.addCalculator(ISocketCalculator.NAME_KEY, createSocketCalculator());

    // clean up
    _excelHandler = null;

    // Marks the snapshot and rebuilds workflows and move steps in the database-like form.
    if (_strictDatabaseMode) {
      _snapshot.setOptionalProperty("STRICT_DATABASE_MODEL_PROPERTY", Boolean.TRUE);
      modifyModelForStrictDatabaseMode(_snapshot);
    }

    return _snapshot;
  }

  public void setStrictDatabaseMode(final boolean inStrictDatabaseMode) {
    _strictDatabaseMode = inStrictDatabaseMode;
  }

  /**
   * Opens the workbook once and reuses it for every range read until readFile clears it.
   */
  protected void setExcelHandler() throws BizViolation {
    if(_excelHandler == null) {
      _excelHandler = ExcelHandler.open(_filepath);
    }
  }

  /**
   * Reads a named range from the workbook and wraps a BizViolation in an unchecked
   * IllegalArgumentException, so callers need not declare it.
   */
  protected CellRangeIterator createCellRangeIterator(String inRangeName, String inSheetName) {
    try {
      return _excelHandler.readRange(inRangeName);
    } catch (BizViolation inBizViolation) {
      throw new IllegalArgumentException(inBizViolation);
    }
  }

  protected void linkUnitsAndMoves(){
    new AscUnitAndMoveLinker().linkUnitsAndMoves(_registeredMoves);
  }

  /**
   * Builds the steps from each move's workflow, then gives in-progress moves times derived from
   * the snapshot and worker.
   */
  protected void createMoveSteps() {
    createMoveSteps(_snapshot);

    // populate start/end times for moves that are already in progress
    for (IAscMove move : _registeredMoves) {
      // For an in-progress move the first step runs from snapshot time to the assigned worker's
      // start time, and the last step also ends then. With a single step both writes hit the same
      // step. An empty step list or a missing worker fails here.
      if (move.isMoveInProgress()) {
        IAscMoveStep step = move.getMoveSteps().get(0);
        step.setStartTime(_snapshot.getSnapshotTime());
        step.setEndTime(move.getAssignedWorker().getStartTime());
        final List<IAscMoveStep> steps = move.getMoveSteps();
        steps.get(steps.size() - 1).setEndTime(move.getAssignedWorker().getStartTime());
      }
    }
  }

  /**
   * Splits an area such as "E3:J4" into its two corner cells; anything other than exactly one
   * colon throws IllegalArgumentException. A BizViolation returns null, which the axis builders
   * dereference at once.
   */
  protected CellRangeIterator createAreaIterator(String inAreaCoordinates, String inSheetName) {
    final StringTokenizer t = new StringTokenizer(inAreaCoordinates, ":");
    if(t.countTokens() != 2)
      throw new IllegalArgumentException("invalid range coordinates: " + inAreaCoordinates);
    try {
      _excelHandler.activateSheet(inSheetName);
      return _excelHandler.readArea(t.nextToken(), t.nextToken());
    } catch (BizViolation inBizViolation) {
      return null;
    }
  }

  /**
   * POI's CellReference turns an A1-style corner into zero-based row and column indexes, so "E3"
   * gives row 2, column 4, before the area is read by size.
   */
  protected CellRangeIterator createAreaIterator(String inTopLeftCell,
                                                 int inNbrRows,
                                                 int inNbrCols,
                                                 String inSheetName) {
    try {
      _excelHandler.activateSheet(inSheetName);
      CellReference cellReferenceTopLeft = new CellReference(inTopLeftCell);
      int rowTopLeft = cellReferenceTopLeft.getRow();
      int columnTopLeft = cellReferenceTopLeft.getCol();
      return _excelHandler.readAreaBySize(rowTopLeft, columnTopLeft, inNbrRows, inNbrCols);
    } catch (BizViolation inBizViolation) {
      return null;
    }
  }

  /**
   * The stack block must be added first, because the landside block is positioned from the stowage
   * block's bay length.
   */
  void createASCLayout() {
    createStackBlock();
    createLandsideBlock();
    createWatersideBlock();
  }

  void createStackBlock() {
    final BasicAscBlockAxis bayAxis = createBayAxis("E3:J4"); //TODO catch axis direction here
    final BasicAscBlockAxis cellAxis = createCellAxis("E11:I12");
    final BasicAscBlockAxis tierAxis = createTierAxis("L11:N12");
    // Placed at offset 0,0 with no transfer-zone association.
    final IAscBlock myBlock = new BasicAscBlock(_blockName, TZBlockAssociationEnum.NONE, bayAxis, cellAxis, tierAxis);
    _layout.addBlock(myBlock, 0, 0);
  }

  void createLandsideBlock() {

    final BasicAscBlockAxis bayAxis = createBayAxis("E7:J8");
    final BasicAscBlockAxis cellAxis = createCellAxis("E15:I16");
    final BasicAscBlockAxis tierAxis = createTierAxis("L15:N16");
    // The landside block carries the ROWHIGH association that getBlockByBayType and the second
    // worker look up.
    final IAscBlock myBlock = new BasicAscBlock(_lstzName, TZBlockAssociationEnum.ROWHIGH, bayAxis, cellAxis, tierAxis);
    // Shifted right by the stowage block's total bay length, which needs that block to exist
    // already.
    final double shiftRight = _layout.getStowageBlock().getBayAxis().getTotalLength();
    _layout.addBlock(myBlock, shiftRight, 0);
  }

  void createWatersideBlock() {

    final BasicAscBlockAxis bayAxis = createBayAxis("E5:J6");
    final BasicAscBlockAxis cellAxis = createCellAxis("E13:I14");
    final BasicAscBlockAxis tierAxis = createTierAxis("L13:N14");
    // The waterside block carries the ROWLOW association, used for bay type 1 and the first
    // worker.
    final IAscBlock myBlock = new BasicAscBlock(_wstzName, TZBlockAssociationEnum.ROWLOW, bayAxis, cellAxis, tierAxis);
    // Shifted left by its own total bay length, not the stowage block's.
    final double shiftLeft = -bayAxis.getTotalLength();
    _layout.addBlock(myBlock, shiftLeft, 0);

  }

  /**
   * Axis ranges default to the "Parms" sheet.
   */
  BasicAscBlockAxis createBayAxis(String inArea) {
    return createBayAxis(inArea, "Parms");
  }

  /**
   * Reads two bay numbers from column offset 3 of the area's first and second rows and spans the
   * smaller one upward by their distance. For example, values 12 and 5 give 8 bays from 5 to 12.
   * The cells must hold numbers, since they are cast to Double.
   */
  BasicAscBlockAxis createBayAxis(final String inArea,
                                  final String inSheet) {
    CellRangeIterator iterator = createAreaIterator(inArea, inSheet);
    final int index1 = ((Double) iterator.getRelative(0, 3)).intValue(); // TODO check if row is column index
    final int index2 = ((Double) iterator.getRelative(1, 3)).intValue();
    final int nbrBays = Math.abs(index1 - index2) + 1;
    final int firstIndex = Math.min(index1, index2);
    final int lastIndex = firstIndex + nbrBays - 1;
    final BasicAscBlockAxis axis = new BasicAscBlockAxis(firstIndex, lastIndex, 20 * 30.48); // TODO: use constant
    axis.setIndexDirection(IAscBlockAxis.IndexDirection.BAY_LEFT_TO_RIGHT);
    return axis;
  }

  BasicAscBlockAxis createCellAxis(final String inArea) {
    return createCellAxis(inArea, "Parms");
  }

  /**
   * Only the distance between the two values counts; the axis always starts at 1. For example,
   * values 3 and 8 give 6 cells, indexed 1 to 6.
   */
  BasicAscBlockAxis createCellAxis(final String inArea,
                                   final String inSheet) {
    final CellRangeIterator iterator = createAreaIterator(inArea, inSheet);
    final int index1 = ((Double) iterator.getRelative(0, 3)).intValue(); // TODO check if row is column index
    final int index2 = ((Double) iterator.getRelative(1, 3)).intValue();
    final int nbrCells = Math.abs(index1 - index2) + 1;
    final int firstIndex = 1;
    final int lastIndex = firstIndex + nbrCells - 1;
    final BasicAscBlockAxis axis = new BasicAscBlockAxis(1, lastIndex, 10 * 28); //TODO use constant
    axis.setIndexDirection(IAscBlockAxis.IndexDirection.CELL_BOTTOM_TO_TOP);
    return axis;
  }

  BasicAscBlockAxis createTierAxis(String inArea) {
    return createTierAxis(inArea, "Parms");
  }

  /**
   * Reads column offset 1 rather than 3, and also starts at 1; values 2 and 6 give tiers 1 to 5.
   */
  BasicAscBlockAxis createTierAxis(final String inArea,
                                   final String inSheet) {
    final CellRangeIterator iterator = createAreaIterator(inArea, inSheet);
    final int index1 = ((Double) iterator.getRelative(0, 1)).intValue(); // TODO check if column is row index
    final int index2 = ((Double) iterator.getRelative(1, 1)).intValue();
    final int nbrTiers = Math.abs(index1 - index2) + 1;
    final int firstIndex = 1;
    final int lastIndex = firstIndex + nbrTiers - 1;
    final BasicAscBlockAxis axis = new BasicAscBlockAxis(1, lastIndex, 7 * 37); // TODO use constant
    axis.setIndexDirection(IAscBlockAxis.IndexDirection.TIER_DIRECTION);
    return axis;
  }

  protected abstract void afterRegistration();

  /**
   * Reads the job rows from the subclass's range, then turns each record into a registered move.
   */
  protected void registerMoves() {
    final CellRangeIterator cellRangeIterator = getProcessedJobsRange();
    final Collection<ExcelMoveRecord> moveRecords = readProcessedJobs(cellRangeIterator);
    processMoveRecords(moveRecords);
  }

  protected abstract CellRangeIterator getProcessedJobsRange();

  protected abstract IMovePrecedenceTree createMovePrecedenceTree();

  /**
   * Bay type 2 gives the ROWHIGH (landside) block and 1 the ROWLOW (waterside) block. Any other
   * value, including 0 or a negative, gives the stowage block.
   */
  protected IAscBlock getBlockByBayType(final int inBayType) {
    if(inBayType == 2) {
      return _layout.getBlockByTzAssociation(TZBlockAssociationEnum.ROWHIGH);
    } else if(inBayType == 1) {
      return _layout.getBlockByTzAssociation(TZBlockAssociationEnum.ROWLOW);
    } else
      return _layout.getStowageBlock();
  }

  /**
   * Linear search by name key, so moves with the same container ID share one unit. A new unit
   * takes the registry's next index as its gkey.
   */
  protected BasicAscUnit findOrCreateUnit(String inUnitId) {
    for (BasicAscUnit u : _registeredUnits) {
      if (u.getNameKey().equals(inUnitId)) {
        return u;
      }
    }
    final Long myGkey = new Long(_registeredUnits.nextIndex());
    final BasicAscUnit myUnit = new BasicAscUnit(myGkey, inUnitId);
    _registeredUnits.add(myUnit);
    return myUnit;
  }

  /**
   * Clamps cell and tier into the block's bounds but leaves the bay unchanged. For example, tier 0
   * in a block whose tiers start at 1 becomes 1. A new waypoint is registered on every call, so
   * equal coordinates still give separate waypoints.
   */
  protected IAscWaypoint findOrCreateWaypoint(final IAscBlock inBlock,
                                                final int inBayIndex,
                                                final int inCellIndex,
                                                final int inTierIndex) {
    int cellIndex = inCellIndex;
    int tierIndex = inTierIndex;
    if (cellIndex < inBlock.getFirstCellIndex()) {
      cellIndex = inBlock.getFirstCellIndex();
    } else if (cellIndex > inBlock.getLastCellIndex()) {
      cellIndex = inBlock.getLastCellIndex();
    }
    if (tierIndex < inBlock.getFirstTierIndex()) {
      tierIndex = inBlock.getFirstTierIndex();
    } else if (tierIndex > inBlock.getLastTierIndex()) {
      tierIndex = inBlock.getLastTierIndex();
    }

    final IAscBlockRange slot = inBlock.getSlot(inBayIndex, cellIndex, tierIndex);
    final IAscCoordinates c = _layout.getCoordinates(slot);

    // The next registry index serves as both primary key and, as a string, readable key.
    final Integer primaryKey = _registeredWaypoints.nextIndex();
    final String readableKey = primaryKey.toString();
    final IAscWaypoint myWaypoint = new BasicAscWaypoint(primaryKey, readableKey, c);
    _registeredWaypoints.add(myWaypoint);
    return myWaypoint;
  }

  /**
   * Registers two workers, one per transfer-zone block. Each may work in its own block and the
   * stowage block, and starts idle at that block's first bay, cell and tier. Both share one
   * kinematic constants object.
   */
  protected void registerWorkers() {

    final double avgBayVelocity = 0.7625;
    final IAscKinematicConstants kConstants = new BasicAscKinematicConstants(
        avgBayVelocity, 0.0, 0.0,
        0.0, 0.0, 0.0,
        0.0, 0.0, 0.0,
        null);

    // Worker "-1" uses the waterside (ROWLOW) block; worker "-2" below uses the landside (ROWHIGH)
    // block. That registration order is the row order readLadenCarryTimes and readFeasibleMoves
    // expect.
    String workerName = _blockName + "-1";
    BasicAscWorker myWorker = new BasicAscWorker(workerName, workerName);
    myWorker.setKinematicConstants(kConstants);
    myWorker.setJobStepStateEnum(CheJobStepStateEnum.IDLE);
    IAscBlock tzBlock = _layout.getBlockByTzAssociation(TZBlockAssociationEnum.ROWLOW);
    // Last known and home positions are two distinct waypoints with equal coordinates, since each
    // call registers a new one.
    myWorker.setLastKnownWaypoint(findOrCreateWaypoint(tzBlock, tzBlock.getFirstBayIndex(), tzBlock.getFirstCellIndex(), tzBlock.getFirstTierIndex()));
    Collection<IAscBlockRange> ranges = new LinkedList<>();
    ranges.add(tzBlock);
    ranges.add(_layout.getStowageBlock());
    myWorker.setRanges(ranges);
    myWorker.setHomeWaypoint(findOrCreateWaypoint(tzBlock, tzBlock.getFirstBayIndex(), tzBlock.getFirstCellIndex(), tzBlock.getFirstTierIndex()));
    _registeredWorkers.add(myWorker);

    workerName = _blockName + "-2";
    myWorker = new BasicAscWorker(workerName, workerName);
    myWorker.setKinematicConstants(kConstants);
    myWorker.setJobStepStateEnum(CheJobStepStateEnum.IDLE);
    tzBlock = _layout.getBlockByTzAssociation(TZBlockAssociationEnum.ROWHIGH);
    myWorker.setLastKnownWaypoint(findOrCreateWaypoint(tzBlock, tzBlock.getFirstBayIndex(), tzBlock.getFirstCellIndex(), tzBlock.getFirstTierIndex()));
    ranges = new LinkedList<>();
    ranges.add(tzBlock);
    ranges.add(_layout.getStowageBlock());
    myWorker.setRanges(ranges);
    myWorker.setHomeWaypoint(findOrCreateWaypoint(tzBlock, tzBlock.getFirstBayIndex(), tzBlock.getFirstCellIndex(), tzBlock.getFirstTierIndex()));
    _registeredWorkers.add(myWorker);

  }

  protected abstract void populateMoveTimeCalculator();

  /**
   * Reads each row as gkey, container ID, one skipped column, move kind, from bay type, bay, cell
   * and tier, the same four for the destination, feasible crane, weighted lateness, time to
   * complete, move type, POW, another skipped column and assigned crane. The column order must
   * match the sheet. endOfRow then moves on whatever follows. A BizViolation returns null.
   */
  protected Collection<ExcelMoveRecord> readProcessedJobs(CellRangeIterator inRange) {
    try {
      final List<ExcelMoveRecord> myList = new LinkedList<>();
      while (inRange.hasNext()) {
        final ExcelMoveRecord myRecord = new ExcelMoveRecord();
        myRecord._gkey = inRange.nextInt();
        myRecord._containerID = inRange.nextString();
        inRange.next();
        myRecord._moveKind = inRange.nextString();
        myRecord._fromBayType = inRange.nextInt();
        myRecord._fromBayIndex = inRange.nextInt();
        myRecord._fromCellIndex = inRange.nextInt();
        myRecord._fromTierIndex = inRange.nextInt();
        myRecord._toBayType = inRange.nextInt();
        myRecord._toBayIndex = inRange.nextInt();
        myRecord._toCellIndex = inRange.nextInt();
        myRecord._toTierIndex = inRange.nextInt();
        myRecord._feasibleAsc = inRange.nextString();
        myRecord._weightedLateness = inRange.nextDouble();
        myRecord._timeToComplete = inRange.nextDouble();
        myRecord._moveType = inRange.nextString();
        myRecord._pow = inRange.nextString();
        inRange.next();
        myRecord._assignedAsc = inRange.nextString();
        myList.add(myRecord);
        inRange.endOfRow();
      }
      return myList;
    } catch (BizViolation inBizViolation) {
      return null;
    }
  }

  /**
   * Resolves the workflow by move kind, the category by move type through CategoryMap, and the
   * transfer type by workflow. Both waypoints come from bay type plus indexes. An unknown move
   * type leaves the category null and fails at getNameKey.
   */
  protected void processMoveRecords(final Collection<ExcelMoveRecord> inRecords) {
    final Map<String, IAscMoveCategory> categoryMap = getCategoryMap();
    final Map<IMoveWorkflow, ITransferType> transferTypeMap = getTransferTypeMap();
    for (ExcelMoveRecord r : inRecords) {
      try {
        final IMoveWorkflow workflow = _registeredWorkflows.getByKey(r._moveKind);
        final IAscMoveCategory category = categoryMap.get(r._moveType);
        final ControlAscMoveTypeEnum moveTypeEnum = ControlAscMoveTypeEnum.getEnum(category.getNameKey().toUpperCase());
        final ITransferType transferType = transferTypeMap.get(workflow);
        final IAscBlock startBlock = getBlockByBayType(r._fromBayType);
        final IAscWaypoint startWaypoint = findOrCreateWaypoint(startBlock, r._fromBayIndex, r._fromCellIndex, r._fromTierIndex);
        final IAscBlock endBlock = getBlockByBayType(r._toBayType);
        final IAscWaypoint endWaypoint = findOrCreateWaypoint(endBlock, r._toBayIndex, r._toCellIndex, r._toTierIndex);

        WaMovePurposeEnum movePurpose;
        // The purpose follows the category name: Discharge or Receival give TRANSFER_IN, Load or
        // Delivery give TRANSFER_OUT, and any other name gives HOUSEKEEPING.
        String excelCategory = category.getNameKey();

        if (excelCategory.equals("Discharge") || excelCategory.equals("Receival")) {
          movePurpose = WaMovePurposeEnum.TRANSFER_IN;
        }
        else if (excelCategory.equals("Load") || excelCategory.equals("Delivery")) {
          movePurpose = WaMovePurposeEnum.TRANSFER_OUT;
        } else {
          movePurpose = WaMovePurposeEnum.HOUSEKEEPING;
        }

        // The move's key is the gkey column of the sheet, not a registry index; its block gkey is
        // always 1.
        final Long primaryKey = r._gkey;
        final BasicAscMove myMove = new BasicAscMove(primaryKey, primaryKey.toString());
        myMove.setBlockGkey(1L);
        myMove.setStartWaypoint(startWaypoint);
        myMove.setEndWaypoint(endWaypoint);
        myMove.setTransferType(transferType);
        myMove.setMoveWorkflow(workflow);
        myMove.setMovePurpose(movePurpose); //TODO: set correct purpose here
        myMove.setUnit(findOrCreateUnit(r._containerID));
        _registeredMoves.add(myMove);
      } catch (RuntimeException e) {
        LOGGER.error("while processing move record: " + r);
        throw e;
      }
    }
  }

  /**
   * The first row of CategoryMap is skipped as a header. Each later row maps a move-type key to a
   * registered category name, and an unknown name throws IllegalArgumentException.
   */
  private Map<String, IAscMoveCategory> getCategoryMap() {
    final Map<String, IAscMoveCategory> categoryMap = new HashMap<>();
    CellRangeIterator it = createCellRangeIterator("CategoryMap", "Parms");
    it.next();
    it.endOfRow();
    while (it.hasNext()) {
      final String key = it.nextString();
      final String categoryName = it.nextString();
      it.endOfRow();
      final IAscMoveCategory category = _registeredCategories.getByKey(categoryName);
      if (category == null) {
        throw new IllegalArgumentException("cannot locate MoveCategory for " + categoryName);
      }
      categoryMap.put(key, category);
    }
    return categoryMap;
  }

  /**
   * Pairs two ranges by position: the i-th workflow name in ExtendedJobKinds gets the transfer
   * type whose registry index is the i-th number in TransferKindAssignment. Only the workflow
   * range decides when to stop. A BizViolation returns null.
   */
  private Map<IMoveWorkflow, ITransferType> getTransferTypeMap() {
    try {
      final Map<IMoveWorkflow, ITransferType> myMap = new HashMap<>();
      CellRangeIterator transferTypeIterator = createCellRangeIterator("TransferKindAssignment", "Parms");
      CellRangeIterator workflowIterator = createCellRangeIterator("ExtendedJobKinds", "Parms");
      while (workflowIterator.hasNext()) {
        IMoveWorkflow workflow = _registeredWorkflows.getByKey(workflowIterator.nextString());
        ITransferType transferType = _registeredTransferTypes.getByIndex(transferTypeIterator.nextInt());
        myMap.put(workflow, transferType);
      }
      return myMap;
    } catch (BizViolation inBizViolation) {
      return null;
    }
  }

  /**
   * Expects a square matrix of moves by moves, consumed as from move, then to move, in
   * registration order. A BizViolation stops reading and is thrown on as IllegalStateException.
   */
  protected void readUnladenTravelTimes(final IAscWorker inWorker,
                                        final CellRangeIterator inRange) {
    try {
      // Checked before any value is read; the IllegalArgumentException is not caught by the
      // BizViolation handler.
      if (inRange.getNbrCols() != _registeredMoves.size() ||
          inRange.getNbrRows() != _registeredMoves.size()) {
        throw new IllegalArgumentException("invalid size for range: " + inRange);
      }

      for (IAscMove fromMove : _registeredMoves) {
        for (IAscMove toMove : _registeredMoves) {
          _moveTimeCalculator.putUnladenTravelTime(inWorker, fromMove, toMove, inRange.nextDouble());
        }
      }

    } catch (BizViolation inBizViolation) {
      throw new IllegalStateException("failed to read move time data", inBizViolation);
    }
  }

  /**
   * Rows are workers and columns are moves, read worker by worker in registration order. A
   * BizViolation becomes IllegalStateException.
   */
  protected void readLadenCarryTimes(CellRangeIterator inTimes) {
    try {
      if (inTimes.getNbrRows() != _registeredWorkers.size() ||
          inTimes.getNbrCols() != _registeredMoves.size()) {
        throw new IllegalArgumentException("invalid size for range: " + inTimes);
      }
      for (IAscWorker w : _registeredWorkers) {
        for (IAscMove m : _registeredMoves) {
          _moveTimeCalculator.putLadenCarryTime(w, m, inTimes.nextDouble());
        }
      }
    } catch (BizViolation inBizViolation) {
      throw new IllegalStateException("failed to read move time data", inBizViolation);
    }
  }

  /**
   * For every worker and move pair, lift and set times are set to 0. A 0 cell marks the pair not
   * assignable; any other value leaves it assignable.
   */
  protected void readFeasibleMoves(CellRangeIterator inRange) {
    if (inRange.getNbrRows() != _registeredWorkers.size() ||
        inRange.getNbrCols() != _registeredMoves.size()) {
      throw new IllegalArgumentException("invalid size for range: " + inRange);
    }

    try {

      for (IAscWorker w : _registeredWorkers) {
        for (IAscMove m : _registeredMoves) {
          _moveTimeCalculator.putLiftTime(w, m, 0.0);
          _moveTimeCalculator.putSetTime(w, m, 0.0);
          if (inRange.nextInt() == 0) {
            _moveTimeCalculator.putAssignableFalse(w, m);
          }
        }
      }
    } catch (BizViolation inBizViolation) {
      throw new IllegalStateException("failed to read move time data", inBizViolation);
    }
  }

  /**
   * Rows are the later move and columns the earlier one. For example, a 1 in move B's row under
   * move A's column adds A before B; any value other than 1 adds nothing. A BizViolation returns
   * null.
   */
  protected IMovePrecedenceTree readMovePrecedence(CellRangeIterator inRange) {
    if (inRange.getNbrCols() != _registeredMoves.size() ||
        inRange.getNbrRows() != _registeredMoves.size()) {
      throw new IllegalArgumentException("invalid size for range");
    }
    try {
      final CachedMovePrecedenceTree tree = new CachedMovePrecedenceTree();
      for (IMove after : _registeredMoves) {
        for (IMove before : _registeredMoves) {
          if (inRange.nextInt() == 1) {
            tree.addPrecedenceRelation(before, after);
          }
        }
      }
      return tree;
    } catch (BizViolation inBizViolation) {
      // DO NOTHING
    }
    return null;
  }

  /**
   * Each cell becomes an operation type in sheet order; that order gives the indexes MoveChain
   * refers to.
   */
  protected void createOperationTypes() {
    CellRangeIterator iterator = createCellRangeIterator("OperationTypes", "Parms");
    while (iterator.hasNext()) {
      _registeredOperationTypes.add(new BasicAscOperationType(iterator.nextString()));
    }
  }

  /**
   * Each ExtendedJobKinds name gets one MoveChain row of getNbrCols numbers. Positive numbers are
   * operation-type indexes and zero or less adds nothing, so a chain can be shorter than the row.
   * A BizViolation ends the loop and leaves the workflows read so far.
   */
  protected void createMoveWorkflows() {
    // ***** BAD HARDCODING *****
    final IAscOperationType tzWait = _registeredOperationTypes.findByNameKey("TZWait");
    final IAscOperationType laden = _registeredOperationTypes.findByNameKey("Laden");
    final IAscOperationType unladen = _registeredOperationTypes.findByNameKey("Unladen");
    final IAscOperationType idle = _registeredOperationTypes.findByNameKey("Idle");

    try {
      CellRangeIterator nameIterator = createCellRangeIterator("ExtendedJobKinds", "Parms");
      CellRangeIterator moveChainIterator = createCellRangeIterator("MoveChain", "Parms");
      String workflowName;
      List<IAscOperationType> operations;
      int operationTypeIndex;
      while (nameIterator.hasNext()) {
        workflowName = nameIterator.nextString();
        operations = new LinkedList<>();
        for (int i = 0; i < moveChainIterator.getNbrCols(); i++) {
          operationTypeIndex = moveChainIterator.nextInt();
          if (operationTypeIndex > 0) {
            operations.add(_snapshot.getOperationTypes().getByIndex(operationTypeIndex));
          }
        }

        // Maps each operation type to the job step state it reports; a fresh map per workflow lets
        // the TZWait entry differ between workflows.
        Map<IAscOperationType, CheJobStepStateEnum> map = new HashMap<>();
        map.put(unladen, CheJobStepStateEnum.EMPTYTOROW);
        map.put(laden, CheJobStepStateEnum.LADENTOROW);
        map.put(idle, CheJobStepStateEnum.IDLE);
        map.put(tzWait, CheJobStepStateEnum.LADENATROW);

        // TZWait before Laden means the crane waits empty, so it maps to EMPTYATROW. For example,
        // with Unladen, TZWait, Laden the indexes 1 and 2 give EMPTYATROW. Without Laden, indexOf
        // returns -1 and LADENATROW stays.
        int indexOfTzWait = operations.indexOf(tzWait);
        if (indexOfTzWait >= 0) {
          int indexOfLaden = operations.indexOf(laden);
          if (indexOfTzWait < indexOfLaden) {
            // Waiting at the end block - pre-positioning move
            map.put(tzWait, CheJobStepStateEnum.EMPTYATROW);
          }
        }

        // ***** BAD HARDCODING *****
        this._registeredWorkflows.add(new BasicMoveWorkflow(workflowName, operations, map));
      }
    } catch (BizViolation inBizViolation) {
      // do nothing
    }

  }

  /**
   * Sheet order sets each transfer type's index, which TransferKindAssignment numbers select.
   */
  protected void createTransferTypes() {
    CellRangeIterator it = createCellRangeIterator("TransferTypes", "Parms");
    while (it.hasNext()) {
      String name = it.nextString();
      _registeredTransferTypes.add(new BasicTransferType(name));
    }
  }

  /**
   * Reads one cell fewer than the range has rows, from its start; the names must match
   * CategoryMap's second column and the purpose names in processMoveRecords.
   */
  protected void createMoveCategories() {
    CellRangeIterator categoryIterator = createCellRangeIterator("ExtendedJobKinds", "Parms");
    int n = categoryIterator.getNbrRows() - 1;
    for (int i = 0; i < n; i++) {
      _registeredCategories.add(new BasicAscMoveCategory(categoryIterator.nextString()));
    }
  }

  /**
   * Pads to at least two digits: 7 gives "07XY" and 123 gives "123XY". Landside and waterside
   * names add "LS" and "WS".
   */
  public void setBlockNameNumericPrefix(final int inBlockNumber) {
    String blockNumber = Integer.toString(inBlockNumber);
    if (blockNumber.length() < 2) {
      blockNumber = "0" + blockNumber;
    }
    _blockName = blockNumber + BLOCK_NAME_SUFFIX;
    _lstzName = _blockName + "LS";
    _wstzName = _blockName + "WS";
  }

  /**
   * The socket calculator gets the whole snapshot as its model.
   */
  protected final ISocketCalculator createSocketCalculator() {
    final BayIndexSocketCalculator c = new BayIndexSocketCalculator();
    c.setAscModel(_snapshot);
    return c;
  }

  public static void modifyModelForStrictDatabaseMode(final IAscModel inModel) {
    //
    // ************************* BEGIN MODIFICATION OF MODEL *************************
    // This code change the model to follow a DB-like representation
    // The changes are as follows:
    // 1. create strict DB model workflows and operation types
    // 2. associate each move with its workflow
    // 3. create move steps (operations) from scratch, throwing away the existing operations if any
    // 4. reset all move step start/end times to non-overlapping
    //
    IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();

    final IndexSet<IMoveWorkflow> workflows = modelConfig.getWorkflows();
    final IndexSet<IAscOperationType> operationTypes = modelConfig.getOperationTypes();

    // Throws ClassCastException for any model that is not a BasicAscProblemSnapshot.
    final BasicAscProblemSnapshot snapshot = (BasicAscProblemSnapshot) inModel;
    snapshot.setMoveWorkflows(workflows);
    snapshot.setOperationTypes(operationTypes);

    for (IAscMove move : inModel.getMoves()) {
      modelConfig.assignWorkflow(move);
    }

    // The last step's end time is saved on the move before its steps are discarded, so the rebuilt
    // steps can end at the same moment.
    final String ongoingMoveEndTime = "ONGOING_MOVE_END_TIME";
    for (IAscMove move : inModel.getMoves()) {
      if (move.isMoveInProgress()) {
        final List<IAscMoveStep> moveSteps = move.getMoveSteps();
        final IAscMoveStep lastMoveStep = moveSteps.get(moveSteps.size() - 1);
        move.setOptionalProperty(ongoingMoveEndTime, lastMoveStep.getEndTime());
      }
    }

    // Afterwards the set must be empty for createMoveSteps, which holds only if every registered
    // step belongs to some move's step list.
    for (IAscMove move : inModel.getMoves()) {
      for (IAscMoveStep moveStep : move.getMoveSteps()) {
        inModel.getMoveSteps().remove(moveStep);
      }
    }

    createMoveSteps(inModel);

    // Walks the rebuilt steps from last to first, giving each 60 seconds, back to back. For
    // example, an end of 10:00 with three steps gives 9:57–9:58, 9:58–9:59 and 9:59–10:00.
    for (IAscMove move : inModel.getMoves()) {
      if (move.isMoveInProgress()) {

        final List<IAscMoveStep> reversedMoveSteps = new ArrayList<>(move.getMoveSteps());
        Collections.reverse(reversedMoveSteps);
        Date moveStepTime = (Date) move.getOptionalProperty(ongoingMoveEndTime);

        for (final IAscMoveStep step : reversedMoveSteps) {
          step.setEndTime(moveStepTime);
          moveStepTime = new Date(moveStepTime.getTime() - 60 * 1000);
          step.setStartTime(moveStepTime);
        }
      }
    }
    //
    // ************************* END MODIFICATION OF MODEL *************************
    //
  }

  /**
   * Creates one step per operation in each move's workflow and sets the list on the move through
   * its mutator. A move without a workflow fails with NullPointerException.
   */
  private static void createMoveSteps(final IAscModel inModel) {
    final IndexSet<IAscMove> moves = inModel.getMoves();
    final IndexSet<IAscMoveStep> moveSteps = inModel.getMoveSteps();

    if (!moveSteps.isEmpty()) {
      throw new IllegalStateException("move steps must be empty");
    }

    for (IAscMove move : moves) {
      final List<IAscMoveStep> moveStepsInThisMove = new LinkedList<>();
      for (IAscOperationType operationType : move.getMoveWorkflow().getOperations()) {
        // Step gkeys come from the model's step registry, so they run on across all moves.
        final Long moveStepGkey = new Long(moveSteps.nextIndex());
        final String moveStepName = "move " + move.getIndex() + " operation " + operationType.getNameKey();
        final BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepGkey, moveStepName);
        moveStep.setMoveAndOperationType(move, operationType);
        moveStepsInThisMove.add(moveStep);
        moveSteps.add(moveStep);
      }
      move.getMutator().setMoveSteps(moveStepsInThisMove);
    }

  }
}
