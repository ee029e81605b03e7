package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.context.BasicYcBalancerDataProviderContext;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandConfidence;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests for {@link RtgMoveDemandComponent}.
 */
public class RtgMoveDemandComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin {

	//region demand distribution

	@Test
	public void testDistributeDemand() {
		// Two intrastack moves; the assertions below expect exactly one demand range in each of
		// rows 2 and 4 of block A1.
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		harness().writeModel(builder);

		IYcBalancerModel ycModel = runYcBalancerDataProvider();

		//then: only two demand ranges
		IDemandProfile demandProfile = ycModel.getDemandProfile();
		// An identity set counts each returned range object once, even when two distinct ranges
		// would compare equal, so the size check is on distinct instances.
		Set<DemandRange> demandRanges = Sets.newIdentityHashSet();
		demandRanges.addAll(demandProfile.getAllDemandRanges());
		assertEquals(2, demandRanges.size());

		// demand in row 2
		Collection<DemandRange> rangesRow2 = demandProfile.findDemandRangesIn(builder.row("A1", 2));
		assertEquals(1, rangesRow2.size());
		demandRanges.removeAll(rangesRow2);

		// demand in row 4
		Collection<DemandRange> rangesRow4 = demandProfile.findDemandRangesIn(builder.row("A1", 4));
		assertEquals(1, rangesRow4.size());
		demandRanges.removeAll(rangesRow4);

		// Every range must have been claimed by row 2 or row 4; anything left over lies somewhere
		// else.
		assertTrue("found unexpected demand ranges", demandRanges.isEmpty());
	}

	//endregion

	//region creating demand entity

	/**
	 * {@link RtgMoveDemandComponent#createDemand(RtgMove)}
	 */
	@Test
	public void testCreateDemand() {
		// A move with no time slot set: the expected demand is one unit in frame T0 with HIGH
		// confidence, and the move kind is copied from the entity.
		RtgMove rtgMoveEntity = new RtgMove();
		rtgMoveEntity.setRtgMoveKind(WiMoveKindEnum.VeslLoad);
		rtgMoveEntity.setRtgmovePurpose(WaMovePurposeEnum.TRANSFER_OUT);
		RtgMoveDemandComponent component = new RtgMoveDemandComponent();

		IDemandSource demandSource = component.createDemand(rtgMoveEntity);
		assertEquals(DemandConfidence.HIGH, demandSource.getConfidence());
		assertEquals(DemandTimeFrame.T0, demandSource.getTimeFrame());
		assertEquals(1.0, demandSource.getDemand(), 0.0);
		assertEquals(WiMoveKindEnum.VeslLoad, demandSource.getMoveKind());
	}

	//endregion

	//region finding block and stacks

	/**
	 * {@link RtgMoveDemandComponent#findStowageBlockCoordinate(RtgMove)}
	 */
	@Test
	public void testFindStowageBlockCoordinate() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
		harness().writeModel(yardModel);

		IYcBalancerModel ycModel = new BasicYcBalancerModel();
		ycModel.setLayout(yardModel);

		BasicYcBalancerDataProviderContext context = new BasicYcBalancerDataProviderContext();
		context.putValue(IYcBalancerDataProviderContext.YC_MODEL, ycModel);

		RtgMoveDemandComponent component = new RtgMoveDemandComponent();
		component.setContext(context);

		// set up the blocks and stacks to work with
		Long tpGkey = yardModel.getStackGkey("T1", 1, 1);
		Long stackGkey = yardModel.getStackGkey("A1", 1, 1);

		// no coordinate on transtainer move
		RtgMove tpMove = new RtgMove();
		tpMove.setRtgmoveOriginYardStackGkey(tpGkey);
		tpMove.setRtgmoveDestYardStackGkey(tpGkey);
		// When both ends are in transtainer T1, there is no stowage block to attach demand to.
		assertFalse(component.findStowageBlockCoordinate(tpMove).isPresent());

		RtgMove tpDestMove = new RtgMove();
		tpDestMove.setRtgmoveDestYardStackGkey(tpGkey);
		// A transtainer destination alone also yields no coordinate.
		assertFalse(component.findStowageBlockCoordinate(tpDestMove).isPresent());

		// coordinate on stowage block move
		RtgMove stackDestMove = new RtgMove();
		stackDestMove.setRtgmoveDestYardStackGkey(stackGkey);
		Optional<ICoordinate> stackDestCoord = component.findStowageBlockCoordinate(stackDestMove);
		assertTrue(stackDestCoord.isPresent());
		// The coordinate returned for a stack end is that stack's bin.
		assertEquals(stackGkey, stackDestCoord.get().getBinGkey());

		// no transtainer origin coordinate
		RtgMove tpOriginMove = new RtgMove();
		tpOriginMove.setRtgmoveOriginYardStackGkey(tpGkey);
		// A transtainer origin with no destination also yields no coordinate.
		assertFalse(component.findStowageBlockCoordinate(tpOriginMove).isPresent());

