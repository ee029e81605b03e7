/*
 * Tests that check which moves each named preferred sequence includes and how it orders pairs of
 * them, where compare gives -1 when the first move should go first, 1 when the second should, and
 * 0 when there is no order. Some tests build a lane in memory and read the sequences from the
 * problem data of a test shell. Others write the models through the harness and run the sequencer
 * data provider, so the moves they check are the provider's own copies. The isObjectiveWeightZero
 * tests give the component EasyMock contexts and config providers.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.inventory.InventoryConfig;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * The mixins and the base test supply createTestShell, harness() and runRtgSequencerDataProvider,
 * which the tests below use to turn a builder into problem data or a provider-built model.
 */
public class RtgPreferredSequenceComponentSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin, RtgMixin {

	
	@Test
	public void testPreferredSequenceOrderMovesByYardEnteredTime() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		ICoordinate tp = builder.coordinate("T1", 1, 1, 1);
		ICoordinate stowage = builder.coordinate("A1", 1, 1, 1);
		// Move 0 is a vessel load, and the next three are deliveries; only the last two get a yard
		// entry time and a truck at the transfer point.
		builder.createOutboundMove().from(stowage).to(tp).withMoveKind(WiMoveKindEnum.VeslLoad);
		builder.createOutboundMove().from(stowage).to(tp).withMoveKind(WiMoveKindEnum.Delivery);
		builder.createOutboundMove().from(stowage).to(tp).withMoveKind(WiMoveKindEnum.Delivery)
			   .withProperty(IRtgMove.OTR_ENTERED_YARD_TIME, builder.now().getTime()).withTruckArrivedAt(tp);
		builder.createOutboundMove().from(stowage).to(tp).withMoveKind(WiMoveKindEnum.Delivery)
			   .withProperty(IRtgMove.OTR_ENTERED_YARD_TIME, builder.nowPlus(6, TimeUnit.MINUTES).getTime()).withTruckArrivedAt(tp);

		YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
		PreferredSequence seq = problemData.getPreferredSequences().get("order road moves by yard entry time");
		// Only the two road moves that have a yard entry time should be picked up; the two
		// comments below say why the first two are left out.
		Assert.assertEquals(2, seq.getIncludedJobs().length);

		Assert.assertFalse(seq.isIncluded(builder.move(0))); // not a road move
		Assert.assertFalse(seq.isIncluded(builder.move(1))); // no yard entry time
		Assert.assertTrue(seq.isIncluded(builder.move(2)));
		Assert.assertTrue(seq.isIncluded(builder.move(3)));

