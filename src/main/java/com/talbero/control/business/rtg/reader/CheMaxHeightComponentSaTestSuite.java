/*
 * Exercises CheMaxHeightComponent, which records start and end stack heights in millimetres on RTG
 * candidate moves and rules out cranes whose maximum height those stacks exceed. Most tests build
 * a lane with RtgModelFactory, sometimes with an InventoryModel that sets nominal heights. They
 * write it through the harness, run the sequencer, then read the component back from the config
 * provider or inspect the returned model. The remaining tests call getHeightForMove,
 * findIllegalAssignments and sumEquipHeightBelowTier directly, using EasyMock mocks or loaded unit
 * visits.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.inventory.InventoryFixture;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class CheMaxHeightComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Used as the crane limit CHE_MAX_HEIGHT_CENTIMETERS in several tests, so a 260 cm crane meets
	 * a stack of exactly one NOM86 container.
	 */
	static final long NOM86_HEIGHT_CM = 260;
	/**
	 * Works out to 260 * 10 - 9 = 2591 mm, the per-container height the assertions expect for
	 * NOM86 units, including containers the builder creates without an explicit nominal height.
	 */
	static final long NOM86_HEIGHT_MM = NOM86_HEIGHT_CM * 10 - 9;
	/**
	 * Millimetre height the assertions expect for NOM80 units; mixed stacks sum this with 2591.
	 */
	static final long NOM80_HEIGHT_MM = 2438;

	/**
	 * Loads the inventory fixture so the tests can create units with positions and nominal
	 * heights.
	 */
	@Override
	protected Collection<TestFixture> getFixtures() {
		return Collections.singletonList(InventoryFixture.INSTANCE);
	}

	/**
	 * One container moves from tier 1 to an empty stack, so both heights are a single container
	 * (2591 mm) and the 260 cm crane stays legal.
	 */
	@Test
	public void testSingleTierMove() {
		//Create metadata
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create lane and model
		builder.createCrane().coveringEntireLane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, NOM86_HEIGHT_CM);
		// In coordinate(block, a, b, c) the last argument is the tier, which is what the height
		// sums below are built on.
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
		harness().writeModel(builder);

		//Run the RTG Sequencer
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// Passing the config provider lets the test fetch the same component instance afterwards
		// and read its per-move resources.
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//Verify that the move is assigned to a crane
		Assert.assertEquals("unexpected number of moves", 1, model.getMoves().size());
		Assert.assertEquals("there should not be any illegal assignments", 0, model.getIllegalAssignments().size());

		//Verify that we set the heights on the candidate move
		CheMaxHeightComponent component = configProvider.getComponent(CheMaxHeightComponent.class);
		// getOnlyElement also asserts there is exactly one candidate move; it throws if there are
		// none or several.
		IRtgCandidateMove move = Iterables.getOnlyElement(component.getCandidateMoves());
		Assert.assertEquals(NOM86_HEIGHT_MM, (long) move.<Long>findResource(CheMaxHeightComponent.START_HEIGHT_MM));
		Assert.assertEquals(NOM86_HEIGHT_MM, (long) move.<Long>findResource(CheMaxHeightComponent.END_HEIGHT_MM));
	}

	/**
	 * The move starts on tier 2 above a tier-1 container, so its start height is 2 * 2591 = 5182
	 * mm. That rules out the 260 cm crane, while the crane without a height property stays legal.
	 */
	@Test
	public void testStartStackHeightRestriction() {
		//Create metadata
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create lane and model
		IRtgCrane shortCrane = builder.createCrane().coveringEntireLane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, NOM86_HEIGHT_CM);
		// The second crane has no height limit, so the move still has a legal crane and stays in
		// the model.
		builder.createCrane().coveringEntireLane();
		builder.createContainer(builder.coordinate("A1", 1, 1, 1));
		// Picking from tier 2 over the tier-1 container is what drives the start height above one
		// container.
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 2)).to(builder.coordinate("A1", 1, 2, 1));
		harness().writeModel(builder);

		//Run the RTG Sequencer
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		//Verify that the move is assigned to a crane
		Assert.assertEquals("unexpected number of moves", 1, model.getMoves().size());

		//Verify that we rule out the short crane as a legal assignment
		Table.Cell<IRtgMove, IRtgCrane, Set<String>> cell = Iterables.getOnlyElement(model.getIllegalAssignments().getTableCells());
		Assert.assertEquals("unexpected crane", cell.getColumnKey().getCheGkey(), shortCrane.getCheGkey());
		Assert.assertEquals("unexpected reason", "MOVE_EXCEEDS_CHE_HEIGHT", Iterables.getOnlyElement(cell.getValue()));
	}

	/**
	 * Mirror of the start-stack case: the move lands on tier 2 over a tier-1 container, so the end
	 * height of 5182 mm is what rejects the short crane.
	 */
	@Test
	public void testEndStackHeightRestriction() {
		//Create metadata
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create lane and model
		IRtgCrane shortCrane = builder.createCrane().coveringEntireLane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, NOM86_HEIGHT_CM);
		builder.createCrane().coveringEntireLane();
		builder.createContainer(builder.coordinate("A1", 1, 1, 1));
		// Here to() is called before from(); the move still goes from row 1 column 2 onto the
		// occupied stack.
		builder.createIntrastackMove().to(builder.coordinate("A1", 1, 1, 2)).from(builder.coordinate("A1", 1, 2, 1));
		harness().writeModel(builder);

		//Run the RTG Sequencer
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		//Verify that the move is assigned to a crane
		Assert.assertEquals("unexpected number of moves", 1, model.getMoves().size());

		//Verify that we rule out the short crane as a legal assignment
		Table.Cell<IRtgMove, IRtgCrane, Set<String>> cell = Iterables.getOnlyElement(model.getIllegalAssignments().getTableCells());
		Assert.assertEquals("unexpected crane", cell.getColumnKey().getCheGkey(), shortCrane.getCheGkey());
		Assert.assertEquals("unexpected reason", "MOVE_EXCEEDS_CHE_HEIGHT", Iterables.getOnlyElement(cell.getValue()));
	}


	/**
	 * The crane limit here is 520 cm. The tier-2 pick starts at 2 * 2591 = 5182 mm and stays
	 * legal, while the tier-3 pick starts at 3 * 2591 = 7773 mm and must be the only illegal
	 * assignment.
	 */
	@Test
	public void testStartStackMultipleMoves() {
		//Create metadata
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create lane and model
		IRtgCrane shortCrane = builder.createCrane().coveringEntireLane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, 520L);
		builder.createCrane().coveringEntireLane();
		ICoordinate transferPoint = builder.coordinate("T1", 1, 1, 1);


		builder.createContainer(builder.coordinate("A1", 1, 1, 1));
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).to(transferPoint).withTruckArrivedAt(transferPoint);
		// Keeps the top move so the illegal cell's row can be matched by lift work instruction
		// key.
		IRtgMove topMove = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 3)).to(transferPoint).withTruckArrivedAt(transferPoint);
		harness().writeModel(builder);

		//Run the RTG Sequencer
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//Verify that the move is assigned to a crane
		Assert.assertEquals("unexpected number of moves", 2, model.getMoves().size());

		//Verify that we rule out the short crane as a legal assignment
		Table.Cell<IRtgMove, IRtgCrane, Set<String>> cell = Iterables.getOnlyElement(model.getIllegalAssignments().getTableCells());
		Assert.assertEquals("unexpected crane", cell.getColumnKey().getCheGkey(), shortCrane.getCheGkey());
		// Confirms the height check is per move rather than per stack: only the tier-3 pick is
		// rejected.
		Assert.assertEquals("unexpected move", cell.getRowKey().getLiftWiGkey(), topMove.getLiftWiGkey());
		Assert.assertEquals("unexpected reason", "MOVE_EXCEEDS_CHE_HEIGHT", Iterables.getOnlyElement(cell.getValue()));


		// The component's stack maps are read directly; this works because the test shares its
		// package.
		CheMaxHeightComponent component = configProvider.getComponent(CheMaxHeightComponent.class);
		// Two entries under one key: both moves start in the same stack, and the map groups them
		// by it.
		Assert.assertEquals(2, component._startsInStack.size());
		Assert.assertEquals(1, component._startsInStack.keySet().size());
		// Both moves end at transfer point T1, so nothing is recorded as ending in a stack.
		Assert.assertTrue(component._endsInStack.isEmpty());
	}

	/**
	 * Two inbound moves land on tiers 2 and 3 of a stack holding one container.
	 */
	@Test
	public void testEndStackMultipleMoves() {
		//Create metadata
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create lane and model
		builder.createCrane().coveringEntireLane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, 520L);
		builder.createCrane().coveringEntireLane();
		ICoordinate transferPoint = builder.coordinate("T1", 1, 1, 1);

		//Setup inbound moves into the stack
		builder.createContainer(builder.coordinate("A1", 1, 1, 1));
		builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2)).from(transferPoint).withTruckArrivedAt(transferPoint);
		builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 3)).from(transferPoint).withTruckArrivedAt(transferPoint);
		harness().writeModel(builder);

		//Run the RTG Sequencer
		final RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);

		//Verify that the move is assigned to a crane
		Assert.assertEquals("unexpected number of moves", 2, model.getMoves().size());

		CheMaxHeightComponent component = configProvider.getComponent(CheMaxHeightComponent.class);
		Assert.assertEquals(2, component._endsInStack.size());
		Assert.assertEquals(1, component._endsInStack.keySet().size());
		Assert.assertTrue(component._startsInStack.isEmpty());
		for (IRtgCandidateMove m : component.getCandidateMoves()) {
			Assert.assertFalse(m.containsKey(CheMaxHeightComponent.START_HEIGHT_MM));
			// Both candidates are expected to carry 2 * 2591 = 5182 mm, including the one
			// targeting tier 3, and none has a start height because both start at the transfer
			// point.
			Assert.assertEquals(2*NOM86_HEIGHT_MM, (long) m.<Long>findResource(CheMaxHeightComponent.END_HEIGHT_MM));
		}
	}

	/**
	 * With only a 260 cm crane, the tier-2 pick (5182 mm) has no legal crane. The asserted reasons
	 * show one move blocked for that and another blocked because a preceding move was blocked.
	 */
	@Test
	public void testNoAssignableCraneCreatesBlockedMove() {
		//Create metadata
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create lane and model
		builder.createCrane().coveringEntireLane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, NOM86_HEIGHT_CM);
		ICoordinate transferPoint = builder.coordinate("T1", 1, 1, 1);
		// The moves create the tier-1 and tier-2 containers themselves; no separate
		// createContainer is needed.
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(transferPoint).withTruckArrivedAt(transferPoint);
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2)).to(transferPoint).withTruckArrivedAt(transferPoint);
		harness().writeModel(builder);

		//Run the RTG Sequencer
		final IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		//Verify that the move did not make it into the final model
		Assert.assertEquals("unexpected number of moves", 0, model.getMoves().size());

		//Verify that the blocked moves were added to the final model
		@SuppressWarnings("unchecked")
		Collection<IRtgMove> blocked = (Collection<IRtgMove>) model.findResource(RtgModelComponent.BLOCKED_MOVES);
		// Blocked moves are dropped from getMoves() and collected under the BLOCKED_MOVES resource
		// instead.
		Assert.assertEquals(2, blocked.size());

		// Compared as a set of message keys, so the test does not depend on which blocked move
		// comes first.
		Set<PropertyKey> reasons = blocked.stream().map(IRtgMoveCommon::getUserMessage).map(UserMessage::getMessageKey).collect(Collectors.toSet());
		Assert.assertEquals(Sets.newHashSet(ControlPropertyKeys.RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS, ControlPropertyKeys.RTG_SEQUENCER_PRECEDING_MOVE_BLOCKED), reasons);
	}

	/**
	 * Stack from tier 1 to 4 is NOM80, NOM86, the moved container, then NOM80, with the moved
	 * container counted at 2591 mm.
	 */
	@Test
	public void testCalculateStartHeight() {
		var builder = RtgModelFactory.newBuilderForLaneA();

		InventoryModel invModel = new InventoryModel(builder.yard());

		//Setup inventory
		final UfvBuilder unit0 = invModel.createContainer().withCurrentPosition(builder.coordinate("A1", 1, 1, 1)).withNominalHeight(EquipNominalHeightEnum.NOM80);
		final UfvBuilder unit1 = invModel.createContainer().withCurrentPosition(builder.coordinate("A1", 1, 1, 2)).withNominalHeight(EquipNominalHeightEnum.NOM86);
		// Tier 4 sits above the moved container, so the top unit's own start height covers the
		// whole stack.
		final UfvBuilder unit2 = invModel.createContainer().withCurrentPosition(builder.coordinate("A1", 1, 1, 4)).withNominalHeight(EquipNominalHeightEnum.NOM80);

		//Create lane
		builder.createCrane().coveringEntireLane();
		// Lands in an empty stack, so the end height is just this container: 2591 mm.
		IRtgMove intrastackMove = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 3)).to(builder.coordinate("A1", 1, 2, 1));

		//Convert to RTG Model
		harness().writeModels(builder, invModel);

		//Run the RTG Sequencer
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Candidates are located by container id because the run also yields candidates for the
		// inventory units.
		IRtgCandidateMove move = results.getCandidateMoves().stream()
				.filter(m -> intrastackMove.getContainerId().equals(m.getContainerId()))
				.findFirst()
				.orElseThrow(AssertionError::new);

		// Start height includes everything below plus the moved container itself: 2591 + 2438 +
		// 2591 = 7620 mm.
		long expectedHeight = (NOM86_HEIGHT_MM + NOM80_HEIGHT_MM + NOM86_HEIGHT_MM);
		Assert.assertEquals(expectedHeight, (long) move.<Long>findResource(CheMaxHeightComponent.START_HEIGHT_MM));
		Assert.assertEquals(NOM86_HEIGHT_MM, (long) move.<Long>findResource(CheMaxHeightComponent.END_HEIGHT_MM));

		//Validate top container
		IRtgCandidateMove move1 = results.getCandidateMoves().stream()
				.filter(m -> unit2.getUnitId().equals(m.getContainerId()))
				.findFirst()
				.orElseThrow(AssertionError::new);

		// Top unit at tier 4: 2438 + 2591 + 2591 + 2438 = 10058 mm, i.e. the full stack including
		// itself.
		long expectedHeight1 = (2 * NOM86_HEIGHT_MM + 2 * NOM80_HEIGHT_MM);
		Assert.assertEquals(expectedHeight1, (long) move1.<Long>findResource(CheMaxHeightComponent.START_HEIGHT_MM));
	}

	/**
	 * A container moves into tier 3 of a NOM80/NOM86 stack, and a second move later takes tier 3
	 * out again.
	 */
	@Test
	public void testCalculateEndHeight_MovesInAndOutOfSameStack() {
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		InventoryModel invModel = new InventoryModel(builder.yard());

		//Setup inventory
		final UfvBuilder unit0 = invModel.createContainer().withCurrentPosition(builder.coordinate("A1", 1, 1, 1)).withNominalHeight(EquipNominalHeightEnum.NOM80);
		final UfvBuilder unit1 = invModel.createContainer().withCurrentPosition(builder.coordinate("A1", 1, 1, 2)).withNominalHeight(EquipNominalHeightEnum.NOM86);

		//Setup the moves
		IRtgMove intoStack = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 2, 1)).to(builder.coordinate("A1", 1, 1, 3));
		// This move out of the same slot must not lower the end height computed for the move in.
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 3)).to(builder.coordinate("A1", 2, 1, 1));

		//Convert to RTG Model
		harness().writeModels(invModel, builder);

		//Run the RTG Sequencer
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Starts from a one-container stack, so the start height is 2591 mm.
		final IRtgCandidateMove move = results.getCandidateMoveForContainer(intoStack.getContainerId());
		Assert.assertEquals(NOM86_HEIGHT_MM, (long) move.<Long>findResource(CheMaxHeightComponent.START_HEIGHT_MM));
		// 2438 + 2591 for the existing units plus 2591 for the arriving container gives 7620 mm.
		final long expectedEndHeight = NOM80_HEIGHT_MM + 2 * NOM86_HEIGHT_MM;
		Assert.assertEquals(expectedEndHeight, (long) move.<Long>findResource(CheMaxHeightComponent.END_HEIGHT_MM));
	}

	/**
	 * A move already dispatched to the crane fills tier 2, and the end height for the later move
	 * onto tier 3 must count it.
	 */
	@Test
	public void testCalculateEndHeight_CurrentMove() {
		var builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		InventoryModel invModel = new InventoryModel(builder.yard());

		//Setup inventory
		final UfvBuilder unit0 = invModel.createContainer().withCurrentPosition(builder.coordinate("A1", 1, 1, 1)).withNominalHeight(EquipNominalHeightEnum.NOM80);

		//Setup the moves
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 2, 1)).to(builder.coordinate("A1", 1, 1, 2)).dispatchMoveToCrane(builder.lastCrane());
		IRtgMove intoStack = builder.createIntrastackMove().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("A1", 1, 1, 3));

		//Convert to RTG Model
		harness().writeModels(invModel, builder);

		//Run the RTG Sequencer
		final RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertEquals("unexpected number of current moves", 1, results.getModel().getCurrentMoves().size());

		final IRtgCandidateMove move = results.getCandidateMoveForContainer(intoStack.getContainerId());
		// 2438 for the inventory unit, plus 2591 for the dispatched container, plus 2591 for the
		// arriving one gives 7620 mm.
		final long expectedEndHeight = NOM80_HEIGHT_MM + 2 * NOM86_HEIGHT_MM;
		Assert.assertEquals(expectedEndHeight, (long) move.<Long>findResource(CheMaxHeightComponent.END_HEIGHT_MM));
	}

	/**
	 * A move with neither height resource contributes 0.
	 */
	@Test
	public void testGetHeightForMove_MissingProperties() {
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		EasyMock.expect(move.findResourceOptional(CheMaxHeightComponent.START_HEIGHT_MM)).andReturn(Optional.empty());
		EasyMock.expect(move.findResourceOptional(CheMaxHeightComponent.END_HEIGHT_MM)).andReturn(Optional.empty());
		EasyMock.replay(move);

		CheMaxHeightComponent component = new CheMaxHeightComponent();
		// EasyMock.verify then confirms both resources were looked up.
		Assert.assertEquals(0, component.getHeightForMove(move));
		EasyMock.verify(move);
	}

	/**
	 * With only an end height present, that value (2591) is returned unchanged.
	 */
	@Test
	public void testGetHeightForMove_OneProperty() {
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		EasyMock.expect(move.findResourceOptional(CheMaxHeightComponent.START_HEIGHT_MM)).andReturn(Optional.empty());
		EasyMock.expect(move.findResourceOptional(CheMaxHeightComponent.END_HEIGHT_MM)).andReturn(Optional.of(NOM86_HEIGHT_MM));
		EasyMock.replay(move);

		CheMaxHeightComponent component = new CheMaxHeightComponent();
		Assert.assertEquals(NOM86_HEIGHT_MM, component.getHeightForMove(move));
		EasyMock.verify(move);
	}

	/**
	 * With start 1002 and end 1004 the result is 1004, the larger of the two in this case.
	 */
	@Test
	public void testGetHeightForMove_TwoProperties() {
		IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
		EasyMock.expect(move.findResourceOptional(CheMaxHeightComponent.START_HEIGHT_MM)).andReturn(Optional.of(1002L));
		EasyMock.expect(move.findResourceOptional(CheMaxHeightComponent.END_HEIGHT_MM)).andReturn(Optional.of(1004L));
		EasyMock.replay(move);

		CheMaxHeightComponent component = new CheMaxHeightComponent();
		Assert.assertEquals(1004L, component.getHeightForMove(move));
		EasyMock.verify(move);
	}

	/**
	 * A crane whose max height is null must not make findIllegalAssignments throw. The only
	 * expected interaction is fetching the RTG model from the context once.
	 */
	@Test
	public void testFindIllegalAssignments_MissingCraneHeight() {
		var builder = RtgModelFactory.newBuilderForLaneA();

		//Create a crane without a max height
		builder.createCrane().withProperty(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, null);

		IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);
		// The builder itself is handed back as the RTG model value.
		EasyMock.expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder);
		EasyMock.replay(context);

		CheMaxHeightComponent component = new CheMaxHeightComponent();
		component.setContext(context);
		// Any context call beyond the one recorded fails the mock, and verify fails if the
		// recorded call never happened.
		component.findIllegalAssignments();
		EasyMock.verify(context);
	}

	/**
	 * Checks the height summed under each tier for a NOM80, NOM86, NOM80 stack, with the units
	 * supplied in random order.
	 */
	@Test
	public void testSumEquipHeightBelowTier() {
		InventoryModel invModel = new InventoryModel(YardModelFactory.twoTranstainerBlocks());

		invModel.createContainer().withCurrentPosition(invModel.coordinate("A1", 1, 1, 1)).withNominalHeight(EquipNominalHeightEnum.NOM80);
		invModel.createContainer().withCurrentPosition(invModel.coordinate("A1", 1, 1, 2)).withNominalHeight(EquipNominalHeightEnum.NOM86);
		invModel.createContainer().withCurrentPosition(invModel.coordinate("A1", 1, 1, 3)).withNominalHeight(EquipNominalHeightEnum.NOM80);

		//Convert to RTG Model
		harness().writeModels(invModel);

		// Index i is tier i + 1: tier 1 has 0 below it, tier 2 has 2438, tier 3 has 5029 and tier
		// 4 has 7467 mm.
		long[] expectedHeight = new long[]{0, NOM80_HEIGHT_MM, NOM86_HEIGHT_MM + NOM80_HEIGHT_MM, NOM80_HEIGHT_MM + NOM86_HEIGHT_MM + NOM80_HEIGHT_MM};

		CheMaxHeightComponent component = new CheMaxHeightComponent();
		// The units are loaded with getEntity inside the session opened here, and the sums are
		// computed there as well.
		session().openAndRun(() -> {
			List<UnitFacilityVisit> ufvs = invModel.getUnits().stream()
					.map(UfvBuilder::getUfvGkey)
					.map(k -> getEntity(UnitFacilityVisit.class, k))
					.collect(Collectors.toList());

			//Shuffle to remove chances we succeeded because we were already sorted
			Collections.shuffle(ufvs);

			// Tier 4 is above every unit, which shows the sum covers the entire stack when nothing
			// sits at the queried tier.
			for (int i = 0; i < expectedHeight.length; i++) {
				Assert.assertEquals(expectedHeight[i], component.sumEquipHeightBelowTier(ufvs, i + 1));
			}
		});
	}

	/**
	 * The system configuration is expected to register this component, so a null lookup means it
	 * is not wired in.
	 */
	@Test
	public void testComponentIsPresent() {
		//The method prepopulates all the components
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(CheMaxHeightComponent.class));
	}
}