		// stack origin coordinate
		RtgMove stackOriginMove = new RtgMove();
		stackOriginMove.setRtgmoveOriginYardStackGkey(stackGkey);
		Optional<ICoordinate> stackOriginCoord = component.findStowageBlockCoordinate(stackOriginMove);
		assertTrue(stackOriginCoord.isPresent());
		assertEquals(stackGkey, stackOriginCoord.get().getBinGkey());
	}

	/**
	 * RTG moves should always have coordinates, but if they don't, no demand is created.
	 */
	@Test
	public void testRtgMoveNoCoordinates() {
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);
		harness().writeModel(builder);

		// remove the coordinates from the move
		session().openAndRun(() -> {
			// Clearing both stack gkeys leaves the move with no coordinate at all. The component
			// must then log a WARN and add no demand range.
			RtgMove move = getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
			move.setRtgmoveDestYardStackGkey(null);
			move.setRtgmoveOriginYardStackGkey(null);
		});

		// run the component
		_loggers.expect(RtgMoveDemandComponent.class)
				.withMessage("cannot locate coordinate for", Level.WARN);
		IYcBalancerModel model = runYcBalancerDataProvider();
		assertEquals(0, model.getDemandProfile().getAllDemandRanges().size());
	}

	//endregion

	//region finding RTG moves

	/**
	 * {@link RtgMoveDemandComponent#findRtgMoves()}
	 */
	@Test
	public void testFindRtgMovesOneQuery() {
		// Mocks default to exactly one call per expectation. A second lookup or query fails on the
		// mock, and a missing one fails at verify.
		HibernateApi hibernate = EasyMock.createMock(HibernateApi.class);
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

		// when getting moves, find entities by domain query and return an empty list
		expect(resolver.getHibernateApi()).andReturn(hibernate);
		expect(hibernate.findEntitiesByDomainQuery(anyObject(DomainQuery.class)))
				.andReturn(Collections.emptyList());
		replay(hibernate, resolver);

		// fetch rtg moves
		RtgMoveDemandComponent component = new RtgMoveDemandComponent();
		component.setN4Resolver(resolver);
		// An empty query result must give an empty list.
		assertEquals(0, component.findRtgMoves().size());

		// verify components
		verify(hibernate, resolver);
	}

	/**
	 * {@link RtgMoveDemandComponent#findRtgMoves()}
	 */
	@Test
	public void testFindRtgMovesScopedByYard() {
		// create moves in YRDA
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);
		// The yards get different move counts, 1 and 2, so a query that ignores scope shows up as
		// a wrong count.
		switchToYardA().writeModel(builder);

		// create moves in YRDB
		RtgModelBuilder builderB = RtgModelFactory.createOutboundMoves(2);
		// This switches only the facility and yard; the operator and complex are the same as for
		// yard A.
		switchToYardB().writeModel(builderB);

		// check that only one shows up
		switchToYardA().session().openAndRun(() -> {
			RtgMoveDemandComponent component = new RtgMoveDemandComponent();
			List<RtgMove> moves = component.findRtgMoves();
			// This runs in yard A's scope, so only that yard's single move may be returned.
			assertEquals("unexpected number of moves in YRDA", 1, moves.size());
		});

		// and two show up here
		switchToYardB().session().openAndRun(() -> {
			RtgMoveDemandComponent component = new RtgMoveDemandComponent();
			List<RtgMove> moves = component.findRtgMoves();
			assertEquals("unexpected number of moves in YRDB", 2, moves.size());
		});
	}

	/**
	 * RTG moves can only be used to balance YCs if they have CRANES assigned to them
	 * {@link RtgMoveDemandComponent#findRtgMoves()}
	 */
	@Test
	public void testFindRtgMovesAssignedLoadsOnly() {
		// Two loads are written, but only the one assigned to the crane may be returned.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// add a crane (so we know it works properly)
		IRtgCrane crane = builder.createCrane().coveringEntireLane();

		// load; assigned to the crane - use it
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 2)).to(builder.coordinate("T1", 1, 1, 1))
				.assignTo(crane)
				.writeRtgMoveEntity();

		// another load; not assigned to a crane - not usable
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		// collect moves; find one
		session().openAndRun(() -> {
			RtgMoveDemandComponent component = new RtgMoveDemandComponent();
			List<RtgMove> moves = component.findRtgMoves();
			assertEquals("unexpected number of load moves found", 1, moves.size());
		});
	}

	/**
	 * RTG moves can only be used to balance YCs if they have CRANES assigned to them
	 * {@link RtgMoveDemandComponent#findRtgMoves()}
	 */
	@Test
	public void testFindRtgMovesAssignedDischsOnly() {
		// Two discharges are written, but only the one assigned to the crane may be returned.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// add a crane (so we know it works properly)
		IRtgCrane crane = builder.createCrane().coveringEntireLane();

		// discharge; assigned to the crane - use it
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 1, 1, 2))
				.assignTo(crane)
				.writeRtgMoveEntity();

		// another discharge; not assigned to a crane - not usable
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 1, 1, 1))
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		// collect moves; find one
		session().openAndRun(() -> {
			RtgMoveDemandComponent component = new RtgMoveDemandComponent();
			List<RtgMove> moves = component.findRtgMoves();
			assertEquals("unexpected number of discharge moves found", 1, moves.size());
		});
	}

	//endregion

	//region other cases

	/**
	 * Moves for a lane with no assigned stacking cranes should still be processed.
	 * {@link RtgMoveDemandComponent#findRtgMoves()}
	 */
	@Test
	public void testFindMoveAndStowageBlockCoordinateNoCraneInLane() {

		// required components
		RtgModelBuilder builder = RtgModelFactory
				.newBuilderForLaneA();

		// make sure that there are no cranes
		assertTrue(builder.getCranes().isEmpty());

		// add the required intrastack move
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 1, 2, 1));
		// The lane has no cranes, and this move is not written as an RTG move entity here. The
		// sequencer run below is what produces the record.
		harness().writeModel(builder);

		// run the RTG sequencer to get some move records that we can pick our move out of
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// The lane has no cranes, so the query is not restricted by CHE zone. The move's work
		// instruction still has to be picked up.
		configProvider.setIsWiQueryRestrictedByCheZone(false);
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		// With no crane, the sequencer reports the move as blocked. getOnlyElement fails unless
		// exactly one blocked move exists.
		List<IRtgMove> blockedMoves = (List<IRtgMove>) results.getModel().getValue(RtgModelComponent.BLOCKED_MOVES);
		IRtgMove move = Iterables.getOnlyElement(blockedMoves);

		// create a YC Balancer model for the layout that we're working with
		IYcBalancerModel ycModel = new BasicYcBalancerModel();
		ycModel.setLayout(builder.yard());

		BasicYcBalancerDataProviderContext context = new BasicYcBalancerDataProviderContext();
		context.putValue(IYcBalancerDataProviderContext.YC_MODEL, ycModel);

		RtgMoveDemandComponent component = new RtgMoveDemandComponent();
		component.setContext(context);

		// collect move; find one
		session().openAndRun(() -> {
			List<RtgMove> moves = component.findRtgMoves();
			assertEquals(1, moves.size());
			assertEquals(move.getRtgMoveGkey(), moves.get(0).getRtgmoveGkey());
			// A move in a lane without cranes must still resolve to a stowage block coordinate.
			assertTrue(component.findStowageBlockCoordinate(moves.get(0)).isPresent());
		});
	}

	/**
	 * {@link RtgMoveDemandComponent} skips over moves that the RTG Sequencer finds completely blocked.
	 */
	@Test
	public void testIgnoreBlockedMovesUsingSequencer() {
		// create mock demand mapper that accepts any distribution
		IDemandMapper demandMapper = EasyMock.createMock(IDemandMapper.class);
		// Record mode: this call, together with anyTimes, allows any number of distributions,
		// including none. The final verify therefore passes either way.
		demandMapper.distributeToRange(anyObject(IDemandSource.class), anyObject(IBlockRange.class));
		EasyMock.expectLastCall().anyTimes();
		replay(demandMapper);

		// model builder for a pocket of the yard
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		// create one crane
		builder.createCrane().coveringEntireLane();

		// add a load move with a truck in transit
		IRtgMove move = builder
				.createOutboundMove()
					.withMoveKind(WiMoveKindEnum.VeslLoad)
					.from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1))
					.withTruckInTransit();
		harness().writeModel(builder);

		// run the RTG sequencer so we can get block moves
		runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

		// create the YC Balancer context that we need to query moves from
		BasicYcBalancerDataProviderContext context = createContextForBlockedMoveTest(demandMapper, builder);

		// run the component
		RtgMoveDemandComponent component = new RtgMoveDemandComponent();
		component.setContext(context);
		session().openAndRun(() -> {
			component.doRun();
			// MOVES_CONSIDERED holds work instruction gkeys. The one unblocked move must be
			// counted.
			Set<Long> wiGkeys = (Set<Long>) component.findResource(IYcBalancerDataProviderContext.MOVES_CONSIDERED);
			assertEquals(1, wiGkeys.size());
		});

		// BYPASS the WI for the move to block it
		session().openAndRun(() -> {
			// The bypass runs in its own session, so it is committed before the sequencer runs
			// again.
			WorkInstruction bypassedWi = (WorkInstruction) HibernateApi.getInstance()
					.get(WorkInstruction.class, move.getCarryWiGkey());
			bypassedWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});

		// run the RTG sequencer; moves now completely blocked
		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);

		// create a new context for the component - it will never find the move
		BasicYcBalancerDataProviderContext secondContext = createContextForBlockedMoveTest(demandMapper, builder);
		RtgMoveDemandComponent secondComponent = new RtgMoveDemandComponent();
		secondComponent.setContext(secondContext);
		session().openAndRun(() -> {
			secondComponent.doRun();
			Set<Long> wiGkeys = (Set<Long>) secondComponent.findResource(IYcBalancerDataProviderContext.MOVES_CONSIDERED);
			assertEquals(0, wiGkeys.size());
		});

		// verify the demand mapper
		verify(demandMapper);
	}

	/**
	 * Each call builds a new context with an empty MOVES_CONSIDERED set and an empty
	 * RTG_MOVES_CONSIDERED list, so runs share no state. Only the demand mapper is shared.
	 */
	@NotNull
	private BasicYcBalancerDataProviderContext createContextForBlockedMoveTest(IDemandMapper inDemandMapper,
																			  RtgModelBuilder inBuilder) {
		IYcBalancerModel ycModel = new BasicYcBalancerModel();
		ycModel.setLayout(inBuilder.yard());

		BasicYcBalancerDataProviderContext context = new BasicYcBalancerDataProviderContext();
		context.putValue(IYcBalancerDataProviderContext.YC_MODEL, ycModel);
		context.putValue(IYcBalancerDataProviderContext.DEMAND_MAPPER, inDemandMapper);
		context.putValue(IYcBalancerDataProviderContext.MOVES_CONSIDERED, Sets.newHashSet());
		context.putValue(IYcBalancerDataProviderContext.CONFIG_PROVIDER, YcBalancerMixin.getConfigProviderForTests());
		context.putValue(IYcBalancerDataProviderContext.RTG_MOVES_CONSIDERED, new ArrayList<>());
		return context;
	}

	/**
	 * {@link RtgMoveDemandComponent#getTimeFrame(RtgMove)}
	 */
	@Test
	public void testGetTimeFrame() {
		// create required components; one minute per move
		IYcBalancerConfigProvider configProvider = EasyMock.createMock(IYcBalancerConfigProvider.class);
		// Sixty thousand milliseconds is one minute per move. Each demand time frame then spans
		// ten minutes of time slot.
		expect(configProvider.getAvgMoveDurationMillis()).andReturn(60000L).anyTimes();
		replay(configProvider);

		// model test component
		RtgMoveDemandComponent component = new RtgMoveDemandComponent();
		component._configProvider = configProvider;

		// default timeslot; should always map to T0
		RtgMove move = new RtgMove();
		// A move whose time slot was never set falls in T0.
		assertEquals(DemandTimeFrame.T0, component.getTimeFrame(move));

		//check that each minute maps to the correct time frame
		assertTimeSlot(component, move, 0, DemandTimeFrame.T0);
		assertTimeSlot(component, move, 1, DemandTimeFrame.T0);
		assertTimeSlot(component, move, 9, DemandTimeFrame.T0);
		assertTimeSlot(component, move, 10, DemandTimeFrame.T1);
		assertTimeSlot(component, move, 19, DemandTimeFrame.T1);
		assertTimeSlot(component, move, 20, DemandTimeFrame.T2);
		assertTimeSlot(component, move, 29, DemandTimeFrame.T2);
		assertTimeSlot(component, move, 30, DemandTimeFrame.T3);
		assertTimeSlot(component, move, 39, DemandTimeFrame.T3);
		assertTimeSlot(component, move, 40, DemandTimeFrame.T4);
		assertTimeSlot(component, move, 49, DemandTimeFrame.T4);
		assertTimeSlot(component, move, 50, DemandTimeFrame.T5);
		assertTimeSlot(component, move, 59, DemandTimeFrame.T5);
		assertTimeSlot(component, move, 60, DemandTimeFrame.T5);
		assertTimeSlot(component, move, 61, DemandTimeFrame.T5);
	}

	private static void assertTimeSlot(RtgMoveDemandComponent inComponent, RtgMove inMove,
									   long inTimeMinutes, DemandTimeFrame inTimeFrame) {
		// This overwrites the time slot on the shared move instance before each check.
		inMove.setRtgmoveTimeSlot(inTimeMinutes);
		assertEquals(inTimeFrame, inComponent.getTimeFrame(inMove));
	}

	//endregion

	//region other utilities

	TestHarness switchToYardA() {
		harness().setScopeCoordinate("OPRA", "CPXA", "FCLA", "YRDA");
		return harness();
	}

	TestHarness switchToYardB() {
		harness().setScopeCoordinate("OPRA", "CPXA", "FCLB", "YRDB");
		return harness();
	}

	//endregion
}
