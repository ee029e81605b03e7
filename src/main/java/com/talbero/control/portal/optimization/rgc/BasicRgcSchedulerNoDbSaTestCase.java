/*
 * Builds in-memory RGC scheduler models for tests and runs the scheduler over them, in full or in
 * part. Each initializeTestData method follows one order: setUpModel installs empty collections on
 * the model, assignTrainsToTracks adds one track and one train per track with straight line
 * strings, then railcars and their moves are placed on a grid, and createWorkers adds the workers
 * last. One AtomicInteger per setup is passed through every builder, so each gkey and id it hands
 * out is distinct within that model. setCalculators attaches calculators to a problem snapshot,
 * createSolveContext packs the model and script paths into a solve context, runRgcScheduler
 * instantiates the solver named there, and the check and assert methods inspect the completion
 * event. A nested strategy subclass replays the solve steps and can stop at chosen points.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.rgc.AbstractRgcDataProvider;
import com.talbero.control.business.rgc.AbstractRgcSolveStatusHandler;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.calculators.RgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModelMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcModelAssertions;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMoveKind;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMoveKind;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.RgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcBinBackedWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcRailcarWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcWaypointFactory;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.talbero.control.portal.optimization.rgc.solver.ISchedulerSolver;
import com.talbero.control.portal.optimization.rgc.solver.SchedulerLightSolver;
import com.talbero.control.portal.optimization.rgc.util.RgcCollisionFinder;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.atoms.RailPriorityEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicRgcSchedulerNoDbSaTestCase extends TestCase {


  /**
   * Every test instance raises LOGGER and all the class loggers listed in setLoggingLevels to
   * DEBUG. log4j loggers are global, so the level stays in force for later tests in the same JVM.
   */
  public BasicRgcSchedulerNoDbSaTestCase(@NotNull String inTestName) {
    super(inTestName);
    LOGGER.setLevel(Level.DEBUG);
    setLoggingLevels(Level.DEBUG);
  }


  /**
   * Sets the log4j level on the logger named after each listed class. Loggers are looked up by
   * class name, so a class that logs under some other name is not affected.
   */
  public void setLoggingLevels(@NotNull Level inLevel){

    Logger.getLogger(AbstractRgcSolveStatusHandler.class.getName()).setLevel(inLevel);
    Logger.getLogger(BaseRgcSchedulerSolveStrategy.class.getName()).setLevel(inLevel);
    Logger.getLogger(BasicRgcSchedulerSaTestSuite.class.getName()).setLevel(inLevel);
    Logger.getLogger(ControlRailTestUtils.class.getName()).setLevel(inLevel);
    Logger.getLogger(RailAlignmentCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RailAlignmentUtils.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcCheZoneCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcCollisionFinder.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcCollisionFreePathGenerator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcModelAssertions.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcPositionCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcResultsModelCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcSchedulerMoveMatrix.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcSchedulerSolverModel.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcSchedulerTestData.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcStatus.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcTestUtils.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcWaypointFactory.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcWorkInstructionQueryComponent.class.getName()).setLevel(inLevel);
  }

  /**
   * The no-argument createSolveContext is called first, so a subclass that overrides it still gets
   * all of these properties set. PREPOPULATED_SNAPSHOT carries the model built by the
   * initializeTestData methods. SOLVER is the class-name string that runRgcScheduler reads back
   * and instantiates. The data provider, strategy and config provider are script paths taken from
   * overridable getters.
   */
  protected RgcSchedulerSolveContext createSolveContext(IRgcModel inModel) throws Exception {
    RgcSchedulerSolveContext solveContext = createSolveContext();
    solveContext.setProperty("USER_CONTEXT", SYSTEM_USER_CONTEXT);
    solveContext.setProperty("PREPOPULATED_SNAPSHOT", inModel);
    solveContext.setProperty("PROBLEM_TO_SOLVE", getProblemType());
    solveContext.setProperty("SOLVER", SOLVER_CLASS);
    solveContext.setProperty("DATA_PROVIDER", getDataProvider());
    // Uses the same string keys as the other properties; a misspelt key would only show up as a
    // missing property when the solve reads it.
    solveContext.setProperty("SOLVE_STRATEGY",getStrategy());
    solveContext.setProperty("CONFIG_PROVIDER", getConfigProvider());
    solveContext.setProperty("PROBLEM_SOLUTION", PROBLEM_SOLUTION_CLASS);
    return solveContext;
  }

  /**
   * Minimal concrete AbstractBin used only as the bin behind the start waypoint of load moves. It
   * is an inner class, so it can only be created through an instance of this test case.
   */
  class DummyAbstractBin extends AbstractBin {
    @Override
    public long getBinLevel() {
      // Every dummy bin reports level 0.
      return 0;
    }

    /**
     * Gives createMove a way to call setAbnGkey on the bin; each bin gets its key from the shared
     * counter.
     */
    public void updateAbnGkey(Long inGkey){
        setAbnGkey(inGkey);
    }
  }


  /**
   * The context is built with a null argument; a subclass can override this to build it
   * differently, and createSolveContext(IRgcModel) uses whatever it returns.
   */
  protected RgcSchedulerSolveContext createSolveContext() throws Exception{
    return new RgcSchedulerSolveContext(null);
  }


  /**
   * Joins the simple class name and the JUnit test method name, for example
   * "BasicRgcSchedulerNoDbSaTestCase.testSomething" for a method named testSomething.
   */
  public String getTestName() {
    return this.getClass().getSimpleName() + "." + getName();
  }



  /**
   * Checks the results model against the calculators of the original snapshot. The mandatory
   * checks always run and the optional ones run only when inDoOptionalAssertions is true. Failures
   * are gathered, not thrown one at a time.
   */
  protected void runAssertions(@NotNull RgcSchedulerSolveCompletionEvent inCompletionEvent, boolean inDoOptionalAssertions) {

    RgcResultsAssertions rgcResultsAssertions = new RgcResultsAssertions(inCompletionEvent.getResultsModel(), inCompletionEvent.getOriginalSnapshot().getCalculators());
    rgcResultsAssertions.doAssertProtected();

    if (inDoOptionalAssertions){
      rgcResultsAssertions.doOptionalAsserts();
    }

    Collection<Throwable> assertions = rgcResultsAssertions.getAssertions();

    // Every collected message is logged as a warning before the test fails, so one run shows all
    // violations. The assertTrue is reached only when the collection is non-empty, so it always
    // fails there.
    if (!assertions.isEmpty()) {
      for (Throwable t : assertions) {
        LOGGER.warn(t.getMessage());
      }
      assertTrue("No assertions should have been triggered.", assertions.isEmpty());
    }
  }

  /**
   * Replaces the model's six collections with new empty index sets, sets the snapshot time to now
   * and sets the track plan gkey to 1. This must run before the other builders, because they fetch
   * these sets from the model and add to them, and index lookups such as getByIndex(i) assume the
   * sets start empty.
   */
  public void setUpModel(IRgcModel inModel) {


    IndexSet<IRgcRailTrack> rgcRailTracks = new IndexSet<>(0);
    IndexSet<IRgcUnit> rgcUnits = new IndexSet<>(0);
    IndexSet<IRgcTrain> rgcTrains = new IndexSet<>(0);
    IndexSet<IRgcMove> rgcMoves = new IndexSet<>(0);
    IndexSet<IRgcRailcar> rgcRailcars = new IndexSet<>(0);
    IndexSet<IRgcWorker> rgcWorkers = new IndexSet<>(0);

    IRgcModelMutator modelMutator = inModel.getModelMutator();

    modelMutator.setRailTracks(rgcRailTracks);
    modelMutator.setTrains(rgcTrains);
    modelMutator.setWorkers(rgcWorkers);
    modelMutator.setRgcMoves(rgcMoves);
    modelMutator.setRailCars(rgcRailcars);
    modelMutator.setUnits(rgcUnits);
    modelMutator.setSnapshotTime(new Date());
    modelMutator.setTrackPlanGkey(1L);
  }

  /**
   * Gives each of the first inNumTracks tracks a straight horizontal line string. The tracks must
   * already exist at indices 0 to inNumTracks-1.
   */
  public void setTrackLineStrings(int inNumTracks,IRgcModel inModel,double inRowSpacing) {

    IndexSet<IRgcRailTrack> railTracks = inModel.getRailTracks();

    for (int trackIdx = 0 ; trackIdx < inNumTracks  ; trackIdx++) {

      // There are 16 points at x = 0, 50000, ..., 750000, and y is inRowSpacing times the track
      // index. With a spacing of 10, track 2 lies on y = 20, the same y that the railcar
      // coordinates use for that track.
      Coordinate coordinates[] = new Coordinate[16];
      for (int i=0; i<=15; i++) {
        coordinates[i] = new Coordinate(50000*i, inRowSpacing * trackIdx);
      }
      LineString ls = _geometryFactory.createLineString(coordinates);
      railTracks.getByIndex(trackIdx).getMutator().setLineString(ls);

    }
  }

  /**
   * Gives each track a curved line string, concentric about the origin. Each track is
   * inTrackSpacing closer to the centre than the one before it.
   */
  public void setTrackLineStringsCurved(int inNumTracks,IRgcModel inModel,double inTrackSpacing,double inMaxRadius) {

    IndexSet<IRgcRailTrack> railTracks = inModel.getRailTracks();

    for (int trackIdx = 0 ; trackIdx < inNumTracks  ; trackIdx++) {

      int numPoints = 52; // number of points in each track, placed at x = r*cos(theta), y = r*sin(theta)
      Coordinate coordinates[] = new Coordinate[numPoints];
      // With inMaxRadius 1000 and inTrackSpacing 100, track 0 has radius 1000 and track 1 has
      // radius 900.
      double radius = inMaxRadius - trackIdx*inTrackSpacing;

      for (int i=0; i<numPoints; i++) {

        // The angle step is 2π/100, so the 52 points run from 0 to 51/100 of a full turn, slightly
        // past a half circle. This covers the quarter circles on which the curved-track builder
        // places its railcars.
        double theta = (2*Math.PI)/100*i;
        coordinates[i] = new Coordinate(radius*Math.cos(theta), radius*Math.sin(theta));
      }

      LineString ls = _geometryFactory.createLineString(coordinates);
      railTracks.getByIndex(trackIdx).getMutator().setLineString(ls);

    }
  }

  /**
   * Creates one track and one train per index, links them both ways and then lays straight line
   * strings. The counter alternates between them: track 0 gets gkey 0, its train gets 1, track 1
   * gets 2, and so on.
   */
  public void assignTrainsToTracks(int inNumTracks,IRgcModel inModel,double inRowSpacing,AtomicInteger inAtomicInteger) {

    IndexSet<IRgcRailTrack> railTracks = inModel.getRailTracks();
    IndexSet<IRgcTrain> trains = inModel.getTrains();

    for (int i = 0; i < inNumTracks; i++) {

      // Character 65 is 'A', so index 0 gives "TRA", index 1 gives "TRB" and so on.
      String trackName = "TR" + Character.toString((char)(i + 65) );

      RgcRailTrack railTrack = new RgcRailTrack(Long.valueOf(inAtomicInteger.getAndIncrement()), trackName);
      railTracks.add(railTrack);

      RgcTrain train = new RgcTrain((long) inAtomicInteger.getAndIncrement());
      train.getRailTracks().add(railTrack);
      trains.add(train);

      // This assumes the track just added sits at index i, which holds because setUpModel left the
      // track set empty.
      railTracks.getByIndex(i).getMutator().getTrains().add(train);
    }

    // The line strings are laid only after all tracks exist, because setTrackLineStrings looks
    // them up by index.
    setTrackLineStrings(inNumTracks,inModel,inRowSpacing);

  }


  /**
   * Adds inNumRgcs workers to the model. Each worker's gkey and name key come from its loop index,
   * not from the shared counter. inCoordinateSequence must hold at least inNumRgcs coordinates.
   */
  public IndexSet<IRgcWorker> createWorkers(int inNumRgcs,RgcTestConfigurationProvider inConfigOverride,CoordinateSequence inCoordinateSequence,@Nullable List<IRgcMove> inAssignedMoves,IRgcModel inModel) {

    IndexSet<IRgcWorker> workers = inModel.getWorkers();

    for (int i = 0; i < inNumRgcs; i++) {
      IRgcWorker rgcWorker = new RgcWorker((long) i, Integer.toString(i));
      rgcWorker.getMutator().setKinematicConstants(inConfigOverride.getKinematicsForRgc());

      // The same waypoint object is used as both the last-known and the start waypoint. It is
      // named after the worker index and placed at that worker's coordinate.
      RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(i));
      waypoint.setCentroid(_geometryFactory.createPoint(inCoordinateSequence.getCoordinate(i)));
      rgcWorker.getMutator().setLastKnownWaypoint(waypoint);
      rgcWorker.getMutator().setStartWaypoint(waypoint);

      // Each worker starts with an empty list of accessible ranges.
      Collection<IRgcRange> ranges = new LinkedList<>();
      rgcWorker.getMutator().setAccessibleRanges(ranges);

      // Only the first worker receives the prior-assigned moves and is registered as an assigned
      // worker. Other workers start with nothing assigned, even when a list is passed.
      if (inAssignedMoves != null && i == 0)  {
          rgcWorker.getMutator().setAssignedMoves(inAssignedMoves);
          inModel.getAssignedWorkers().add(rgcWorker);
      }
      workers.add(rgcWorker);
    }

    return workers;
  }



  /**
   * Turns a per-worker array of {start, end} distances into the map that setCalculators hands to
   * the test CHE-zone calculator. Row i belongs to the worker at index i, so the array needs at
   * least as many rows as there are workers, each with two entries.
   */
  public Map<IRgcWorker, List<Double>> setCheRangesForTest(IRgcModel inRgcModel, double[][] inCheRanges) {

    Map<IRgcWorker, List<Double>> cheRangesForTest = new HashMap<>();

    IndexSet<IRgcWorker> workers = inRgcModel.getWorkers();
    for(int i=0; i<workers.size(); i++) {
      List<Double> tmpList = new ArrayList<>();
      tmpList.add(inCheRanges[i][0]);
      tmpList.add(inCheRanges[i][1]);

      IRgcWorker rgcWorker = workers.getByIndex(i);
      cheRangesForTest.put(rgcWorker, tmpList);

    }

    return cheRangesForTest;

  }



  /**
   * Creates a railcar on the train and track at the given indices and adds it to the model. It
   * uses three counter values: two for the constructor and one for the railcar id string.
   */
  public IRgcRailcar createRailcar(IRgcModel inModel,int inTrainIdx,int inTrackIdx,AtomicInteger inAtomicInteger,Coordinate inPlatformCentroid){

    IndexSet<IRgcTrain> rgcTrains = inModel.getTrains();
    IndexSet<IRgcRailTrack> rgcRailTracks = inModel.getRailTracks();

    IRgcRailcar theRailCar = new RgcRailcar((long) inAtomicInteger.getAndIncrement(), (long) inAtomicInteger.getAndIncrement());

    theRailCar.getMutator().setTrain(rgcTrains.getByIndex(inTrainIdx));
    theRailCar.getMutator().setRailTrack(rgcRailTracks.getByIndex(inTrackIdx));
    theRailCar.getMutator().setRailcarId(Integer.toString(inAtomicInteger.getAndIncrement()));

    // Only platform 1 is defined. The one point serves as the platform centroid, the track-plan
    // geometry of the platform and the railcar centroid, so moves built with platform id 1 match
    // it.
    Point point = _geometryFactory.createPoint(inPlatformCentroid);
    Map<Long ,Point> platformCentroidMap = new HashMap<Long, Point>();
    platformCentroidMap.put(1L, point);

    theRailCar.getMutator().addAllPlatformCentroids(platformCentroidMap);
    theRailCar.getMutator().addPlatformToTpGeometry(1L, point);
    theRailCar.getMutator().setRailcarCentroid(_geometryFactory.createPoint(inPlatformCentroid));
    inModel.getRailCars().add(theRailCar);
    return theRailCar;
  }

  /**
   * Uses two counter values: one for the unit's gkey and one for its id string.
   */
  public IRgcUnit createUnit(IRgcModel inModel,AtomicInteger inAtomicInteger){

    IRgcUnit rgcUnit = new RgcUnit((long) inAtomicInteger.getAndIncrement());
    rgcUnit.getMutator().setUnitId(Integer.toString(inAtomicInteger.getAndIncrement()));
    inModel.getUnits().add(rgcUnit);

    return rgcUnit;
  }

  /**
   * Builds one move for a railcar. It uses two counter values for its unit and one for the move,
   * plus one more for the dummy bin of a load. Discharges go from a railcar waypoint to a
   * bin-backed waypoint at the transfer-zone point. Loads go the other way. Bottom types use tier
   * 1 and top types tier 2.
   */
  public IRgcMove createMove(IRgcModel inModel,RgcMoveType inRgcMoveType,IRgcRailcar inRgcRailcar,AtomicInteger inAtomicInteger,Coordinate inTrackCoord,Coordinate inTzCoord,long inPlatformId ){

    IRgcUnit rgcUnit = createUnit(inModel, inAtomicInteger);

    IRgcMove theMove = new RgcMove(rgcUnit, (long) inAtomicInteger.getAndIncrement());

    theMove.getMutator().setRailcar(inRgcRailcar);

    IRgcWaypoint startWaypoint;
    IRgcWaypoint endWaypoint;

    if (inRgcMoveType == RgcMoveType.DISCHARGEBOTTOM){
      IRgcMoveKind moveKind  = new RgcMoveKind("RDSC"); // DISCHARGEBOTTOM
      theMove.getMutator().setRgcMoveKind(moveKind);
      startWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
      // Discharge ends at a bin-backed waypoint that has no bin, only the transfer-zone point.
      endWaypoint = new RgcBinBackedWaypoint(null, _geometryFactory.createPoint(inTzCoord));
      ((RgcRailcarWaypoint) startWaypoint).setPlatFormId(inPlatformId);
      ((RgcRailcarWaypoint) startWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
      ((RgcRailcarWaypoint) startWaypoint).setTier(1);
    }
    else if (inRgcMoveType == RgcMoveType.DISCHARGETOP){
      // The top discharge differs from the bottom one only in the tier set below.
      IRgcMoveKind moveKind  = new RgcMoveKind("RDSC"); // DISCHARGE
      theMove.getMutator().setRgcMoveKind(moveKind);
      startWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
      endWaypoint = new RgcBinBackedWaypoint(null, _geometryFactory.createPoint(inTzCoord));
      ((RgcRailcarWaypoint) startWaypoint).setPlatFormId(inPlatformId);
      ((RgcRailcarWaypoint) startWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
      ((RgcRailcarWaypoint) startWaypoint).setTier(2);
    }
    else if (inRgcMoveType == RgcMoveType.LOADBOTTOM){
      IRgcMoveKind moveKind  = new RgcMoveKind("RLOD"); // LOAD
      theMove.getMutator().setRgcMoveKind(moveKind);
      endWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
      // A load starts at a bin-backed waypoint whose dummy bin takes its abn gkey from the
      // counter, so each load's bin key is distinct.
      DummyAbstractBin dummyAbstractBin = new DummyAbstractBin();
      dummyAbstractBin.updateAbnGkey((long)inAtomicInteger.getAndIncrement());
      startWaypoint = new RgcBinBackedWaypoint(dummyAbstractBin, _geometryFactory.createPoint(inTzCoord));
      ((RgcRailcarWaypoint) endWaypoint).setPlatFormId(inPlatformId);
      ((RgcRailcarWaypoint) endWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
      ((RgcRailcarWaypoint) endWaypoint).setTier(1);
    }
    else{
      // Any type not matched above, including the top load, is built as a load with tier 2.
      // Callers stop their type loops before NONE, so NONE never reaches this branch from them.
      IRgcMoveKind moveKind  = new RgcMoveKind("RLOD"); // LOAD
      theMove.getMutator().setRgcMoveKind(moveKind);
      endWaypoint = new RgcRailcarWaypoint(inRgcRailcar.getRailcarId());
      DummyAbstractBin dummyAbstractBin = new DummyAbstractBin();
      dummyAbstractBin.updateAbnGkey((long)inAtomicInteger.getAndIncrement());
      startWaypoint = new RgcBinBackedWaypoint(dummyAbstractBin, _geometryFactory.createPoint(inTzCoord));
      ((RgcRailcarWaypoint) endWaypoint).setPlatFormId(inPlatformId);
      ((RgcRailcarWaypoint) endWaypoint).setCentroid(_geometryFactory.createPoint(inTrackCoord));
      ((RgcRailcarWaypoint) endWaypoint).setTier(2);
    }

    theMove.getMutator().setStartWaypoint(startWaypoint);
    theMove.getMutator().setEndWaypoint(endWaypoint);
    // Every move is created in state "INCLUDED".
    theMove.getMutator().setMoveState("INCLUDED");

    inModel.getRgcMoves().add(theMove);
    // The log line looks the move up again by name key to print the index it received in the
    // model's move set.
    LOGGER.debug( theMove + " index: " + inModel.getRgcMoves().findByNameKey(theMove.getNameKey()).getIndex());
    theMove.getMutator().setRailcar(inRgcRailcar);
    return theMove;
  }


  /**
   * Builds one railcar per row, all with one move type, and gives every move to worker 0 as
   * already assigned. Estimated move times are spaced 10 seconds apart, rising or falling with the
   * row.
   */
  protected void initializeTestDataWithPriorScheduledMoves(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider           inConfigOverride,
          String                      inMoveKind,
          boolean                     inMoveTimesIncrease,
          double                      inRowSpacing
  )
  {
    // Initialize the model.
    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    List<IRgcMove> assignedMoves = new ArrayList<>();

    // Assign trains and tracks to the model.

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    RgcMoveType moveType;
    // Only "RDSC" selects bottom discharges; any other string, including a load kind, gives bottom
    // loads.
    if(inMoveKind.equals("RDSC")) {
      moveType= RgcMoveType.DISCHARGEBOTTOM;
    }
    else {
      moveType = RgcMoveType.LOADBOTTOM;
    }


    for (int i = 0; i < inNumRows; i++) {

      // Rows cycle over the tracks. With 3 tracks and a spacing of 10, row 4 sits at (40, 10) on
      // track 1. The transfer-zone y of (inNumTracks+1) times the spacing, 40 here, lies two
      // spacings beyond the last track at y = 20.
      Coordinate trackCoord = new Coordinate(inRowSpacing * i, inRowSpacing * (i % inNumTracks));
      Coordinate tzCoord = new Coordinate(inRowSpacing * i, inRowSpacing * (inNumTracks + 1));

      IRgcRailcar theRailCar = createRailcar(inModel,i%inNumTracks,i%inNumTracks,atomicInteger,trackCoord);

      // create move for railcar
      IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);
      IRgcMove theMove = createMove(inModel,moveType,theRailCar,atomicInteger,trackCoord,tzCoord,1L);

      if (inMoveTimesIncrease){
        // With increasing times, row 2 gets 999999999 + 20000 = 1000019999 ms. With decreasing
        // times, the same row gets 999979999 ms.
        theMove.getMutator().setEstimatedMoveTime(new Date(999999999L + i*10000));
      }
      else{
       theMove.getMutator().setEstimatedMoveTime(new Date(999999999L - i*10000));
       }
      movesForRailcar.add(theMove);
      theRailCar.getMutator().setMoves(movesForRailcar);
      assignedMoves.add(theMove);
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      if (inMoveTimesIncrease){
        // inNumRows/inNumRgcs is integer division. With 10 rows, 3 RGCs and a spacing of 50,
        // increasing mode puts the workers at x = 150, 300 and 450. Decreasing mode uses a fixed
        // 100 per step in place of the spacing, giving 0, 300 and 600.
        coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*(workerIdx+1)*inRowSpacing, 0);
      }
      else{
        coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*100, 0);
      }
     }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    // The full list of moves goes to createWorkers, which hands it only to worker 0.
    createWorkers(inNumRgcs,inConfigOverride,startPositions,assignedMoves,inModel);
  }


  /**
   * Same layout as the prior-scheduled setup, but with no estimated move times and no pre-assigned
   * moves.
   */
  protected void initializeTestDataWithSingleMoveType(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          String                      inMoveKind,
          double                      inRowSpacing
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    int i=0;

    RgcMoveType moveType;
    if(inMoveKind.equals("RDSC")) {
      moveType= RgcMoveType.DISCHARGEBOTTOM;
    }
    else {
      moveType = RgcMoveType.LOADBOTTOM;
    }

    for (i = 0; i<inNumRows; i++) {
      Coordinate trackCoord = new Coordinate(inRowSpacing*i, inRowSpacing*(i%inNumTracks));
      Coordinate tzCoord = new Coordinate(inRowSpacing*i, inRowSpacing*(inNumTracks+1));

      IRgcRailcar theRailCar = createRailcar(inModel,i%inNumTracks,i%inNumTracks,atomicInteger,trackCoord);
      // create move for each railcar
      IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
      IRgcMove theMove = createMove(inModel,moveType,theRailCar,atomicInteger,trackCoord,tzCoord,1);

      movesForRailcar.add(theMove);
      theRailCar.getMutator().setMoves(movesForRailcar);
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      // Workers start on y = 0 at multiples of the whole rows per worker. With 10 rows, 4 RGCs and
      // a spacing of 10, 10/4 = 2 gives x = 0, 20, 40 and 60.
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }


  /**
   * Gives each railcar a dual cycle: a bottom discharge and then a bottom load at the same
   * coordinates, both stored in the railcar's move set in that order.
   */
  protected void initializeTestDataWithDualMoveType(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          double                      inRowSpacing
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);


    for (int i=0; i<inNumRows; i++) {
      Coordinate trackCoord = new Coordinate(inRowSpacing*i, inRowSpacing*(i%inNumTracks));
      Coordinate tzCoord = new Coordinate(inRowSpacing*i, inRowSpacing*(inNumTracks+1));

      IRgcRailcar theRailCar = createRailcar(inModel,i%inNumTracks,i%inNumTracks,atomicInteger,trackCoord);
      // create moves for each railcar
      IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

      // Dual Cycle -> Create Discharge Move and then Load Move

      IRgcMove dischargeMove = createMove(inModel,RgcMoveType.DISCHARGEBOTTOM,theRailCar,atomicInteger,trackCoord,tzCoord,1);
      movesForRailcar.add(dischargeMove);

      IRgcMove loadMove = createMove(inModel,RgcMoveType.LOADBOTTOM,theRailCar,atomicInteger,trackCoord,tzCoord,1);
      movesForRailcar.add(loadMove);

      theRailCar.getMutator().setMoves(movesForRailcar);
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }



  /**
   * For each row places one railcar on every track at the same x. The move type alternates across
   * tracks within the row.
   */
  protected void initializeTestDataWithMovesOnSameVirtualBay(
      IRgcModel                   inModel,
      int                         inNumTracks,
      int                         inNumRgcs,
      int                         inNumRows,
      RgcTestConfigurationProvider inConfigOverride,
      double                      inRowSpacing
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    for (int i=0; i<inNumRows; i++) {

      // prevMoveType is reset on every row, so track 0 always gets a discharge, track 1 a load,
      // track 2 a discharge, and so on.
      RgcMoveType prevMoveType = RgcMoveType.LOADBOTTOM;

      for (int j=0;j<inNumTracks;j++) {

        RgcMoveType moveType;

        // the moveType alternates between discharge and load for consecutive tracks
        if (prevMoveType == RgcMoveType.LOADBOTTOM){
          moveType = RgcMoveType.DISCHARGEBOTTOM;
          prevMoveType = RgcMoveType.DISCHARGEBOTTOM;
        }
        else{
          moveType = RgcMoveType.LOADBOTTOM;
          prevMoveType = RgcMoveType.LOADBOTTOM;
        }

        // All railcars of a row share x = spacing * row * inNumTracks, so rows sit inNumTracks
        // spacings apart. Each track's transfer zone is shifted by j spacings. With a spacing of
        // 10 and 3 tracks, row 1 has railcars at x = 30 and transfer zones at x = 30, 40 and 50.
        Coordinate trackCoord = new Coordinate(inRowSpacing * i * inNumTracks, inRowSpacing * j);
        Coordinate tzCoord = new Coordinate(inRowSpacing * i * inNumTracks + j * inRowSpacing, inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, j, j, atomicInteger, trackCoord);
        // create move for each railcar
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
        IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
      }
    }
    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      // Worker positions are scaled by inNumTracks as well, to match the wider row pitch.
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing*inNumTracks, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Places a railcar on every track of every row, but gives it a move only where
   * inMoveMatrix[i][j] is 1. The matrix needs inNumRows rows of inNumTracks entries.
   */
  protected void initializeTestDataWithSingleMoveTypeFromMatrix(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          String                      inMoveKind,
          double                      inRowSpacing,
          int[][]                     inMoveMatrix
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    for (int i=0; i<inNumRows; i++) {
      for(int j=0;j<inNumTracks;j++) {

        RgcMoveType moveType;
        if(inMoveKind.equals("RDSC")) {
          moveType= RgcMoveType.DISCHARGEBOTTOM;
        }
        else {
          moveType= RgcMoveType.LOADBOTTOM;
        }

        Coordinate trackCoord = new Coordinate(inRowSpacing * i * inNumTracks, inRowSpacing * j);
        Coordinate tzCoord = new Coordinate(inRowSpacing * i * inNumTracks + j * inRowSpacing, inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, j, j, atomicInteger, trackCoord);
        // create move for each railcar
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        // A railcar whose cell is not 1 still exists in the model, but with an empty move set.
        if (inMoveMatrix[i][j]==1){
          IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
          movesForRailcar.add(theMove);
        }

        theRailCar.getMutator().setMoves(movesForRailcar);

      }
    }



    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
        coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing*inNumTracks, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Like the single-type matrix setup, but each cell chooses the move type, or no move.
   */
  protected void initializeTestDataWithMoveTypeFromMatrix(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          double                      inRowSpacing,
          int[][]                     inMoveMatrix
  ) {

    // this matrix can be used to specify ALL the types of move
    // a matrix value of 0 means no move; any other value selects the move type whose value is one less

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    for (int i=0; i<inNumRows; i++) {
      for(int j=0;j<inNumTracks;j++) {

        Coordinate trackCoord = new Coordinate(inRowSpacing * i * inNumTracks, inRowSpacing * j);
        Coordinate tzCoord = new Coordinate(inRowSpacing * i * inNumTracks + j * inRowSpacing, inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, j, j, atomicInteger, trackCoord);
        // create move for each railcar
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);


        // A cell value v selects the type whose getValue() equals v-1. For example, 1 selects the
        // type with value 0. If no type matches, or the match is NONE, moveType stays NONE and the
        // railcar gets no move.
        RgcMoveType moveType = RgcMoveType.NONE;
        for( RgcMoveType tmpType : RgcMoveType.values() ) {
          if (tmpType.getValue()==inMoveMatrix[i][j]-1) {
            moveType = tmpType;
            break;
          }
        }

        if (moveType!=RgcMoveType.NONE) {
          IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
          movesForRailcar.add(theMove);
        }

        theRailCar.getMutator().setMoves(movesForRailcar);

      }
    }



    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing*inNumTracks, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Same alternating layout as initializeTestDataWithMovesOnSameVirtualBay, and each move also
   * gets an estimated move time 10 seconds from the previous one.
   */
  protected void initializeTestDataWithMovesOnSameVirtualBaywithEMT(
            IRgcModel                   inModel,
            int                         inNumTracks,
            int                         inNumRgcs,
            int                         inNumRows,
            RgcTestConfigurationProvider inConfigOverride,
            double                      inRowSpacing,
            boolean                     inMoveTimesIncreasing
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    // moveNumber counts moves across all rows and tracks in creation order and is incremented
    // before use. The first move gets 999999999 + 10000 = 1000009999 ms when times increase, or
    // 999989999 ms when they decrease.
    int moveNumber = 0;

    for (int i=0; i<inNumRows; i++) {

      RgcMoveType prevMoveType = RgcMoveType.LOADBOTTOM;

      for (int j=0;j<inNumTracks;j++) {

        RgcMoveType moveType;

        // the moveType alternates between discharge and load for consecutive tracks
        if (prevMoveType == RgcMoveType.LOADBOTTOM){
          moveType = RgcMoveType.DISCHARGEBOTTOM;
          prevMoveType = RgcMoveType.DISCHARGEBOTTOM;
        }
        else{
          moveType = RgcMoveType.LOADBOTTOM;
          prevMoveType = RgcMoveType.LOADBOTTOM;
        }

        Coordinate trackCoord = new Coordinate(inRowSpacing * i * inNumTracks, inRowSpacing * j);
        Coordinate tzCoord = new Coordinate(inRowSpacing * i * inNumTracks + j * inRowSpacing, inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, j, j, atomicInteger, trackCoord);
        // create move for each railcar
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
        IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
        moveNumber++;
        if (inMoveTimesIncreasing){
          theMove.getMutator().setEstimatedMoveTime(new Date(999999999L + moveNumber*10000));
        }
        else{
          theMove.getMutator().setEstimatedMoveTime(new Date(999999999L - moveNumber*10000));
        }

        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
      }
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing*inNumTracks, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * For every track and row creates one railcar with one move per move type, all sharing the
   * railcar and transfer-zone coordinates. Tracks form the outer loop, so all railcars of track 0
   * are created first.
   */
  protected void initializeTestDataWithAllMoveTypesWithRegularSpacing(
    IRgcModel                   inModel,
    int                         inNumTracks,
    int                         inNumRgcs,
    int                         inNumRows,
    RgcTestConfigurationProvider inConfigOverride,
    double                      inRowSpacing
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

      for(int railTrackIdx=0; railTrackIdx<inNumTracks; railTrackIdx++) {
        for (int i = 0; i < inNumRows; i++) {
          Coordinate trackCoord = new Coordinate(inRowSpacing * i, inRowSpacing * railTrackIdx);
          Coordinate tzCoord = new Coordinate(inRowSpacing * i, inRowSpacing * (inNumTracks + 1));

          IRgcRailcar theRailCar = createRailcar(inModel, railTrackIdx, railTrackIdx, atomicInteger, trackCoord);
          IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

          // create one move of each type for each railcar
          for (RgcMoveType moveType : RgcMoveType.values()) {
            // The loop stops at the first NONE, so only the move-type constants declared before
            // NONE produce moves.
            if (moveType ==  RgcMoveType.NONE) {
              break;
            }
            IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
            movesForRailcar.add(theMove);
          }

          theRailCar.getMutator().setMoves(movesForRailcar);
        }
      }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
        coordinates[workerIdx] = new Coordinate((inNumRows / inNumRgcs) * workerIdx * inRowSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Like the all-types regular-spacing setup, but some rows get estimated move times from
   * computeEmtSequence, one minute per sequence step. inLastRowOfEmts must not be null, since it
   * is unboxed in the comparisons.
   */
  protected void initializeTestDataWithAllMoveTypesWithRegularSpacingAndEmts(
    IRgcModel                   inModel,
    int                         inNumTracks,
    int                         inNumRgcs,
    int                         inNumRows,
    RgcTestConfigurationProvider inConfigOverride,
    double                      inRowSpacing,
    boolean                     inMoveTimesIncrease,
    Integer                     inLastRowOfEmts

  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    for(int railTrackIdx=0; railTrackIdx<inNumTracks; railTrackIdx++) {
      for (int i = 0; i < inNumRows; i++) {
        Coordinate trackCoord = new Coordinate(inRowSpacing * i, inRowSpacing * railTrackIdx);
        Coordinate tzCoord = new Coordinate(inRowSpacing * i, inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, railTrackIdx, railTrackIdx, atomicInteger, trackCoord);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        // create one move of each type for each railcar
        for (RgcMoveType moveType : RgcMoveType.values()) {
          if (moveType ==  RgcMoveType.NONE) {
            break;
          }
          IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
          if (inMoveTimesIncrease) {
             // When times increase, rows 0 to inLastRowOfEmts get times. When they decrease, the
             // last inLastRowOfEmts+1 rows do. With 5 rows and inLastRowOfEmts = 1, that is rows 0
             // and 1, or rows 3 and 4.
             if (i <= inLastRowOfEmts) {
               // A move with sequence 3 gets 999999999 + 3 * 60000 = 1000179999 ms. Moves in rows
               // outside the range keep whatever estimated time they were created with.
               theMove.getMutator().setEstimatedMoveTime(new Date(999999999L + (computeEmtSequence(moveType, inNumRows, inNumTracks, i, railTrackIdx,1))*60000));
             }
          }
          else {
            if(i >= inNumRows-inLastRowOfEmts-1) {
              theMove.getMutator().setEstimatedMoveTime(new Date(999999999L + (computeEmtSequence(moveType, inNumRows, inNumTracks, i, railTrackIdx,-1))*60000));
            }
          }
          movesForRailcar.add(theMove);
        }
        theRailCar.getMutator().setMoves(movesForRailcar);
      }
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
        coordinates[workerIdx] = new Coordinate((inNumRows / inNumRgcs) * workerIdx * inRowSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Gives a move a position in a fixed order over the rows*cols grid. The column passed by callers
   * is the track index. The result lies in one of four blocks of rows*cols values, one block per
   * move type.
   */
  protected int computeEmtSequence(
      RgcMoveType           inMoveType,
      int                   inNumRows,
      int                   inNumCols,
      int                   inRow,
      int                   inCol,
      int                   inDirection
  ) {

      // Sequence number of a move: top discharges first, then bottom discharges (rows reversed),
      // then bottom loads, then the remaining type (rows reversed). A direction of -1 mirrors the rows.
      if (inDirection==-1) {
        // The parameter is overwritten, so row r becomes rows-1-r. With 3 rows, row 0 maps to 2
        // and row 2 maps to 0.
        inRow = inNumRows-inRow-1;
      }
      // With 3 rows and 2 columns, row 1 and column 1 give 3 for a top discharge, 6 + (3-1-1)*2 +
      // 1 = 9 for a bottom discharge, 12 + 3 = 15 for a bottom load and 18 + 3 = 21 for any other
      // type.
      if (inMoveType.equals(RgcMoveType.DISCHARGETOP) || inMoveType.equals(RgcMoveType.LOADBOTTOM)) {
        if (inMoveType.equals(RgcMoveType.DISCHARGETOP)) {
          return inRow * inNumCols + inCol;
      }
        else {
          return 2 * (inNumRows * inNumCols) + inRow * inNumCols + inCol;
        }
    }
      else if (inMoveType.equals(RgcMoveType.DISCHARGEBOTTOM)) {
        return (inNumRows * inNumCols) + (inNumRows-inRow-1) * inNumCols + inCol;
      }
      else {
        return (3 * (inNumRows * inNumCols)) + (inNumRows-inRow-1) * inNumCols + inCol;
      }
    }

  /**
   * Lays the tracks as concentric arcs and places railcars along a quarter circle on each.
   * Transfer zones sit on an arc outside the outermost track.
   */
  protected void initializeTestDataWithAllMoveTypesWithRegularSpacingCurvedTrack(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          double                      inTrackSpacing,
          double                      inMaxRadius,
          boolean                     inClockwise) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    // assignTrainsToTracks first lays straight line strings. The next call replaces them with
    // arcs, so the order of the two calls matters.
    assignTrainsToTracks(inNumTracks,inModel,inTrackSpacing,atomicInteger);
    setTrackLineStringsCurved(inNumTracks,inModel,inTrackSpacing,inMaxRadius);

      for(int railTrackIdx=0; railTrackIdx<inNumTracks; railTrackIdx++) {
        for (int i = 0; i < inNumRows; i++) {

          Coordinate trackCoord;
          Coordinate tzCoord;

          if (inClockwise) {
            // Row i lies at angle i * (π/2) / inNumRows. With 4 rows the angles are 0, π/8, π/4
            // and 3π/8, starting on the positive x axis. Each railcar's radius is that of its own
            // track.
            trackCoord = new Coordinate((inMaxRadius - inTrackSpacing * railTrackIdx) * Math.cos(i * 0.5 * Math.PI / inNumRows),
                    (inMaxRadius - inTrackSpacing * railTrackIdx) * Math.sin(i * 0.5 * Math.PI / inNumRows));
            // The transfer zone uses radius inMaxRadius + inTrackSpacing, one spacing beyond track
            // 0.
            tzCoord = new Coordinate((inMaxRadius + inTrackSpacing) * Math.cos(i * 0.5 * Math.PI / inNumRows),
                    (inMaxRadius + inTrackSpacing) * Math.sin(i * 0.5 * Math.PI / inNumRows));
          } else {
            // The other direction mirrors the angles as π minus the same angle, so the rows start
            // on the negative x axis and move toward π/2.
            trackCoord = new Coordinate((inMaxRadius - inTrackSpacing * railTrackIdx) * Math.cos(Math.PI - i * 0.5 * Math.PI / inNumRows),
                    (inMaxRadius - inTrackSpacing * railTrackIdx) * Math.sin(Math.PI - i * 0.5 * Math.PI / inNumRows));
            tzCoord = new Coordinate((inMaxRadius + inTrackSpacing) * Math.cos(Math.PI - i * 0.5 * Math.PI / inNumRows),
                    (inMaxRadius + inTrackSpacing) * Math.sin(Math.PI - i * 0.5 * Math.PI / inNumRows));
          }

          LOGGER.debug(trackCoord + " , " + tzCoord);

          IRgcRailcar theRailCar = createRailcar(inModel, railTrackIdx, railTrackIdx, atomicInteger, trackCoord);
          IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

          // create one move of each type for each railcar
          for (RgcMoveType moveType : RgcMoveType.values()) {
            if (moveType ==  RgcMoveType.NONE) {
              break;
            }
            IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
            movesForRailcar.add(theMove);
          }

          theRailCar.getMutator().setMoves(movesForRailcar);
        }
      }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      // Worker start points stay on the x axis as in the straight layouts, with integer division
      // of rows by RGCs.
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inTrackSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Like the all-types regular-spacing setup, but the lower half of the tracks use a transfer zone
   * on the other side.
   */
  protected void initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(
          IRgcModel                   inModel,
          int                         inNumTracks,
          int                         inNumRgcs,
          int                         inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          double                      inRowSpacing
  ) {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    for(int railTrackIdx=0; railTrackIdx<inNumTracks; railTrackIdx++) {
      for (int i = 0; i < inNumRows; i++) {
        Coordinate trackCoord = new Coordinate(inRowSpacing * i, inRowSpacing * railTrackIdx);
        // Tracks with an index below inNumTracks/2.0 use y = -spacing, below track 0. The rest use
        // y = (inNumTracks+1) * spacing. With 3 tracks, tracks 0 and 1 go below and track 2 above;
        // with 4 tracks, 0 and 1 go below and 2 and 3 above.
        Coordinate tzCoord = new Coordinate(inRowSpacing * i,
                railTrackIdx < inNumTracks/2.0 ? inRowSpacing * -1 : inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, railTrackIdx, railTrackIdx, atomicInteger, trackCoord);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        // create one move of each type for each railcar
        for (RgcMoveType moveType : RgcMoveType.values()) {
          if (moveType == RgcMoveType.NONE) {
            break;
          }
          IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
          movesForRailcar.add(theMove);
        }

        theRailCar.getMutator().setMoves(movesForRailcar);
      }
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }


  /**
   * Groups inNumMovesPerPlatform consecutive rows onto one railcar. Each row in the group adds one
   * move per move type, at that row's own coordinate.
   */
  protected void initializeTestDataWithAllMoveTypesWithRegularSpacingMultipleMovesPerPlatform(
    IRgcModel                   inModel,
    int                         inNumTracks,
    int                         inNumRgcs,
    int                         inNumRows,
    RgcTestConfigurationProvider inConfigOverride,
    double                      inRowSpacing,
    int                         inNumMovesPerPlatform)
  {

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);


    IRgcRailcar theRailCar = null;
    // moveCountPerPlatform and the current railcar and move set are held across rows and tracks. A
    // new railcar and move set are created only when the count is 0.
    int moveCountPerPlatform = 0;
    IndexSet<IRgcMove> movesForRailcar = null;


    for(int railTrackIdx=0; railTrackIdx<inNumTracks; railTrackIdx++) {
      for (int i = 0; i < inNumRows; i++) {

            // This coordinate is used only when a railcar is created at the first row of a group.
            // It shifts the railcar by half a group. With a group of 2 and a spacing of 10, a
            // group starting at row 4 has its railcar at x = 50 and moves at x = 40 and 50.
            Coordinate trackCoord = new Coordinate(inRowSpacing * (i+inNumMovesPerPlatform/2.0), inRowSpacing * railTrackIdx);
            Coordinate tzCoord = new Coordinate(inRowSpacing * (i), inRowSpacing * (inNumTracks + 1));

            if(moveCountPerPlatform == 0){
              theRailCar = createRailcar(inModel, railTrackIdx, railTrackIdx, atomicInteger, trackCoord);
              movesForRailcar = new IndexSet<IRgcMove>(0);
            }

            // create one move of each type for each row of the railcar
            for (RgcMoveType moveType : RgcMoveType.values()) {
              if (moveType == RgcMoveType.NONE) {
                break;
              }
              IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, new Coordinate(inRowSpacing * (i), inRowSpacing * railTrackIdx), tzCoord, 1);
              movesForRailcar.add(theMove);
            }
            ++moveCountPerPlatform;

        // The moves are attached to the railcar only once the group is full, and then the count
        // restarts for the next railcar. Every move is already in the model's move set from
        // createMove.
        if(moveCountPerPlatform == inNumMovesPerPlatform){
          theRailCar.getMutator().setMoves(movesForRailcar);
          moveCountPerPlatform = 0;
        }

      }
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      coordinates[workerIdx] = new Coordinate((inNumRows/inNumRgcs)*workerIdx*inRowSpacing, 0);
    }
    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }


  /**
   * Like the all-types regular-spacing setup, but every transfer zone shares one distance along
   * the track.
   */
  protected void initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(
          IRgcModel inModel,
          int inNumTracks,
          int inNumRgcs,
          int inNumRows,
          RgcTestConfigurationProvider inConfigOverride,
          double inRowSpacing,
          double inTzDistanceAlongTrack) {


    // All transfer zone locations share the same distance along the track

    AtomicInteger atomicInteger = new AtomicInteger();
    setUpModel(inModel);

    assignTrainsToTracks(inNumTracks,inModel,inRowSpacing,atomicInteger);

    for(int railTrackIdx=0; railTrackIdx<inNumTracks; railTrackIdx++) {
      for (int i = 0; i < inNumRows; i++) {
        Coordinate trackCoord = new Coordinate(inRowSpacing * i, inRowSpacing * railTrackIdx);
        Coordinate tzCoord = new Coordinate(inTzDistanceAlongTrack , inRowSpacing * (inNumTracks + 1));

        IRgcRailcar theRailCar = createRailcar(inModel, railTrackIdx, railTrackIdx, atomicInteger, trackCoord);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        // create one move of each type for each railcar
        for (RgcMoveType moveType : RgcMoveType.values()) {
          if (moveType == RgcMoveType.NONE) {
             break;
          }
          IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, trackCoord, tzCoord, 1);
          movesForRailcar.add(theMove);
        }

        theRailCar.getMutator().setMoves(movesForRailcar);
      }
    }

    // Add the workers to the model.

    Coordinate coordinates[] = new Coordinate[inNumRgcs];
    for (int workerIdx = 0 ; workerIdx < inNumRgcs ; workerIdx++ ) {
      // This uses floating-point division, unlike the other setups. With 10 rows, a spacing of 10
      // and 4 RGCs, 100/4 = 25 puts the workers at 0, 25, 50 and 75.
      coordinates[workerIdx] = new Coordinate(inNumRows*inRowSpacing/(inNumRgcs)*workerIdx, 0 );
    }

    CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
    createWorkers(inNumRgcs,inConfigOverride,startPositions,null,inModel);
  }

  /**
   * Registers five calculators on the snapshot under their NAME_KEY constants, initialising each
   * one except the results-model calculator with the model and config provider. The CHE-zone
   * calculator is the test subclass, so zones can be fixed directly.
   */
  protected void setCalculators(IRgcModel inModel,RgcProblemSnapshot inProblemSnapshot,@NotNull IRgcSchedulerConfigurationProvider inConfigProvider, @Nullable Map<IRgcWorker, List<Double>> inCheRangesForTest) {

    RailAlignmentCalculator railAlignmentCalculator = new RailAlignmentCalculator();
    railAlignmentCalculator.init(inModel,inConfigProvider);
    inProblemSnapshot.addCalculator(IRailAlignmentCalculator.NAME_KEY, railAlignmentCalculator);

    DistanceBasedMoveTimeCalculator moveTimeCalculator = new DistanceBasedMoveTimeCalculator();
    moveTimeCalculator.init(inModel,inConfigProvider);
    inProblemSnapshot.addCalculator(IRgcMoveTimeCalculator.NAME_KEY, moveTimeCalculator);

    RgcResultsModelCalculator resultsModelCalculator = new RgcResultsModelCalculator();
    inProblemSnapshot.addCalculator(IRgcResultsModelCalculator.NAME_KEY, resultsModelCalculator);

    RgcCheZoneCalculatorForTest cheZoneCalculator = new RgcCheZoneCalculatorForTest();
    cheZoneCalculator.init(inModel, inConfigProvider);
    // A supplied map, such as one from setCheRangesForTest, replaces the computed zones.
    if (inCheRangesForTest != null) {
      cheZoneCalculator.setCheZonesForTest(inCheRangesForTest);
    }
    else {
      // By default each worker's zone runs from 0 to 500000 plus a running offset. The
      // pre-increment gives the first worker 500001, the second 500002, and so on, so no two end
      // points are equal.
      Map<IRgcWorker, List<Double>> cheRangesForTest = new HashMap<>();
      double offset = 0.0;
      for (IRgcWorker w: inModel.getWorkers()){
        List<Double> tmpList = new ArrayList<>();
        tmpList.add(0.0);
        tmpList.add(500000.0 + (offset+=1.0));
        cheRangesForTest.put(w, tmpList);
      }
      cheZoneCalculator.setCheZonesForTest(cheRangesForTest);
    }
    inProblemSnapshot.addCalculator(IRgcCheZoneCalculator.NAME_KEY, cheZoneCalculator );

    RgcPositionCalculator positionCalculator = new RgcPositionCalculator();
    positionCalculator.init(inModel,inConfigProvider);
    inProblemSnapshot.addCalculator(IRgcPositionCalculator.NAME_KEY,positionCalculator);
  }



  /**
   * Marks as priority every move whose railcar lies on the track at inTrackIndex and returns how
   * many it marked. An index out of range marks nothing and returns 0.
   */
  protected int setPriorityByTrackIndex(@NotNull IRgcModel inModel, int inTrackIndex) {

    int numTracks = inModel.getRailTracks().size();
    if (inTrackIndex < 0  || inTrackIndex >= numTracks) {
      return 0;
    }

    int numPriorityMoves = 0;
    IRgcRailTrack railTrack = inModel.getRailTracks().getByIndex(inTrackIndex);
    Serializable priorityTrackGkey = railTrack.getGkey();

    // loop over the moves and set priority according to the given track Idx starting from 0
    for( IRgcMove theMove : inModel.getRgcMoves() ) {
      // Each move must have a railcar with a track, which createMove always sets.
      if( theMove.getRailcar().getRailTrack().getGkey() == priorityTrackGkey ) {
        theMove.getMutator().setMoveIsPriority(true);
        ++numPriorityMoves;
        LOGGER.debug("setPriorityByTrackIndex(): Setting move: " + theMove + "on track: " + railTrack + " as Priority");
      }
    }
    return numPriorityMoves;
  }

  /**
   * Instantiates the Groovy data-provider script named by getDataProvider. Any failure fails the
   * test with the exception's message. The return of null after fail is never reached, because
   * fail throws.
   */
  protected AbstractRgcDataProvider getRgcSchedulerDataProvider() {
    try {
      return (AbstractRgcDataProvider)ArgoTestUtil.createGroovyClassInstance(getDataProvider());
    }
    catch (Exception e) {
      fail(e.getLocalizedMessage());
      return null;
    }
  }


  /**
   * Workers are read from the results model of the completion event, not from the input model. The
   * index refers to the order of the results model.
   */
  protected void checkMovesAssignedToRgc(
      RgcSchedulerSolveCompletionEvent  inCompletionEvent,
      int                               inRgcIndex,
      int                               inNumExpectedMoves
  )
  {
    IndexSet<IRgcWorker> workers = inCompletionEvent.getResultsModel().getWorkers();
    IRgcWorker worker = workers.getByIndex(inRgcIndex);

    assertEquals("Unexpected number of moves assigned to Rgc " + inRgcIndex, inNumExpectedMoves, worker.getAssignedMoves().size());

  }

  /**
   * For each worker, sorts its assigned moves by estimated move time and checks that its expected
   * number of priority moves come first. Both arrays are indexed by worker.getIndex(). A null
   * dual-cycle array counts as 0 for every worker.
   */
  protected void checkHighPriorityMovesAssignedToRgcs(
          RgcSchedulerSolveCompletionEvent  inCompletionEvent,
          int[]                             inExpectedHighPriorityMoves,
          int[]                             inExpectedDualCycleMoves
  )
  {
    IndexSet<IRgcWorker> workers = inCompletionEvent.getResultsModel().getWorkers();

    for(IRgcWorker worker : workers) {
      LOGGER.info("Checking results for RGC: " + worker.getNameKey());

      List<IRgcMove> sortedMoves = sortMovesByEMT(worker.getAssignedMoves());
      int numDualCycles = inExpectedDualCycleMoves == null ? 0 : inExpectedDualCycleMoves[worker.getIndex()];
      assertHighPriorityMovesScheduledFirst(sortedMoves, inExpectedHighPriorityMoves[worker.getIndex()], numDualCycles);
      // This line is logged only after the assertion has passed, because a failure throws first.
      LOGGER.info(" Number of Priority Moves assigned to RGC " + worker.getNameKey() + " is " + inExpectedHighPriorityMoves[worker.getIndex()]
                                   + " - as expected"
      );
    }
  }

  /**
   * Same as checkHighPriorityMovesAssignedToRgcs, but each priority move found in the leading
   * window must also finish before inTctDate.
   */
  protected void checkPriorityMovesAssignedToRgcs(
          RgcSchedulerSolveCompletionEvent  inCompletionEvent,
          int[]                             inExpectedHighPriorityMoves,
          int[]                             inExpectedDualCycleMoves,
          Date                              inTctDate
  )
  {
    IndexSet<IRgcWorker> workers = inCompletionEvent.getResultsModel().getWorkers();

    for(IRgcWorker worker : workers) {
      LOGGER.info("Checking results for RGC: " + worker.getNameKey());

      List<IRgcMove> sortedMoves = sortMovesByEMT(worker.getAssignedMoves());
      int numDualCycles = inExpectedDualCycleMoves == null ? 0 : inExpectedDualCycleMoves[worker.getIndex()];
      assertPriorityMovesScheduledFirst(sortedMoves, inExpectedHighPriorityMoves[worker.getIndex()], numDualCycles, inTctDate);
     }
  }

  /**
   * Sorts a new list, so the worker's own collection is left in its original order.
   */
  protected List<IRgcMove> sortMovesByEMT(Collection<IRgcMove> inMoves) {

    List<IRgcMove> moves = new ArrayList<>(inMoves);
    Collections.sort(moves, new RgcMoveEmtComparator());
    return moves;
  }

  protected void assertHighPriorityMovesScheduledFirst(
      List<IRgcMove> inMoves,
      int            inNumHighPriorityMoves,
      int            inNumDualCycleMoves
  )
  {
    assertPriorityMovesScheduledFirst(inMoves, inNumHighPriorityMoves, inNumDualCycleMoves, null);
  }

  /**
   * The first inNumPriorityMoves + inNumNonPriorityMoves moves form a window that must contain
   * exactly inNumNonPriorityMoves non-priority moves. Callers pass the dual-cycle count as that
   * number. The total count of priority moves must equal inNumPriorityMoves. With 3 priority moves
   * and 1 dual cycle, the first 4 moves must hold exactly 1 non-priority move, so any priority
   * move after them raises the count to 4 and fails. A list shorter than the window throws
   * IndexOutOfBoundsException.
   */
  protected void assertPriorityMovesScheduledFirst(
          List<IRgcMove>  inMoves,
          int             inNumPriorityMoves,
          int             inNumNonPriorityMoves,
          Date            inTCTDate
  )
  {
    int count = 0;
    int nonPriorityCount = 0;
    int firstNonPriorityIndex = inNumPriorityMoves + inNumNonPriorityMoves;
    for (int i = 0 ; i < firstNonPriorityIndex ; i++ ) {
      IRgcMove move = inMoves.get(i);
      if (!move.isPriority()) {
        ++nonPriorityCount;
        // Fails as soon as the window holds more non-priority moves than allowed. Too few are
        // caught by the assertEquals after the loop.
        assertTrue(" Non-Priority move was moved before priority move " + move.getNameKey(), nonPriorityCount <= inNumNonPriorityMoves);
    }
      else {
        String moveString = " Priority move: " + move.getNameKey() + " on RGC: " + move.getAssignedWorker().getNameKey() +" at time: " +move.getEstimatedMoveTime().toString();
        // The completion-time check applies only to priority moves inside the window, and only
        // when a date is given.
        if(inTCTDate!=null){
          assertMoveSatisfiesTct(move,inTCTDate);
        }
        count++;
      }
    }

    assertEquals(" Unexpected number of non priority moves was found ", inNumNonPriorityMoves, nonPriorityCount);

    // Moves past the window are scanned only to count priority moves.
    for (int i = firstNonPriorityIndex ; i < inMoves.size() ; i++ ) {
      if(inMoves.get(i).isPriority()) {
        ++count;
      }
    }
    assertEquals("Unexpected number of high priority moves assigned to RGC", inNumPriorityMoves, count);
  }

  private void assertMoveSatisfiesTct(IRgcMove inMove,Date inTCTDate){
    // Date.after is strict, so a move estimated at exactly the target time fails.
    assertTrue(" Move: " + inMove.getNameKey() + " at time: " + inMove.getEstimatedMoveTime().toString() + " was not completed before TCT time of: " + inTCTDate.toString() ,inTCTDate.after(inMove.getEstimatedMoveTime()));
  }

  /**
   * Writes the priority settings as optional properties on the model. TargetCompletionTime is
   * stored only when the priority is not high. Null or empty gkey lists leave their properties
   * unset.
   */
  protected static void setModelPriorityData(
          IRgcModel                       inModel,
          boolean                         inUsePriority,
          boolean                         inIsHighPriroity,
          List<Long>                      inTrackGkeys,
          double                          inTargetCompletionTime,
          List<Long>                      inTrainVisitGkeys
  )
  {
    inModel.getModelMutator().setSolveForPriorityMoves(inUsePriority);
    inModel.getModelMutator().setIsHighPriorityMoves(inIsHighPriroity);
    if (!inIsHighPriroity) {
      inModel.getModelMutator().setOptionalProperty("TargetCompletionTime", inTargetCompletionTime);
    }

    if (inTrackGkeys != null && !inTrackGkeys.isEmpty()) {
      inModel.getModelMutator().setOptionalProperty("PrioritizeBy", RailPriorityEnum.TRACK);
      inModel.getModelMutator().setOptionalProperty("PriorityTrackGkey", inTrackGkeys);
    }

    // When both lists are non-empty, this runs second, so PrioritizeBy ends as TRAIN_VISIT while
    // both gkey lists stay stored.
    if (inTrainVisitGkeys != null && !inTrainVisitGkeys.isEmpty() ) {
      inModel.getModelMutator().setOptionalProperty("PrioritizeBy", RailPriorityEnum.TRAIN_VISIT);
      inModel.getModelMutator().setOptionalProperty("PriorityTrainVisitGkey", inTrainVisitGkeys);
    }
  }

  /**
   * The class-level lock makes concurrent calls run one at a time. The solver is created with its
   * no-argument constructor from the class name under "SOLVER". A class that is not an
   * ISchedulerSolver fails with an uncaught ClassCastException.
   */
  public static synchronized ISolveStatusEvent runRgcScheduler(ISolveContext inSolveContext) throws BizViolation {

    String solverClass;

    try {
      solverClass = (String) inSolveContext.getProperty("SOLVER");
      LOGGER.debug("runScheduler: " + solverClass);
      ISchedulerSolver solver = (ISchedulerSolver) Class.forName(solverClass).newInstance();

      ISolveStatusEvent solveStatusEvent = solver.solve(inSolveContext);
      LOGGER.debug("Scheduler returns solve Status: " + solveStatusEvent.isSuccess());
      return solveStatusEvent;
    }
    catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      // Failures to load or instantiate the class are reported as a BizViolation under the solver
      // time-out key, with the original exception as cause.
      throw BizViolation.create(ControlPropertyKeys.ERROR_SOLVER_TIME_OUT, e, null, null, null);
    }
  }


  // RgcSchedulerSolveStrategyTester
  // Runs the steps of a normal Scheduler solve up to a specified location, so that a test can
  // inspect or override the strategy's intermediate state.

  protected enum SolverExecutionUptoLocations {
    /**
     * Stop points for runSchedulerUptoTestMethod. Only DetermineLockedMoves, BalanceAllocation and
     * Propagate are checked there. Passing Setup or CrudeAssignments runs every step.
     */
    Setup,
    DetermineLockedMoves,
    CrudeAssignments,
    BalanceAllocation,
    Propagate
  }

  /**
   * Reuses the inherited state of BaseRgcSchedulerSolveStrategy, such as _solverModel, _rgcList
   * and _cheZoneMap, so a test can drive the solve steps one by one and inspect them.
   */
  class RgcSchedulerSolveStrategyTester extends BaseRgcSchedulerSolveStrategy {

    private SolverExecutionUptoLocations _solverExecutionUptoLocations;

    /**
     * Builds a fresh solver model from the snapshot and config provider. setSolverModel can
     * replace it before the run.
     */
    RgcSchedulerSolveStrategyTester(IRgcProblemSnapshot inSnapshot, IRgcSchedulerConfigurationProvider inConfigProvider) {
      _solverModel = new RgcSchedulerSolverModel(inSnapshot, inConfigProvider);
    }

    /**
     * Must be called before runSchedulerUptoTestMethod, since that method initialises whichever
     * model is current.
     */
    public void setSolverModel(IRgcSchedulerSolverModel inModel) {
      _solverModel = inModel;
    }

    public IRgcSchedulerSolverModel getSolverModel() {
      return _solverModel;
    }

    /**
     * Delegates to the move matrix of the current solver model, for the given row, column and move
     * type.
     */
    public RgcCompositeMoveData getCompositeMove(int inRowIdx, int inColIdx, RgcMoveType inType) {
      return _solverModel.getMoveMatrix().getCompositeMove(inRowIdx, inColIdx, inType);
    }

    /**
     * Returns null, so this class is never used for a normal solve. Tests call
     * runSchedulerUptoTestMethod instead.
     */
    @Override
    public ISolveCompletionEvent executeStrategy() {
      return null;
    }


    /**
     * Replays the solve in order: initialise, set up, build RGC states, check feasibility, compute
     * work, lock moves, crude assignment, balance, rebalance, round to platforms and propagate. It
     * returns at the requested stop point. Initialisation and setup failures return quietly, while
     * infeasible problems or allocations throw BizFailure.
     */
    public void runSchedulerUptoTestMethod(SolverExecutionUptoLocations inSolverExectutionUpToLocation) throws BizViolation, IOException {

      long startTimeMs = System.currentTimeMillis();


    // Initialize data.
    try {
      _solverModel.initialize();
    }
    catch(BizViolation bv) {
      // A BizViolation from initialisation is only logged, and the method returns without running
      // any later step.
      BasicRgcSchedulerNoDbSaTestCase.LOGGER.error(bv.getMessage());
      return;
    }

      if (!setupProblem()){
         return;
      }
      initializeWorkPerRow();
      initializeWorkPerTrain();
      initializeEMTs();


      List<IRgcWorker> listOfWorkersSortedByCheZone = _cheZoneCalculator.getWorkersSortedByCheZone();

      // RGC states are built in CHE-zone order, so _rgcList and each RGC id follow the zone order,
      // not the order in the model. The sorted list must hold at least getNumRgcs() workers.
      for (int r=0; r < _solverModel.getNumRgcs(); r++){
        IRgcWorker w = listOfWorkersSortedByCheZone.get(r);

        RgcStatus rgc = new RgcStatus();
        rgc.initializeRgc(r,RgcStatus.CURRENTRGCACTION.STOPPED,RgcStatus.CURRENTACTIONCATEGORY.NOOP,true,w, _solverModel.getNumTracks(), _configProvider.getMinSeparationDistanceInCentimeters());
        IRgcWorker assignedWorker = getRgcModel().getAssignedWorkers().findByNameKey(rgc.getWorker().getNameKey());
        rgc.setAssignedWorker(assignedWorker);
        // The two list entries are the zone's start and end distances along the track, as in the
        // map that setCalculators installs.
        rgc.setOriginalCheZoneStartDistanceAlongTrack(_cheZoneMap.get(rgc.getWorker()).get(0));
        rgc.setOriginalCheZoneEndDistanceAlongTrack(_cheZoneMap.get(rgc.getWorker()).get(1));

        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Rgc"+rgc.getId()+" worker ["+rgc.getWorker() +"] che start distance along track: "+rgc.getCheZoneStartDistanceAlongTrack()+"che end distance along track: "+rgc.getCheZoneEndDistanceAlongTrack());
        _rgcList.add(rgc);
      }

      // Every worker gets an empty locked-move list up front, so the lookup during deactivation
      // below always finds a list.
      for (RgcStatus rgcStatus: _rgcList){
        ArrayList<IRgcMove> emptyList = new ArrayList<>();
        _emtSortedLockedMoveList.put(rgcStatus.getWorker().getGkey(),emptyList);
      }

      _proposedLastKnownPositions = _positionCalculator.reconcileLastKnownPositions(listOfWorkersSortedByCheZone, _cheZoneMap);

      // Feasibility is checked both before and after computing work. An infeasible problem throws
      // rather than returning, so the test sees an exception.
      if (!isProblemFeasible()){
        // If we arrive here, this means that the problem as stated is infeasible
        // because of some combination of RGC working ranges and minimum separation distance

        BasicRgcSchedulerNoDbSaTestCase.LOGGER.error("Problem is not feasible due to some combination of che zone and minimum separation definitions");
        throw BizFailure.create("Infeasible problem specified.  There are too many rgcs and not enough total che span to guarantee minimum separation distance.");
      }

      checkCheCoverage();
      throwOutAnyMovesNotPossibleDueToCheZoneRestrictions();


      List<RgcStatus> listOfRgcsSortedbWorkLoadDescending = new ArrayList<>();

      if (_rgcList==null || _rgcList.isEmpty()){
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("No Workqueues or no RGCs.");
      }
      else{
        computeWork(_solverModel);
      }

      if (!isProblemFeasible()){
        // If we arrive here, this means that the problem as stated is infeasible
        // because of some combination of RGC working ranges and minimum separation distance

        BasicRgcSchedulerNoDbSaTestCase.LOGGER.error("Problem is not feasible due to some combination of che zone and minimum separation definitions");
        throw BizFailure.create("Infeasible problem specified.  There are too many rgcs and not enough total che span to guarantee minimum separation distance.");
      }


      // determine locked moves
      if (inSolverExectutionUpToLocation == SolverExecutionUptoLocations.DetermineLockedMoves) {
        return;
      }
      determineLockedMoves();

      performCrudeAssignment();

      for (RgcStatus rgc: _rgcList){
        // An RGC with no start or end row (-1) is deactivated and its locked moves are cleared.
        // Having locked moves at that point is logged as an error but does not stop deactivation.
        if (rgc.getRowStart()==-1 || rgc.getRowEnd()==-1){
        // If the RGC is assigned no rows, deactivate it

          if(!(_emtSortedLockedMoveList.get(rgc.getWorker().getGkey()).isEmpty())) {
            BasicRgcSchedulerNoDbSaTestCase.LOGGER.error("RGC: ["+rgc.getId()+"] with locked moves should not get deactivated");
          }

          rgc.deactivate();
          clearLockedMovesOfDeactivatedRgc(rgc);
        }

        BasicRgcSchedulerNoDbSaTestCase.LOGGER.info("Initial Assignments: Rgc"+rgc.getId()+" worker ("+rgc.getWorker().getNameKey()+")  Availability: "+rgc.isAvailable()+" startRow: "+rgc.getRowStart()+" endRow: "+rgc.getRowEnd());
      }

      if (!isAllocationFeasible("after crudeAssignment()")){
        throw BizFailure.create("Infeasible allocation");
      }

      // The rows of each active RGC are saved, keyed by its status object.
      // revertToLastFeasibleAssignment goes back to this copy if a later step is infeasible.
      List<RgcStatus> activeRgcList = getActiveRgcList();
      for (RgcStatus rgc: activeRgcList){
        // Keep a copy of the last feasible assignment
        ArrayList<Integer> feasibleStartAndEndRows = new ArrayList<>();
        feasibleStartAndEndRows.add(rgc.getRowStart());
        feasibleStartAndEndRows.add(rgc.getRowEnd());
        _lastFeasibleAssignment.put(rgc, feasibleStartAndEndRows);
      }


      BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Done initializing data.");

      // Invalid input is only logged and the run continues.
      if (!validateInput()){
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Bad data!");
      }


      // Stopping here leaves the crude assignment and its saved feasible copy, before balancing.
      if (inSolverExectutionUpToLocation == SolverExecutionUptoLocations.BalanceAllocation) {
        return;
      }
      balanceAllocations();

      for (RgcStatus rgc: _rgcList){
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.info("Balancing Assignments: Rgc"+rgc.getId()+" worker ("+rgc.getWorker().getNameKey()+")  Availability: "+rgc.isAvailable()+" startRow: "+rgc.getRowStart()+" endRow: "+rgc.getRowEnd());
      }

      // If balancing is infeasible, the crude assignment is restored and rebalancing is skipped.
      // Otherwise the balanced rows become the saved copy, so an infeasible rebalance goes back to
      // the balanced state, not the crude one.
      if (!isAllocationFeasible("after balancing")) {
        revertToLastFeasibleAssignment();
      } else {
        // Keep a copy of the last feasible assignment
        List<RgcStatus> activeRgcList2 = getActiveRgcList();
        for (RgcStatus rgc: activeRgcList2){
          ArrayList<Integer> feasibleStartAndEndRows = new ArrayList<>();
          feasibleStartAndEndRows.add(rgc.getRowStart());
          feasibleStartAndEndRows.add(rgc.getRowEnd());
          _lastFeasibleAssignment.put(rgc, feasibleStartAndEndRows);
        }

        rebalanceAllocation();
        for (RgcStatus rgc : _rgcList) {
          BasicRgcSchedulerNoDbSaTestCase.LOGGER.info("Rebalanced Assignments: Rgc" + rgc.getId() + " worker (" + rgc.getWorker().getNameKey() + ")  Availability: " + rgc.isAvailable() + " startRow: " + rgc.getRowStart() + " endRow: " + rgc.getRowEnd());
        }
        if (!isAllocationFeasible("after rebalancing")) {
          revertToLastFeasibleAssignment();
        }
      }

      // Rounding has no saved copy to fall back on, so an infeasible result after rounding throws.
      roundToPlatforms();
      for (RgcStatus rgc: _rgcList){
        rgc.setWorkZoneStartEndRowAfterRounding();
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.info("Rgc"+rgc.getId()+" worker ("+rgc.getWorker().getNameKey()+")  Availability: "+rgc.isAvailable()+" startRowBoundaryIndices: "+rgc.getStartRowBoundaryIndices()+" endRowBoundaryIndices: "+rgc.getEndRowBoundaryIndices());
      }

      if (!isAllocationFeasible("after rounding to platforms")) {
        throw BizFailure.create("Infeasible allocation");
      }

      // The feasible view is set up before the Propagate stop, so a test that stops there can
      // inspect it.
      _feasibleMoveView.initializeFeasibleView();

      if (inSolverExectutionUpToLocation == SolverExecutionUptoLocations.Propagate) {
        return;
      }
      // propagation
      evaluateScheduleAndDetectCollisions(true);


      long taskTimeMs = System.currentTimeMillis() - startTimeMs;
      BasicRgcSchedulerNoDbSaTestCase.LOGGER.info("elapsed time in ms: " + taskTimeMs);
      // Writes one file of estimated move times per move type, named "EMT_" plus the type, taken
      // from the list at the type's value. The loop stops at NONE.
      for(RgcMoveType moveType : RgcMoveType.values()) {
        if (moveType == RgcMoveType.NONE) {
          break;
        }
        publishSchedule(_estimatedMoveTimes.get(moveType.getValue()), "EMT_"+moveType.toString()+".txt");
      }

    // For each active RGC, logs the start point of every path segment and then the end point of
    // the last one, which gives the full path. RGCs with no segments are skipped.
    for (RgcStatus rgc: getActiveRgcList()){
      List<LineSegment> lineList = rgc.getLineList();
      if(lineList.isEmpty()) {
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Rgc"+rgc.getId()+" worker "+rgc.getWorker().getNameKey()+" has no work assigned.");
        continue;
      }
       BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug(rgc.getId());

      for(LineSegment ls: lineList){
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug(ls.getCoordinate(0).x+", "+ls.getCoordinate(0).y);
        }
      BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug(lineList.get(lineList.size()-1).getCoordinate(1).x+", "+lineList.get(lineList.size()-1).getCoordinate(1).y);
      }

      for (RgcStatus rgc: getActiveRgcList()){
        // The ratios are computed only when the finish time is positive, to avoid dividing by
        // zero. %Diff is a fraction, not multiplied by 100: an allocated 90 against a finish of
        // 100 logs 0.1.
        if (rgc.getFinishTime()>0){
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Percentage of time RGC"+rgc.getId()+" worker ["+rgc.getWorker().getNameKey()+"] spent in collision avoidance: "+100.0 * rgc.getTimeSpentInCollisionAvoidance()/rgc.getFinishTime() +"%");
        BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Estimated time to finish: "+rgc.getWorkAllocated() + " Actual time to finish: "+rgc.getFinishTime()+" %Diff: "+(rgc.getFinishTime()-rgc.getWorkAllocated())/rgc.getFinishTime()  );}
        else{BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Estimated time to finish: "+rgc.getWorkAllocated() + " Actual time to finish: "+rgc.getFinishTime());}
      }

      publishWorkPerRow();
      publishWorkPerTrain();


      long startTime = System.currentTimeMillis();

      BasicRgcSchedulerNoDbSaTestCase.LOGGER.debug("Populate results model time: " + (System.currentTimeMillis() - startTime));

    }
  }

  /**
   * runRgcScheduler later instantiates this class by name.
   */
  private static final String SOLVER_CLASS = SchedulerLightSolver.class.getName();

  /**
   * Obtained once when the class loads and set as the user context of every solve context.
   */
  private static final UserContext SYSTEM_USER_CONTEXT = UserContextUtils.getSystemUserContext();

  /**
   * This and the three getters below feed createSolveContext, so a subclass can point tests at
   * other scripts or another problem type.
   */
  protected String getProblemType() {
    return PROBLEM_TYPE;
  }
  protected String getDataProvider() {
    return DATA_PROVIDER;
  }

  protected String getStrategy() {
    return STRATEGY;
  }

  protected String getConfigProvider() {
    return CONFIG_PROVIDER;
  }

  /**
   * The logger is the one for BasicRgcSchedulerSaTestSuite, so output from this class appears
   * under that name and shares its level.
   */
  private static final Logger LOGGER = Logger.getLogger(BasicRgcSchedulerSaTestSuite.class);

  protected static final String SCHEDULER_RAN_SUCCESSFULLY = "The scheduler should have successfully run";

  /**
   * A default factory, one per test instance, builds every point and line string in the model.
   */
  GeometryFactory _geometryFactory = new GeometryFactory();

  private static String PROBLEM_TYPE = ControlProblemTypeEnum.RGC_SCHEDULER.getId();


  /**
   * Script paths handed to the solve context and, for the data provider, to
   * getRgcSchedulerDataProvider.
   */
  private static String DATA_PROVIDER = "extension/system/rgc/RgcSchedulerDataProvider.groovy";
  private static String STRATEGY = "extension/system/rgc/RgcSchedulerSolveStrategy.groovy";
  private static String CONFIG_PROVIDER = "extension/system/rgc/RgcSchedulerConfigProvider.groovy";

  /**
   * Stored under "PROBLEM_SOLUTION" as the class of completion event the solve is to produce.
   */
  private static final String PROBLEM_SOLUTION_CLASS = RgcSchedulerSolveCompletionEvent.class.getName();
}
