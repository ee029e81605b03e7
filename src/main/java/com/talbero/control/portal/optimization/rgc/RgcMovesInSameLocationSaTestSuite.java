/*
 * Tests that the RGC scheduler splits moves into included and excluded sets and writes back only
 * the included ones. Before each test, setUp purges the track plan named by TRACK_PLAN_NAME. Each
 * test then loads a shared layout document and one moves document, each in its own Hibernate
 * session at yard 1111, in that order. It runs the scheduler on the resulting track plan and
 * expects exactly two included and two excluded moves. It then reopens a session to check that
 * included moves' work instructions have a nominated CHE and excluded ones do not.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcMovesInSameLocationSaTestSuite extends BaseRgcSchedulerTestCase
{
	/**
	 * Passed to purgeTrackPlan in setUp so each test starts without a leftover plan of this name.
	 */
	private static final String TRACK_PLAN_NAME = "TRPL1";

	/**
	 * Layout document shared by all three tests; it is loaded through initLayoutData before any
	 * moves document.
	 */
	private static final String CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/CheZonesOrdered123.xml";

	/**
	 * Moves document for testDischargeMovesInSameLocationOnRail.
	 */
	private static final String DISCHARGE_MOVES_IN_SAME_LOCATION_XML = "testdata/rgcdata/DischargesInSameLocation.xml";
	/**
	 * Moves document for testDischargeMovesWithinCheRangeBoundary.
	 */
	private static final String DISCHARGE_MOVES_IN_CHE_Zone_XML = "testdata/rgcdata/DischargesInCheZone.xml";

	/**
	 * Moves document for testLoadsMovesInSameLocationOnRail.
	 */
	private static final String LOAD_MOVES_IN_SAME_LOCATION_XML = "testdata/rgcdata/LoadsInSameLocation.xml";


	/**
	 * @param inTestName name of case
	 */
	public RgcMovesInSameLocationSaTestSuite(@NotNull final String inTestName)
	{
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();

		// The purge gets its own session, opened after the base setup and ended before any test
		// body runs.
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Tests
	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This test will prove that excluded moves are actually removed from the solution
	 * @throws Exception
	 */
	public void testDischargeMovesInSameLocationOnRail() throws Exception
	{
		// The moves document is not given here; it is set later with setMoveDataDocument, just
		// before initMoveData.
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		// Each load step opens and ends its own session, so no session from this method is open
		// when the scheduler runs.
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		// The moves document is set only after the layout has been loaded, so moves are
		// initialised against an existing layout.
		data.setMoveDataDocument(DISCHARGE_MOVES_IN_SAME_LOCATION_XML);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		// The cast assumes the completion event is an RgcSchedulerSolveCompletionEvent; any other
		// type throws ClassCastException and fails the test.
		ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
		RgcSchedulerSolveCompletionEvent completionEvent =
				(RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		IRgcModel resultsModel = completionEvent.getResultsModel();


		// A pass needs exactly 2 in each set; for example, 3 included and 1 excluded fails at the
		// first assertion.
		boolean hasTwoIncludedMoves = resultsModel.getIncludedRgcMoves().size() == 2;
		boolean hasTwoExcludedMoves = resultsModel.getExcludedRgcMoves().size() == 2;

		assertTrue("There should be two included moves in the solution, two moves were excluded since they are at the " +
				"same position.", hasTwoIncludedMoves);
		assertTrue("There should be two excluded moves in the solution, they are at the same position",
				hasTwoExcludedMoves);

		// A fresh session reads the persisted work instructions by gkey; the finally block ends it
		// even when an assertion fails.
		startHibernateAtYard1111();
		try
		{
			// Each included move must map to an existing work instruction that has a nominated CHE
			// stored.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves())
			{
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				assertNotNull("Work Instruction does not exist", wi);
				assertNotNull("Work Instruction does not have a NominatedChe", wi.getWiNominatedChe());
			}
			// Excluded moves must still have their work instruction, but with no nominated CHE,
			// showing the exclusion reached the stored data.
			for (IRgcMove move : resultsModel.getExcludedRgcMoves())
			{
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				assertNotNull("Work Instruction does not exist", wi);
				assertNull("Work Instruction has a NominatedChe", wi.getWiNominatedChe());
			}
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * This test will prove that excluded moves are actually removed from the solution
	 * @throws Exception
	 */
	public void testDischargeMovesWithinCheRangeBoundary() throws Exception
	{
		// Same flow and assertions as the first test; only the moves document differs
		// (DischargesInCheZone).
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		data.setMoveDataDocument(DISCHARGE_MOVES_IN_CHE_Zone_XML);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
		RgcSchedulerSolveCompletionEvent completionEvent =
				(RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		IRgcModel resultsModel = completionEvent.getResultsModel();


		boolean hasTwoIncludedMoves = resultsModel.getIncludedRgcMoves().size() == 2;
		boolean hasTwoExcludedMoves = resultsModel.getExcludedRgcMoves().size() == 2;

		// The assertion messages are the same as the first test's, so a failure here reads as a
		// same-position case.
		assertTrue("There should be two included moves in the solution, two moves were excluded since they are at the " +
				"same position.", hasTwoIncludedMoves);
		assertTrue("There should be two excluded moves in the solution, they are at the same position",
				hasTwoExcludedMoves);

		startHibernateAtYard1111();
		try
		{
			for (IRgcMove move : resultsModel.getIncludedRgcMoves())
			{
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				assertNotNull("Work Instruction does not exist", wi);
				assertNotNull("Work Instruction does not have a NominatedChe", wi.getWiNominatedChe());
			}
			for (IRgcMove move : resultsModel.getExcludedRgcMoves())
			{
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				assertNotNull("Work Instruction does not exist", wi);
				assertNull("Work Instruction has a NominatedChe", wi.getWiNominatedChe());
			}
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * This test will prove that excluded moves are actually removed from the solution
	 * @throws Exception
	 */
	public void testLoadsMovesInSameLocationOnRail() throws Exception
	{
		// Same flow and assertions as the discharge tests, using the loads moves document instead.
		RgcSchedulerTestData data = new RgcSchedulerTestData(CHE_ZONE_ORDERED_123_RGC_LAYOUT_DATA_XML, null);
		startHibernateAtYard1111();
		data.initLayoutData();
		endHibernate();

		data.setMoveDataDocument(LOAD_MOVES_IN_SAME_LOCATION_XML);
		startHibernateAtYard1111();
		data.initMoveData();
		endHibernate();

		ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey());
		RgcSchedulerSolveCompletionEvent completionEvent =
				(RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		IRgcModel resultsModel = completionEvent.getResultsModel();


		boolean hasTwoIncludedMoves = resultsModel.getIncludedRgcMoves().size() == 2;
		boolean hasTwoExcludedMoves = resultsModel.getExcludedRgcMoves().size() == 2;

		assertTrue("There should be two included moves in the solution, two moves were excluded since they are at the " +
				"same position.", hasTwoIncludedMoves);
		assertTrue("There should be two excluded moves in the solution, they are at the same position",
				hasTwoExcludedMoves);

		startHibernateAtYard1111();
		try
		{
			// The nominated-CHE checks are the same as in the discharge tests.
			for (IRgcMove move : resultsModel.getIncludedRgcMoves())
			{
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				assertNotNull("Work Instruction does not exist", wi);
				assertNotNull("Work Instruction does not have a NominatedChe", wi.getWiNominatedChe());
			}
			for (IRgcMove move : resultsModel.getExcludedRgcMoves())
			{
				Long wiGkey = move.getWiGkey();
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
				assertNotNull("Work Instruction does not exist", wi);
				assertNull("Work Instruction has a NominatedChe", wi.getWiNominatedChe());
			}
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Class logger, created once when the class loads.
	 */
	private static final Logger LOGGER = Logger.getLogger(RgcMovesInSameLocationSaTestSuite.class);
}
