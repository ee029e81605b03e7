/*
 * Checks how RtgStoppedPowExcludingComponent treats candidate moves whose carry work instruction
 * belongs to a stopped or missing point of work. The mock-based tests build EasyMock mocks of the
 * work instruction, work queue, point of work and data provider context, and replay them. Each
 * then attaches the work instruction to one candidate move, injects the context into the component
 * and calls doRun. Finally it asserts the candidate state and verifies that each expected call
 * happened the required number of times. The other tests write a lane model through the harness,
 * set the shift POW to STOP in a session, run the full RTG sequencer and assert on the planned
 * moves.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.singlewi.SingleWiTruckComponent;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * The builder, harness, session and sequencer helpers used below come from BaseN4Test or the
 * SingleWiRtgMixin defaults.
 */
public class RtgStoppedPowExcludingComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {
	@Test
	public void testDoNotExcludeMoveInNotStoppedPow() {
		IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

		PointOfWork carryPow = createMock(PointOfWork.class);
		expect(carryPow.getPointofworkDispatchModeEnum())
				.andReturn(PowDispatchModeEnum.OPTIMIZETRUCKS).times(1);

		WorkShift workShift = createMock(WorkShift.class);
		// The work shift is stubbed with anyTimes, so the test passes whether or not the component
		// consults the shift owner POW.
		expect(workShift.getWorkshiftOwnerPow()).andReturn(carryPow).anyTimes();

		WorkQueue carryWq = createMock(WorkQueue.class);
		expect(carryWq.getPointOfWorkForWorkQueue()).andReturn(carryPow).times(1);

		WorkInstruction carryWi = createMock(WorkInstruction.class);
		// With no times() given, EasyMock expects getWiWorkQueue to be called exactly once.
		expect(carryWi.getWiWorkQueue()).andReturn(carryWq);
		expect(carryWi.getWiGkey()).andReturn(-1L).times(1);
		expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(1);

		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
		// Replay must come before doRun; a mock still in record state would record the component's
		// calls instead of answering them.
		replay(context, carryPow, carryWq, carryWi, workShift);

		candidateMove.setCarryWi(carryWi);

		RtgStoppedPowExcludingComponent component = new RtgStoppedPowExcludingComponent();
		// The context is assigned straight to the field, so getCandidateMoves answers from the
		// mock with a singleton list holding this one move.
		component._context = context;
		component.doRun();

		Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());

