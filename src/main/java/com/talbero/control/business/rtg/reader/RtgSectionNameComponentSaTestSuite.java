/*
 * Checks that RtgSectionNameComponent stores a section name on cranes and moves. One test drives
 * doRun directly with an EasyMock context and resolver, where only bin gkey -1 resolves, to a
 * YardStack whose parent bin carries the expected name. The other two write a lane through the
 * harness and read the name from the data provider's model and from the sequencer's decisions
 * text.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.util.Collections;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RtgSectionNameComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * This is the expected section name; the harness-based tests expect the written lane's
	 * coordinate to resolve to this name as well.
	 */
	private final String TEST_SECTION = "A1001";

	@Test
	public void testSectionNameInMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane = builder.createCrane().coveringEntireLane();
		ICoordinate sectionCoord = builder.coordinate("A1", 1, 1, 1);
		// The crane's last known position uses the same coordinate the moves are built from, so
		// its section comes from the same bin.
		crane.setLastKnownPosition(sectionCoord);
		IRtgMove moveAccepted = builder.createOutboundMove()
				.withTruckInTransit()
				.from(sectionCoord);
		// This move reaches the component through the context's current moves, not through its
		// candidate list.
		IRtgMove moveCurrent = builder.createOutboundMove()
				.asCurrentMoveForCrane(crane)
				.from(sectionCoord);

		IRtgCandidateMove candidateMoveAccepted = new RtgCandidateMove(moveAccepted);
		IRtgCandidateMove candidateMoveCurrent = new RtgCandidateMove(moveCurrent);
		// don't change binGkey
		long binGkey = -1;

		candidateMoveAccepted.getStartCoordinate().setBinGkey(binGkey);

		// Marking the candidate accepted matters because doRun asks only for candidates in the
		// ACCEPTED state; the current move needs no state.
		candidateMoveAccepted.setStateAccepted(Level.DEBUG, null);

		candidateMoveCurrent.getStartCoordinate().setBinGkey(binGkey);

		// stackBin is a YardStack, so getSectionNameFromBin returns the name of its parent,
		// sectionBin, which is TEST_SECTION.
		AbstractBin sectionBin = createMock(AbstractBin.class);
		expect(sectionBin.getAbnName()).andReturn(TEST_SECTION).anyTimes();
		YardStack stackBin = createMock(YardStack.class);
		expect(stackBin.getAbnParentBin()).andReturn(sectionBin).anyTimes();
		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMoveAccepted)).anyTimes();
		expect(context.getCurrentMoves()).andReturn(Collections.singletonList(candidateMoveCurrent)).anyTimes();
		// This expectation has no anyTimes, so verify requires the model to be fetched from the
		// context exactly once.
		expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(builder);

		N4Resolver resolver = createMock(N4Resolver.class);
		// Only bin gkey -1 is expected; a lookup for any other key is an unexpected call on the
		// mock and fails the test.
		expect(resolver.getEntity(AbstractBin.class, binGkey)).andReturn(stackBin).anyTimes();

		replay(sectionBin, stackBin, resolver, context);

		RtgSectionNameComponent component = new RtgSectionNameComponent();
		component.setContext(context);
		component.setN4Resolver(resolver);
		// doRun is called directly, so the mocks and the builder are all the component sees.
		component.doRun();

		// All three names, for the crane and both moves, come through the stack's parent bin.
		Assert.assertEquals(TEST_SECTION, crane.findResource(IRtgCrane.LAST_SECTION_NAME));
		Assert.assertEquals(TEST_SECTION, moveAccepted.findResource(IRtgMove.SECTION_NAME));
		Assert.assertEquals(TEST_SECTION, moveCurrent.findResource(IRtgMove.SECTION_NAME));

		verify(sectionBin, stackBin, resolver, context);
	}

	@Test
	public void testSectionNameInModel() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withTruckInTransit()
				.from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);

		// Here bins come from the written lane, so the assertions expect its coordinate to resolve
		// to TEST_SECTION for both the crane and the move.
		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		Assert.assertEquals(TEST_SECTION, model.getCranes().get(0).findResource(IRtgCrane.LAST_SECTION_NAME));
		Assert.assertEquals(TEST_SECTION, model.getMoves().get(0).findResource(IRtgMove.SECTION_NAME));
	}

	@Test
	public void testSectionNameInDecisions() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withTruckInTransit()
				.from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertMoveCount(1);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// The decisions resource is read as a String, and the section name is expected both as a
		// table cell and in the move's "TRANSFER_OUT at" label.
		String decisions = (String)results.getModel().findResource(IRtgModel.DECISIONS);
		Assert.assertTrue(decisions.contains("<td>" + TEST_SECTION + "</td>"));
		Assert.assertTrue(decisions.contains("TRANSFER_OUT at " + TEST_SECTION));
	}
}
