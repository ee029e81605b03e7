/*
 * Exercises the component that picks the move each RTG crane is already executing and marks it
 * current. Some tests drive it alone against EasyMock mocks of candidate moves, work instructions,
 * work assignments and CHEs. These cover finding the executing crane, coordinate transformation,
 * crane lookup by CHE name and the eligibility check. Other tests build a lane model with
 * RtgModelBuilder and write it through the harness. They then run the dispatcher and advance the
 * dispatched work, and only after that run the sequencer and inspect current and candidate moves.
 * In those tests dispatch must come before the sequencer run, or no move is under way to become
 * current.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.ExcludeMovesComponent;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.junit.Test;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * harness(), session(), execute, runRtgDispatcher, runRtgSequencer, advanceMoveLifted, getEntity
 * and assertRtgMoveEntityCount are not declared here, so they come from BaseN4Test or the RtgMixin
 * interface.
 */
public class RtgCurrentMoveComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testFindCraneHandlingMoveNullLiftWi() {
		// A default EasyMock mock fails on any call that was not expected, so verify at the end
		// proves getLiftWi was the only call made on the move.
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		// With no lift work instruction the component has nothing to trace to a work assignment,
		// and it must return an empty Optional.
		expect(move.getLiftWi()).andReturn(null);
		replay(move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertFalse("findCraneHandlingMove isPresent should be false", component.findCraneHandlingMove(move).isPresent());

		verify(move);
	}

