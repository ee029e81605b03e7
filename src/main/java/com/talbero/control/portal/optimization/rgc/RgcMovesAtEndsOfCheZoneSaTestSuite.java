/*
 * JUnit suite that runs the RGC scheduler on one layout and checks one discharge or load move for
 * each test. The move sits at either the start or the end of a CHE zone. setUp calls
 * RgcTestUtils.purgeTrackPlan for TRACK_PLAN_NAME and loads the layout into the shared _data
 * object. Each test then adds its own move document to _data, runs the scheduler against _data's
 * track plan gkey and finds the move for a known unit id among the included moves. It then reopens
 * a Hibernate session to load that move's WorkInstruction by gkey and asserts that the instruction
 * has an estimated move time and a nominated CHE. getTestConfig and the two inner query components
 * replace the scheduler's transfer-zone stack lookup with a fixed stack, either T001001 or T020001
 * of block TRZ1.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.business.rgc.reader.IRgcModelReaderComponent;
import com.talbero.control.business.rgc.reader.RgcCheFinderComponent;
import com.talbero.control.business.rgc.reader.RgcHoldComponent;
import com.talbero.control.business.rgc.reader.RgcLayoutComponent;
import com.talbero.control.business.rgc.reader.RgcMoveValidationComponent;
import com.talbero.control.business.rgc.reader.RgcOngoingMoveComponent;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rail Gantry Crane moves at the ends of CHE Zones.
 */
public class RgcMovesAtEndsOfCheZoneSaTestSuite extends BaseRgcSchedulerTestCase {

   /**
    * Constructor. Expected by junit.
    *
    * @param inTestName - the test case name.
    */
   public RgcMovesAtEndsOfCheZoneSaTestSuite(@NotNull final String inTestName) {
      // Hands the test method name to the base test case, which this suite extends in the JUnit 3
      // style of one instance per test method.
      super(inTestName);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void setUp() throws Exception {
      // The base setup runs first so the base class can prepare its own state before this suite
      // opens Hibernate sessions.
      super.setUp();
      // The purge runs in its own start/end pair, so the layout below is written in a session
      // opened only after the purge session has ended.
      startHibernateAtYard1111();
      RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
      endHibernate();
      startHibernateAtYard1111();
      // _data was built with BASIC_RGC_LAYOUT_DATA_XML and no move document; each test later sets
      // a move document on this same object and reads its track plan gkey.
      _data.initLayoutData();
      endHibernate();
   }

   /**
    * Test that the SA Scheduler is able to get the EMT and return with a Nominated Che at the start of the Che Zone in a Discharge Move
    * @throws Exception
    */
   public void testDischargeAtStartOfCheZone() throws Exception {
      // The move document must be set before initMoveData, which runs in its own session so the
      // move data exists before the scheduler starts outside any test session.
      _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_AT_START_OF_CHE_ZONE_XML);
      startHibernateAtYard1111();
      _data.initMoveData();
      endHibernate();

      // Passing true installs the query component that always answers with stack T001001 of TRZ1,
      // whatever the work instruction position, waypoint or railcar.
      final RgcTestConfigurationProvider configurationProvider = getTestConfig(true);
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
      // The cast assumes the solve produced an RgcSchedulerSolveCompletionEvent; any other event
      // type throws ClassCastException and fails the test.
      final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

      final IRgcModel resultsModel = completionEvent.getResultsModel();
      assertNotNull("Result Model should not be null.", resultsModel);
      // The null check comes first so a model with no move list fails the assertion below instead
      // of throwing on isEmpty.
      final boolean hasMoves = resultsModel.getRgcMoves() != null &&
            !resultsModel.getRgcMoves().isEmpty();
      assertTrue("Result model should have move planned.", hasMoves);
      IRgcMove unitMove = null;
      // Linear search of the included moves only, stopping at the first unit id match; if no
      // included move carries the unit, unitMove stays null and the next assertion fails.
      for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
         final String unitId = move.getUnit().getUnitId();
         if ("HOMEDISC000001".equals(unitId)) {
            unitMove = move;
            break;
         }
      }
      assertNotNull("Scheduler should have move planned", unitMove);
      // The WI gkey is the only link from the in-memory planned move back to the persisted
      // WorkInstruction read below.
      final Long wiGkey = unitMove.getWiGkey();

