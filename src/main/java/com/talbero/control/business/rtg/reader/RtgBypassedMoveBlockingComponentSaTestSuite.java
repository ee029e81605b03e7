/*
 * Tests bypass blocking both in isolation and through a full sequencer run. The first four tests
 * build an RtgCandidateMove by hand, attach mocked work instructions with a chosen suspend state,
 * and call blockBypassedMove. Each then checks the candidate's state. The last two write a lane-A
 * model, set a stored WI's suspend state to BYPASS in a separate session, run the sequencer and
 * check which moves come out.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.layout.ICoordinate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for RtgBypassedMoveBlockingComponent
 *
 */
public class RtgBypassedMoveBlockingComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testBlockMoveForNonblocking() {
		WorkInstruction carryWi = EasyMock.createMock(WorkInstruction.class);

		// A NONE state on the carry WI, with no lift WI set, leaves nothing suspended, so the
		// candidate must stay INCLUDED.
		EasyMock.expect(carryWi.getWiSuspendState()).andReturn(WiSuspendStateEnum.NONE).anyTimes();
		EasyMock.expect(carryWi.getWiGkey()).andReturn(-1l).once();
		EasyMock.expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();

		EasyMock.replay(carryWi);

		IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);
		candidateMove.setCarryWi(carryWi);

		RtgBypassedMoveBlockingComponent component = new RtgBypassedMoveBlockingComponent();

		component.blockBypassedMove(candidateMove);

		Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());
	}
	@Test
	public void testBlockMoveForBypassedCarryWi() {
		WorkInstruction carryWi = EasyMock.createMock(WorkInstruction.class);

		// SYSTEM_BYPASS counts as suspended because the component blocks on any state other than
		// NONE. The blocked reason must carry the bypass message key.
		EasyMock.expect(carryWi.getWiSuspendState()).andReturn(WiSuspendStateEnum.SYSTEM_BYPASS).anyTimes();
		EasyMock.expect(carryWi.getWiGkey()).andReturn(-1l).anyTimes();
		EasyMock.expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

		EasyMock.replay(carryWi);

		IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);
		candidateMove.setCarryWi(carryWi);

		RtgBypassedMoveBlockingComponent component = new RtgBypassedMoveBlockingComponent();

		component.blockBypassedMove(candidateMove);

		Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, candidateMove.getState());
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_MOVE_IS_BYPASSED, candidateMove.getBlockedReason().getMessageKey());
	}

	@Test
	public void testBlockMoveForBypassedLiftWi() {
		WorkInstruction liftWi = EasyMock.createMock(WorkInstruction.class);

		EasyMock.expect(liftWi.getWiSuspendState()).andReturn(WiSuspendStateEnum.BYPASS).anyTimes();
		EasyMock.expect(liftWi.getWiGkey()).andReturn(-1l).anyTimes();
		EasyMock.expect(liftWi.isPrioritized()).andReturn(false).anyTimes();
		EasyMock.expect(liftWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();
		EasyMock.expect(liftWi.getWiPkey()).andReturn(-1l).anyTimes();

		EasyMock.replay(liftWi);

		IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);
		// Only a lift WI is set, so a block here can only come from the fallback to the lift WI's
		// suspend state.
		candidateMove.setLiftWi(liftWi);

		RtgBypassedMoveBlockingComponent component = new RtgBypassedMoveBlockingComponent();

		component.blockBypassedMove(candidateMove);

		Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, candidateMove.getState());
	}

	@Test
	public void testBlockMoveNullCarryWi(){
		IRtgMove rtgMove = EasyMock.createMock(IRtgMove.class);

		EasyMock.expect(rtgMove.getContainerId()).andReturn(null).anyTimes();
		EasyMock.replay(rtgMove);

		// No WI is attached, so the suspend state stays NONE and the move stays INCLUDED. The
		// strict mock answers only getContainerId, so any other call on it during construction or
		// blocking would fail.
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);
		RtgBypassedMoveBlockingComponent component = new RtgBypassedMoveBlockingComponent();
		component.blockBypassedMove(candidateMove);
		Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());
	}

	@Test
	public void testTzArrivedTruckForBelowMove(){
		// The TZ arrival setting is written together with the lane model, so the sequencer run is
		// made under that setting.
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// moveA and the vessel load differ only in the last coordinate argument, 2 against 1.
		// moveA's truck is already in the transfer zone of block T1.
		IRtgMove moveA = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit();
		harness().writeModels(configModel, new N4SetupModel[]{builder});

		// The WI is looked up by moveA's carry WI gkey after the model is written, and its suspend
		// state is set to BYPASS in a session of its own.
		session().openAndRun(() -> {
			WorkInstruction bypassedWi = getEntity(WorkInstruction.class, moveA.getCarryWiGkey());
			bypassedWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});

		//test
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// With moveA bypassed, the run is expected to give two moves: one rehandle and one
		// transfer-out.
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}

	@Test
	public void testTwinCarryVesselLoadPrecedence() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		ICoordinate tp = builder.coordinate("T1", 1, 1, 1);
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(tp)
				.withTruckArrivedAt(tp);
		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 3, 1))
				.to(tp);

		// move(0) is the forward vessel-load move, the first one built, and its carry WI is the
		// one bypassed below.
		IRtgMove forwardMove = builder.move(0);
		harness().writeModel(builder);
		session().openAndRun(() -> {
			WorkInstruction bypassedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, forwardMove.getCarryWiGkey());
			bypassedWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		});
		updateTrkEcParameters("0", "2");
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		// Bypassing the forward WI of the twin pair is expected to leave no move at all, so the
		// twin partner is not sequenced on its own either.
		results.assertMoveCount(0);
	}
}
