/*
 * Tests for YcBalancerDischargeDemandComponent, working at two levels. Most tests build a lane-A
 * RTG yard with inbound moves, write it through the harness, run the data provider, and inspect
 * the demand ranges and sources in the resulting model's demand profile. The rest construct the
 * component directly, assign EasyMock mocks to its package-visible fields, and call one method in
 * isolation. Decking tests write a map from carry WI gkey to bin gkey into the reservationless
 * decking cache inside a session before the provider runs. When no cache is written, that run is
 * expected to throw MessageCollectorWrapperException.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.reservationlessdecking.ReservationlessDeckingCacheAdapter;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings("Duplicates")
public class YcBalancerDischargeDemandComponentSaTestSuite extends BaseN4Test implements
		YcBalancerMixin, RtgMixin {
	/**
	 * Used only by findBinForSlot, to warn when a slot name resolves to no bin.
	 */
	private static final Logger LOGGER = Logger.getLogger(YcBalancerDischargeDemandComponentSaTestSuite.class);

	/**
	 * One rail discharge into coordinate ("A1", 4, 1, 1) with an EMT 20 minutes ahead; the move
	 * kind must reach the only demand source unchanged.
	 */
	@Test
	public void testRailDischarge() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.to(builder.coordinate("A1", 4, 1, 1))
				.withMoveKind(WiMoveKindEnum.RailDisch)
				.withEmt(builder.nowPlus(20, TimeUnit.MINUTES));

		harness().writeModel(builder);
		IYcBalancerModel model = runYcBalancerDataProvider();

		// getOnlyElement throws if there are zero or several sources, so this line also asserts
		// exactly one demand source.
		IDemandSource demandSource = Iterables.getOnlyElement(model.getDemandProfile().getAllDemandSources());
		Assert.assertEquals(WiMoveKindEnum.RailDisch, demandSource.getMoveKind());

	}

	/**
	 * The component must delegate to the provider with its own _referenceDate; assertSame proves
	 * the very Date returned by the provider comes back.
	 */
	@Test
	public void testGetWiMoveTime() {
		IWiMoveTimeProvider wiMoveTimeProvider = EasyMock.createMock(IWiMoveTimeProvider.class);
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		Date referenceDate = new Date();
		Date moveTime = new Date();
		EasyMock.expect(wiMoveTimeProvider.getWiMoveTime(wi, referenceDate)).andReturn(moveTime);
		EasyMock.replay(wiMoveTimeProvider, wi);

		YcBalancerDischargeDemandComponent component = new YcBalancerDischargeDemandComponent();
		component._referenceDate = referenceDate;
		component._wiMoveTimeProvider = wiMoveTimeProvider;
		Assert.assertSame(moveTime, component.getWiMoveTime(wi));

		// verify fails unless getWiMoveTime was called with exactly this WI and reference date.
		EasyMock.verify(wiMoveTimeProvider, wi);
	}

	@Test
	public void testIsDischargeWiExcludedAlreadyIncluded() {
		Long wiGkey = 1002L;

		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		WorkQueue wq = EasyMock.createMock(WorkQueue.class);
		// getWiGkey is expected exactly twice across the two isDischargeWiExcluded calls below,
		// and verify fails on any other count.
		EasyMock.expect(wi.getWiGkey()).andReturn(wiGkey).times(2);

		Date now = new Date();
		// anyTimes makes reading the EMT optional, so the test does not depend on whether the
		// component looks at it.
		EasyMock.expect(wi.getValidatedEstimatedMoveTime()).andReturn(now).anyTimes();
		EasyMock.replay(wi, wq);

		YcBalancerDischargeDemandComponent component = new YcBalancerDischargeDemandComponent();
		component._consideredMoves = Sets.newHashSet(wiGkey);

		// gkey in moves considered: excluded
		Assert.assertTrue(component.isDischargeWiExcluded(wi));

		// Clearing mutates the set object the component holds, so the second call sees no
		// considered gkeys without reassigning the field.
		component._consideredMoves.clear();
		// gkey not in moves considered: not excluded
		Assert.assertFalse(component.isDischargeWiExcluded(wi));

		EasyMock.verify(wi, wq);
	}

	@Test
	public void testSingleDischarge() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// With the EMT 55 minutes ahead, the single range is expected in time frame T5;
		// testTwinDischarge's 15 minutes maps to T1.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.nowPlus(55, TimeUnit.MINUTES))
				.to(builder.coordinate("A1", 4, 2, 1));
		harness().writeModel(builder);
		// Switches the move time source after the yard model is written and before the provider
		// runs, so the builder's EMTs are the move times used.
		useQuayCommanderEmt();

		IYcBalancerModel model = runYcBalancerDataProvider();

		Collection<DemandRange> ranges = model.getDemandProfile().getAllDemandRanges();
		DemandRange range = Iterables.getOnlyElement(ranges);
		// The demand range must lie inside the target stack ("A1", 4, 2), not merely in the block.
		Assert.assertTrue(builder.stack("A1", 4, 2).contains(range.getBlockRange()));
		Assert.assertEquals(DemandTimeFrame.T5, range.getDemandSource().getTimeFrame());
	}

	@Test
	public void testSingleDischargeNoEmt() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// No EMT is set and the quay commander source is not configured; the expected outcome is
		// that the move produces no demand ranges at all.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 4, 2, 1));
		harness().writeModel(builder);

		YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
		IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

		Collection<DemandRange> ranges = model.getDemandProfile().getAllDemandRanges();
		Assert.assertTrue(ranges.isEmpty());
	}


	/**
	 * Runs with the test config provider without writing any decking cache; the run is expected to
	 * fail with MessageCollectorWrapperException.
	 */
	@Test(expected = MessageCollectorWrapperException.class)
	public void testSingleDischargeWithReservationlessDeckingConnectionFailure() {
		YardModel yardModel = YardModelFactory.oneTranstainerBlock();
		harness().writeModel(yardModel);

		YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
		runYcBalancerDataProvider(configProvider);
		// expect exception
	}

	/**
	 * An empty decking result written to the cache must let the provider finish without throwing.
	 */
	@Test
	public void testSingleDischargeWithReservationlessDeckingZeroResults() {
		YardModel yardModel = YardModelFactory.oneTranstainerBlock();
		harness().writeModel(yardModel);

		// write the cache within a session
		session().openAndRun(() ->
				new ReservationlessDeckingCacheAdapter().writeResultsToCache(new HashMap<>()));

		YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
		runYcBalancerDataProvider(configProvider);
		// expect no errors
	}

	/**
	 * The move targets ("A1", 1, 1, 1), but the cache maps its carry WI to another bin, and the
	 * range must fall in stack ("A1", 2, 2), so the cached decking result takes precedence over
	 * the move's own coordinate.
	 */
	@Test
	public void testSingleDischargeWithReservationlessDeckingMockResponse() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.now())
				.to(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);
		useQuayCommanderEmt();

		// write the cache within a session
		session().openAndRun(() -> {
			// get() throws NoSuchElementException if the slot has no bin, which fails the test
			// inside the session.
			Map<Long, Long> deckingResponse = ImmutableMap.of(
					builder.move(0).getCarryWiGkey(), findBinForSlot("A1003B").get()
			);
			new ReservationlessDeckingCacheAdapter().writeResultsToCache(deckingResponse);
		});

		YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();
		IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

		DemandRange range = Iterables.getOnlyElement(model.getDemandProfile().getAllDemandRanges());
		Assert.assertTrue(builder.stack("A1", 2, 2).contains(range.getBlockRange()));
	}

	/**
	 * Two inbound moves plus a twin carry, all targeted in block A1, are decked by the cache into
	 * block A2; the twin counts on its own, so three ranges are expected there.
	 */
	@Test
	public void testMultipleDischargesWithReservationlessDeckingMockResponse() throws Exception {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withEmt(builder.now())
				.withMoveKind(WiMoveKindEnum.VeslDisch) // move 0
				.to(builder.coordinate("A1", 1, 1, 1));
		builder.createInboundMove()
				.withEmt(builder.now())
				.withMoveKind(WiMoveKindEnum.VeslDisch) // move 1
				.to(builder.coordinate("A1", 2, 1, 1));
		builder.createTwinCarryWithPrevious()       // move 2
				.withEmt(builder.now())             // twin - previous move
				.to(builder.coordinate("A1", 2, 2, 1));
		harness().writeModel(builder);
		useQuayCommanderEmt();

		YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();

		session().openAndRun(() -> {
			Map<Long, Long> deckingResponse = ImmutableMap.of(
					builder.move(0).getCarryWiGkey(), findBinForSlot("A2003B").get(),
					builder.move(1).getCarryWiGkey(), findBinForSlot("A2005A").get(),
					builder.move(2).getCarryWiGkey(), findBinForSlot("A2005B").get()
			);
			new ReservationlessDeckingCacheAdapter().writeResultsToCache(deckingResponse);
		});

		// The cache was written in the earlier session, so the provider reads the mocked decking
		// results here.
		IYcBalancerModel model = runYcBalancerDataProvider(configProvider);

		Collection<DemandRange> ranges = model.getDemandProfile().findDemandRangesIn(builder.block("A2"));
		Assert.assertEquals("unexpected number of demand ranges", 3, ranges.size());
	}


	/**
	 * A twin pair with equal EMTs 15 minutes ahead, going to levels 1 and 2 of the same stack,
	 * must yield two ranges, one per move.
	 */
	@Test
	public void testTwinDischarge() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.nowPlus(15, TimeUnit.MINUTES))
				.to(builder.coordinate("A1", 1, 1, 1));
		builder.createTwinCarryWithPrevious()
				.withEmt(builder.nowPlus(15, TimeUnit.MINUTES))
				.to(builder.coordinate("A1", 1, 1, 2));

		harness().writeModel(builder);
		useQuayCommanderEmt();

		IYcBalancerModel model = runYcBalancerDataProvider();

		Collection<DemandRange> ranges = model.getDemandProfile().getAllDemandRanges();
		Assert.assertEquals(2, ranges.size());
		for (DemandRange range : ranges) {
			Assert.assertEquals(DemandTimeFrame.T1, range.getTimeFrame());
			// The twin carry sets no move kind of its own, yet both ranges must report VeslDisch.
			Assert.assertEquals(WiMoveKindEnum.VeslDisch, range.getDemandSource().getMoveKind());
			Assert.assertTrue(builder.stack("A1", 1, 1).contains(range.getBlockRange()));
		}

	}

	@Test
	public void testMapDemandSource() {
		WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
		ICoordinate coordinate = EasyMock.createMock(ICoordinate.class);
		IDemandMapper demandMapper = EasyMock.createMock(IDemandMapper.class);
		// Each of these reads is expected exactly once during mapDemandSource.
		EasyMock.expect(wi.describeWi()).andReturn("xyz");
		EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.Other);

		// The capture records the DemandSource handed to distributeToRange, and eq requires the
		// coordinate itself to be passed as the block range.
		Capture<DemandSource> source = new Capture<>();
		// The casts pick the distributeToRange overload taking IDemandSource and IBlockRange for
		// the matcher arguments.
		demandMapper.distributeToRange((IDemandSource) EasyMock.capture(source), (IBlockRange) EasyMock.eq(coordinate));
		EasyMock.expectLastCall();
		EasyMock.replay(wi, coordinate, demandMapper);

		YcBalancerDischargeDemandComponent component = new YcBalancerDischargeDemandComponent();
		component._demandMapper = demandMapper;
		component.mapDemandSource(wi, coordinate, DemandTimeFrame.T2);
		Assert.assertEquals(WiMoveKindEnum.Other, source.getValue().getMoveKind());
		Assert.assertEquals(DemandTimeFrame.T2, source.getValue().getTimeFrame());
		// Each WI contributes a demand of exactly 1.0; the delta of 0.0 allows no tolerance.
		Assert.assertEquals(1.0, source.getValue().getDemand(), 0.0);

		EasyMock.verify(wi, coordinate, demandMapper);
	}

	// configures the move time source to use quay commander EMTs
	void useQuayCommanderEmt() {
		// Writes MOVE_TIME_SOURCE as a config model through the harness; tests call this after
		// writing the yard and before running the provider.
		ConfigModel configModel = new ConfigModel()
				.withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModel(configModel);
	}

	/**
	 * Needs an open session with a thread yard; requireNonNull throws if the yard, the
	 * STOWAGE_CONTAINERS context or the ABM_STACK type is not found.
	 */
	private Optional<Long> findBinForSlot(String inSlotName) {
		AbstractBin yardBinModel = Objects.requireNonNull(ContextHelper.getThreadYard()).getYrdBinModel();
		BinContext binContext = Objects.requireNonNull(BinContext.findBinContext("STOWAGE_CONTAINERS"));
		BinType binType = Objects.requireNonNull(BinType.findBinType("ABM_STACK"));
		Long binGkey = yardBinModel.findDescendantBinGkeyByNameAndType(inSlotName, binContext, binType);

		// A slot with no bin yields an empty Optional and a warning rather than an exception,
		// leaving callers to decide how to fail.
		if (binGkey == null) LOGGER.warn("cannot find bin for slot: " + inSlotName);
		return Optional.ofNullable(binGkey);
	}

}