	@Test
	public void testFindCraneHandlingMoveNullWa() {
		WorkInstruction wi = (WorkInstruction) createMock(WorkInstruction.class);
		// The work instruction exists but yields no work assignment, so the lookup has to stop at
		// that point and still return empty.
		expect(wi.findCheWaFromGkeyOrPkey()).andReturn(null);
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		expect(move.getLiftWi()).andReturn(wi);
		replay(wi, move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertFalse("findCraneHandlingMove isPresent should be false", component.findCraneHandlingMove(move).isPresent());

		verify(wi, move);
	}

	@Test
	public void testFindCraneHandlingMoveWaStatus() {
		WorkAssignment wa = (WorkAssignment) createMock(WorkAssignment.class);
		// Two one-shot expectations give COMPLETED to the first call and ABORTED to the second.
		// Together with the two calls below, each of which must return empty, this shows that both
		// finished states count as not being handled. verify also requires each lookup to read the
		// status exactly once.
		expect(wa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.COMPLETED);
		expect(wa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.ABORTED);
		WorkInstruction wi = (WorkInstruction) createMock(WorkInstruction.class);
		expect(wi.findCheWaFromGkeyOrPkey()).andReturn(wa).anyTimes();
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		expect(move.getLiftWi()).andReturn(wi).anyTimes();
		replay(wa, wi, move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertFalse("findCraneHandlingMove isPresent should be false", component.findCraneHandlingMove(move).isPresent());
		assertFalse("findCraneHandlingMove isPresent should be false", component.findCraneHandlingMove(move).isPresent());

		verify(wa, wi, move);
	}

	@Test
	public void testFindCraneHandlingMoveNoMatchingCrane() {
		final Capture<String> message = new Capture<>();
		Che che = (Che) createMock(Che.class);
		WorkAssignment wa = (WorkAssignment) createMock(WorkAssignment.class);
		expect(wa.getWorkassignmentStatusEnum()).andReturn(WaStatusEnum.ACCEPTED);
		expect(wa.getWorkassignmentChe()).andReturn(che);
		WorkInstruction wi = (WorkInstruction) createMock(WorkInstruction.class);
		expect(wi.findCheWaFromGkeyOrPkey()).andReturn(wa).anyTimes();
		UnitFacilityVisit ufv = (UnitFacilityVisit) createMock(UnitFacilityVisit.class);
		// A nice mock answers unexpected calls with defaults, so the move tolerates calls the test
		// does not care about; only getLiftWi, getUfv and the exclusion call are pinned.
		IRtgCandidateMove move = (IRtgCandidateMove) createNiceMock(IRtgCandidateMove.class);
		expect(move.getLiftWi()).andReturn(wi);
		expect(move.getUfv()).andReturn(ufv);
		// Captures the text passed with DEBUG to setStateExcluded so the reason for exclusion can
		// be checked after the call.
		move.setStateExcluded(eq(Level.DEBUG), capture(message));
		expectLastCall();

		// Partial mock: only findCraneForChe is replaced and the real findCraneHandlingMove runs.
		// withConstructor runs the no-argument constructor so that fields such as
		// _ufvsBeingHandled are set up.
		RtgCurrentMoveComponent component = createMockBuilder(RtgCurrentMoveComponent.class).addMockedMethod("findCraneForChe", Che.class).withConstructor().createMock();
		// The CHE of an ACCEPTED assignment maps to no crane in the model, which is the case this
		// test covers.
		expect(component.findCraneForChe(che)).andReturn(Optional.empty());
		replay(che, wa, wi, move, component);

		assertFalse("findCraneHandlingMove isPresent should be false", component.findCraneHandlingMove(move).isPresent());
		assertTrue(message.getValue().contains("move is being executed, but crane is not present in model"));
		// The visit is recorded as being handled even though no crane was found, so the set must
		// hold exactly that one UFV.
		assertEquals(Collections.singleton(ufv), component._ufvsBeingHandled);

		verify(che, wa, wi, move, component);
	}

	@Test
	public void testSetCoordinatesForCurrentMove() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createIntrastackMove()
				.from(model.coordinate("A1", 1, 1, 1))
				.to(model.coordinate("A1", 1, 1, 1));
		// A translation of 8.53 on both axes; the assertions below expect the resulting x to be
		// exactly 8.53 (delta 0.0).
		double xCoord = 8.53;
		AffineTransformation transformation = AffineTransformation.translationInstance(xCoord, xCoord);
		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();
		// The transformation is injected straight into the field instead of being read from
		// configuration.
		component._affineTransformation = transformation;
		// The candidate wraps model.move(0), and the assertions read model.lastMove(). The
		// transformation therefore has to change the underlying move's coordinates, not a copy
		// held by the candidate.
		IRtgCandidateMove move = new RtgCandidateMove(model.move(0));

		component.transformCoordinates(Collections.singleton(move));

		assertEquals("move start coordinate", xCoord, model.lastMove().getStartCoordinate().getXCoord(), 0.0d);
		assertEquals("move end coordinate", xCoord, model.lastMove().getEndCoordinate().getXCoord(), 0.0d);
	}

	@Test
	public void testFindCraneForChe() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane = model.createCrane();
		// Named mocks make failure messages show which CHE was involved.
		Che validChe = createMock("validChe", Che.class);
		expect(validChe.getCheShortName()).andReturn(crane.getCheName()).anyTimes();
		Che invalidChe = createMock("invalidChe", Che.class);
		expect(invalidChe.getCheShortName()).andReturn("unrecognizedName").anyTimes();
		replay(validChe, invalidChe);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();
		// findCraneForChe searches this model, matching the CHE short name against each crane's
		// CHE name; a name that no crane has gives an empty Optional.
		component._model = model;

		assertSame("findCraneForChe " + validChe, crane, component.findCraneForChe(validChe).get());
		assertFalse("findCraneForChe " + invalidChe, component.findCraneForChe(invalidChe).isPresent());
		verify(validChe, invalidChe);
	}