		// Verify fails if any times(1) expectation was not met, not only if the asserted state is
		// wrong.
		verify(context, carryPow, carryWq, carryWi, workShift);
	}

	@Test
	public void testExcludeMoveInStoppedPow() {
		RtgModelBuilder builder = newBuilderForLaneA();

		IRtgMove rtgMove = builder
				.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.withMoveKind(WiMoveKindEnum.VeslLoad);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

		// Set up internal objects
		PointOfWork carryPow = createMock(PointOfWork.class);
		WorkQueue carryWq = createMock(WorkQueue.class);
		expect(carryWq.getPointOfWorkForWorkQueue()).andReturn(null).times(1);
		// When the queue yields no POW, the queue name is read exactly once and the move must end
		// EXCLUDED.
		expect(carryWq.getWqName()).andReturn("test").times(1);

		WorkInstruction carryWi = createMock(WorkInstruction.class);
		expect(carryWi.getWiWorkQueue()).andReturn(carryWq);
		expect(carryWi.getWiGkey()).andReturn(-1L).times(1);
		expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(1);

		// Mock context
		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();
		replay(context, carryPow, carryWq, carryWi);

		candidateMove.setCarryWi(carryWi);

		RtgStoppedPowExcludingComponent component = new RtgStoppedPowExcludingComponent();
		component._context = context;
		component.doRun();

		// Verify the state
		Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());

		verify(context, carryPow, carryWq, carryWi);
	}

	@Test
	public void testDoNotExcludeInTransitMoveInStoppedPow() {
		RtgModelBuilder builder = newBuilderForLaneA();

		IRtgMove rtgMove = builder
				.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withTruckInTransit();
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

		// Mock context
		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();

		// Set up internal objects
		PointOfWork carryPow = createMock(PointOfWork.class);
		expect(carryPow.getPointofworkDispatchModeEnum()).andReturn(PowDispatchModeEnum.STOP).anyTimes();
		expect(carryPow.getPointofworkName()).andReturn("test").anyTimes();

		WorkQueue carryWq = createMock(WorkQueue.class);
		expect(carryWq.getWqPowViaWorkShift()).andReturn(carryPow).anyTimes();

		WorkInstruction carryWi = createMock(WorkInstruction.class);
		expect(carryWi.getWiWorkQueue()).andReturn(carryWq).anyTimes();
		expect(carryWi.getWiGkey()).andReturn(-1L).anyTimes();
		expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

		replay(context, carryWi, carryPow, carryWq);

		candidateMove.setCarryWi(carryWi);

		RtgStoppedPowExcludingComponent component = new RtgStoppedPowExcludingComponent();
		component._context = context;
		component.doRun();

		Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());

		verify(context, carryWi, carryPow, carryWq);
	}

	@Test
	public void testDoNotExcludeInTransitMoveInStoppedPowDischarge() {
		RtgModelBuilder builder = newBuilderForLaneA();

		IRtgMove rtgMove = builder
				.createInboundMove()
				.to(builder.coordinate("A1", 1, 1, 2))
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withTruckInTransit();
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);

		// Mock context
		IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
		expect(context.getCandidateMoves()).andReturn(Collections.singletonList(candidateMove)).anyTimes();

		// Set up internal objects
		PointOfWork carryPow = createMock(PointOfWork.class);
		expect(carryPow.getPointofworkDispatchModeEnum()).andReturn(PowDispatchModeEnum.STOP).anyTimes();
		expect(carryPow.getPointofworkName()).andReturn("test").anyTimes();

		WorkQueue carryWq = createMock(WorkQueue.class);
		expect(carryWq.getWqPowViaWorkShift()).andReturn(carryPow).anyTimes();

		WorkInstruction carryWi = createMock(WorkInstruction.class);
		expect(carryWi.getWiWorkQueue()).andReturn(carryWq).anyTimes();
		expect(carryWi.getWiGkey()).andReturn(-1L).anyTimes();
		expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();

		replay(context, carryWi, carryPow, carryWq);

		candidateMove.setCarryWi(carryWi);

		RtgStoppedPowExcludingComponent component = new RtgStoppedPowExcludingComponent();
		component._context = context;
		component.doRun();

		Assert.assertEquals(IRtgCandidateMove.State.INCLUDED, candidateMove.getState());

		verify(context, carryWi, carryPow, carryWq);
	}

	@Test
	public void testDoNotExcludeInTransitMoveInStoppedPowDischargeSeqRun() {
		RtgModelBuilder builder = newBuilderForLaneA();

		builder
				.createCrane()
				.coveringEntireLane();

		IRtgMove rtgMove = builder
				.createInboundMove()
				.to(builder.coordinate("A1", 1, 1, 2))
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withTruckInTransit()
				.inVesselQueue1()
				.inQcPow1();

		// The model is persisted before the session opens, so getEntity can load the work
		// instruction by the gkey the builder assigned.
		harness().writeModels(builder);

		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
			wi.getWiWqShiftPow().setPointofworkDispatchModeEnum(PowDispatchModeEnum.STOP);
		});

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
	}

	@Test
	public void testExcludeMoveMissingPow() {
		// Set up internal objects
		WorkQueue carryWq = createMock(WorkQueue.class);
		expect(carryWq.getPointOfWorkForWorkQueue()).andReturn(null).times(1);
		expect(carryWq.getWqName()).andReturn(null).times(1);

		WorkInstruction carryWi = createMock(WorkInstruction.class);
		expect(carryWi.getWiWorkQueue()).andReturn(carryWq);
		expect(carryWi.getWiGkey()).andReturn(-1L).times(1);
		expect(carryWi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(1);

		replay(carryWq, carryWi);

		IRtgMove rtgMove = new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(rtgMove);
		candidateMove.setCarryWi(carryWi);

		RtgStoppedPowExcludingComponent component = new RtgStoppedPowExcludingComponent();
		component.excludeMovesInStoppedPow(candidateMove);

		// Verify the state
		Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());

		verify(carryWq, carryWi);
	}

	/**
	 * The upper move's POW is stopped, so it is rehandled to free the in-transit move stacked beneath it.
	 * <p>
	 * Expected result:
	 * - one rehandle move and one transfer-out move are planned
	 */
	@Test
	public void testRowArrivedTruckForBelowMove() {
		RtgModelBuilder builder = newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Move A sits at tier 2 above the in-transit load at tier 1 of the same stack, each in its
		// own vessel queue and QC POW, so stopping only A's POW leaves the lower move workable.
		IRtgMove moveA = builder
				.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 2))
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.inVesselQueue1()
				.inQcPow1();

		builder
				.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit()
				.inVesselQueue2()
				.inQcPow2();

		harness().writeModels(builder);

		session().openAndRun(() -> {
			WorkInstruction wi = getEntity(WorkInstruction.class, moveA.getCarryWiGkey());
			wi.getWiWqShiftPow().setPointofworkDispatchModeEnum(PowDispatchModeEnum.STOP);
		});

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
		// Places the stopped-POW component in the single-WI pipeline directly after
		// SingleWiTruckComponent.
		configProvider.insertComponentAfter(SingleWiTruckComponent.class, new RtgStoppedPowExcludingComponent());

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);
		// Exactly two moves are planned: the upper box moved aside as REHANDLE and the lower box
		// delivered as TRANSFER_OUT, with no move for the stopped load itself.
		results.assertMoveCount(2);
		results.assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
		results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
	}
}
