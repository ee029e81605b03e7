/*
 * Runs StraddleFilterMovesComponent.doRun against a real HtSchedulerModel and checks which
 * candidate work instructions end up in the model's ready-for-scheduling multimap. It also calls
 * isReadyForScheduling directly for three readiness cases. Each doRun test builds an EasyMock
 * partial mock of the component, so chosen predicates give fixed answers while the rest of the
 * component runs its real code. The test then records expectations on mocked IHtCandidateMove
 * objects, switches every mock to replay, seeds the model, runs the component and inspects the
 * model. The component reaches the model only through the context that addModelToComponent
 * installs, so that helper must run before doRun.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.reader.HtSchedulerDataProviderContext;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtLocPosition;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests are grouped by move kind: vessel load, vessel discharge, yard move and rail load. Each
 * kind has a single-move case and a twin case, where two moves share one pow gkey. Every test
 * builds its own component, model and mocks, so no state carries from one test to the next.
 */
public class StraddleFilterMovesComponentMockSaTestSuite {

	/**
	 * A single vessel-load move that passes. isReadyForScheduling is forced to true and
	 * getTwinWiGkey to null, so the only thing that decides the result is the move's own
	 * readiness.
	 */
	@Test
	public void testDoNotFilterLoadMove() {
		// Only the two named methods are replaced. doRun and every other method of the component
		// keep their real code, so doRun's own decision logic runs while the readiness and twin
		// lookups are pinned. The names are matched as strings, so renaming either method in the
		// component makes this builder fail at run time rather than at compile time.
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		// Must run before doRun. The component finds the model through the context set here, and
		// the returned reference is the same object the assertions read afterwards.
		IHtSchedulerModel model = addModelToComponent(component);

		// The pow gkey is only a key in the model's multimap. The assertions check that after
		// filtering the move is still filed under this same key, 1.
		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		// The reefer flag is false in every doRun test, so control always reaches the move-kind
		// checks. once() means doRun must ask exactly once for this move, and verify enforces that
		// count.
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		// Here the kind is recorded with once(), while the discharge, yard and rail tests allow
		// anyTimes. So on the vessel-load path doRun must read the kind exactly one time.
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		// While the component is still in record state, calling a mocked method on it only records
		// the expectation; the real isReadyForScheduling does not run here.
		expect(component.isReadyForScheduling(move)).andReturn(true).once();
		expect(component.getTwinWiGkey(move)).andReturn(null).once();

		// replay switches both the move and the partial component from recording to playback.
		// These are default mocks, so from here on any call that was not recorded throws. doRun
		// may therefore touch only the recorded methods of the move.
		replay(move, component);

		// The model is a real object and is not affected by replay, so it can be seeded after the
		// mocks have been switched over.
		model.addCandidateWi(powGkey, move);

		// doRun reads the candidates from the model held in the context and writes the moves it
		// keeps into that model's ready-for-scheduling multimap.
		component.doRun();

		// The ready multimap maps each pow gkey to its moves. The three assertions below check
		// that it is non-empty, that it is keyed by 1 and that it holds this exact mock instance.
		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected", readyWis.containsValue(move));

		// verify fails if any once() expectation on the move or on the component went unused. It
		// proves that doRun consulted the reefer flag, the kind, the readiness check and the twin
		// lookup exactly once each.
		verify(move, component);
	}

	/**
	 * Same setup as the passing load test except that isReadyForScheduling answers false. Only
	 * this one answer changes, so the empty result shows that readiness decides the outcome.
	 */
	@Test
	public void testFilterLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(component.isReadyForScheduling(move)).andReturn(false).once();
		// The twin lookup is still expected once even though the move is rejected, so doRun
		// performs it whatever the readiness answer is.
		expect(component.getTwinWiGkey(move)).andReturn(null).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		// An empty ready multimap means the candidate was dropped, not filed under some other key.
		Assert.assertTrue("move should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(move, component);
	}

	/**
	 * Vessel discharge takes a different path. Readiness and the twin lookup are not mocked here;
	 * instead doRun must check for an unidentified container in the lane and then whether the
	 * container is at the backreach.
	 */
	@Test
	public void testDoNotFilterDischargeMove() {
		// The direct readiness tests below show that the real isReadyForScheduling calls
		// getWiItvWorkAssignmentGkey. That call is not recorded on this move, so this setup also
		// requires the discharge path never to reach the readiness check.
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("hasUnidentifiedContainerInLane")
				.addMockedMethod("isContainerAtBackreach").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		// anyTimes places no count on the kind, so doRun may read it as often as it needs while it
		// picks the discharge path.
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		// False means the lane is clear, so control goes on to the backreach check.
		// testFilterUnidentifiedTwinInLane covers the true case.
		expect(component.hasUnidentifiedContainerInLane(move)).andReturn(false).once();
		// Being at the backreach is the answer that lets this clear-lane discharge move through to
		// the ready multimap.
		expect(component.isContainerAtBackreach(move)).andReturn(true).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected", readyWis.containsValue(move));

		verify(move, component);
	}

