/*
 * Tests how the RTG sequencer data provider fills in each crane's previous initial move. Most
 * tests build a lane A model with cranes covering the whole lane and intrastack moves assigned to
 * them, then write it through the harness. They run the data provider for that lane and compare
 * the result against the builder's moves. The last test calls the component's query directly on a
 * context that holds an empty builder.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import org.junit.Assert;
import org.junit.Test;

public class RtgPreviousSequenceComponentSaTestSuite extends BaseN4Test implements RtgMixin {
	@Test
	public void testFindPreviousMoveOneCrane() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		
		IRtgCrane crane1 = modelBuilder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = modelBuilder.createCrane().coveringEntireLane();
		
		// Only crane1 gets a move, so crane2 gives the case where a crane has nothing assigned.
		IRtgMove candidateMove = modelBuilder.createIntrastackMove().from(modelBuilder.coordinate("A1", 2, 1, 1)).to(modelBuilder.coordinate("A1", 1, 1, 1)).
				assignTo(crane1).writeRtgMoveEntity();

		harness().writeModel(modelBuilder);

		IRtgModel model = runRtgSequencerDataProvider(modelBuilder.getLaneName());

		assertSameMove(candidateMove, model.findCraneByGkey(crane1.getCheGkey()).getPreviousInitialMove());
		// A crane with no assigned move ends up with a null previous initial move rather than some
		// default move.
		Assert.assertNull(model.findCraneByGkey(crane2.getCheGkey()).getPreviousInitialMove());
	}

	@Test
	public void testFindPreviousMoveTwoCrane() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		
		IRtgCrane crane1 = modelBuilder.createCrane().coveringEntireLane();
		IRtgCrane crane2 = modelBuilder.createCrane().coveringEntireLane();
		
		IRtgMove candidateMove1 = modelBuilder.createIntrastackMove().from(modelBuilder.coordinate("A1", 2, 1, 1)).to(modelBuilder.coordinate("A1", 1, 1, 1)).
				assignTo(crane1).writeRtgMoveEntity();
		// The second move is in stack A2 and assigned to crane2, so each crane's result can be
		// checked on its own.
		IRtgMove candidateMove2 = modelBuilder.createIntrastackMove().from(modelBuilder.coordinate("A2", 3, 1, 1)).to(modelBuilder.coordinate("A2", 4, 1, 1)).
				assignTo(crane2).writeRtgMoveEntity();
		
		harness().writeModel(modelBuilder);

		IRtgModel model = runRtgSequencerDataProvider(modelBuilder.getLaneName());

		assertSameMove(candidateMove1, model.findCraneByGkey(crane1.getCheGkey()).getPreviousInitialMove());
		assertSameMove(candidateMove2, model.findCraneByGkey(crane2.getCheGkey()).getPreviousInitialMove());
	}

	//Moves for crane 1 : A1(2,1,1) -> A1 (1,1,1) -> A1 (1,2,1) -> A1 (1,3,1). Expect the previous move of crane 1 to be A1(2,1,1) -> A1 (1,1,1)
	@Test
	public void testFindPreviousMoveForOneCraneHasThreeMoves() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		
		IRtgCrane crane1 = modelBuilder.createCrane().coveringEntireLane();
		
		IRtgMove candidateMove1 = modelBuilder.createIntrastackMove().from(modelBuilder.coordinate("A1", 2, 1, 1)).to(modelBuilder.coordinate("A1", 1, 1, 1)).
				assignTo(crane1).writeRtgMoveEntity();
		modelBuilder.createIntrastackMove().from(modelBuilder.coordinate("A1", 1, 1, 1)).to(modelBuilder.coordinate("A1", 1, 2, 1)).
				assignTo(crane1).writeRtgMoveEntity();
		modelBuilder.createIntrastackMove().from(modelBuilder.coordinate("A1", 1, 2, 1)).to(modelBuilder.coordinate("A1", 1, 3, 1)).
				assignTo(crane1).writeRtgMoveEntity();
		
		harness().writeModel(modelBuilder);

		IRtgModel model = runRtgSequencerDataProvider(modelBuilder.getLaneName());

		// Of the three chained moves, only the first one written, the one starting at A1(2,1,1),
		// is expected back.
		assertSameMove(candidateMove1, model.findCraneByGkey(crane1.getCheGkey()).getPreviousInitialMove());
	}
	
	@Test
	public void testQueryPreviousInitialMovesNoCranes() {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		// The component is built directly, not through the data provider run, so only the query
		// method is tested.
		RtgPreviousSequenceComponent component = new RtgPreviousSequenceComponent();
		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		// The builder itself, which has no cranes, is stored under the RTG_MODEL key.
		context.putValue(IRtgDataProviderContext.RTG_MODEL, modelBuilder);

		// The _context field is assigned directly, which works because this test is in the same
		// package as the component.
		component._context = context;
		// With no cranes in the model, the query must return an empty collection rather than null.
		Assert.assertTrue(component.queryPreviousInitialMoves().isEmpty());
	}
	
	/**
	 * The moves read back from the model are checked on getLiftWiGkey, getUfvGkey and
	 * getWaMovePurpose, not on object identity, so a move rebuilt from the written entities still
	 * matches the builder's move.
	 */
	protected void assertSameMove(IRtgMove inMoveA, IRtgMove inMoveB) {
		Assert.assertEquals(inMoveA.getLiftWiGkey(), inMoveB.getLiftWiGkey());
		Assert.assertEquals(inMoveA.getUfvGkey(), inMoveB.getUfvGkey());
		Assert.assertEquals(inMoveA.getWaMovePurpose(), inMoveB.getWaMovePurpose());
	}

}
