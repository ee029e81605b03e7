/*
 * Tests how RtgTransferReadyComponent decides whether a truck is ready for transfer, at three
 * levels. Some tests call its checks directly on a component wired by createComponent around an
 * in-memory builder model and a test config provider. Others write the builder model, and
 * sometimes a ConfigModel for TZ arrival, through the harness, then run the sequencer or its data
 * provider and read isTruckReadyForTransfer from the moves it returns. The road-move tests feed
 * the component EasyMock mocks for the truck, exchange lanes, areas and resolver, so they also pin
 * which lookups it makes. Every end-to-end test must write its models before running the sequencer
 * on the builder's lane name.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.LaneAssignmentSequenceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.road.business.model.TruckTransaction;

import java.util.Optional;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * The harness(), session(), _loggers, getEntity and runRtgSequencer helpers used below are not
 * declared in this class, so they come from BaseN4Test or RtgMixin.
 */
public class RtgTransferReadySaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * The move ends in transfer zone T1, but its truck arrived in T2. The component is expected to
	 * reject it even though the crane covers the whole lane.
	 */
	@Test
	public void testIsTruckCloseEnoughParkedInWrongTz() {
		//given: outbound truck parked in wrong TZ, lane A
		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// A crane covering the entire lane keeps the crane range from being the reason for the
		// result, so only the truck position decides it.
		lModelBuilder.createCrane().coveringEntireLane();
		lModelBuilder
				.createOutboundMove()
				.from(lModelBuilder.coordinate("A1", 1, 1, 1))
				.to(lModelBuilder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(lModelBuilder.coordinate("T2", 1, 1, 1));

		//when
		RtgTransferReadyComponent rtgTransferReadyComponent = createComponent(
				lModelBuilder);
		// move(0) is the outbound move just built. It is wrapped as a candidate move because that
		// is the type the component's checks take.
		IRtgCandidateMove lMove = new RtgCandidateMove(lModelBuilder.move(0
				));
		//then
		Assert.assertFalse("truck should not be close enough",
				rtgTransferReadyComponent.isTruckCloseEnough(lMove));
	}


	/**
	 * The truck is in the right zone but at slot 3, while the move ends at slot 1, two slots
	 * apart. The assertions show that this gap is accepted or rejected depending on the config
	 * parameter.
	 */
	@Test
	public void testIsTruckCloseEnoughObeysAscdrt() {
		//given: outbound truck parked in TZ1, lane A1, the truck slot is 3 and the move end slot is 1
		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		lModelBuilder.createCrane().coveringEntireLane();
		lModelBuilder
				.createOutboundMove()
				.from(lModelBuilder.coordinate("A1", 1, 1, 1))
				.to(lModelBuilder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(lModelBuilder.coordinate("T1", 3, 1, 1));
		// The same provider instance is passed to the component and then changed after the
		// component exists. The assertions only pass if the component reads the parameter at each
		// call instead of caching it when it is created.
		RtgSequencerTestConfigProvider rtgSequencerConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		//when
		RtgTransferReadyComponent rtgTransferReadyComponent = createComponent(
				lModelBuilder, rtgSequencerConfigProvider);
		IRtgCandidateMove lMove = new RtgCandidateMove(lModelBuilder.move(0
				));


		//then
		rtgSequencerConfigProvider.setAscdrtParameter(0);
		Assert.assertFalse("truck should not be close enough",
				rtgTransferReadyComponent.isTruckCloseEnough(lMove));

		//then
		rtgSequencerConfigProvider.setAscdrtParameter(2);
		Assert.assertTrue("truck should be close enough",
				rtgTransferReadyComponent.isTruckCloseEnough(lMove));
	}


	/**
	 * The crane has explicit ranges on yard block A1 and transfer zone T1, with bays 1..5 in both,
	 * as the comments below state. The assertions show that the truck position and the move's
	 * yard-side coordinate must both lie inside a range.
	 */
	@Test
	public void testIsTruckInCheRange() {
		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// The crane is created without coveringEntireLane, so only the two ranges added next limit
		// where it can work.
		IRtgCrane lCrane = lModelBuilder.createCrane();
		lCrane.getCheRanges().add(lModelBuilder.range("A1", 1, 5, 1, 4));
		lCrane.getCheRanges().add(lModelBuilder.range("T1", 1, 5, 1, 1));

		//given: outbound move parked in TZ 1 slot x, che range is 1..5
		lModelBuilder.createOutboundMove()
				.from(lModelBuilder.coordinate("A1", 1, 1, 1))
				.to(lModelBuilder.coordinate("T1", 1, 1, 1));

		//given: inbound move parked in TZ 1 slot x, che range is 1..5
		lModelBuilder.createInboundMove()
				.from(lModelBuilder.coordinate("T1", 2, 1, 1))
				.to(lModelBuilder.coordinate("A1", 2, 1, 1));

		//when
		RtgTransferReadyComponent rtgTransferReadyComponent = createComponent(
				lModelBuilder);
		// The raw move is changed in place with setters. Each assertion wraps it in a fresh
		// RtgCandidateMove so the check sees the current positions.
		IRtgMove lMove = lModelBuilder.move(0);
		// Bay 6 is one past the range end of 5, so the truck is outside.
		lMove.setTruckPosition(lModelBuilder.coordinate("T1", 6, 1, 1));

		//then, outside range
		Assert.assertFalse(
				"truck should not be in che range",
				rtgTransferReadyComponent.isTruckInCheRange(new RtgCandidateMove(lMove)));

		//when, inside range
		lMove.setTruckPosition(lModelBuilder.coordinate("T1", 5, 1, 1));
		//then
		Assert.assertTrue("truck should be in range",
				rtgTransferReadyComponent.isTruckInCheRange(new RtgCandidateMove(lMove)));

		//when, start coordinate outside range
		lMove.setStartCoordinate(lModelBuilder.coordinate("A1", 6, 1, 1));
		//then
		Assert.assertFalse(
				"truck should not be in che range",
				rtgTransferReadyComponent.isTruckInCheRange(new RtgCandidateMove(lMove)));

		//when, inbound outside range
		lMove = lModelBuilder.move(1);
		// Bay 6 puts the inbound truck outside the T1 range while its end coordinate is still A1
		// bay 2, inside.
		lMove.setTruckPosition(lModelBuilder.coordinate("T1", 6, 1, 1));
		//then
		Assert.assertFalse(
				"truck should not be in che range",
				rtgTransferReadyComponent.isTruckInCheRange(new RtgCandidateMove(lMove)));

		//when, inside range
		lMove.setTruckPosition(lModelBuilder.coordinate("T1", 5, 1, 1));
		//then
		Assert.assertTrue("truck should be in range",
				rtgTransferReadyComponent.isTruckInCheRange(new RtgCandidateMove(lMove)));

		//when, end coordinate outside range
		lMove.setEndCoordinate(lModelBuilder.coordinate("A1", 6, 1, 1));
		//then
		Assert.assertFalse(
				"truck should not be in che range",
				rtgTransferReadyComponent.isTruckInCheRange(new RtgCandidateMove(lMove)));

	}

	/**
	 * Smallest end-to-end case. One inbound move from the factory is written and read back through
	 * the data provider alone, without sequencing, and it must come back flagged ready.
	 */
	@Test
	public void testTransferReadyFlagIsSet() {

		RtgModelBuilder lModelBuilder = RtgModelFactory.createInboundMoves(1);
		harness().writeModel(lModelBuilder);

		// The data provider reads the persisted lane by name, so the harness write above must come
		// first.
		IRtgModel aRtgmodel = runRtgSequencerDataProvider(lModelBuilder.getLaneName());

		Assert.assertEquals("unexpected number of moves", 1, aRtgmodel.getMoves().size());

		Assert.assertTrue("isTruckReadyForTransfer should be true", aRtgmodel.getMoves().get(0).isTruckReadyForTransfer());

	}


	/**
	 * The first inbound move's truck is at T1 bay 1, where its transfer point is. A twin-carry
	 * move on the same truck is added, with carriage slot 3 going to yard bay 2. Both moves must
	 * be flagged ready.
	 */
	@Test
	public void testTransferReadyFlagIsSetTwinCarry() {

		//given: inbound move parked in TZ, slot 1
		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		lModelBuilder
				.createCrane()
				.coveringEntireLane();
		lModelBuilder
				.createInboundMove()
				.from(lModelBuilder.coordinate("T1", 1, 1, 1))
				.to(lModelBuilder.coordinate("A1", 1, 1, 1))
				.withSlotOnCarriage("1")
				.withTruckArrivedAt(lModelBuilder.coordinate("T1", 1, 1, 1));

		//given: TC move, slot 3 on truck, slot 2 on lane
		lModelBuilder
				.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.from(lModelBuilder.coordinate("T1", 1, 1, 1))
				.to(lModelBuilder.coordinate("A1", 2, 1, 1));

		harness().writeModel(lModelBuilder);

		IRtgModel aRtgmodel = runRtgSequencerDataProvider(lModelBuilder.getLaneName());

		Assert.assertEquals("unexpected number of moves", 2, aRtgmodel.getMoves().size());

		Assert.assertTrue("isTruckReadyForTransfer should be true", aRtgmodel.getMoves().get(0).isTruckReadyForTransfer());
		Assert.assertTrue("isTruckReadyForTransfer should be true", aRtgmodel.getMoves().get(1).isTruckReadyForTransfer());

	}

	/**
	 * Unlike the test above, the first move's transfer point is T1 bay 9 while the shared truck
	 * stands at bay 1. Only its twin-carry partner, whose transfer point is bay 1, is expected
	 * ready, so readiness is judged per move and not per truck.
	 */
	@Test
	public void testTransferReadyForOneTwinCarry() {

		//given: inbound move parked in TZ, slot 1
		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		lModelBuilder
				.createCrane()
				.coveringEntireLane();
		lModelBuilder
				.createInboundMove()
				.from(lModelBuilder.coordinate("T1", 9, 1, 1))
				.to(lModelBuilder.coordinate("A1", 9, 1, 1))
				.withSlotOnCarriage("1")
				.withTruckArrivedAt(lModelBuilder.coordinate("T1", 1, 1, 1));

		//given: TC move, slot 3 on truck, slot 1 on lane
		lModelBuilder
				.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.from(lModelBuilder.coordinate("T1", 1, 1, 1))
				.to(lModelBuilder.coordinate("A1", 1, 1, 1));

		harness().writeModel(lModelBuilder);

		RtgSequencerTestConfigProvider rtgSequencerConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		//when
		RtgSequencerResults lResults = runRtgSequencer(
				lModelBuilder.getLaneName(),
				rtgSequencerConfigProvider).
				assertMoveCount(2);

		//then
		IRtgMove nonReadyMove = lResults.getMoveForContainer(lModelBuilder.move(0).getContainerId());
		IRtgMove aWiResult = lResults.getMoveForContainer(lModelBuilder.move(1).getContainerId());
		Assert.assertFalse("isTruckReadyForTransfer=false", nonReadyMove.isTruckReadyForTransfer());
		Assert.assertTrue("isTruckReadyForTransfer=true", aWiResult.isTruckReadyForTransfer());
	}


	/**
	 * With TZ arrival set to TRANSFER_POINT, a road delivery whose truck arrived at T1 bay 5, the
	 * same bay as its yard pickup at A1 bay 5, is expected ready.
	 */
	@Test
	public void testTransferReadyForRoadMoveInTp() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");

		//given: outgate move parked in transfer point
		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		lModelBuilder
				.createCrane()
				.coveringEntireLane();
		lModelBuilder
				.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(lModelBuilder.coordinate("A1", 5, 1, 1))
				.withTruckArrivedAt(lModelBuilder.coordinate("T1", 5, 1, 1));

		// writeModels stores the config and the lane model together, so the sequencer run sees the
		// TZ arrival setting.
		harness().writeModels(configModel, new N4SetupModel[]{lModelBuilder});

		//when
		RtgSequencerResults results = runRtgSequencer(lModelBuilder.getLaneName());
		results.assertMoveCount(1);

		//then
		IRtgMove aWiResult = results.getMoveForContainer(lModelBuilder.move(0).getContainerId());
		Assert.assertTrue(aWiResult.isTruckReadyForTransfer());
	}


	/**
	 * With TZ arrival set to TRANSFER_ZONE, an inbound truck placed only in zone T1, with no
	 * particular slot, is expected ready.
	 */
	@Test
	public void testTransferReadyForTTInTZTransferEnabled() {
		//given
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder
				.createCrane()
				.coveringEntireLane();
		modelBuilder
				.createInboundMove()
				.to(modelBuilder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(modelBuilder.findBlockByName("T1"));

		harness().writeModels(configModel, new N4SetupModel[]{modelBuilder});

		//when
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		results.assertMoveCount(1);

		//then
		IRtgMove aWiResult = results.getMoveForContainer(modelBuilder.move(0).getContainerId());
		Assert.assertTrue(aWiResult.isTruckReadyForTransfer());
	}

	/**
	 * The same TRANSFER_ZONE setup, but the truck is in zone T2. It must not be ready, so being in
	 * a transfer zone counts only if it is the right zone.
	 */
	@Test
	public void testTransferReadyForTTInWrongTZTransferEnabled() {
		//given
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder
				.createCrane()
				.coveringEntireLane();
		modelBuilder
				.createInboundMove()
				.to(modelBuilder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(modelBuilder.findBlockByName("T2"));

		harness().writeModels(configModel, new N4SetupModel[]{modelBuilder});

		//when
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		results.assertMoveCount(1);

		//then
		IRtgMove aWiResult = results.getMoveForContainer(modelBuilder.move(0).getContainerId());
		Assert.assertFalse(aWiResult.isTruckReadyForTransfer());
	}

	/**
	 * With TRANSFER_POINT configured, a yard-move truck that is only somewhere in the right zone
	 * T1 is not ready. The zone-level acceptance in the test above depends on the TRANSFER_ZONE
	 * setting.
	 */
	@Test
	public void testTransferReadyForTTInTZTransferDisabled() {
		//given
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");

		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder
				.createCrane()
				.coveringEntireLane();
		modelBuilder
				.createInboundMove()
				.to(modelBuilder.coordinate("A1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.YardMove)
				.withTruckInTz(modelBuilder.findBlockByName("T1"));

		harness().writeModels(configModel, new N4SetupModel[]{modelBuilder});

		//when
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		results.assertMoveCount(1);

		//then
		IRtgMove aWiResult = results.getMoveForContainer(modelBuilder.move(0).getContainerId());
		Assert.assertFalse(aWiResult.isTruckReadyForTransfer());
	}

	/**
	 * The road-move counterpart of the TRANSFER_ZONE case. A delivery truck in zone T1 is expected
	 * ready.
	 */
	@Test
	public void testTransferReadyForRoadMoveInTz() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		//given
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder
				.createCrane()
				.coveringEntireLane();
		modelBuilder
				.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(modelBuilder.coordinate("A1", 5, 1, 1))
				.withTruckInTz(modelBuilder.findBlockByName("T1"));

		harness().writeModels(configModel, new N4SetupModel[]{modelBuilder});

		//when
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		results.assertMoveCount(1);

		//then
		IRtgMove aWiResult = results.getMoveForContainer(modelBuilder.move(0).getContainerId());
		Assert.assertTrue(aWiResult.isTruckReadyForTransfer());
	}


	/**
	 * The same delivery truck in zone T1, but under TRANSFER_POINT, must not be ready. Only the
	 * config differs from the test above.
	 */
	@Test
	public void testTruckInTzWithoutTzTransferEnabled() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");

		//given
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder
				.createCrane()
				.coveringEntireLane();
		modelBuilder
				.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.Delivery)
				.from(modelBuilder.coordinate("A1", 5, 1, 1))
				.withTruckInTz(modelBuilder.findBlockByName("T1"));

		harness().writeModels(configModel, new N4SetupModel[]{modelBuilder});

		//when
		RtgSequencerResults results = runRtgSequencer(modelBuilder.getLaneName());
		results.assertMoveCount(1);

		//then
		IRtgMove aWiResult = results.getMoveForContainer(modelBuilder.move(0).getContainerId());
		Assert.assertFalse(aWiResult.isTruckReadyForTransfer());
	}

	/**
	 * The truck visit carries no exchange lane gkey. The component must return false and log an
	 * error. No resolver is set, so the test also shows the component returns before it needs one.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_MissingExchangeLaneGkey() {
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		ITruck truck = EasyMock.createMock(ITruck.class);

		// anyTimes lets the component fetch the truck as often as it wants. The gkey lookup below,
		// lacking anyTimes, is expected exactly once.
		EasyMock.expect(move.getTruck()).andReturn(truck).anyTimes();

		EasyMock.expect(truck.findResourceOptional(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY))
				.andReturn(Optional.empty());

		EasyMock.replay(move, truck);

		// The log expectation has to be registered before the call, so that the error logged
		// during isTruckCloseEnoughForRoadMoves is matched.
		_loggers.expect(RtgTransferReadyComponent.class)
				.withMessage("could not find exchange lane", Level.ERROR);

		RtgTransferReadyComponent rtgTransferReadyComponent = new RtgTransferReadyComponent();
		Assert.assertFalse("isTruckCloseEnoughForRoadMoves",
				rtgTransferReadyComponent.isTruckCloseEnoughForRoadMoves(move));

		// verify fails if the component skipped the gkey lookup on the truck.
		EasyMock.verify(move, truck);
	}


	/**
	 * The resolver maps the truck's gkey 1003 to the same lane mock that the move reports as its
	 * appointed lane, and the result must be true. The lane is a plain mock with no expectations,
	 * so any call on it would fail the test: matching lanes are accepted without looking at the
	 * lane's area.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_AppointedExchangeLane() {
		Long exchangeLaneGkey = 1003L;
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		ITruck truck = EasyMock.createMock(ITruck.class);
		ExchangeLane exchangeLane = EasyMock.createMock(ExchangeLane.class);
		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

		EasyMock.expect(move.getTruck()).andReturn(truck).anyTimes();
		EasyMock.expect(truck.findResourceOptional(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY))
				.andReturn(Optional.of(exchangeLaneGkey));
		EasyMock.expect(resolver.getEntity(ExchangeLane.class, exchangeLaneGkey))
				.andReturn(exchangeLane);

		EasyMock.expect(move.findResource(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE))
				.andReturn(exchangeLane);

		EasyMock.replay(move, truck, exchangeLane, resolver);

		RtgTransferReadyComponent rtgTransferReadyComponent = new RtgTransferReadyComponent();
		rtgTransferReadyComponent.setN4Resolver(resolver);

		Assert.assertTrue("isTruckCloseEnoughForRoadMoves",
				rtgTransferReadyComponent.isTruckCloseEnoughForRoadMoves(move));
	}


	/**
	 * The arrived and appointed lanes belong to different exchange areas. The result must be
	 * false, and exactly one audit message of any level and text is expected on the move.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_DifferentExchangeArea() {
		Long exchangeLaneGkey = 1003L;
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		ITruck truck = EasyMock.createMock(ITruck.class);
		ExchangeLane arrivedExchangeLane = EasyMock.createMock("arrivedExchangeLane", ExchangeLane.class);
		// The areas are nice mocks, so whatever the component asks of them returns defaults and
		// does not fail. The test only fixes that the two areas are distinct objects.
		ExchangeArea arrivedExchangeArea = EasyMock.createNiceMock("arrivedExchangeArea", ExchangeArea.class);
		ExchangeLane appointedExchangeLane = EasyMock.createMock("appointedExchangeLane", ExchangeLane.class);
		ExchangeArea appointedExchangeArea = EasyMock.createNiceMock("appointedExchangeArea", ExchangeArea.class);

		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

		EasyMock.expect(move.getTruck()).andReturn(truck).anyTimes();
		EasyMock.expect(truck.findResourceOptional(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY))
				.andReturn(Optional.of(exchangeLaneGkey));
		EasyMock.expect(resolver.getEntity(ExchangeLane.class, exchangeLaneGkey))
				.andReturn(arrivedExchangeLane);

		EasyMock.expect(arrivedExchangeLane.getXchlnXcharea()).andReturn(arrivedExchangeArea).anyTimes();
		EasyMock.expect(appointedExchangeLane.getXchlnXcharea()).andReturn(appointedExchangeArea).anyTimes();

		EasyMock.expect(move.findResource(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE))
				.andReturn(appointedExchangeLane);

		move.addAuditMessage(EasyMock.anyObject(Level.class), EasyMock.anyString());
		EasyMock.expectLastCall();

		EasyMock.replay(move, truck, arrivedExchangeLane, arrivedExchangeArea, appointedExchangeLane,
				appointedExchangeArea, resolver);

		RtgTransferReadyComponent rtgTransferReadyComponent = new RtgTransferReadyComponent();
		rtgTransferReadyComponent.setN4Resolver(resolver);

		Assert.assertFalse("isTruckCloseEnoughForMoves",
				rtgTransferReadyComponent.isTruckCloseEnoughForRoadMoves(move));

		// Strict verify over all mocks confirms that the truck gkey lookup, the resolver call, the
		// appointed-lane lookup and the audit message each happened.
		EasyMock.verify(move, truck, arrivedExchangeLane, arrivedExchangeArea, appointedExchangeLane,
				appointedExchangeArea, resolver);
	}


	/**
	 * Both lanes share one area whose lane-assignment sequence is null, with tolerance 1. The
	 * truck must be rejected, with an audit text naming the appointed-lane requirement.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_NullSequenceType() {
		Long exchangeLaneGkey = 1003L;
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		ITruck truck = EasyMock.createMock(ITruck.class);
		// The lanes are nice mocks, so any other lane details the component reads come back as
		// defaults. The area mock below stays strict.
		ExchangeLane arrivedExchangeLane = EasyMock.createNiceMock("arrivedExchangeLane", ExchangeLane.class);
		ExchangeLane appointedExchangeLane = EasyMock.createNiceMock("appointedExchangeLane", ExchangeLane.class);

		ExchangeArea exchangeArea = EasyMock.createMock(ExchangeArea.class);
		Capture<String> messageCapture = new Capture<String>();

		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

		EasyMock.expect(move.getTruck()).andReturn(truck).anyTimes();
		EasyMock.expect(truck.findResourceOptional(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY))
				.andReturn(Optional.of(exchangeLaneGkey));
		EasyMock.expect(resolver.getEntity(ExchangeLane.class, exchangeLaneGkey))
				.andReturn(arrivedExchangeLane);

		EasyMock.expect(arrivedExchangeLane.getXchlnXcharea()).andReturn(exchangeArea).anyTimes();
		EasyMock.expect(appointedExchangeLane.getXchlnXcharea()).andReturn(exchangeArea).anyTimes();

		EasyMock.expect(move.findResource(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE))
				.andReturn(appointedExchangeLane);

		move.addAuditMessage(EasyMock.anyObject(Level.class), EasyMock.capture(messageCapture));
		EasyMock.expectLastCall();

		// Each area getter is expected once, and verify at the end fails unless the component
		// reads both, even though the sequence is null.
		EasyMock.expect(exchangeArea.getXchareaLaneAssignmentSequence()).andReturn(null);
		EasyMock.expect(exchangeArea.getXchareaLaneAssignmentTolerance()).andReturn(1);

		EasyMock.replay(move, truck, arrivedExchangeLane, exchangeArea, appointedExchangeLane, resolver);

		RtgTransferReadyComponent rtgTransferReadyComponent = new RtgTransferReadyComponent();
		rtgTransferReadyComponent.setN4Resolver(resolver);

		Assert.assertFalse("isTruckCloseEnoughForMoves",
				rtgTransferReadyComponent.isTruckCloseEnoughForRoadMoves(move));

		// The captured text only needs to contain the phrase, so the rest of the message may carry
		// extra detail.
		Assert.assertTrue(messageCapture.getValue().contains("truck must be parked at appointedLane"));

		EasyMock.verify(move, truck, arrivedExchangeLane, exchangeArea, appointedExchangeLane, resolver);
	}

	/**
	 * The same setup with a real ASC sequence but a null tolerance. It must still be rejected with
	 * the appointed-lane message.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_NullTolerance() {
		Long exchangeLaneGkey = 1003L;
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		ITruck truck = EasyMock.createMock(ITruck.class);
		ExchangeLane arrivedExchangeLane = EasyMock.createNiceMock("arrivedExchangeLane", ExchangeLane.class);
		ExchangeLane appointedExchangeLane = EasyMock.createNiceMock("appointedExchangeLane", ExchangeLane.class);

		ExchangeArea exchangeArea = EasyMock.createMock(ExchangeArea.class);
		Capture<String> messageCapture = new Capture<String>();

		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

		EasyMock.expect(move.getTruck()).andReturn(truck).anyTimes();
		EasyMock.expect(truck.findResourceOptional(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY))
				.andReturn(Optional.of(exchangeLaneGkey));
		EasyMock.expect(resolver.getEntity(ExchangeLane.class, exchangeLaneGkey))
				.andReturn(arrivedExchangeLane);

		EasyMock.expect(arrivedExchangeLane.getXchlnXcharea()).andReturn(exchangeArea).anyTimes();
		EasyMock.expect(appointedExchangeLane.getXchlnXcharea()).andReturn(exchangeArea).anyTimes();

		EasyMock.expect(move.findResource(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE))
				.andReturn(appointedExchangeLane);

		move.addAuditMessage(EasyMock.anyObject(Level.class), EasyMock.capture(messageCapture));
		EasyMock.expectLastCall();

		EasyMock.expect(exchangeArea.getXchareaLaneAssignmentSequence()).andReturn(LaneAssignmentSequenceEnum.ASC);
		EasyMock.expect(exchangeArea.getXchareaLaneAssignmentTolerance()).andReturn(null);

		EasyMock.replay(move, truck, arrivedExchangeLane, exchangeArea, appointedExchangeLane, resolver);

		RtgTransferReadyComponent rtgTransferReadyComponent = new RtgTransferReadyComponent();
		rtgTransferReadyComponent.setN4Resolver(resolver);

		Assert.assertFalse("isTruckCloseEnoughForMoves",
				rtgTransferReadyComponent.isTruckCloseEnoughForRoadMoves(move));

		Assert.assertTrue(messageCapture.getValue().contains("truck must be parked at appointedLane"));

		EasyMock.verify(move, truck, arrivedExchangeLane, exchangeArea, appointedExchangeLane, resolver);
	}

	/**
	 * ASC sequence with tolerance 0 is also expected to reject a truck that is not at its
	 * appointed lane, with the same audit text.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_ZeroTolerance() {
		Long exchangeLaneGkey = 1003L;
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		ITruck truck = EasyMock.createMock(ITruck.class);
		ExchangeLane arrivedExchangeLane = EasyMock.createNiceMock("arrivedExchangeLane", ExchangeLane.class);
		ExchangeLane appointedExchangeLane = EasyMock.createNiceMock("appointedExchangeLane", ExchangeLane.class);

		ExchangeArea exchangeArea = EasyMock.createMock(ExchangeArea.class);
		Capture<String> messageCapture = new Capture<String>();

		N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

		EasyMock.expect(move.getTruck()).andReturn(truck).anyTimes();
		EasyMock.expect(truck.findResourceOptional(ITruck.TRUCK_VISIT_EXCHANGE_LANE_GKEY))
				.andReturn(Optional.of(exchangeLaneGkey));
		EasyMock.expect(resolver.getEntity(ExchangeLane.class, exchangeLaneGkey))
				.andReturn(arrivedExchangeLane);

		EasyMock.expect(arrivedExchangeLane.getXchlnXcharea()).andReturn(exchangeArea).anyTimes();
		EasyMock.expect(appointedExchangeLane.getXchlnXcharea()).andReturn(exchangeArea).anyTimes();

		EasyMock.expect(move.findResource(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE))
				.andReturn(appointedExchangeLane);

		move.addAuditMessage(EasyMock.anyObject(Level.class), EasyMock.capture(messageCapture));
		EasyMock.expectLastCall();

		EasyMock.expect(exchangeArea.getXchareaLaneAssignmentSequence()).andReturn(LaneAssignmentSequenceEnum.ASC);
		EasyMock.expect(exchangeArea.getXchareaLaneAssignmentTolerance()).andReturn(0);

		EasyMock.replay(move, truck, arrivedExchangeLane, exchangeArea, appointedExchangeLane, resolver);

		RtgTransferReadyComponent rtgTransferReadyComponent = new RtgTransferReadyComponent();
		rtgTransferReadyComponent.setN4Resolver(resolver);

		Assert.assertFalse("isTruckCloseEnoughForMoves",
				rtgTransferReadyComponent.isTruckCloseEnoughForRoadMoves(move));

		Assert.assertTrue(messageCapture.getValue().contains("truck must be parked at appointedLane"));

		EasyMock.verify(move, truck, arrivedExchangeLane, exchangeArea, appointedExchangeLane, resolver);
	}

	/**
	 * Four deliveries leave A1 bay 3, rows 1..4, with trucks at T1 bays 1..4. Their distances from
	 * bay 3 are 2, 1, 0 and 1. With tolerance 1, only move 0, two bays off, is expected not ready,
	 * and this holds for every lane-assignment sequence value.
	 */
	@Test
	public void testIsTruckCloseEnoughForRoadMoves_ToleranceOne() {

		RtgModelBuilder lModelBuilder = RtgModelFactory.newBuilderForLaneA();
		lModelBuilder.createCrane().coveringEntireLane();

		// The loop index drives both the yard row and the truck bay. Move i has its truck at bay i
		// + 1 for builder index i, counting from 0.
		for (int i = 1; i <= 4; i++) {
			lModelBuilder
					.createOutboundMove()
					.from(lModelBuilder.coordinate("A1", 3, i, 1))
					.withMoveKind(WiMoveKindEnum.Delivery)
					.withTruckArrivedAt(lModelBuilder.coordinate("T1", i, 1, 1));
		}
		harness().writeModel(lModelBuilder);

		// The model is written once, before the loop. Each iteration changes only the
		// exchange-area settings and then re-runs the sequencer.
		for (LaneAssignmentSequenceEnum seqEnum : LaneAssignmentSequenceEnum.getEnumList()) {

			// Changing the persisted area needs an open session. The change is complete before the
			// sequencer run below reads it.
			session().openAndRun(() -> {
				// The truck transaction gkey was stored on the builder move by the model writer
				// during writeModel. It is the link from the in-memory move to its persisted
				// transaction.
				Long transactionGkey = lModelBuilder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY);
				TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class,
						transactionGkey);
				ExchangeArea exchangeArea = transaction.getTranAppointedExchangeLane().getXchlnXcharea();
				exchangeArea.setXchareaLaneAssignmentSequence(seqEnum);
				exchangeArea.setXchareaLaneAssignmentTolerance(1);
			});

			//when
			RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
			// The appointed-lane requirement is switched off on the provider's own component
			// instance, and laden gantry is allowed. Without the first, the tolerance window would
			// not come into play.
			configProvider.getComponent(RtgTransferReadyComponent.class).setRoadTrucksMustUseAppointedExchangeLane(false);
			configProvider.setIsLadenGantryAllowed(true);

			RtgSequencerResults lResults = runRtgSequencer(lModelBuilder.getLaneName(), configProvider).
					assertMoveCount(4);

			IRtgMove aWiResult0 = lResults.getMoveForContainer(lModelBuilder.move(0).getContainerId());
			IRtgMove aWiResult1 = lResults.getMoveForContainer(lModelBuilder.move(1).getContainerId());
			IRtgMove aWiResult2 = lResults.getMoveForContainer(lModelBuilder.move(2).getContainerId());
			IRtgMove aWiResult3 = lResults.getMoveForContainer(lModelBuilder.move(3).getContainerId());

			Assert.assertFalse(aWiResult0.isTruckReadyForTransfer());
			Assert.assertTrue(aWiResult1.isTruckReadyForTransfer());
			Assert.assertTrue(aWiResult2.isTruckReadyForTransfer());
			Assert.assertTrue(aWiResult3.isTruckReadyForTransfer());

			// Move 0 keeps yard bay 3 as its end bay. Moves 1..3 report end bays 2, 3 and 4, the
			// bays where their trucks stand.
			Assert.assertEquals(3, aWiResult0.getEndCoordinate().getFirstBayIndex());
			Assert.assertEquals(2, aWiResult1.getEndCoordinate().getFirstBayIndex());
			Assert.assertEquals(3, aWiResult2.getEndCoordinate().getFirstBayIndex());
			Assert.assertEquals(4, aWiResult3.getEndCoordinate().getFirstBayIndex());

		}

	}

	/**
	 * Uses a fresh test config provider. The builder can be passed here, which shows that
	 * RtgModelBuilder is itself an IRtgModel.
	 */
	protected RtgTransferReadyComponent createComponent(IRtgModel inModel) {
		return createComponent(inModel, RtgTestUtils.getRtgSequencerConfigForTests());
	}

	/**
	 * The component gets its model and config only through the data provider context, under the
	 * RTG_MODEL and CONFIG_PROVIDER keys. Tests that build the component with new and
	 * setN4Resolver skip this wiring.
	 */
	protected RtgTransferReadyComponent createComponent(IRtgModel inModel, IRtgSequencerConfigProvider inConfigProvider) {
		RtgTransferReadyComponent component = new RtgTransferReadyComponent();
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		context.putValue(IRtgDataProviderContext.RTG_MODEL, inModel);
		context.putValue(IRtgDataProviderContext.CONFIG_PROVIDER, inConfigProvider);
		component.setContext(context);
		return component;
	}

}
