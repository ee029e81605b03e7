package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.talbero.rail.business.entity.RailcarVisit;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests that the RGC scheduler does not consider for its optimization moves whose container is in a railcar with spotting status not spotted.
 */
public class RgcMovesForNotSpottedRailCar extends BaseRgcSchedulerTestCase {
   /**
    * Testing track plan name.
    */
   private static final String TRACK_PLAN_NAME = "TRPL1";

   /**
    * RGC layout data used in all tests.
    */
   private static final String CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered123.xml";

   /**
    * RGC sample discharge move data with multiple railcars and containers.
    */
   private static final String MULTIPLE_RAIL_DISCHARGE_XML = "testdata/rgcdata/MultipleRailDischarge.xml";

   /**
    * RGC sample load move data with multiple railcars and containers.
    */
   private static final String MULTIPLE_RAIL_LOAD_XML = "testdata/rgcdata/MultipleRailLoad.xml";

   /**
    * Constructor. Expected by junit.
    *
    * @param inTestName - the test case name.
    */
   public RgcMovesForNotSpottedRailCar(@NotNull final String inTestName) {
      super(inTestName);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void setUp() throws Exception {
      super.setUp();
      startHibernateAtYard1111();
      // Only the purge runs here. Each test loads its own layout and move data.
      RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
      endHibernate();
   }

   /**
    * Tests RGC scheduler ignores move whose container is in a rail car that is not spotted when optimizing discharge moves.
    * @throws Exception
    */
   public void testDischargeMovesForNotSpottedRailcar() throws Exception {
      RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
      startHibernateAtYard1111();
      data.initLayoutData();
      endHibernate();

      data.setMoveDataDocument(MULTIPLE_RAIL_DISCHARGE_XML);
      startHibernateAtYard1111();
      data.initMoveData();
      endHibernate();

      // The spotting status change runs in its own session, which is ended before the scheduler
      // runs so the scheduler sees the committed NOTSPOTTED status.
      startHibernateAtYard1111();
      try {
         Map<String, RailcarVisit> railcarVisitsMap = data.getRailcarVisits();
         // RCRA1 must be a railcar in the move document. If it is missing, get returns null and
         // the test fails with a NullPointerException.
         Serializable railCarVisitGkey = railcarVisitsMap.get("RCRA1").getRcarvGkey();
         RailcarVisit railCarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, railCarVisitGkey);

         // Precondition: railcar has a CHE Zone position
         assertNotNull(railCarVisit.getRcarvPosition().getPosSlot());
         // change its spotting status to NOTSPOTTED
         railCarVisit.updateRcarvSpottingStatus(SpottingStatusEnum.NOTSPOTTED);
      } finally {
         // The session is ended in finally, so a failed precondition does not leave it open for
         // later tests.
         endHibernate();
      }

      // The scheduler runs outside any test session, after the status change has been ended.
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
      final RgcSchedulerSolveCompletionEvent completionEvent =
            (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      final IRgcModel resultsModel = completionEvent.getResultsModel();
      // Expects exactly one move excluded, the one on RCRA1, and exactly one included from the
      // remaining railcar, so the document must yield two moves.
      boolean hasOneIncludedMove = resultsModel.getIncludedRgcMoves().size() == 1;
      boolean hasOneExcludedMove = resultsModel.getExcludedRgcMoves().size() == 1;
      assertTrue("There should be one included moves in the solution, one excluded since one of them has a railcar position that is not spotted.",
            hasOneIncludedMove);
      assertTrue("There should be one included move, one excluded move", hasOneExcludedMove);
      startHibernateAtYard1111();
   }

   /**
    * Tests RGC scheduler ignores move whose container is in a rail car that is not spotted when optimizing load moves.
    * @throws Exception
    */
   public void testLoadMovesForNotSpottedRailcar() throws Exception {
      RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
      startHibernateAtYard1111();
      data.initLayoutData();
      endHibernate();

      data.setMoveDataDocument(MULTIPLE_RAIL_LOAD_XML);
      startHibernateAtYard1111();
      data.initMoveData();
      endHibernate();

      // Same isolated session as the discharge test, so the load scenario sees the committed
      // NOTSPOTTED status.
      startHibernateAtYard1111();
      try {
         Map<String, RailcarVisit> railcarVisitsMap = data.getRailcarVisits();
         Serializable railCarVisitGkey = railcarVisitsMap.get("RCRA1").getRcarvGkey();
         RailcarVisit railCarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, railCarVisitGkey);

         // Precondition: railcar has a CHE Zone position
         assertNotNull(railCarVisit.getRcarvPosition().getPosSlot());
         // change its spotting status to NOTSPOTTED
         railCarVisit.updateRcarvSpottingStatus(SpottingStatusEnum.NOTSPOTTED);
      } finally {
         endHibernate();
      }

      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
      final RgcSchedulerSolveCompletionEvent completionEvent =
            (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      final IRgcModel resultsModel = completionEvent.getResultsModel();
      // The same one-included, one-excluded split applies to the load move document.
      boolean hasOneIncludedMove = resultsModel.getIncludedRgcMoves().size() == 1;
      boolean hasOneExcludedMove = resultsModel.getExcludedRgcMoves().size() == 1;
      assertTrue("There should be one included moves in the solution, one excluded since one of them has a railcar position that is not spotted.",
            hasOneIncludedMove);
      assertTrue("There should be one included move, one excluded move", hasOneExcludedMove);
      startHibernateAtYard1111();
   }

   /**
    * Logger.
    */
   private static final Logger LOGGER = Logger.getLogger(RgcMovesForNotSpottedRailCar.class);
}