      assertNotNull("move should have WI reference", wiGkey);

      // A fresh session is needed because the scheduler ran after the earlier sessions ended; the
      // instruction is re-read by its gkey so the check sees persisted values.
      startHibernateAtYard1111();
      final WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(
            WorkInstruction.class, wiGkey);

      assertNotNull("Work instruction does not exist", wi);

      // The test passes only if both the estimated move time and the nominated CHE are set on the
      // stored instruction.
      assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

      assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());
      endHibernate();
   }

   /**
    * Test that the SA Scheduler is able to get the EMT and return with a Nominated Che at the end of the Che Zone in a Discharge Move
    * @throws Exception
    */
   public void testDischargeAtEndOfCheZone() throws Exception {
      _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_AT_END_OF_CHE_ZONE_XML);
      startHibernateAtYard1111();
      _data.initMoveData();
      endHibernate();

      // Passing false installs the component that always answers with stack T020001 of TRZ1.
      final RgcTestConfigurationProvider configurationProvider = getTestConfig(false);
      // The minimum separation distance is overridden to 100.0, in centimetres going by the
      // setter's name, only in the two end-of-zone tests; the start-of-zone discharge test keeps
      // the value from the default provider.
      configurationProvider.setMinSeparationDistanceInCm(100.0);
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
      final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

      final IRgcModel resultsModel = completionEvent.getResultsModel();
      assertNotNull("Result Model should not be null.", resultsModel);
      final boolean hasMoves = resultsModel.getRgcMoves() != null &&
            !resultsModel.getRgcMoves().isEmpty();
      assertTrue("Result model should have move planned.", hasMoves);
      IRgcMove unitMove = null;
      for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
         final String unitId = move.getUnit().getUnitId();
         // Unit id expected in SINGLE_RAIL_DISCHARGE_MOVE_AT_END_OF_CHE_ZONE_XML; the
         // start-of-zone discharge test looks for HOMEDISC000001 instead.
         if ("DISC000001".equals(unitId)) {
            unitMove = move;
            break;
         }
      }
      assertNotNull("Scheduler should have move planned", unitMove);
      final Long wiGkey = unitMove.getWiGkey();

      assertNotNull("move should have WI reference", wiGkey);

      startHibernateAtYard1111();
      final WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(
            WorkInstruction.class, wiGkey);

      assertNotNull("Work instruction does not exist", wi);

      assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

      assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());
      endHibernate();
   }

   /**
    * Test that the SA Scheduler is able to get the EMT and return with a Nominated Che at the start of the Che Zone in a Load Move
    * @throws Exception
    */
   public void testLoadAtStartOfCheZone() throws Exception {
      _data.setMoveDataDocument(SINGLE_RAIL_LOAD_MOVE_AT_START_OF_CHE_ZONE_XML);
      startHibernateAtYard1111();
      _data.initMoveData();
      endHibernate();

      // No configuration provider is passed, so neither getTestConfig's reader list nor its
      // fixed-stack component is used for this load scenario.
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
      final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

      final IRgcModel resultsModel = completionEvent.getResultsModel();
      assertNotNull("Result Model should not be null.", resultsModel);
      final boolean hasMoves = resultsModel.getRgcMoves() != null &&
            !resultsModel.getRgcMoves().isEmpty();
      assertTrue("Result model should have move planned.", hasMoves);
      IRgcMove unitMove = null;
      for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
         final String unitId = move.getUnit().getUnitId();
         // Unit id expected in SINGLE_RAIL_LOAD_MOVE_AT_START_OF_CHE_ZONE_XML.
         if ("LOAD000001".equals(unitId)) {
            unitMove = move;
            break;
         }
      }

      assertNotNull("Scheduler should have move planned", unitMove);
      final Long wiGkey = unitMove.getWiGkey();

      assertNotNull("move should have WI reference", wiGkey);

      startHibernateAtYard1111();
      final WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(
            WorkInstruction.class, wiGkey);

      assertNotNull("Work instruction does not exist", wi);

      assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

      assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());
      endHibernate();
   }

   /**
    * Test that the SA Scheduler is able to get the EMT and return with a Nominated Che at the end of the Che Zone in a Load Move
    * @throws Exception
    */
   public void testLoadAtEndOfCheZone() throws Exception {
      _data.setMoveDataDocument(SINGLE_RAIL_LOAD_MOVE_AT_END_OF_CHE_ZONE_XML);
      startHibernateAtYard1111();
      _data.initMoveData();
      endHibernate();

      // Last-stack override for the end-of-zone load move, with the same separation override as
      // the end-of-zone discharge test.
      final RgcTestConfigurationProvider configurationProvider = getTestConfig(false);
      configurationProvider.setMinSeparationDistanceInCm(100.0);
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
      final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

      final IRgcModel resultsModel = completionEvent.getResultsModel();
      assertNotNull("Result Model should not be null.", resultsModel);
      final boolean hasMoves = resultsModel.getRgcMoves() != null &&
            !resultsModel.getRgcMoves().isEmpty();
      assertTrue("Result model should have move planned.", hasMoves);
      IRgcMove unitMove = null;
      for (final IRgcMove move : resultsModel.getIncludedRgcMoves()) {
         final String unitId = move.getUnit().getUnitId();
         // Unit id expected in SINGLE_RAIL_LOAD_MOVE_AT_END_OF_CHE_ZONE_XML.
         if ("HOME_LOAD000001".equals(unitId)) {
            unitMove = move;
            break;
         }
      }
      assertNotNull("Scheduler should have move planned", unitMove);
      final Long wiGkey = unitMove.getWiGkey();

      assertNotNull("move should have WI reference", wiGkey);

      startHibernateAtYard1111();
      final WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(
            WorkInstruction.class, wiGkey);

      assertNotNull("Work instruction does not exist", wi);

      assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());

      assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());
      endHibernate();
   }

   /**
    * Gets various settings for a simple scenario with the ability to override stack at end of stack calculation.
    * @param inGetFirstStack - if true it will return the first stack, otherwise the last stack.
    * @return config provider for the test scenario.*/
   private RgcTestConfigurationProvider getTestConfig(boolean inGetFirstStack) {
      // Anonymous subclass that wraps the default provider from RgcTestUtils and overrides only
      // the reader components and the calculators. Other settings come through the wrapped
      // provider, and setters such as setMinSeparationDistanceInCm can still be applied to the
      // returned object.
      return new RgcTestConfigurationProvider(
            RgcTestUtils.getDefaultRgcSchedulerConfigProvider()) {
         @Override
         public List<IRgcModelReaderComponent> getModelReaderComponents() {
            // A new list is built on each call. The components are added in a fixed order: layout,
            // CHE finder, ongoing moves, work instruction query, holds and move validation. Only
            // the query component varies with inGetFirstStack.
            final List<IRgcModelReaderComponent> list = new ArrayList<>();
            list.add(new RgcLayoutComponent());
            list.add(new RgcCheFinderComponent());
            list.add(new RgcOngoingMoveComponent());
            // inGetFirstStack is captured by the anonymous class, so every call on one provider
            // picks the same query component.
            if(inGetFirstStack) {
               list.add(new TestRgcWorkInstructionQueryComponentFirstStack());
            } else {
               list.add(new TestRgcWorkInstructionQueryComponentLastStack());
            }
            list.add(new RgcHoldComponent());
            list.add(new RgcMoveValidationComponent());
            return list;
         }

         @Override
         public IRgcCalculators getCalculators() {
            // Five calculators are registered, each under its interface's NAME_KEY. The move time
            // calculator is the distance-based one, and a new set of instances is created on each
            // call.
            final IRgcCalculators calculators = new RgcCalculators();
            final DistanceBasedMoveTimeCalculator distanceBasedMoveTimeCalculator = new DistanceBasedMoveTimeCalculator();
            final RailAlignmentCalculator railAlignmentCalculator = new RailAlignmentCalculator();
            final RgcResultsModelCalculator resultsModelCalculator = new RgcResultsModelCalculator();
            final RgcCheZoneCalculator cheZoneCalculator = new RgcCheZoneCalculator();
            final RgcPositionCalculator positionCalculator = new RgcPositionCalculator();
            calculators.addCalculator(IRailAlignmentCalculator.NAME_KEY, railAlignmentCalculator);
            calculators.addCalculator(IRgcMoveTimeCalculator.NAME_KEY, distanceBasedMoveTimeCalculator);
            calculators.addCalculator(IRgcResultsModelCalculator.NAME_KEY, resultsModelCalculator);
            calculators.addCalculator(IRgcCheZoneCalculator.NAME_KEY, cheZoneCalculator);
            calculators.addCalculator(IRgcPositionCalculator.NAME_KEY, positionCalculator);
            return calculators;
         }
      };
   }

   /**
    * Overrides original behavior and returns the first stack in a stackTier.
    */
   private class TestRgcWorkInstructionQueryComponentFirstStack extends RgcWorkInstructionQueryComponent {
      /**
       * Ignores all three arguments and resolves the stack from fixed names. It looks up block
       * TRZ1, then the bin at internal slot string T001001 under bin context STOWAGE_CONTAINERS.
       * It needs an open Hibernate session when the scheduler calls it.
       */
      @Override
      @Nullable
      protected YardStack findNearestTzStackForRailcarPlatformPosition(@NotNull final LocPosition inWiPosition,
                                                                       @NotNull final IRgcWaypoint inWaypoint,
                                                                       @NotNull final IRgcRailcar inRgcRailcar) {
         final StackBlock tzBlock = StackBlock.findStackBlock("TRZ1");
         final BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
         final AbstractBin firstBin = tzBlock.findDescendantBinFromInternalSlotString("T001001", binContext);
         // The bin's gkey is used to load the same row as a YardStack, so the method returns a
         // persisted stack entity rather than the AbstractBin found above.
         return (YardStack) HibernateApi.getInstance().get(YardStack.class, firstBin.getAbnGkey());
      }
   }

   /**
    * Overrides original behavior and returns the last stack in a stackTier.
    */
   private class TestRgcWorkInstructionQueryComponentLastStack extends RgcWorkInstructionQueryComponent {
      /**
       * Same fixed lookup as the first-stack variant, but for internal slot T020001 in TRZ1 and
       * STOWAGE_CONTAINERS. It pairs with getTestConfig(false) in the end-of-zone tests.
       */
      @Override
      @Nullable
      protected YardStack findNearestTzStackForRailcarPlatformPosition(@NotNull final LocPosition inWiPosition,
                                                                       @NotNull final IRgcWaypoint inWaypoint,
                                                                       @NotNull final IRgcRailcar inRgcRailcar) {
         final StackBlock tzBlock = StackBlock.findStackBlock("TRZ1");
         final BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
         final AbstractBin firstBin = tzBlock.findDescendantBinFromInternalSlotString("T020001", binContext);
         // Loads the YardStack through the same gkey as the bin found for T020001, as in the
         // first-stack variant.
         return (YardStack) HibernateApi.getInstance().get(YardStack.class, firstBin.getAbnGkey());
      }
   }

   /**
    * Rail Gantry Scheduler test data.
    */
   private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);

   /**
    * Testing track plan name.
    */
   private static final String TRACK_PLAN_NAME = "TRPL1";

   /**
    * RGC layout data used in all tests.
    */
   private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered123.xml";

   /**
    * Rail Gantry Scheduler move data used in discharge moves test at the start of a Che Zone.
    */
   private static final String SINGLE_RAIL_DISCHARGE_MOVE_AT_START_OF_CHE_ZONE_XML = "testdata/rgcdata/SingleRailDischargeStartOfCheZone.xml";

   /**
    * Rail Gantry Scheduler move data used in discharge moves test at the end of a Che Zone.
    */
   private static final String SINGLE_RAIL_DISCHARGE_MOVE_AT_END_OF_CHE_ZONE_XML = "testdata/rgcdata/SingleRailDischargeEndOfCheZone.xml";

   /**
    * Rail Gantry Scheduler move data used in load moves test at the start of a Che Zone.
    */
   private static final String SINGLE_RAIL_LOAD_MOVE_AT_START_OF_CHE_ZONE_XML = "testdata/rgcdata/SingleRailLoadStartOfCheZone.xml";

   /**
    * Rail Gantry Scheduler move data used in load moves test at the end of a Che Zone.
    */
   private static final String SINGLE_RAIL_LOAD_MOVE_AT_END_OF_CHE_ZONE_XML = "testdata/rgcdata/SingleRailLoadEndOfCheZone.xml";
   /**
    * Logger.
    */
   private static final Logger LOGGER = Logger.getLogger(RgcMovesAtEndsOfCheZoneSaTestSuite.class);

}
