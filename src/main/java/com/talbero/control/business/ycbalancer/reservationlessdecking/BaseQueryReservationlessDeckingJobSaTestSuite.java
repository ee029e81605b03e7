/*
 * Tests a reservationless decking job by driving it against yard models and EasyMock mocks, then
 * checking what it selects, orders, resolves and stores. Integration-style tests build a lane with
 * the RTG builder and write it through the harness. They then run the job inside a session and
 * read its output back as the JSON resource "ycbPredictedInboundMoveSlotChoices". Unit-style tests
 * build the job with its no-argument constructor, inject a mocked move-time provider and reference
 * date through its package-visible fields, and call one helper directly. Every mock must be
 * replayed before the job touches it and verified afterwards, so call counts are part of what each
 * test checks.
 */
package com.talbero.control.business.ycbalancer.reservationlessdecking;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Only the partial mocks below replace job code; every other job method runs for real against the
 * harness database.
 */
public class BaseQueryReservationlessDeckingJobSaTestSuite extends BaseN4Test implements RtgMixin {
	@Test
	public void testMultipleDischargesWithReservationlessDeckingMockResponse() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Two vessel discharges, both due now, go to different stacks; their container ids key the
		// canned decking response below.
		builder.createInboundMove()
				.withEmt(builder.now())
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1));
		builder.createInboundMove()
				.withEmt(builder.now())
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 2, 1, 1));

		// A third move twinned with the previous discharge gives the job a twin pair to handle
		// alongside a single move.
		builder.createTwinCarryWithPrevious()
				.withEmt(builder.now())
				.to(builder.coordinate("A1", 2, 2, 1));
		harness().writeModel(builder);

		// Move times are switched to come from the EMTs set on the moves above.
		MoveTimeTestUtils.setMoveTimeSourceToEmt(harness().getUserForYard());

		// Partial mock: only the request method taking a List is stubbed, and withConstructor runs
		// the real no-argument constructor, so execute performs its real query and storage steps
		// around a canned reply.
		BaseQueryReservationlessDeckingJob mockJob = EasyMock.createMockBuilder(BaseQueryReservationlessDeckingJob.class)
				.withConstructor()
				.addMockedMethod("makeReservationlessDeckingSlotChoosingRequest", List.class)
				.createMock();

		// Canned reply keyed by container id, one entry for each of the three moves, twin
		// included.
		Map<String, String> deckingResponse = ImmutableMap.of(
				builder.move(0).getContainerId(), "A2003B",
				builder.move(1).getContainerId(), "A2005A",
				builder.move(2).getContainerId(), "A2005B"
		);
		// A plain expect allows exactly one call, so a second request would throw and a missing
		// one fails the verify at the end.
		EasyMock.expect(mockJob.makeReservationlessDeckingSlotChoosingRequest(EasyMock.anyObject()))
				.andReturn(deckingResponse);

		// Before replay the mock only records expectations; calling execute first would record
		// rather than run.
		EasyMock.replay(mockJob);
		// The job runs in one session and the check runs in a later one, which reads back what the
		// first stored.
		session().openAndRun(() -> mockJob.execute());

		session().openAndRun(() -> {
			IJsonResourceManager jsonManager = (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
			Optional<JsonResource<PredictedInboundMoveSlotChoices>> rdResultsJsonOpt = jsonManager.findByName(
					PredictedInboundMoveSlotChoices.class,
					"ycbPredictedInboundMoveSlotChoices"
			);
			Assert.assertTrue(rdResultsJsonOpt.isPresent());

			JsonResource<PredictedInboundMoveSlotChoices> jsonResource = rdResultsJsonOpt.get();
			// Three stored responses, one for each container the canned reply placed.
			Assert.assertEquals(3L, jsonResource.getPojoSafe().get().getResponses().size());
		});
		EasyMock.verify(mockJob);
	}

	@Test
	public void testIsDischargeWiExcludedNullWorkQueue() {
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		// A default mock throws on any call not expected, so the job must decide exclusion from
		// the null queue alone, before it asks for anything else.
		EasyMock.expect(wi.getWiWorkQueue()).andReturn(null);
		EasyMock.replay(wi);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		Assert.assertTrue("wi with null work queue should be excluded", job.isDischargeWiExcluded(wi));

		EasyMock.verify(wi);
	}

	@Test
	public void testIsDischargeWiExcludedInvalidEmt() {
		Long vslGkey = 1002l;

		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		WorkQueue wq = EasyMock.createMock(WorkQueue.class);

		// The queue is present but the validated EMT is null, which must still exclude the WI;
		// times(1) makes both getters required exactly once, and the queue mock has no
		// expectations, so the job may not call into it.
		EasyMock.expect(wi.getWiWorkQueue()).andReturn(wq).times(1);
		EasyMock.expect(wi.getValidatedEstimatedMoveTime()).andReturn(null).times(1);
		EasyMock.replay(wi, wq);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		Assert.assertTrue(job.isDischargeWiExcluded(wi));

		EasyMock.verify(wi, wq);
	}

	@Test
	public void testCreateDischargeMovesForWorkQueueSingleWi() {
		Date referenceDate = new Date();

		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		IWiMoveTimeProvider moveTimeProvider = EasyMock.createMock(IWiMoveTimeProvider.class);
		// The provider is stubbed only for this WI and this exact reference date, so the job must
		// pass its own _referenceDate field through unchanged.
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wi, referenceDate)).andReturn(referenceDate);
		EasyMock.replay(wi, moveTimeProvider);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		// The provider and reference date are set straight on the job's fields, because the helper
		// reads them from there rather than taking them as arguments.
		job._wiMoveTimeProvider = moveTimeProvider;
		job._referenceDate = referenceDate;
		List<BaseQueryReservationlessDeckingJob.DischargeMove> moves = job.createDischargeMovesForWorkQueue(Collections.singleton(wi));

		BaseQueryReservationlessDeckingJob.DischargeMove move = Iterables.getOnlyElement(moves);
		Assert.assertEquals(referenceDate, move._moveTime);

		EasyMock.verify(wi, moveTimeProvider);
	}

	@Test
	public void testCreateDischargeMovesForWorkQueueTwoWis() {
		Date referenceDate = new Date();

		// Nice mocks return null for the twin flag and zero for sequences, so neither WI looks
		// twinned and each becomes its own move with a null _twinWi, in input order.
		WorkInstruction wiA = EasyMock.createNiceMock("wiA", WorkInstruction.class);
		WorkInstruction wiB = EasyMock.createNiceMock("wiB", WorkInstruction.class);
		IWiMoveTimeProvider moveTimeProvider = EasyMock.createMock(IWiMoveTimeProvider.class);
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wiA, referenceDate)).andReturn(referenceDate);
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wiB, referenceDate)).andReturn(referenceDate);
		EasyMock.replay(wiA, wiB, moveTimeProvider);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		job._wiMoveTimeProvider = moveTimeProvider;
		job._referenceDate = referenceDate;
		List<BaseQueryReservationlessDeckingJob.DischargeMove> moves = job.createDischargeMovesForWorkQueue(Lists.newArrayList(wiA, wiB));

		Assert.assertEquals(2, moves.size());
		Assert.assertEquals(wiA, moves.get(0).getWi());
		Assert.assertNull(moves.get(0)._twinWi);
		Assert.assertSame(referenceDate, moves.get(0).getMoveTime());

		Assert.assertEquals(wiB, moves.get(1).getWi());
		Assert.assertNull(moves.get(1)._twinWi);
		Assert.assertSame(referenceDate, moves.get(1).getMoveTime());

		EasyMock.verify(wiA, wiB, moveTimeProvider);
	}

	@Test
	public void testCreateDischargeMovesForWorkQueueTwins() {
		Date referenceDate = new Date();

		WorkInstruction wiA = EasyMock.createMock("wiA", WorkInstruction.class);
		WorkInstruction wiB = EasyMock.createMock("wiB", WorkInstruction.class);
		// wiA is flagged as twinned with the next WI and the sequences of both WIs are read (301
		// and 302). wiB's twin flag has no expectation, so reading it would throw.
		EasyMock.expect(wiA.getWiTwinWith()).andReturn(TwinWithEnum.NEXT);
		EasyMock.expect(wiA.getWiSequence()).andReturn(301l);
		EasyMock.expect(wiB.getWiSequence()).andReturn(302l);

		IWiMoveTimeProvider moveTimeProvider = EasyMock.createMock(IWiMoveTimeProvider.class);
		// Only wiA gets a move time, and it is the single move's time; the twin wiB rides along as
		// _twinWi.
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wiA, referenceDate)).andReturn(referenceDate);
		EasyMock.replay(wiA, wiB, moveTimeProvider);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		job._wiMoveTimeProvider = moveTimeProvider;
		job._referenceDate = referenceDate;
		List<BaseQueryReservationlessDeckingJob.DischargeMove> moves = job.createDischargeMovesForWorkQueue(Lists.newArrayList(wiA, wiB));

		BaseQueryReservationlessDeckingJob.DischargeMove move = Iterables.getOnlyElement(moves);
		Assert.assertSame(wiA, move._wi);
		Assert.assertSame(wiB, move._twinWi);
		Assert.assertSame(referenceDate, move._moveTime);

		EasyMock.verify(wiA, wiB, moveTimeProvider);
	}

	@Test
	public void testCreateDischargeMovesForWorkQueueNullMoveTime() {
		Date referenceDate = new Date();

		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		IWiMoveTimeProvider moveTimeProvider = EasyMock.createMock(IWiMoveTimeProvider.class);
		// A null move time drops the WI: the list comes back empty and a WARN containing "cannot
		// find move time" is logged.
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wi, referenceDate)).andReturn(null);
		EasyMock.replay(wi, moveTimeProvider);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		job._wiMoveTimeProvider = moveTimeProvider;
		job._referenceDate = referenceDate;

		// The log expectation must be registered before the call that emits it.
		_loggers.expect(BaseQueryReservationlessDeckingJob.class).withMessage("cannot find move time", Level.WARN);
		List<BaseQueryReservationlessDeckingJob.DischargeMove> moves = job.createDischargeMovesForWorkQueue(Collections.singleton(wi));

		Assert.assertTrue(moves.isEmpty());
		EasyMock.verify(wi, moveTimeProvider);
	}

	@Test
	public void testCreateSortedDischargeMoves() {
		// Three WIs across two work queues, with move times of 1, 3 and 2 ms. The expected order
		// A, C, B follows move time across queues instead of grouping by queue.
		WorkInstruction wiA = EasyMock.createNiceMock("wiA", WorkInstruction.class);
		WorkInstruction wiB = EasyMock.createNiceMock("wiB", WorkInstruction.class);
		WorkInstruction wiC = EasyMock.createNiceMock("wiC", WorkInstruction.class);

		WorkQueue workQueueA = EasyMock.createMock("workQueueA", WorkQueue.class);
		WorkQueue workQueueB = EasyMock.createMock("workQueueB", WorkQueue.class);
		EasyMock.expect(wiA.getWiWorkQueue()).andReturn(workQueueA).anyTimes();
		EasyMock.expect(wiB.getWiWorkQueue()).andReturn(workQueueA).anyTimes();
		EasyMock.expect(wiC.getWiWorkQueue()).andReturn(workQueueB).anyTimes();

		IWiMoveTimeProvider moveTimeProvider = EasyMock.createMock(IWiMoveTimeProvider.class);
		// _referenceDate is never set in this test, so it stays null and the provider stubs are
		// keyed on null; anyTimes leaves the call count open.
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wiA, null)).andReturn(new Date(1)).anyTimes();
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wiB, null)).andReturn(new Date(3)).anyTimes();
		EasyMock.expect(moveTimeProvider.getWiMoveTime(wiC, null)).andReturn(new Date(2)).anyTimes();

		EasyMock.replay(wiA, wiB, wiC, workQueueA, workQueueB, moveTimeProvider);

		List<WorkInstruction> expectedOrder = ImmutableList.of(
				wiA,
				wiC,
				wiB
		);
		List<WorkInstruction> shuffledDischargeWis = Lists.newArrayList(wiA, wiB, wiC);
		// Shuffling keeps the result from depending on input order.
		Collections.shuffle(shuffledDischargeWis);

		BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
		job._wiMoveTimeProvider = moveTimeProvider;

		List<WorkInstruction> sorted = job.createSortedDischargeMoves(shuffledDischargeWis).stream()
				.map(BaseQueryReservationlessDeckingJob.DischargeMove::getWi)
				.collect(Collectors.toList());
		Assert.assertEquals(expectedOrder, sorted);
	}

	@Test
	public void testFindBinForSlot() {
		// Each lookup runs in its own session against a two-block yard; findBinForSlot returns an
		// Optional bin gkey.
		YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
		harness().writeModel(yardModel);

		session().openAndRun(() -> {
			setShowSql(true);
			BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();

			// "A1001A", "A1002A" and "A1001A.2" are each expected to resolve to the bin of stack
			// A1 row 1 column 1.
			Long binGkey = job.findBinForSlot("A1001A").get();
			Assert.assertEquals("unexpected bin gkey", yardModel.stack("A1", 1, 1).getBinGkey(), binGkey);
		});

		session().openAndRun(() -> {
			setShowSql(true);
			BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();

			Long binGkey = job.findBinForSlot("A1002A").get();
			Assert.assertEquals("unexpected bin gkey", yardModel.stack("A1", 1, 1).getBinGkey(), binGkey);
		});

		session().openAndRun(() -> {
			setShowSql(true);
			BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();

			Long binGkey = job.findBinForSlot("A1001A.2").get();
			Assert.assertEquals("unexpected bin gkey", yardModel.stack("A1", 1, 1).getBinGkey(), binGkey);
		});

		session().openAndRun(() -> {
			BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
			// This name is expected to find no bin, with no warning expected.
			Assert.assertFalse(job.findBinForSlot("A1001").isPresent());
		});

		session().openAndRun(() -> {
			String invalidName = "XYOIUDOI";
			// An unrecognised name gives an empty Optional and a WARN whose text contains the name
			// itself.
			_loggers.expect(BaseQueryReservationlessDeckingJob.class).withMessage("XYOIUDOI", Level.WARN);

			BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
			Assert.assertFalse(job.findBinForSlot(invalidName).isPresent());
		});
	}

	@Test
	public void testReservationlessDeckingDoesNotReturnAllUnits() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Two discharges, but the canned reply below places only the first.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.now())
				.to(builder.coordinate("A1", 1, 1, 1));
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.now())
				.to(builder.coordinate("A1", 2, 1, 1));
		harness().writeModel(builder);
		// Switches the yard config to take move times from quay commander EMTs before the job
		// runs.
		useQuayCommanderEmt();

		BaseQueryReservationlessDeckingJob mockJob = EasyMock.createMockBuilder(BaseQueryReservationlessDeckingJob.class)
				.withConstructor()
				.addMockedMethod("makeReservationlessDeckingSlotChoosingRequest", List.class)
				.createMock();

		Map<String, String> deckingResponse = ImmutableMap.of(
				builder.move(0).getContainerId(), "A2003B"
		);
		EasyMock.expect(mockJob.makeReservationlessDeckingSlotChoosingRequest(EasyMock.anyObject()))
				.andReturn(deckingResponse);

		EasyMock.replay(mockJob);

		// The unplaced container is expected to log "decking did not find position", while execute
		// still finishes and stores the one placement it got.
		_loggers.expect(BaseQueryReservationlessDeckingJob.class).withMessage("decking did not find position");
		session().openAndRun(() -> mockJob.execute());

		session().openAndRun(() -> {
			IJsonResourceManager jsonManager = (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
			Optional<JsonResource<PredictedInboundMoveSlotChoices>> rdResultsJsonOpt = jsonManager.findByName(
					PredictedInboundMoveSlotChoices.class,
					"ycbPredictedInboundMoveSlotChoices"
			);
			Assert.assertTrue(rdResultsJsonOpt.isPresent());

			JsonResource<PredictedInboundMoveSlotChoices> jsonResource = rdResultsJsonOpt.get();
			// Only the one placed move is stored; the unplaced one leaves no entry.
			Assert.assertEquals(1L, jsonResource.getPojoSafe().get().getResponses().size());
		});
		EasyMock.verify(mockJob);
	}

	@Test
	public void testQueryDischargeWis() {
		// Six moves, indexed 0 to 5 in creation order. The expected set below holds 1 (discharge 3
		// minutes ago), 2 (discharge in 10 minutes) and 5 (rail discharge now). It leaves out 0 (a
		// load), 3 (a discharge two hours out) and 4 (a discharge with no EMT and a truck in
		// transit).
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Load in the future, in quay commander EMT
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 4, 1, 1))
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(20, TimeUnit.MINUTES));
		// Discharge in the past in quay commander EMT
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.nowMinus(3, TimeUnit.MINUTES))
				.to(builder.coordinate("A1", 1, 1, 1));
		// Discharge in the future in quay commander EMT
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.nowPlus(10, TimeUnit.MINUTES))
				.to(builder.coordinate("A1", 1, 1, 1));
		// Discharge in the future in quay commander EMT
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.nowPlus(2, TimeUnit.HOURS))
				.to(builder.coordinate("A1", 1, 1, 1));
		// Discharge with no EMT and TIT
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withTruckInTransit()
				.to(builder.coordinate("A1", 5, 1, 1));
		// Rail Discharge
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.RailDisch)
				.withEmt(builder.now())
				.to(builder.coordinate("A1", 6, 1, 1));

		harness().writeModel(builder);

		// The config is written before the session opens, so the query sees quay commander EMTs as
		// the move-time source.
		useQuayCommanderEmt();

		// Carry WI gkeys are compared as sets, so the order the query returns does not matter.
		Set<Long> expectedGkeys = Sets.newHashSet(
				builder.move(1).getCarryWiGkey(),
				builder.move(2).getCarryWiGkey(),
				builder.move(5).getCarryWiGkey());

		session().openAndRun(() -> {
			BaseQueryReservationlessDeckingJob job = new BaseQueryReservationlessDeckingJob();
			Set<Long> foundGkeys = job.queryDischargeWis().stream()
					.map(WorkInstructionHbr::getWiGkey)
					.collect(Collectors.toSet());
			Assert.assertEquals("query finds unexpected wis", expectedGkeys, foundGkeys);
		});
	}

	/**
	 * Writes the move-time source config as a separate model; callers use it after writing their
	 * move model.
	 */
	void useQuayCommanderEmt() {
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModel(configModel);
	}
}
