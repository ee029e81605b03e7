package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.AbstractRgcDataProvider;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcProblemSnapshot;
import com.talbero.framework.util.BizViolation;
import com.vividsolutions.jts.geom.LineString;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcSchedulerSolverModel implements IRgcSchedulerSolverModel
{
  /**
   * The data provider's original model replaces the snapshot model that the chained constructor
   * stores as the original. The working and original models can then be different objects.
   */
  public RgcSchedulerSolverModel(AbstractRgcDataProvider inDataProvider){
    this(inDataProvider.getProblemSnapshot(), inDataProvider.getConfigProvder());
    _dataProvider = inDataProvider;
    _originalRgcModel = inDataProvider.getOriginalModel();
  }

  public RgcSchedulerSolverModel(IRgcProblemSnapshot inSnapshot, IRgcSchedulerConfigurationProvider inConFigProvider){
    _snapshot = inSnapshot;
    _configProvider = inConFigProvider;
    _rgcModel = inSnapshot.getModel();
    // Without a data provider, the original and working models are the same object until something
    // replaces _rgcModel.
    _originalRgcModel = _rgcModel;
  }

  @Override
  public void initialize() throws BizViolation {
    // The move matrix is taken from the rail alignment calculator, so it is read only after every
    // calculator is initialized. Before initialize() runs, _moveMatrix and the calculators are
    // null. getMoveMatrix, getNumActiveRows, getNumMoves, getNumPriorityMoves and
    // getSpanOfMovesInCentimeters then return null or throw NullPointerException.
    getAndInitializeCalculators();
    _moveMatrix = _railAlignmentCalculator.getMoveMatrix();
  }

  /**
   * Gets the top level data class holding all model entities in the Scheduler.
   *
   * @return the model.
   */
  @Override
  @NotNull
  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public IRgcModel getRgcModel() {
    return _rgcModel;
  }

  /**
   * Gets the top level data class holding all model entities in the Scheduler. Represents the model data as originally
   * built. This model does not change after construction.
   *
   * @return the model.
   */
  @Override
  @NotNull
  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public IRgcModel getOriginalRgcModel() {
    return _originalRgcModel;
  }

  /**
   * A move matrix organizes all the Rail Moves into individual RgcMoves and then "aligns" them chronologically
   * with other moves, organizing them so that we account for track capacity. Each row of the move matrix is a
   * virtual capacity of track.
   *
   * @return the move matrix
   */
  @Override
  @NotNull
  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public IRgcSchedulerMoveMatrix getMoveMatrix() {
    return _moveMatrix;
  }

  /**
   * Gets the number of tracks available to the Scheduler.
   *
   * @return the count
   *
   */
  @Override
  public int getNumTracks() {
    // Counts tracks in the working model, not the original one.
    return _rgcModel.getRailTracks().size();
  }

  /**
   * Gets the number of active rows (virtual tracks) in the RgcSchedulerMoveMatrix.
   *
   * A row is "active" if there is at least one move on it.
   *
   * @return a non-negative int
   */
  @Override
  public int getNumActiveRows() {
    return _moveMatrix.getNumRows();
  }

  /**
   * Gets the number of Rail Mounted Gantry Cranes available to the Scheduler
   *
   * @return the count
   */
  @Override
  public int getNumRgcs() {
    return _rgcModel.getWorkers().size();
  }

  @Override
  public int getNumMoves() {
    // Counts composite moves in the matrix, so this can differ from the number of moves held in
    // the model.
    return _moveMatrix.getNumCompositeMoves();
  }

  @Override
  @NotNull
  public LineString getAnchorLineString() {
    return _rgcModel.getAnchorLineString();
  }

  /**
   * @return the count
   */
  @Override
  public int getNumPriorityMoves() {
    return _moveMatrix.getNumPriorityMoves();
  }

  @Override
  public double getSpanOfMovesInCentimeters() {
    return _railAlignmentCalculator.getMoveSpanInCentimeters();
  }

  @Override
  @NotNull
  public IRailAlignmentCalculator getRailAlignmentCalculator() {
    return _railAlignmentCalculator;
  }

  @Override
  @NotNull
  public IRgcMoveTimeCalculator getMoveTimeCalculator() {
    return _moveTimeCalculator;
  }

  @Override
  @NotNull
  public IRgcCheZoneCalculator getCheZoneCalculator() {
    return _cheZoneCalculator;
  }

  @Override
  @NotNull
  public IRgcPositionCalculator getPositionCalculator() {
    return _positionCalculator;
  }

  @Override
  @NotNull
  public IRgcResultsModelCalculator getResultsModelCalculator() {
    return _resultsModelCalculator;
  }

  @Override
  @NotNull
  public IRgcSchedulerConfigurationProvider getConfigProvider() {
    return _configProvider;
  }

  /**
   * The cast is unchecked. A calculator registered under the key with the wrong type fails only
   * when the result is assigned to a typed field. Each call initializes the calculator it fetches.
   */
  private <T extends IRgcCalculator> T initializeCalculator(String inNameKey) {
    T calculator = (T)_snapshot.getCalculators().getByName(inNameKey);
    calculator.initialize();
    return calculator;
  }

  /**
   * Fills all five calculator fields in a fixed order. initialize() relies on
   * _railAlignmentCalculator being set here, so an override must still assign it.
   */
  protected void getAndInitializeCalculators() throws BizViolation {
    _moveTimeCalculator = initializeCalculator(IRgcMoveTimeCalculator.NAME_KEY);
    _railAlignmentCalculator = initializeCalculator(IRailAlignmentCalculator.NAME_KEY);
    _cheZoneCalculator = initializeCalculator(IRgcCheZoneCalculator.NAME_KEY);
    _positionCalculator = initializeCalculator(IRgcPositionCalculator.NAME_KEY);
    _resultsModelCalculator = initializeCalculator(IRgcResultsModelCalculator.NAME_KEY);
  }

  private IRgcModel _rgcModel;
  private IRgcModel _originalRgcModel;
  private IRgcSchedulerConfigurationProvider _configProvider;
  private AbstractRgcDataProvider _dataProvider;
  private IRgcProblemSnapshot _snapshot;
  private IRailAlignmentCalculator _railAlignmentCalculator;
  private IRgcMoveTimeCalculator _moveTimeCalculator;
  private IRgcCheZoneCalculator _cheZoneCalculator;
  private IRgcPositionCalculator _positionCalculator;
  private IRgcResultsModelCalculator _resultsModelCalculator;
  private IRgcSchedulerMoveMatrix _moveMatrix;
  private int _numActiveRows = -1;
  private static final Logger LOGGER = Logger.getLogger(RgcSchedulerSolverModel.class);
}
