package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * SA version of test suite for the Work Instruction fields feature.
 */
public class RtgWorkInstructionFieldsComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Every sequencing field read from the carry WI, its work queue and the POW must arrive
	 * unchanged on the RTG move.
	 */
	@Test
	public void testSequenceFieldValues() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withMarkedForPriority()
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

		// Switch to QC EMT move time source
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		// With the QC EMT source, the move time read back is the WI's own estimated move time set
		// below, so an exact comparison holds.
		harness().writeModels(configModel, builder);

		// Configure the fields on the WIs and work queue with distinct non-zero values, so that a default value of 0
		// in the RTG move fields cannot be mistaken for a correctly pulled value.
		Long expectedPowJobListPriority = Long.valueOf(12);
		Long expectedWiActualSequence = Long.valueOf(99);
		Long expectedWiSequence = Long.valueOf(88);
		Double expectedWiWqOrder = Double.valueOf(77.7);
		// Rounded to a whole second, so the expected times carry no stray milliseconds. For
		// example, now 12:00:00.600 rounds to 12:00:01.000, giving EMT 12:00:02.000 and dispatch
		// 12:00:06.000. The different offsets keep the two times apart.
		Date testDate = DateUtils.round(new Date(), Calendar.SECOND);
		Date expectedWiEstimatedMoveTime = DateUtils.addSeconds(testDate, 1);
		Long expectedWiEstimatedMoveTimeLong = expectedWiEstimatedMoveTime.getTime();
		Date expectedWiCarryCheDispatchTime = DateUtils.addSeconds(testDate, 5);
		Long expectedWiCarryCheDispatchTimeLong = expectedWiCarryCheDispatchTime.getTime();
		boolean expectedPriority = true;

		// Work on carry WI of the move to set up the particular conditions for the test.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());

			wi.updateWiActualSequence(expectedWiActualSequence);
			wi.updateWiSequence(expectedWiSequence);
			wi.setEstimatedMoveTime(expectedWiEstimatedMoveTime);
			wi.updateMvhsTimeCarryCheDispatch(expectedWiCarryCheDispatchTime);
			WorkQueue wq = wi.getWiWorkQueue();
			wq.updateWqOrder(expectedWiWqOrder);
			PointOfWork pow = wq.getWqPowViaWorkShift();
			// The job list priority has to be set on an existing POW. Otherwise the component
			// falls back to 0 and the first assert fails.
			Assert.assertNotNull(pow);
			pow.setPointofworkJobListPriority(expectedPowJobListPriority);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		results.assertMoveCount(1);
		IRtgMove rtgMove = results.getOnlyMove();
		Assert.assertEquals(expectedPowJobListPriority, rtgMove.getPowJobListPriority());
		Assert.assertEquals(expectedWiWqOrder, rtgMove.getWiWqOrder());
		Assert.assertEquals(expectedWiActualSequence, rtgMove.getWiActualSequence());
		Assert.assertEquals(expectedWiSequence, rtgMove.getWiSequence());
		Assert.assertEquals(expectedWiEstimatedMoveTimeLong, rtgMove.getEstimatedMoveTime());
		Assert.assertEquals(expectedWiCarryCheDispatchTimeLong, rtgMove.getCarryCheDispatchTime());
		// Priority here comes from withMarkedForPriority on the built move.
		Assert.assertTrue(rtgMove.isMarkedForPriority());
	}

	/*
	 * Tests that if an individual WI is prioritized at the lift WI level, and that the entire move
	 * is marked as prioritized.
	 */
	@Test
	public void testPriorityLiftPropagation() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withMarkedForPriority()
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertTrue(results.getOnlyMove().isMarkedForPriority());
	}

	/*
	 * Tests that an individual prioritized carry WI is correctly propagated at the move level.
	 */
	@Test
	public void testPriorityCarryPropagation() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);

		IRtgMove move = builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		// Work on carry WI of the move to set up the particular conditions for the test.
		session().openAndRun(() -> {
			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
			// No priority is set on the builder, so the move-level flag can only come from the
			// carry WI's PRIORITY_FETCH state.
			carryWi.updateWiEcStateFetch(WiEcStateEnum.PRIORITY_FETCH);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertTrue(results.getOnlyMove().isMarkedForPriority());
	}

	/*
	 * Tests that if there is neither a prioritized carry WI or lift WI, that nothing propagates.
	 */
	@Test
	public void testNoPriorityPropagation() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Neither WI is prioritized and nothing is marked on the builder, so the flag must stay
		// false.
		Assert.assertFalse(results.getOnlyMove().isMarkedForPriority());
	}

	/**
	 * Ensure that the estimated move time is set correctly when using a specific move time source.
	 */
	@Test
	public void testWorkInstructionMoveTimesUsingEmt() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withMarkedForPriority()
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

		// Switch to QC EMT move time source
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, builder);

		Date emtDate = addMinutes(ArgoUtils.timeNow(), 15);
		long testMoveTime = emtDate.getTime();

		// Configure the move so as to set up the particular conditions for the test.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
			wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
			wi.setEstimatedMoveTime(emtDate);

			WorkQueue wq = wi.getWiWorkQueue();
			PointOfWork pow = wq.getWqPowViaWorkShift();
			Assert.assertNotNull(pow);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1);
		IRtgMove rtgMove = results.getOnlyMove();

		// The move time should match the move time of the carry WI
		Assert.assertNotNull(rtgMove);
		// Under the EMT source the move time must equal the carry WI's EMT exactly, 15 minutes
		// ahead.
		Assert.assertEquals("Unexpected move time", Long.valueOf(testMoveTime), rtgMove.getEstimatedMoveTime());
	}

	/**
	 * Ensure that the estimated move time is set correctly when using a specific move time source.
	 */
	@Test
	public void testWorkInstructionMoveTimesUsingPrt() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);

		builder.createInboundMove()
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(startCoordinate)
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withMarkedForPriority()
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

		// Switch to PRT move time source
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "GLOBAL_PUSH_RATE_TIME");
		harness().writeModels(configModel, builder);

		Date emtDate = addMinutes(ArgoUtils.timeNow(), 15);
		long testEmt = emtDate.getTime();
		// Matches the 5 * 60 = 300-second push rate offset set on the WI below.
		final int prtFutureMins = 5;

		// Configure the move so as to set up the particular conditions for the test.
		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
			wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
			wi.setEstimatedMoveTime(emtDate);
			// The WI offset is 300 s and the POW base offset is 0, so the expected PRT is now + 5
			// minutes, unlike the EMT of now + 15 minutes. A result near 15 minutes ahead would
			// show the wrong source was used.
			wi.updateWiPushrateTimeOffset((long) 5 * 60);

			WorkQueue wq = wi.getWiWorkQueue();
			PointOfWork pow = wq.getWqPowViaWorkShift();
			Assert.assertNotNull(pow);
			pow.setPointofworkBasePushrateOffset(0L);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1);
		IRtgMove rtgMove = results.getOnlyMove();

		// The move time should be the PRT pulled off the POW
		Assert.assertNotNull(rtgMove);
		// 1 second threshold is chosen to avoid any variability from rounding.
		long testPrt = addMinutes(ArgoUtils.timeNow(), prtFutureMins).getTime();
		Assert.assertNotNull(rtgMove.getEstimatedMoveTime());
		Assert.assertTrue("Unexpected move time", rtgMove.getEstimatedMoveTime() - Long.valueOf(testPrt) < 1000);
	}


	// ===== Private Helpers ======
	private static Date addMinutes(Date inTime, int inMinutesToAdd) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(inTime);
		cal.add(Calendar.MINUTE, inMinutesToAdd);
		return cal.getTime();
	}
}