	@Test
	public void testIsMoveAllowedToBeCurrent() {
		ICoordinate coordinate = (ICoordinate) createMock(ICoordinate.class);
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		// anyTimes lets the state be read any number of times, while the two coordinate getters
		// below must each be called exactly once for an INCLUDED move with both coordinates
		// present.
		expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		expect(move.getStartCoordinate()).andReturn(coordinate);
		expect(move.getEndCoordinate()).andReturn(coordinate);
		replay(move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertTrue(component.isMoveAllowedToBeCurrent(move));
		verify(move);
	}

	@Test
	public void testIsMoveAllowedToBeCurrentBlocked() {
		final Capture<String> message = new Capture<>();
		ICoordinate coordinate1 = (ICoordinate) createMock(ICoordinate.class);
		ICoordinate coordinate2 = (ICoordinate) createMock(ICoordinate.class);
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		// An EXCLUDED move whose start and end coordinates differ must be refused with a WARN
		// audit message that names the state.
		expect(move.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
		expect(move.getStartCoordinate()).andReturn(coordinate1).anyTimes();
		expect(move.getEndCoordinate()).andReturn(coordinate2).anyTimes();
		move.addAuditMessage(eq(Level.WARN), capture(message));
		expectLastCall();
		replay(move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertFalse("isMoveAllowedToBeCurrent should return false", component.isMoveAllowedToBeCurrent(move));
		assertTrue(message.getValue().contains("not eligible to be current move because state"));
		assertTrue(message.getValue().contains(IRtgCandidateMove.State.EXCLUDED.name()));
		verify(move);
	}

	/**
	 * Same EXCLUDED state as above, but start and end are the same coordinate object. The expected
	 * result is true, so an equal start and end outweighs the state check, and no audit message is
	 * expected.
	 */
	@Test
	public void testIsMoveAllowedToBeCurrentBlockedWithSameFromToPosition() {
		ICoordinate coordinate = (ICoordinate) createMock(ICoordinate.class);
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		expect(move.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED).anyTimes();
		expect(move.getStartCoordinate()).andReturn(coordinate).anyTimes();
		expect(move.getEndCoordinate()).andReturn(coordinate).anyTimes();
		replay(move, coordinate);
		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertTrue("isMoveAllowedToBeCurrent should return true", component.isMoveAllowedToBeCurrent(move));
		verify(move);
	}

	@Test
	public void testIsMoveAllowedToBeCurrentMissingStartCoordinate() {
		final Capture<String> message = new Capture<>();
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		// A null start coordinate must refuse the move. getEndCoordinate is not expected here, so
		// the check must return before reading the end.
		expect(move.getStartCoordinate()).andReturn(null);
		move.addAuditMessage(eq(Level.WARN), capture(message));
		expectLastCall();
		replay(move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertFalse("isMoveAllowedToBeCurrent should return false", component.isMoveAllowedToBeCurrent(move));
		assertTrue(message.getValue().contains("not eligible to be current move because start or end coordinate"));
		verify(move);
	}

	@Test
	public void testIsMoveAllowedToBeCurrentMissingEndCoordinate() {
		final Capture<String> message = new Capture<>();
		ICoordinate coordinate = (ICoordinate) createMock(ICoordinate.class);
		IRtgCandidateMove move = (IRtgCandidateMove) createMock(IRtgCandidateMove.class);
		expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED).anyTimes();
		expect(move.getStartCoordinate()).andReturn(coordinate);
		// The start is present but the end is null, and this must give the same refusal message as
		// a missing start.
		expect(move.getEndCoordinate()).andReturn(null);
		move.addAuditMessage(eq(Level.WARN), capture(message));
		expectLastCall();
		replay(move);

		RtgCurrentMoveComponent component = new RtgCurrentMoveComponent();

		assertFalse("isMoveAllowedToBeCurrent should return false", component.isMoveAllowedToBeCurrent(move));
		assertTrue(message.getValue().contains("not eligible to be current move because start or end coordinate"));
		verify(move);
	}

	@Test
	public void testOnlyCurrentMoveInSchedule() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		// One crane covering the whole lane and one outbound move assigned to it, so the
		// dispatcher has exactly one request to make.
		model.createCrane()
				.coveringEntireLane();
		model.createOutboundMove()
				.from(model.coordinate("A1", 1, 1, 2))
				.to(model.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(model.coordinate("T1", 1, 1, 1))
				.assignTo(model.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(model);
		IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();

		// Moves the dispatched work to the lifted stage so the sequencer sees the move as being
		// executed.
		advanceMoveLifted(dispatchRequest);

		RtgSequencerResults results = runRtgSequencer(model.getLaneName());
		results.assertCurrentMoveCount(1);
		// Once the lane's only move is current, nothing is left for sequencing.
		assertTrue("there should be no candidate moves", results.getCandidateMoves().isEmpty());
	}

	@Test
	public void testCurrentMoveWithOtherMoves() {
		// Three outbound moves, of which one is dispatched. That one becomes current, and the
		// other two stay candidates in ACCEPTED state.
		RtgModelBuilder model = RtgModelFactory.createOutboundMoves(3);
		harness().writeModel(model);
		runRtgDispatcher().assertOneDispatchSuccess();

		RtgSequencerResults results = runRtgSequencer(model.getLaneName());

		results.assertCurrentMoveCount(1);
		results.assertCandidateMoveCount(2, IRtgCandidateMove.State.ACCEPTED);
	}

	@Test
	public void testIsMoveAllowedToBeCurrentL2() {
		RtgModelBuilder model = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(model);
		runRtgDispatcher().assertOneDispatchSuccess();
		// Excludes the only move's UFV in a component that runs before RtgCurrentMoveComponent.
		// The dispatched move is then already excluded when the current-move check runs.
		ExcludeMovesComponent excludedMovesComponent = new ExcludeMovesComponent(model.move(0).getUfvGkey());
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.insertComponentBefore(RtgCurrentMoveComponent.class, excludedMovesComponent);

		RtgSequencerResults results = runRtgSequencer(model.getLaneName(), configProvider);

		results.assertCurrentMoveCount(0);
		// The excluded move is not promoted to current and stays a candidate in EXCLUDED state.
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
		RtgCurrentMoveComponent currentMoveComponent = configProvider.getComponent(RtgCurrentMoveComponent.class);
		// The UFV is still tracked as being handled even though its move was not made current, the
		// same as in the mocked no-crane case.
		assertEquals("unexpected size for _ufvsBeingHandled", 1, currentMoveComponent._ufvsBeingHandled.size());
	}

	@Test
	public void testRehandleForCurrentIntrastackMove() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createCrane().coveringEntireLane();
		// The intrastack move and the outbound move below both start in block A1 and share a
		// crane. After the lifted move is taken as current, the test checks that the sequencer
		// adds no rehandle moves.
		IRtgMove move1 = model.createIntrastackMove()
				.from(model.coordinate("A1", 1, 1, 2))
				.to(model.coordinate("A1", 1, 4, 1))
				.assignTo(model.lastCrane())
				.writeRtgMoveEntity();
		model.createOutboundMove()
				.from(model.coordinate("A1", 1, 1, 1))
				.to(model.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(model.coordinate("T1", 1, 1, 1))
				.assignTo(model.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(model);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
		advanceMoveLifted(first);
		RtgSequencerResults results = runRtgSequencer(model.getLaneName());
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
		assertEquals(1, results.getCandidateMoves().size());

		// Reads the persisted RtgMove rows in a session; both entities must still exist, and the
		// intrastack move must keep sequence index 0.
		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("RtgMove");
			List<RtgMove> rtgMoves = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
			assertEquals(2, rtgMoves.size());
			RtgMove rtgMove1 = rtgMoves.stream()
					.filter(m -> m.getRtgmoveContainerId().equals(move1.getContainerId()))
					.findFirst()
					.get();
			assertEquals(0L, rtgMove1.getRtgmoveSequenceIndex().longValue());
		});
	}

	/**
	 * There are two moves in the work queue
	 * <ol>
	 *     <li>CONT_1 --(crane 1)--> TRUCK_1</li>
	 *     <li>CONT_2 --(crane 1)--> TRUCK_2</li>
	 * </ol>
	 * Crane 1 is currently handling CONT_1
	 */
	@Test
	public void testRehandleForCurrentOutboundMove() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createCrane().coveringEntireLane();
		model.createOutboundMove()
				.from(model.coordinate("A1", 1, 1, 2))
				.to(model.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(model.coordinate("T1", 1, 1, 1))
				.assignTo(model.lastCrane())
				.writeRtgMoveEntity();
		model.createOutboundMove()
				.from(model.coordinate("A1", 1, 1, 1))
				.to(model.coordinate("T1", 2, 1, 1))
				.withTruckArrivedAt(model.coordinate("T1", 1, 1, 1))
				.assignTo(model.lastCrane())
				.writeRtgMoveEntity();
		harness().writeModel(model);

		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestSuccessCount(1);
		IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
		advanceMoveLifted(first);
		RtgSequencerResults results = runRtgSequencer(model.getLaneName());
		// As in the intrastack case, a lifted outbound move must not make the sequencer add a
		// rehandle, and only one candidate is left.
		results.assertMoveCount(0, WaMovePurposeEnum.REHANDLE);
		assertEquals(1, results.getCandidateMoves().size());
	}

	@Test
	public void testOngoingMoveIsNotDeleted() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createCrane().coveringEntireLane();
		model.createOutboundMove().from(model.coordinate("A1", 1, 1, 2))
				.to(model.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(model.coordinate("T1", 1, 1, 1));
		harness().writeModels(model);
		// A sequencer run before dispatch creates the RtgMove entity; its gkey is kept so the test
		// can check later that the same row survives.
		Long rtgMoveGkey = runRtgSequencer(model.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
				.getOnlyMove().getRtgMoveGkey();
		IDispatchRequest dispatch = runRtgDispatcher().assertOneDispatchSuccess();
		// Starts the workflow for the dispatched assignment. The sequencer is then run after each
		// step, so the move must stay current through the sent and accepted stages.
		WorkflowExecution execution = execute(dispatch.getWaGkey());
		runSequencerAndAssertOneCurrentMove(model.getLaneName());
		execution.advancePast(HandleAscOrderSent.class);
		runSequencerAndAssertOneCurrentMove(model.getLaneName());
		execution.advancePast(HandleAscOrderAccepted.class);
		runSequencerAndAssertOneCurrentMove(model.getLaneName());
		// After the workflow steps the original entity must still be found by its gkey.
		session().openAndRun(() -> {
			RtgMove move = getEntity(RtgMove.class, rtgMoveGkey);
			assertNotNull("ongoing move was deleted", move);
		});
	}

	@Test
	public void testCurrentRoadMoveFromTransferZone() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createCrane().coveringEntireLane();
		model.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.from(model.coordinate("T1", 1, 1, 1))
				.to(model.coordinate("A1", 1, 1, 1))
				.withTruckInTz(model.block("T1"));
		// Sets the config value TRANSFER_ZONE for truck arrival, so a truck waiting in the
		// transfer zone makes the receival move eligible to be sequenced.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel, model);
		runRtgSequencer(model.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution execution = execute(request.getWaGkey());
		// Once the order is accepted, the receival is under way and must show up as current rather
		// than as a sequenced move.
		execution.advancePast(HandleAscOrderAccepted.class);

		RtgSequencerResults results = runRtgSequencer(model.getLaneName());

		results.assertCurrentMoveCount(1);
		results.assertMoveCount(0);
		IRtgMove ongoingMove = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
		assertTrue("expecting current move", ongoingMove.isCurrentMove());
		// The current move must carry both coordinates; the mocked tests show that a move missing
		// either one is refused.
		assertNotNull("missing start coordinate", ongoingMove.getStartCoordinate());
		assertNotNull("missing end coordinate", ongoingMove.getEndCoordinate());
	}

	/**
	 * Runs the sequencer and checks that one current move exists and that the lane's only crane
	 * has a current assignment.
	 */
	void runSequencerAndAssertOneCurrentMove(String inLaneName) {
		RtgSequencerResults results = runRtgSequencer(inLaneName);
		results.assertCurrentMoveCount(1);
		IRtgCrane crane = results.getOnlyCrane();
		assertNotNull("expecting an ongoing move", crane.getCurrentAssignment());

		// One instance should not create a second RtgMove entity
		assertRtgMoveEntityCount(1);
	}
}