	/**
	 * The lane is clear but the container is not at the backreach. The move must be dropped, so
	 * the backreach answer alone decides this case.
	 */
	@Test
	public void testFilterDischargeMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("hasUnidentifiedContainerInLane")
				.addMockedMethod("isContainerAtBackreach").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		expect(component.hasUnidentifiedContainerInLane(move)).andReturn(false).once();
		// This is the only input that differs from testDoNotFilterDischargeMove, and it turns a
		// kept move into a dropped one.
		expect(component.isContainerAtBackreach(move)).andReturn(false).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("move should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(move, component);
	}

	/**
	 * Yard moves use the same readiness-and-twin path as vessel loads. The same two methods are
	 * mocked, and the same pair of answers decides the result.
	 */
	@Test
	public void testDoNotFilterYardMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		// anyTimes here, unlike once() for vessel loads, so the test leaves open how often the
		// yard path reads the kind.
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(component.isReadyForScheduling(move)).andReturn(true).once();
		expect(component.getTwinWiGkey(move)).andReturn(null).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected", readyWis.containsValue(move));

		verify(move, component);
	}

	/**
	 * A yard move that fails readiness and has no twin must be dropped. This mirrors
	 * testFilterLoadMove for the yard kind.
	 */
	@Test
	public void testFilterYardMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(component.isReadyForScheduling(move)).andReturn(false).once();
		expect(component.getTwinWiGkey(move)).andReturn(null).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("move should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(move, component);
	}

	/**
	 * Rail loads also follow the readiness-and-twin path. A ready rail load with no twin is kept
	 * under its pow gkey.
	 */
	@Test
	public void testDoNotFilterRailLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.RailLoad).anyTimes();
		expect(component.isReadyForScheduling(move)).andReturn(true).once();
		expect(component.getTwinWiGkey(move)).andReturn(null).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected", readyWis.containsValue(move));

		verify(move, component);
	}

	/**
	 * A rail load that fails readiness must be dropped even though it has no twin to drag it down.
	 */
	@Test
	public void testFilterRailLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.RailLoad).anyTimes();
		expect(component.isReadyForScheduling(move)).andReturn(false).once();
		expect(component.getTwinWiGkey(move)).andReturn(null).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("move should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(move, component);
	}

	/**
	 * Two vessel-load moves under one pow gkey whose twin gkeys point at each other. Both are
	 * ready, so both must be kept.
	 */
	@Test
	public void testDoNotFilterTwinLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		// twinMove1 is WI 2 and names 3 as its twin; twinMove2 is WI 3 and names 2. Each move can
		// therefore be found from its partner.
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		// ArrayListMultimap keeps both values under the same key, so pow gkey 1 holds both twins
		// in insertion order.
		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		// Allowed any number of times, including none, so the test does not fix how often doRun
		// reads each WI gkey while it pairs the twins.
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(component.isReadyForScheduling(twinMove1)).andReturn(true).once();
		// anyTimes here, unlike once() in the single-move tests, so the test leaves open how many
		// times each twin's partner is looked up.
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(component.isReadyForScheduling(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		// Both calls receive the same multimap. addCandidateWis supplies what doRun filters, and
		// addWis also registers the moves as work instructions in the model. The discharge twin
		// test calls only addCandidateWis.
		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		// Both twins must appear under key 1. Checking each with containsValue catches a run that
		// keeps only one side of the pair.
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * Here isReadyForScheduling runs its real code, and the waterside-TP and ASC checks beneath it
	 * are mocked instead. Both twins have no ITV work assignment and are at the waterside TP, so
	 * both are ready and both are kept.
	 */
	@Test
	public void testDoNotFilterTwinLoadMoveBothTp() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getTwinWiGkey").addMockedMethod("isContainerAtWatersideTp").
				addMockedMethod("isAscDispatchedOrCompletedToMoveCtrToTz").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		// A null ITV work-assignment gkey sends the real isReadyForScheduling on to the position
		// checks. testHasActiveCheWorkAssignment shows that a non-null gkey that is not aborted or
		// rejected is enough on its own.
		expect(twinMove1.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		// True here means isAscDispatchedOrCompletedToMoveCtrToTz must never be consulted for
		// twinMove1. That method is mocked but has no expectation, so calling it would fail the
		// test.
		expect(component.isContainerAtWatersideTp(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(twinMove2.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		// The same answer for the partner, so neither twin may reach the ASC check in this test.
		expect(component.isContainerAtWatersideTp(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * twinMove1 is at the waterside TP. twinMove2 is not, but its ASC answer is true, so both
	 * twins count as ready and the pair is kept.
	 */
	@Test
	public void testDoNotFilterTwinLoadMoveTpAsc() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getTwinWiGkey").addMockedMethod("isContainerAtWatersideTp").
				addMockedMethod("isAscDispatchedOrCompletedToMoveCtrToTz").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(twinMove1.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(twinMove2.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		// A false TP answer makes the real readiness check fall through to the ASC check recorded
		// on the next line.
		expect(component.isContainerAtWatersideTp(twinMove2)).andReturn(false).once();
		// This fallback lets a move that is not yet at the waterside TP through.
		// testIsAscDispatchedOrCompletedToMoveCtrToTz shows that a completed TRANSFER_OUT ASC
		// assignment makes the real method return true.
		expect(component.isAscDispatchedOrCompletedToMoveCtrToTz(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * twinMove1 is ready and twinMove2 is not. The ready multimap must stay empty, so one failing
	 * twin also removes its ready partner.
	 */
	@Test
	public void testFilterTwinLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(component.isReadyForScheduling(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(component.isReadyForScheduling(twinMove2)).andReturn(false).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		// The result is empty even though twinMove1 passed readiness on its own: the pair is kept
		// or dropped together.
		Assert.assertTrue("moves should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * twinMove2 fails both the TP check and the ASC check, so its real readiness check fails and
	 * the whole pair is dropped, its ready partner included.
	 */
	@Test
	public void testFilterTwinLoadMoveStowBlock() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getTwinWiGkey").addMockedMethod("isContainerAtWatersideTp").
				addMockedMethod("isAscDispatchedOrCompletedToMoveCtrToTz").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(twinMove1.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(twinMove2.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove2)).andReturn(false).once();
		// Both fallbacks are now false, so twinMove2 has no way to count as ready.
		expect(component.isAscDispatchedOrCompletedToMoveCtrToTz(twinMove2)).andReturn(false).once();
		// describeWi is recorded once, and only on this rejected path, so exactly one call must be
		// made for the failing twin. Its returned text has no effect on the outcome.
		expect(twinMove2.describeWi()).andReturn("Test").once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("moves should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * Two discharge moves under one key, each with a clear lane and at the backreach. Both must be
	 * kept.
	 */
	@Test
	public void testDoNotFilterTwinDischargeMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("hasUnidentifiedContainerInLane")
				.addMockedMethod("isContainerAtBackreach").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		// anyTimes for each twin, as in the single discharge test, so the kind can be read freely
		// on this path.
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		expect(component.hasUnidentifiedContainerInLane(twinMove1)).andReturn(false).once();
		expect(component.isContainerAtBackreach(twinMove1)).andReturn(true).once();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		expect(component.hasUnidentifiedContainerInLane(twinMove2)).andReturn(false).once();
		expect(component.isContainerAtBackreach(twinMove2)).andReturn(true).once();

		replay(twinMove1, twinMove2, component);

		// Only addCandidateWis here, and no getWiGkey or getTwinWiGkey expectations. Any gkey read
		// on these mocks would fail the test, so each discharge move is settled by its own lane
		// and backreach answers.
		model.addCandidateWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("twinMove1 should match expected", readyWis.containsValue(twinMove1));
		Assert.assertTrue("twinMove2 should match expected", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * A single discharge move whose lane check answers true; the move must be dropped. Only that
	 * check is mocked, and no backreach answer is recorded.
	 */
	@Test
	public void testFilterUnidentifiedTwinInLane() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("hasUnidentifiedContainerInLane").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(move.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();
		// describeWi is expected exactly once on this rejected path, as it is for the rejected
		// twin in the StowBlock tests.
		expect(move.describeWi()).andReturn("Test").once();
		// True is the rejecting answer, and verify confirms that this lane check was reached
		// exactly once.
		expect(component.hasUnidentifiedContainerInLane(move)).andReturn(true).once();

		replay(move, component);

		model.addCandidateWi(powGkey, move);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("move should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(move, component);
	}

	/**
	 * The yard-move counterpart of testDoNotFilterTwinLoadMove. Mutually linked twins that are
	 * both ready are both kept under key 1.
	 */
	@Test
	public void testDoNotFilterTwinYardMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(component.isReadyForScheduling(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(component.isReadyForScheduling(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * The yard-move counterpart of the BothTp load test. The real readiness check runs for both
	 * twins, and each is ready because it sits at the waterside TP.
	 */
	@Test
	public void testDoNotFilterTwinYardMoveBothTp() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getTwinWiGkey").addMockedMethod("isContainerAtWatersideTp").
				addMockedMethod("isAscDispatchedOrCompletedToMoveCtrToTz").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(twinMove1.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(twinMove2.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * twinMove1 is at the waterside TP, while twinMove2 is ready only through the ASC fallback.
	 * Both yard twins are kept.
	 */
	@Test
	public void testDoNotFilterTwinYardMoveTpAsc() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getTwinWiGkey").addMockedMethod("isContainerAtWatersideTp").
				addMockedMethod("isAscDispatchedOrCompletedToMoveCtrToTz").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(twinMove1.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(twinMove2.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove2)).andReturn(false).once();
		expect(component.isAscDispatchedOrCompletedToMoveCtrToTz(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * One yard twin is not ready, so both yard twins must be dropped.
	 */
	@Test
	public void testFilterTwinYardMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(component.isReadyForScheduling(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(component.isReadyForScheduling(twinMove2)).andReturn(false).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("moves should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * twinMove2 fails both the TP check and the ASC check. The yard pair is dropped, and
	 * describeWi is expected once for the failing twin.
	 */
	@Test
	public void testFilterTwinYardMoveStowBlock() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getTwinWiGkey").addMockedMethod("isContainerAtWatersideTp").
				addMockedMethod("isAscDispatchedOrCompletedToMoveCtrToTz").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(twinMove1.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.YardMove).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(twinMove2.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(twinMove2)).andReturn(false).once();
		expect(component.isAscDispatchedOrCompletedToMoveCtrToTz(twinMove2)).andReturn(false).once();
		expect(twinMove2.describeWi()).andReturn("Test").once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("moves should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * The rail-load counterpart of the twin tests. Both linked twins are ready and both are kept
	 * under key 1.
	 */
	@Test
	public void testDoNotFilterTwinRailLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.RailLoad).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(component.isReadyForScheduling(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.RailLoad).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(component.isReadyForScheduling(twinMove2)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertFalse("move should be added to the model for scheduling", readyWis.isEmpty());
		Assert.assertTrue("pow gkey should match expected", readyWis.containsKey(powGkey));
		Assert.assertTrue("move should match expected for twinMove1", readyWis.containsValue(twinMove1));
		Assert.assertTrue("move should match expected for twinMove2", readyWis.containsValue(twinMove2));

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * twinMove2 fails readiness, so neither rail-load twin may appear in the ready multimap.
	 */
	@Test
	public void testFilterTwinRailLoadMove() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("isReadyForScheduling").addMockedMethod("getTwinWiGkey").createMock();

		IHtSchedulerModel model = addModelToComponent(component);

		Long powGkey = 1L;
		Long twinWiGkey1 = 2L;
		Long twinWiGkey2 = 3L;

		IHtCandidateMove twinMove1 = createMock(IHtCandidateMove.class);
		IHtCandidateMove twinMove2 = createMock(IHtCandidateMove.class);

		Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
		moves.put(powGkey, twinMove1);
		moves.put(powGkey, twinMove2);

		expect(twinMove1.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.RailLoad).anyTimes();
		expect(twinMove1.getWiGkey()).andReturn(twinWiGkey1).anyTimes();
		expect(component.isReadyForScheduling(twinMove1)).andReturn(true).once();
		expect(component.getTwinWiGkey(twinMove1)).andReturn(twinWiGkey2).anyTimes();

		expect(twinMove2.isWiUnitPluggedReefer()).andReturn(false).once();
		expect(twinMove2.getWiMoveKind()).andReturn(WiMoveKindEnum.RailLoad).anyTimes();
		expect(twinMove2.getWiGkey()).andReturn(twinWiGkey2).anyTimes();
		expect(component.isReadyForScheduling(twinMove2)).andReturn(false).once();
		expect(component.getTwinWiGkey(twinMove2)).andReturn(twinWiGkey1).anyTimes();

		replay(twinMove1, twinMove2, component);

		model.addCandidateWis(moves);
		model.addWis(moves);

		component.doRun();

		ImmutableMultimap<Long, IHtCandidateMove> readyWis = model.getWiReadyForScheduling();
		Assert.assertTrue("moves should NOT be added to the model for scheduling", readyWis.isEmpty());

		verify(twinMove1, twinMove2, component);
	}

	/**
	 * Calls isReadyForScheduling directly. A work-assignment gkey of 1 that is neither aborted nor
	 * rejected makes the move ready. getUfvLastKnownPosition is not recorded, so the position must
	 * not be read on this path.
	 */
	@Test
	public void testHasActiveCheWorkAssignment() {
		// Built with new rather than the mock builder, so every method runs its real code, and no
		// context or model is needed for this call.
		StraddleFilterMovesComponent component = new StraddleFilterMovesComponent();

		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		expect(move.getWiItvWorkAssignmentGkey()).andReturn(1L).once();
		expect(move.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(false).once();

		replay(move);

		Assert.assertTrue(component.isReadyForScheduling(move));

		verify(move);
	}

	/**
	 * With a null work-assignment gkey, the move is ready because its last known position is a
	 * waterside transfer point. isWiItvWorkAssignmentAbortedOrRejected is not recorded, so it must
	 * not be called when the gkey is null.
	 */
	@Test
	public void testIsMoveReady() {
		StraddleFilterMovesComponent component = new StraddleFilterMovesComponent();

		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		// This is the position object the move returns. Its isWatersideTransferPoint answer of
		// true decides the result, because no component method is mocked here.
		IHtLocPosition getLastKnownUfvPosition = createMock(IHtLocPosition.class);

		expect(move.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(move.getUfvLastKnownPosition()).andReturn(getLastKnownUfvPosition).once();
		expect(getLastKnownUfvPosition.isWatersideTransferPoint()).andReturn(true).once();
		replay(move, getLastKnownUfvPosition);

		Assert.assertTrue(component.isReadyForScheduling(move));

		verify(move, getLastKnownUfvPosition);
	}

	/**
	 * The move has no ITV work assignment and the waterside-TP check answers false. The real
	 * isAscDispatchedOrCompletedToMoveCtrToTz then runs against the mocked outbound ASC assignment
	 * and must make the move ready.
	 */
	@Test
	public void testIsAscDispatchedOrCompletedToMoveCtrToTz() {
		StraddleFilterMovesComponent component = createMockBuilder(StraddleFilterMovesComponent.class)
				.addMockedMethod("getOutboundAscWa").addMockedMethod("isContainerAtWatersideTp").createMock();

		IHtCandidateMove move = createMock(IHtCandidateMove.class);
		IWorkAssignment wa = createMock(IWorkAssignment.class);
		expect(move.getWiItvWorkAssignmentGkey()).andReturn(null).once();
		expect(component.isContainerAtWatersideTp(move)).andReturn(false).once();
		// getOutboundAscWa is mocked to hand back the assignment below. This keeps the lookup of
		// the ASC work assignment out of the test.
		expect(component.getOutboundAscWa(move)).andReturn(wa).once();
		// Recorded with once(), so the real ASC check must read the assignment's gkey exactly one
		// time before it decides.
		expect(wa.getWorkAssignmentGkey()).andReturn(2L).once();
		// A TRANSFER_OUT purpose combined with the COMPLETED status on the next line is the
		// combination this test expects to count as dispatched or completed.
		expect(wa.getWorkAssignmentMovePurposeEnum()).andReturn(
				WaMovePurposeEnum.TRANSFER_OUT).once();
		// anyTimes, so the test does not fix how often the status is read or how many status
		// values it is compared with.
		expect(wa.getWorkAssignmentStatusEnum()).andReturn(WaStatusEnum.COMPLETED).anyTimes();

		replay(move, wa, component);

		Assert.assertTrue(component.isReadyForScheduling(move));

		verify(move, wa, component);
	}

	/**
	 * Installs a fresh real model in a fresh context on the given component and returns that
	 * model. Tests can then seed candidates and read the ready multimap through the same reference
	 * doRun uses.
	 */
	private static IHtSchedulerModel addModelToComponent(StraddleFilterMovesComponent inComponent) {
		// 1L and the current date are only constructor arguments; no test reads them back.
		IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
		IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		// The model is stored under the SCHEDULER_MODEL key, which is how the component's doRun is
		// given the model in these tests.
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
		// setContext is not among the mocked methods, so it runs real code even on a partial mock.
		// Calling it before replay records nothing.
		inComponent.setContext(context);

		return model;
	}
}
