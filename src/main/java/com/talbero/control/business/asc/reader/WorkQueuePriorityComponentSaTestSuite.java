package com.talbero.control.business.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ASC sa tests for load queue priority
 */
public class WorkQueuePriorityComponentSaTestSuite extends BaseAscDataTestCase {

	private static final String TESTUNIT_ID_1 = "TEST5637901";


	public WorkQueuePriorityComponentSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs before every test, so the EMT-based tests order WIs by estimated move time. The
		// push rate offset test turns the setting on for itself only.
		enableUseOfPushrateOffset(false);
	}

	/**
	 * Excel data has two split load moves, M6XY000001 and M6XY000002, whose agv wi's are in the same load wq.
	 * With a load wi threshold of 1 and a move time threshold of 5 minutes, the WQ prioritizer component
	 * is expected to prioritize the move for M6XY000002 over the move for M6XY000001.
	 * @throws Exception
	 */
	public void testPrioritizeWiInLoadQueueTwoSplitMoves() throws Exception {
		final String filepath = "testdata/ascdata/id/singleTestCases/WorkQueuePriorityComponentSaTestSuite.testTwoSplitLoadMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Long blockGkey = (Long) writeModelToDatabase(excelModel);
		runAscidScheduler(blockGkey).assertSuccess();
		final String containerA = "M6XY000001";
		final String containerB = "M6XY000002";
		final Date nowRefDate = new Date();

		// Arrive AGVs for both outbound moves
		arriveAgvForOutboundMove(containerA, blockGkey, nowRefDate,-660, -60 * 10);
		arriveAgvForOutboundMove(containerB, blockGkey, nowRefDate,-180, -60 * 2);
		startHibernateWithAscUser();

		try {
			IndexSet<IAscMove> moveSet = excelModel.getMoves();
			assertEquals(2, moveSet.size());
			IAscMove moveA = excelModel.findFirstMoveForUnit(containerA);
			Serializable ascWiGkeyA = (Serializable) moveA.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction ascWiA = WorkInstruction.hydrate(ascWiGkeyA);
			ascWiA.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			WorkInstruction agvWiA = ascWiA.getNextWorkInstruction();

			assertNotNull(agvWiA);
			agvWiA.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			// A's EMT is 4 minutes after now and B's is 3 minutes after. Both fall inside the
			// 5-minute threshold, so with a limit of 1 WI only B, the earlier one, qualifies.
			agvWiA.setEstimatedMoveTime(getDateMinutesAfterRefDate(4,nowRefDate));
			WorkQueue agvWqA = agvWiA.getWiWorkQueue();
			assertNotNull(agvWqA);
			Long agvWqGkeyA = agvWqA.getWqGkey();

			IAscMove moveB = excelModel.findFirstMoveForUnit(containerB);
			Serializable ascWiGkeyB = (Serializable) moveB.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction ascWiB = WorkInstruction.hydrate(ascWiGkeyB);
			ascWiB.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			WorkInstruction agvWiB = ascWiB.getNextWorkInstruction();

			assertNotNull(agvWiB);

			agvWiB.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			agvWiB.setEstimatedMoveTime(getDateMinutesAfterRefDate(3,nowRefDate));
			WorkQueue agvWqB = agvWiB.getWiWorkQueue();
			assertNotNull(agvWqB);
			Long agvWqGkeyB = agvWqB.getWqGkey();

			// Both AGV WIs must share one load WQ, otherwise the threshold of 1 would not force a
			// choice between them.
			assertEquals(agvWqGkeyA,agvWqGkeyB);

		} finally {
			endHibernate();
		}

		// Configured after the database edits above, so the second scheduler run sees both the new
		// EMTs and the thresholds.
		AscTestConfigurationProvider testConfigProvider = getAscidConfigProvider();
		testConfigProvider.findComponent(WorkQueuePriorityComponent.class)
				.setLoadWiThresholdNbr(1)
				.setLoadWiMoveTimeThreshold(TimeUnit.MINUTES.toSeconds(5));

		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, testConfigProvider).assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		IAscMove moveA = resultsModel.findFirstMoveForUnit(containerA);
		IAscMove moveB = resultsModel.findFirstMoveForUnit(containerB);
		assertFalse(moveA.containsOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.class));
		assertTrue(moveB.containsOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.class));
		assertEquals("unexpected move sequence", 2, moveA.getAssignedSequence());
		// B carries WORK_QUEUE_PRIORITY and is therefore expected to be sequenced ahead of A.
		assertEquals("unexpected move sequence", 1, moveB.getAssignedSequence());

	}





	/**
	 * Excel data has two unsplit load moves, M6XY000001 and M6XY000002, whose wi's are in the same load wq.
	 * No AGV is arrived, so the WQ prioritizer component is expected to prioritize neither move.
	 * @throws Exception
	 */
	public void testPrioritizeWiInLoadQueueTwoUnSplitMoves() throws Exception {
		final String filepath = "testdata/ascdata/id/singleTestCases/WorkQueuePriorityComponentSaTestSuite.testTwoUnSplitLoadMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Long blockGkey = (Long) writeModelToDatabase(excelModel);
		runAscidScheduler(blockGkey).assertSuccess();
		final String containerA = "M6XY000001";
		final String containerB = "M6XY000002";
		final Date nowRefDate = new Date();
		startHibernateWithAscUser();

		try {
			IndexSet<IAscMove> moveSet = excelModel.getMoves();
			assertEquals(2, moveSet.size());
			IAscMove moveA = excelModel.findFirstMoveForUnit(containerA);
			Serializable ascWiGkeyA = (Serializable) moveA.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction ascWiA = WorkInstruction.hydrate(ascWiGkeyA);
			ascWiA.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			WorkInstruction agvWiA = ascWiA.getNextWorkInstruction();

			// An unsplit move has no next WI, so the ASC WI itself is the one in the load queue.
			if(agvWiA==null) agvWiA = ascWiA;
			assertNotNull(agvWiA);
			agvWiA.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			// Same EMTs as the split case, 4 and 3 minutes ahead, so only the AGV arrival differs
			// between the two tests.
			agvWiA.setEstimatedMoveTime(getDateMinutesAfterRefDate(4,nowRefDate));
			WorkQueue agvWqA = agvWiA.getWiWorkQueue();
			assertNotNull(agvWqA);
			Long agvWqGkeyA = agvWqA.getWqGkey();

			IAscMove moveB = excelModel.findFirstMoveForUnit(containerB);
			Serializable ascWiGkeyB = (Serializable) moveB.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction ascWiB = WorkInstruction.hydrate(ascWiGkeyB);
			ascWiB.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			WorkInstruction agvWiB = ascWiB.getNextWorkInstruction();

			if(agvWiB==null) agvWiB = ascWiB;
			assertNotNull(agvWiB);

			agvWiB.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			agvWiB.setEstimatedMoveTime(getDateMinutesAfterRefDate(3,nowRefDate));
			WorkQueue agvWqB = agvWiB.getWiWorkQueue();
			assertNotNull(agvWqB);
			Long agvWqGkeyB = agvWqB.getWqGkey();

			assertEquals(agvWqGkeyA,agvWqGkeyB);
		} finally {
			endHibernate();
		}

		AscTestConfigurationProvider testConfigProvider = getAscidConfigProvider();
		testConfigProvider.findComponent(WorkQueuePriorityComponent.class)
				.setLoadWiThresholdNbr(1)
				.setLoadWiMoveTimeThreshold(TimeUnit.MINUTES.toSeconds(5));

		AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, testConfigProvider).assertSuccess();

		IAscModel resultsModel = testResults.getResultsModel();
		IAscMove moveA = resultsModel.findFirstMoveForUnit(containerA);
		IAscMove moveB = resultsModel.findFirstMoveForUnit(containerB);
		assertFalse(moveA.containsOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.class));
		// B has the earlier EMT yet gets no priority, because no AGV was arrived in this test.
		assertFalse(moveB.containsOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.class));

	}



	/**
	 *
	 * Verify that getWisForActiveLoadWq() returns correct sublist of wi depending on emt and configured wi threshold value
	 * Data has 4 wi with moveStage PLANNED with emt of 10 minutes before, 5 minutes before, 4 minutes after, 7 minutes after
	 * and one COMPLETE wi in a single queue.
	 * Check with wi threshold 1 and emt threshold 5 minutes only the earliest wi will get picked.
	 * Check when wiThresholdNbr set to 2 then 2 wi will get picked, and with 3 then 3 wi.
	 * Check when wiThresholdNbr set to 3 but emt threshold set to 60 seconds only 2 wi will get picked.
	 * Check when wiThresholdNbr set to 4 and emt threshold to 10 minutes all 4 wi will get picked.
	 * @throws BizViolation
	 */
	public void testGetWisForActiveLoadWqUsingEMT() throws BizViolation {

		Date nowRefDate = new Date();

		sessionForYard1111().invokeRunnable(() -> {

			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST_QUEUE", WqTypeEnum.LOAD);
			assertNotNull(wq);

			CarrierVisit genericVesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
			LocPosition planPosition = LocPosition.createVesselPosition(genericVesselVisit, "DUMMY", null, false);

			// Removes any unit from a previous run so makeUfv can create it fresh.
			InventoryTestUtils.purgeUnitsByEqId(TESTUNIT_ID_1);
			HibernateApi.getInstance().flush();
			UnitFacilityVisit firstUfv = InventoryTestUtils.makeUfv(TESTUNIT_ID_1, UfvTransitStateEnum.S40_YARD);
			assertNotNull(firstUfv);
			UnitYardVisit uyv = firstUfv.getUyvForYard(ContextHelper.getThreadYard());
			assertNotNull(uyv);
			HibernateApi.getInstance().flush();

			WorkInstruction earlierPlannedWI = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslLoad,
																	 WiMoveStageEnum.PLANNED, planPosition);
			assertNotNull(earlierPlannedWI);
			// EMTs relative to now are -10, -5, +4 and +7 minutes. The COMPLETE WI at -12 is the
			// earliest of all but is never expected in a result.
			earlierPlannedWI.setEstimatedMoveTime(getDateMinutesBeforeRefDate(10, nowRefDate));
			Long earlierPlannedWIGkey = earlierPlannedWI.getWiGkey();

			WorkInstruction laterPlannedWI = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslLoad,
																   WiMoveStageEnum.PLANNED, planPosition);
			assertNotNull(laterPlannedWI);

			laterPlannedWI.setEstimatedMoveTime(getDateMinutesBeforeRefDate(5, nowRefDate));
			Long laterPlannedWIGkey = laterPlannedWI.getWiGkey();

			WorkInstruction futurePlannedWI = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslLoad,
																	WiMoveStageEnum.PLANNED, planPosition);
			assertNotNull(futurePlannedWI);
			futurePlannedWI.setEstimatedMoveTime(getDateMinutesAfterRefDate(4, nowRefDate));
			Long futurePlannedWIGkey = futurePlannedWI.getWiGkey();

			WorkInstruction beyondEMTThresholdPlannedWI = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslLoad,
																				WiMoveStageEnum.PLANNED, planPosition);
			assertNotNull(beyondEMTThresholdPlannedWI);
			beyondEMTThresholdPlannedWI.setEstimatedMoveTime(getDateMinutesAfterRefDate(7, nowRefDate));
			Long beyondEMTThresholdPlannedWIGkey = beyondEMTThresholdPlannedWI.getWiGkey();

			WorkInstruction completeWorkInstruction = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslLoad,
																			WiMoveStageEnum.COMPLETE, planPosition);
			completeWorkInstruction.setEstimatedMoveTime(getDateMinutesBeforeRefDate(12, nowRefDate));
			assertNotNull(completeWorkInstruction);
			HibernateApi.getInstance().flush();


			WorkQueuePriorityComponent workQueuePriorityComponent = new WorkQueuePriorityComponent()
					.setLoadWiThresholdNbr(1).setLoadWiMoveTimeThreshold(TimeUnit.MINUTES.toSeconds(5));
			// With a 5-minute threshold, the candidates are -10, -5 and +4. A count limit of 1
			// keeps only the earliest, -10.
			List<WorkInstruction> wiList = workQueuePriorityComponent.getWisForActiveLoadWq(wq);
			assertEquals(1, wiList.size());
			assertEquals("wi with move stage enum PLANNED and earlier EMT should get picked", earlierPlannedWIGkey, wiList.get(0).getWiGkey());

			// Results come back in ascending EMT order, cut to the count limit.
			wiList = workQueuePriorityComponent.setLoadWiThresholdNbr(2).getWisForActiveLoadWq(wq);
			assertEquals(2, wiList.size());
			assertEquals(earlierPlannedWIGkey, wiList.get(0).getWiGkey());
			assertEquals(laterPlannedWIGkey, wiList.get(1).getWiGkey());

			// With a count of 3, the +7 WI is still excluded because it lies beyond the 5-minute
			// threshold.
			wiList = workQueuePriorityComponent.setLoadWiThresholdNbr(3).getWisForActiveLoadWq(wq);
			assertEquals(3, wiList.size());
			assertEquals(earlierPlannedWIGkey, wiList.get(0).getWiGkey());
			assertEquals(laterPlannedWIGkey, wiList.get(1).getWiGkey());
			assertEquals(futurePlannedWIGkey, wiList.get(2).getWiGkey());

			// With a 60-second threshold, only -10 and -5 fall at or before now plus 1 minute. The
			// +4 WI drops out even though the count limit allows 3.
			wiList = workQueuePriorityComponent.setLoadWiThresholdNbr(3).setLoadWiMoveTimeThreshold(60)
					.getWisForActiveLoadWq(wq);
			assertEquals(2, wiList.size());

			// A 10-minute threshold admits the +7 WI, so all four PLANNED WIs are returned, with
			// it last.
			wiList = workQueuePriorityComponent.setLoadWiThresholdNbr(4)
					.setLoadWiMoveTimeThreshold(TimeUnit.MINUTES.toSeconds(10)).getWisForActiveLoadWq(wq);
			assertEquals(4, wiList.size());
			assertEquals(beyondEMTThresholdPlannedWIGkey, wiList.get(3).getWiGkey());
		}).throwIfError();

	}

	/**
	 *
	 * Verify that getWisForActiveLoadWq() returns correct sublist of wi depending on "push rate time offset" and configured wi threshold value
	 * Turn on use of "push rate time offset"
	 * Data has 4 wi with moveStage PLANNED with push rate time offsets of 0, 60, 120 and 180 seconds in a single queue.
	 * With a move time threshold of 3 minutes, check that wiThresholdNbr 1 to 4 picks that many wi, in offset order.
	 * Check when the move time threshold is set to 60 seconds only 2 wi will get picked.
	 * @throws BizViolation
	 */
	public void testGetWisForActiveLoadWqUsingPushRateTimeOffset() throws BizViolation {
		final int testWiCount = 4; // The number of test WIs to create
		// These are single-element arrays because the lambdas below cannot reassign locals. The
		// gkeys carry entities from one session to the next.
		final Long[] wiGkey = { null, null, null, null };
		final Long[] wqGkey = { null };
		final Long[] cvGkey = { null };
		final Long[] qcCheGkey = { null };

		enableUseOfPushrateOffset(true);

		// Remove any test unit left over from an earlier run
		sessionForYard1111().invokeRunnable(() -> {
			// Runs in its own session, so the purge is committed before the unit is recreated.
			InventoryTestUtils.purgeUnitsByEqId(TESTUNIT_ID_1);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit genericVesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
			assertNotNull("genericVesselVisit should not be null", genericVesselVisit);
			cvGkey[0] = genericVesselVisit.getCvGkey();

			// Create a test QC CHE
			Che qcChe = ControlTestUtils.setupQcChe("QC101");
			assertNotNull("qcChe should not be null", qcChe);
			qcCheGkey[0] = qcChe.getCheGkey();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Entities from the earlier session are reloaded by gkey rather than reused.
			CarrierVisit genericVesselVisit = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, cvGkey[0]);
			Che qcChe = (Che) _hibernateApi.get(Che.class, qcCheGkey[0]);
			PointOfWork qcPow = PointOfWork.findPowByChe(qcChe);
			assertNotNull("qcPow should not be null", qcPow);
			LocPosition planPosition = LocPosition.createVesselPosition(genericVesselVisit, "DUMMY", null, false);
			assertNotNull("planPosition should not be null", planPosition);

			UnitFacilityVisit firstUfv = InventoryTestUtils.makeUfv(TESTUNIT_ID_1, UfvTransitStateEnum.S40_YARD);
			assertNotNull("firstUfv should not be null", firstUfv);
			UnitYardVisit uyv = firstUfv.getUyvForYard(ContextHelper.getThreadYard());
			assertNotNull("uyv should not be null", uyv);

			WorkQueue wq = ControlTestUtils.createWorkQueueForVesselVisit(genericVesselVisit, planPosition,
																		  qcPow, false, 0L, true);
			assertNotNull("wq should not be null", wq);
			wqGkey[0] = wq.getWqGkey();

			// Create 4 work instructions with increasing push rate time offsets
			for (int i = 0; i < testWiCount; i++) {
				WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED,
														   planPosition);
				assertNotNull(wi);
				// Offsets are 0, 60, 120 and 180 seconds, stored in the same order as wiGkey.
				wi.updateWiPushrateTimeOffset(i * 60L);
				wiGkey[i] = wi.getWiGkey();
			}

			// The expected counts below assume a base offset of 0 at the QC point of work.
			qcPow.setPointofworkBasePushrateOffset(0L);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = (WorkQueue) _hibernateApi.get(WorkQueue.class, wqGkey[0]);
			assertNotNull("wq should not be null", wq);

			WorkQueuePriorityComponent workQueuePriorityComponent = new WorkQueuePriorityComponent()
				.setLoadWiMoveTimeThreshold(TimeUnit.MINUTES.toSeconds(3));

			// Verify that all work instructions are returned in ascending push rate time offset order
			for (int i = 0; i < testWiCount; i++) {
				int loadWiThresholdNbr = i + 1;
				List<WorkInstruction> wiList = workQueuePriorityComponent.setLoadWiThresholdNbr(loadWiThresholdNbr)
																		 .getWisForActiveLoadWq(wq);
				assertEquals(loadWiThresholdNbr, wiList.size());
				for (int j = 0; j < loadWiThresholdNbr; j++) {
					// Position j must hold the WI created with offset j times 60 seconds.
					assertEquals(wiGkey[j], wiList.get(j).getWiGkey());
				}
			}

			// The count limit stays at 4 from the loop. With a 60-second threshold, only the
			// offsets 0 and 60 qualify.
			List<WorkInstruction> wiList = workQueuePriorityComponent.setLoadWiMoveTimeThreshold(60)
					.getWisForActiveLoadWq(wq);
			assertEquals(2, wiList.size());
		}).throwIfError();
	}

	/**
	 * Helper method to set or clear the "Use push rate time offset" setting
	 *
	 * @param inEnable true will enable the setting, otherwise it will be disabled.
	 */
	private void enableUseOfPushrateOffset(boolean inEnable) {
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), inEnable);
	}

	/**
	 * Test the logic to set and get load WI threshold value
	 *
	 */
	public void testSetLoadWiThresholdNbr() {

		int newThreshold = 2;

		WorkQueuePriorityComponent workQueuePriorityComponent = new WorkQueuePriorityComponent();
		// The setter returns the component itself, which lets the other tests chain calls.
		assertEquals("late load threshold should match the set value", 2, workQueuePriorityComponent.setLoadWiThresholdNbr(2)._loadWiThresholdNbr);
	}


	/*
	 * Create a date value at offset of given minutes after reference date
	 *
	 */
	private Date getDateMinutesAfterRefDate(long inMinutesAfter, Date inRefDate) {
		return new Date(inRefDate.getTime() + TimeUnit.MINUTES.toMillis(inMinutesAfter));
	}

	/*
	 * Create a date value at offset of given minutes before reference date
	 *
	 */
	private Date getDateMinutesBeforeRefDate(long inMintuesBefore, Date inRefDate) {
		return new Date(inRefDate.getTime() - TimeUnit.MINUTES.toMillis(inMintuesBefore));
	}
}
