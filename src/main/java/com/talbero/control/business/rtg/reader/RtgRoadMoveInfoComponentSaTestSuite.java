/*
 * Tests the component that adds road-truck details to RTG candidate moves: how it resolves a
 * move's truck transaction, visit and appointed exchange lane, how it sets the transfer point, how
 * it copies the entered-yard time, and which moves count as included road moves. Some tests write
 * a model through the builder and harness, change persisted entities in a session, then run the
 * sequencer and check the resulting move. Other tests drive the component directly with EasyMock
 * mocks, which must follow the record, replay, verify order.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;

/**
 * harness(), session(), getEntity, assertPropertyKey and the runRtgSequencer helpers are not
 * declared here, so they come from the base class or the mixin interface.
 */
public class RtgRoadMoveInfoComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testUpdateTransferPointForInboundRoadMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate startCoordinate = builder.coordinate("T1", 5, 1, 1);
		// The truck arrives at T1 (1,1,1) while the move starts at T1 (5,1,1), so the two
		// transfer-zone positions differ; the assertion expects the sequenced move to keep (5,1,1)
		// as its start.
		builder.createInboundMove().to(builder.coordinate("A1", 5, 1, 1)).from(startCoordinate).withMoveKind(WiMoveKindEnum.Receival)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();

		Assert.assertEquals(move.getStartCoordinate(), startCoordinate);
	}

	@Test
	public void testUpdateTransferPointForOutboundRoadMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		ICoordinate endCoordinate = builder.coordinate("T1", 5, 1, 1);
		// This mirrors the inbound case: the move ends at T1 (5,1,1) but the truck sits at T1
		// (1,1,1), and the end coordinate must stay (5,1,1).
		builder.createOutboundMove().from(builder.coordinate("A1", 5, 1, 1)).to(endCoordinate).withMoveKind(WiMoveKindEnum.Delivery)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		IRtgMove move = runRtgSequencer(builder.getLaneName()).getOnlyMove();

		Assert.assertEquals(move.getEndCoordinate(), endCoordinate);
	}

	@Test
	public void testUpdateTransferPointFails() throws BizViolation {
		// The gkey value has no meaning of its own; it only ties the bin mock to the expected
		// getStackCoordinate argument.
		Long stackGkey = 2939L;
		AbstractBin mockBin = createMock(AbstractBin.class);
		expect(mockBin.getAbnGkey()).andReturn(stackGkey).anyTimes();
		ExchangeLane mockLane = createMock(ExchangeLane.class);
		// once() makes verify fail unless the component reads the lane's yard stack exactly one
		// time.
		expect(mockLane.getYardStack()).andReturn(mockBin).once();
		IRtgMove move = new BasicRtgMove(CheInstructionTypeEnum.ASC_INBOUND);
		IRtgCandidateMove candidateMove = new RtgCandidateMove(move);
		candidateMove.putValue(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE, mockLane);
		IBinCoordinateProvider mockProvider = createMock(IBinCoordinateProvider.class);
		// The thrown exception drives the component into its failure path instead of giving it a
		// coordinate.
		expect(mockProvider.getStackCoordinate(stackGkey)).andThrow(new IllegalStateException()).once();

		IRtgDataProviderContext context = new BasicRtgDataProviderContext();
		RtgRoadMoveInfoComponent component = new RtgRoadMoveInfoComponent();
		component.setContext(context);
		component.putValue(IRtgDataProviderContext.COORDINATE_PROVIDER, mockProvider);

		// Calls made on the mocks before replay would be recorded as expectations rather than
		// answered, so replay must come after every expect and before the component runs.
		replay(mockBin, mockLane, mockProvider);

		// The test declares no expected IllegalStateException, so it passes only if
		// updateTransferPoint catches the provider's exception and records a blocked state
		// instead.
		component.updateTransferPoint(candidateMove);

		Assert.assertEquals(State.BLOCKED, candidateMove.getState());
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_TZ_POSITION_NOT_UPDATED, candidateMove.getBlockedReason().getMessageKey());

		verify(mockBin, mockLane, mockProvider);
	}

	@Test
	public void testFindValidTruckVisitNullTruckTranGkey() {
		RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
		harness().writeModel(builder);
		// The link is removed in a separate session after the model is written, so the sequencer
		// reads a work instruction with no truck transaction gkey.
		session().openAndRun(() -> {
			WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey());
			wi.updateWiTranGkey(null);
		});

		IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
		Assert.assertEquals(State.BLOCKED, move.getState());
		assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT, move.getBlockedReason());
	}

	@Test
	public void testFindValidTruckVisitNullTruckVisitDetails() {
		RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
		harness().writeModel(builder);
		session().openAndRun(() -> {
			Long tranGkey = builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY);
			TruckTransaction truckTransaction = (TruckTransaction) getEntity(TruckTransaction.class, tranGkey);
			// Keeps the transaction but removes its truck visit, so the lookup fails one step
			// later than in the previous test.
			truckTransaction.setTranTruckVisit(null);
		});

		IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
		Assert.assertEquals(State.BLOCKED, move.getState());
		assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT, move.getBlockedReason());
	}

	@Test
	public void testFindValidTruckVisitNullAppointedExchangeLane() {
		RtgModelBuilder builder = createSingleDeliveryWithTruckArrived();
		harness().writeModel(builder);
		session().openAndRun(() -> {
			Long tranGkey = builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY);
			TruckTransaction truckTransaction = (TruckTransaction) getEntity(TruckTransaction.class, tranGkey);
			// Only the appointed exchange lane is removed, which tests the last of the three
			// lookups.
			truckTransaction.setTranAppointedExchangeLane(null);
		});

		IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
		Assert.assertEquals(State.BLOCKED, move.getState());
		assertPropertyKey(ControlPropertyKeys.RTG_SEQUENCER_APPOINTED_EXCHANGE_LANE_NOT_PRESENT, move.getBlockedReason());
	}

	@Test
	public void testFindValidTruckVisitSetsValues() {
		// The chain runs from the work instruction's gkey, through the resolver, to the
		// transaction, and then to its visit details and lane; 1002 is an arbitrary key that links
		// these steps.
		Long tranGkey = 1002L;
		ExchangeLane exchangeLane = createMock(ExchangeLane.class);
		TruckVisitDetails truckVisitDetails = createMock(TruckVisitDetails.class);
		// With no times() call the default is one call, so the component must read the
		// entered-yard date exactly once; here that date is null.
		expect(truckVisitDetails.getTvdtlsEnteredYard()).andReturn(null);
		TruckTransaction truckTransaction = createMock(TruckTransaction.class);
		expect(truckTransaction.getTranTruckVisit()).andReturn(truckVisitDetails);
		expect(truckTransaction.getTranAppointedExchangeLane()).andReturn(exchangeLane);
		WorkInstruction wi = createMock(WorkInstruction.class);
		expect(wi.getWiTranGkey()).andReturn(tranGkey).anyTimes();
		N4Resolver resolver = createMock(N4Resolver.class);
		expect(resolver.getEntity(TruckTransaction.class, tranGkey)).andReturn(truckTransaction);
		IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
		expect(candidateMove.getCarryWi()).andReturn(wi);
		// For void methods, calling the mock while it is still recording defines the expectation,
		// and expectLastCall confirms a single call with these exact arguments.
		candidateMove.putValue(IRtgCandidateMove.TRUCK_TRANSACTION, truckTransaction);
		expectLastCall();
		candidateMove.putValue(IRtgCandidateMove.TRUCK_VISIT_DETAILS, truckVisitDetails);
		expectLastCall();
		candidateMove.putValue(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE, exchangeLane);
		expectLastCall();
		// Matchers accept any level and text, so the audit message content is not pinned.
		candidateMove.addAuditMessage(anyObject(Level.class), anyObject(String.class));
		expectLastCall();

		replay(exchangeLane, truckVisitDetails, truckTransaction, wi, resolver, candidateMove);
		RtgRoadMoveInfoComponent component = new RtgRoadMoveInfoComponent();
		// The injected resolver replaces any database lookup, so findValidTruckVisit sees only the
		// mocked entities.
		component.setN4Resolver(resolver);
		component.findValidTruckVisit(candidateMove);
		// createMock is not a strict mock, so verify checks call counts and arguments but not the
		// order of the putValue calls.
		verify(exchangeLane, truckVisitDetails, truckTransaction, wi, resolver, candidateMove);
	}

	@Test
	public void testOtrEnteredYardTime() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The truck is in transit, not arrived, so the entered-yard time set below is the only
		// truck timing in the model.
		builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
			   .from(builder.coordinate("T1", 1, 1, 1)).to(builder.coordinate("A1", 1, 1, 1))
			   .withTruckInTransit();
		harness().writeModel(builder);

		session().openAndRun(() -> {
			Long tvdGkey = builder.lastMove().getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
			TruckVisitDetails tvd = (TruckVisitDetails) getEntity(TruckVisitDetails.class, tvdGkey);
			// The entered-yard date is set to the builder's reference date, which gives a known
			// value to compare against.
			tvd.setTvdtlsEnteredYard(builder.getReferenceDate());
		});

		IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

		IRtgMove move = Iterables.getOnlyElement(model.getMoves());
		// The resource holds epoch milliseconds as a Long, so it is compared with Date.getTime().
		Assert.assertEquals(builder.getReferenceDate().getTime(), move.<Long>findResource(IRtgMove.OTR_ENTERED_YARD_TIME).longValue());
	}

	@Test
	public void testIsIncludedRoadMove() {
		IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);

		RtgRoadMoveInfoComponent component = new RtgRoadMoveInfoComponent();
		// isGateMove is not expected here, so an unexpected call on the mock would fail the test;
		// an excluded move must be rejected on its state alone.
		expect(candidateMove.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED);
		replay(candidateMove);
		Assert.assertFalse(component.isIncludedRoadMove(candidateMove));
		verify(candidateMove);
		// reset returns the mock to record mode, so the same instance can be reused for the next
		// case.
		reset(candidateMove);

		expect(candidateMove.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		// An included move that is not a gate move still returns false, so both conditions must
		// hold.
		expect(candidateMove.isGateMove()).andReturn(false);
		replay(candidateMove);
		Assert.assertFalse(component.isIncludedRoadMove(candidateMove));
		verify(candidateMove);
		reset(candidateMove);

		expect(candidateMove.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
		expect(candidateMove.isGateMove()).andReturn(true);
		replay(candidateMove);
		Assert.assertTrue(component.isIncludedRoadMove(candidateMove));
		verify(candidateMove);
		reset(candidateMove);
	}

	/**
	 * This builds an outbound delivery from A1 (5,1,1) with its truck already at T1 (5,1,1) and no
	 * explicit destination; the three truck-visit failure tests then break one link in the
	 * persisted data.
	 */
	private RtgModelBuilder createSingleDeliveryWithTruckArrived() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
			   .from(builder.coordinate("A1", 5, 1, 1))
			   .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
		return builder;
	}
}
