package com.talbero.control.portal.optimization.rgc;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;

/**
 * Runs the scheduler with RGC3 given a null last known position and its TRZ2 zone set to rows 0 to
 * 0. The test passes only if the solve still completes and yields the single rail load move.
 */
public class RgcCheNullLkpAndInvalidZoneValidationSaTestSuite
	extends BaseRgcSchedulerTestCase
{
	public RgcCheNullLkpAndInvalidZoneValidationSaTestSuite(@NotNull final String inTestName)
	{
		super(inTestName);
	}

	/**
	 * Runs an rgc scheduler solve using a run plan, with the terminal yard db containing rgc che
	 * with null last known location and the che assigned zone data corresponding to the che containing one or more invalid rows.
	 * @throws Exception When test data configuration fails.
	 */
	public void testRgcSchedulerRunWithAnRgcWithNullLkpAndInvalidZoneRows()
			throws Exception
	{
		_data.setMoveDataDocument(SINGLE_RAIL_LOAD_MOVE_DATA_XML);
		sessionForYard1111().invokeRunnable(
				() ->
				{
					_data.initMoveData();
				}).throwIfError();

		final ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

		// The cast assumes the scheduler reports its own completion event type; any other type
		// throws ClassCastException.
		final RgcSchedulerSolveCompletionEvent completionEvent =
				(RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		assertNotNull(completionEvent);

		final IRgcModel resultsModel = completionEvent.getResultsModel();
		assertNotNull(resultsModel);

		// There should be 1 move in the rgc moves results of the scheduler, built from the load from rail single unit move data.
		assertFalse(resultsModel.getIncludedRgcMoves().isEmpty());
		// Only the first included move is inspected; the move data holds one unit, so it should be
		// LOAD000001.
		IRgcMove ourMove = Iterables.get(resultsModel.getIncludedRgcMoves(), 0);
		assertEquals("LOAD000001", ourMove.getUnit().getUnitId());
	}

	@Override
	protected void setUp()
			throws Exception
	{
		super.setUp();

		// Wipe out zone records.
		sessionForYard1111().invokeRunnable(
				() ->
				{
					// Wipe out zone records from any previous runs.
					HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("CheZone"));
				}).throwIfError();

		// Wipe out track plan data.
		startHibernateAtYard1111();
		// The try/finally ends the hibernate session even when purging the track plan throws.
		try
		{
			RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		}
		finally
		{
			endHibernate();
		}

		// Init layout data.
		sessionForYard1111().invokeRunnable(
				() ->
				{
					_data.initLayoutData();
					// This must run after initLayoutData in the same session, because it looks up
					// RGC3 and its TRZ2 zone, which the layout data creates.
					makeCheLkpNullAndItsZoneRowsInvalid();
				}).throwIfError();
	}

	@AfterTest
	@Override
	protected void tearDown()
			throws Exception
	{
		super.tearDown();

		sessionForYard1111().invokeRunnable(
				() ->
				{
					// Wipe out zone records.
					HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("CheZone"));
				}).throwIfError();
	}

	/**
	 * Make the RGC3 lkp null, and its zone rows invalid, done after init layout data is called.
	 */
	private static void makeCheLkpNullAndItsZoneRowsInvalid()
	{
		Che rgc3;
		// The che lookup is scoped to the thread's yard, so this must run inside a yard 1111
		// session.
		Yard yard = ContextHelper.getThreadYard();
		assertNotNull(yard);
		rgc3 = Che.findCheByShortName("RGC3", yard);
		assertNotNull(rgc3);

		// Make the rgc3 Che last known position as null
		rgc3.setCheLastKnownLocPos(null);

		// Update TRZ2 in the rgc3's che zone, with a invalid row range [0, 0], specifying invalid lineString position
		YardBinModel ybm = YardTestUtils.getYardBinModel();
		assertNotNull(ybm);
		StackBlock zoneBlock = StackBlock.findStackBlock(ybm, "TRZ2");
		assertNotNull(zoneBlock);
		CheZone rgc3Zone = ControlTestUtils.findCheZoneInBlock(rgc3, zoneBlock);
		assertNotNull(rgc3Zone);
		rgc3Zone.setChezoneOrdFirstRow(0L);
		rgc3Zone.setChezoneOrdLastRow(0L);
	}

	private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
	private static final String SINGLE_RAIL_LOAD_MOVE_DATA_XML = "testdata/rgcdata/SingleRailLoad.xml";

	// The track plan name used in the test data. This is only used for cleanup.
	private static final String TRACK_PLAN_NAME = "TRPL1";

	/**
	 * The data used in all the test cases.
	 */
	private final RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);
}