		// The yard entry times are now and now plus 6 minutes, so the earlier entry, move 2, is
		// expected to go first.
		Assert.assertEquals(-1, seq.compare(builder.move(2), builder.move(3)));
	}
	
	@Test
	public void testDischargeEmtPreferredSequence() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// The four discharges share the same from and to slots and differ only in EMT: now, +2, +4
		// and -50 minutes.
		IRtgMove move0 = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1))
				  .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(builder.now());
		IRtgMove move1 = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1))
				  .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(builder.nowPlus(2, TimeUnit.MINUTES));
		IRtgMove move2 = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1))
				  .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(builder.nowPlus(4, TimeUnit.MINUTES));
		IRtgMove move3 = builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1))
				  .withMoveKind(WiMoveKindEnum.VeslDisch).withEmt(builder.nowMinus(50, TimeUnit.MINUTES));

		// Precedence is switched off for the preferred sequence so that the comparisons below
		// depend on EMT alone.
		builder.putValue(IRtgModel.PREFERRED_SEQUENCE_CONSIDERS_PRECEDENCE, false);
		YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
		PreferredSequence preferredSequence = problemData.getPreferredSequences().get("order vessel discharges by emt");

		Assert.assertTrue(preferredSequence.isIncluded(move0));
		Assert.assertTrue(preferredSequence.isIncluded(move1));
		Assert.assertTrue(preferredSequence.isIncluded(move2));
		// The move whose EMT is 50 minutes in the past is expected to be left out of the sequence.
		Assert.assertFalse(preferredSequence.isIncluded(move3));

		// Moves 2 minutes apart (0 vs 1, 1 vs 2) are expected to compare as equal, but moves 4
		// minutes apart (0 vs 2) are ordered. So under this shell's configuration the cut-off for
		// ordering two moves lies between a 2-minute and a 4-minute gap.
		Assert.assertEquals(0, preferredSequence.compare(move0, move1));
		Assert.assertEquals(-1, preferredSequence.compare(move0, move2));
		Assert.assertEquals(0, preferredSequence.compare(move1, move2));
	}
	
	@Test
	public void testIsObjectiveWeightZeroNullContext() {
		// _context is never set here, so the component has no context from which to look up
		// weights.
		RtgPreferredSequenceComponent component = new RtgPreferredSequenceComponent();
		// With no context, the check is expected to answer false rather than throw.
		Assert.assertFalse(component.isObjectiveWeightZero(""));
	}

	@Test
	public void testIsObjectiveWeightZeroNullConfigProvider() {
		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		// Without a times() call, EasyMock expects this lookup exactly once, and verify below
		// fails if the component never asks for the config provider.
		expect(context.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER)).andReturn(Optional.empty());
		replay(context);
		
		RtgPreferredSequenceComponent component = new RtgPreferredSequenceComponent();
		component._context = context;
		
		// An empty config provider lookup is also expected to give false.
		Assert.assertFalse(component.isObjectiveWeightZero(""));
		verify(context);
	}

	@Test
	public void testIsObjectiveWeightZeroValidName() {
		String nonZeroMeasureName = "non-zero measure name";
		String zeroMeasureName = "some other measure";
		// This name is absent from the weights map, so it should count as not zero.
		String invalidName = "sldkfjad";

		Map<String, Double> weights = ImmutableMap.of(nonZeroMeasureName, 1.0d, zeroMeasureName, 0.0d);

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		IRtgSequencerConfigProvider configProvider = createMock(IRtgSequencerConfigProvider.class);
		// anyTimes is used because each of the three calls below may query the context and the
		// provider again.
		expect(context.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER)).andReturn(Optional.of(configProvider)).anyTimes();
		expect(configProvider.getObjectiveOverrides()).andReturn(weights).anyTimes();
		replay(context, configProvider);
		
		RtgPreferredSequenceComponent component = new RtgPreferredSequenceComponent();
		component._context = context;
		
		Assert.assertFalse(component.isObjectiveWeightZero(invalidName));
		Assert.assertFalse(component.isObjectiveWeightZero(nonZeroMeasureName));
		// Only a name whose override weight is exactly 0.0 counts as zero.
		Assert.assertTrue(component.isObjectiveWeightZero(zeroMeasureName));
		
		verify(context, configProvider);
	}
	
	@Test
	public void testPreferredSequencesL2() {
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(1);
		builder.move(0).withMoveKind(WiMoveKindEnum.VeslLoad)
							   .withEmt(builder.nowPlus(1, TimeUnit.MINUTES));
		// MOVE_TIME_SOURCE is set before the models are written so that the provider takes its
		// move times from the EMT, which the vessel-load sequence orders by.
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, builder);
		
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
		
		// With default weights, one vessel load produces both the vessel-load and the
		// truck-arrival sequence.
		Assert.assertEquals(Sets.newHashSet("order vessel loads by emt", "order internal moves by truck arrival"),
							model.getPreferredSequences().keySet());
		
		// A zero override weight for the vessel-load measure is expected to drop that sequence
		// from the model entirely rather than keep it with no effect.
		Map<String, Double> weights = ImmutableMap.of("order vessel loads by emt", 0.0);
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setObjectiveOverrides(weights);
		
		IRtgModel model1 = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);
		
		Assert.assertEquals(Sets.newHashSet("order internal moves by truck arrival"),
				model1.getPreferredSequences().keySet());
	}	
	@Test
	public void testPreferredSequenceVeslLoadMoveWithPriority() {
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(2);
		IRtgMove move0 = builder.move(0).withMoveKind(WiMoveKindEnum.VeslLoad)
							   .withEmt(builder.nowPlus(0, TimeUnit.SECONDS));
		IRtgMove move1 = builder.move(1).withMoveKind(WiMoveKindEnum.VeslLoad)
								.withEmt(builder.nowPlus(10, TimeUnit.SECONDS));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, builder);
		
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// The two EMTs are 10 seconds (10000 ms) apart, which is more than the 9000 threshold, so
		// the two moves are expected to be strictly ordered below.
		testConfigProvider.setVesselLoadEmtDifferenceThreshold(9000L);
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), testConfigProvider);
		
		PreferredSequence preferredSequence = model.getPreferredSequences().get("order vessel loads by emt");
		
		// The provider builds its own move objects, so the builder's moves are matched to them by
		// container id; get() throws if the provider dropped a move.
		IRtgMove realMove0 = model.getMoves().stream().filter(move -> move0.getContainerId().equals(move.getContainerId())).findFirst().get();
		IRtgMove realMove1 = model.getMoves().stream().filter(move -> move1.getContainerId().equals(move.getContainerId())).findFirst().get();
		
		Assert.assertTrue(preferredSequence.isIncluded(realMove0));
		Assert.assertTrue(preferredSequence.isIncluded(realMove1));
		
		// The move with the earlier EMT, move 0, is expected to go first.
		Assert.assertEquals(-1, preferredSequence.compare(realMove0, realMove1));
	}

	@Test
	public void testPreferredSequenceVeslLoadMoveWithNoPriority() {
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(2);
		IRtgMove move0 = builder.move(0).withMoveKind(WiMoveKindEnum.VeslLoad)
							   .withEmt(builder.nowPlus(0, TimeUnit.SECONDS));
		IRtgMove move1 = builder.move(1).withMoveKind(WiMoveKindEnum.VeslLoad)
								.withEmt(builder.nowPlus(10, TimeUnit.SECONDS));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, builder);
		
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// With a 20000 threshold the same 10000 ms gap is under the limit, so the two loads are
		// expected to compare as equal.
		testConfigProvider.setVesselLoadEmtDifferenceThreshold(20000L);
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), testConfigProvider);
		
		PreferredSequence preferredSequence = model.getPreferredSequences().get("order vessel loads by emt");
		
		IRtgMove realMove0 = model.getMoves().stream().filter(move -> move0.getContainerId().equals(move.getContainerId())).findFirst().get();
		IRtgMove realMove1 = model.getMoves().stream().filter(move -> move1.getContainerId().equals(move.getContainerId())).findFirst().get();
		
		Assert.assertTrue(preferredSequence.isIncluded(realMove0));
		Assert.assertTrue(preferredSequence.isIncluded(realMove1));
		
		Assert.assertEquals(0, preferredSequence.compare(realMove0, realMove1));
	}

	@Test
	public void testPreferredSequenceVeslDischMoveWithPriority() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// The discharges go to different slots and have trucks in transit; their EMTs are now and
		// now plus 10 seconds.
		IRtgMove move0 = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckInTransit()
				  .withEmt(builder.nowPlus(0, TimeUnit.SECONDS));
		IRtgMove move1 = builder.createInboundMove().to(builder.coordinate("A1", 2, 2, 1)).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckInTransit()
				  .withEmt(builder.nowPlus(10, TimeUnit.SECONDS));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, builder);
		
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// This uses the discharge threshold, which is separate from the load threshold, and 9000
		// is below the 10000 ms gap, so the earlier EMT should win.
		testConfigProvider.setVesselDischEmtDifferenceThreshold(9000L);
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), testConfigProvider);
		
		PreferredSequence preferredSequence = model.getPreferredSequences().get("order vessel discharges by emt");
		
		IRtgMove realMove0 = model.getMoves().stream().filter(move -> move0.getContainerId().equals(move.getContainerId())).findFirst().get();
		IRtgMove realMove1 = model.getMoves().stream().filter(move -> move1.getContainerId().equals(move.getContainerId())).findFirst().get();
		
		Assert.assertTrue(preferredSequence.isIncluded(realMove0));
		Assert.assertTrue(preferredSequence.isIncluded(realMove1));
		
		Assert.assertEquals(-1, preferredSequence.compare(realMove0, realMove1));
	}	

	@Test
	public void testPreferredSequenceVeslDischMoveWithNoPriority() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		IRtgMove move0 = builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckInTransit()
				  .withEmt(builder.nowPlus(0, TimeUnit.SECONDS));
		IRtgMove move1 = builder.createInboundMove().to(builder.coordinate("A1", 2, 2, 1)).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckInTransit()
				  .withEmt(builder.nowPlus(10, TimeUnit.SECONDS));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, builder);
		
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// A 20000 discharge threshold is above the 10000 ms gap, so no order is expected.
		testConfigProvider.setVesselDischEmtDifferenceThreshold(20000L);
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), testConfigProvider);
		
		PreferredSequence preferredSequence = model.getPreferredSequences().get("order vessel discharges by emt");
		
		IRtgMove realMove0 = model.getMoves().stream().filter(move -> move0.getContainerId().equals(move.getContainerId())).findFirst().get();
		IRtgMove realMove1 = model.getMoves().stream().filter(move -> move1.getContainerId().equals(move.getContainerId())).findFirst().get();
		
		Assert.assertTrue(preferredSequence.isIncluded(realMove0));
		Assert.assertTrue(preferredSequence.isIncluded(realMove1));
		
		Assert.assertEquals(0, preferredSequence.compare(realMove0, realMove1));
	}

	@Test
	public void testPreferredSequenceOrderMovesByTruckArrivalTimeAtTp() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));
		ICoordinate tp = builder.coordinate("T1", 1, 1, 1);
		ICoordinate stowage = builder.coordinate("A1", 1, 1, 1);
		// The trucks arrived at the transfer point now and 4, 5 and 6 minutes ago.
		builder.createInboundMove().from(tp).to(stowage).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckArrivedAt(tp, builder.now());
		builder.createInboundMove().from(tp).to(stowage).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckArrivedAt(tp, builder.nowMinus(4, TimeUnit.MINUTES));
		builder.createInboundMove().from(tp).to(stowage).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckArrivedAt(tp, builder.nowMinus(5, TimeUnit.MINUTES));
		builder.createInboundMove().from(tp).to(stowage).withMoveKind(WiMoveKindEnum.VeslDisch).withTruckArrivedAt(tp, builder.nowMinus(6, TimeUnit.MINUTES));

		YardCraneProblemData problemData = (YardCraneProblemData) createTestShell(builder).getProblemData();
		PreferredSequence seq = problemData.getPreferredSequences().get("order internal moves by truck arrival");
		// Only the newest arrival (move 0) and the oldest (move 3) are expected in the
		// truck-arrival sequence; the 4- and 5-minute arrivals stay out.
		Assert.assertEquals(2, seq.getIncludedJobs().length);

		Assert.assertTrue(seq.isIncluded(builder.move(0)));
		Assert.assertFalse(seq.isIncluded(builder.move(1)));
		Assert.assertFalse(seq.isIncluded(builder.move(2)));
		Assert.assertTrue(seq.isIncluded(builder.move(3)));
		
		// Comparing against a move that is not in the sequence is expected to give 0.
		Assert.assertEquals(0, seq.compare(builder.move(0), builder.move(1)));
		Assert.assertEquals(0, seq.compare(builder.move(0), builder.move(2)));
		// Move 3 arrived 6 minutes ago and move 0 just now, so move 3 goes first and the
		// comparison gives 1.
		Assert.assertEquals(1, seq.compare(builder.move(0), builder.move(3)));
	}
	
	@Test
	public void testAddPreferredSequenceIfNotEmpty(){
		// The predicate matches no move and the job set is empty, so the sequence has no jobs.
		PreferredSequence preferredSequence = 
				new PreferredSequence("name",0, 
						Comparator.comparing(IRtgMove::getEstimatedMoveTime), Predicates.alwaysFalse(), Collections.emptySet());
		
		RtgPreferredSequenceComponent component = new RtgPreferredSequenceComponent();
		// No assertion follows: the call must simply complete on a component that has no context
		// for an empty sequence.
		component.addPreferredSequenceIfNotEmpty(preferredSequence);
	}
	

}
