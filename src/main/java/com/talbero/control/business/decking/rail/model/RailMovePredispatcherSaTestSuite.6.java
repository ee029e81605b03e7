package com.talbero.control.business.decking.rail.model;
import com.talbero.argo.business.ArgoBizFacade;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerInvoker;
import com.talbero.control.business.rail.DefaultRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveStrategy;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test suite for rail move predispatcher SA runs.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

	private RgcSchedulerTestData _data;
	/**
	 * This is static so the static split helper can reach the solver's strategy.
	 */
	private static IProblemSolver _problemSolver;
	private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

	/**
	 * @param inRlod1TzSlot (rlod1Id, rlod1TzSlot) and (rlod2Id, rlod2TzSlot) must be on opposite sides of the rail car.
	 *                      "rdsc" is short for "rail discharge"
	 */
	private IRailTransferZoneDeckerInvoker createMockInvokerForRailLoadsAndDischargesFromOppositeSidesOfTracks(@NotNull final String inRlod1Id, @NotNull final String inRlod1TzSlot,
	                                                                                                           @NotNull final String inRlod2Id, @NotNull final String inRlod2TzSlot,
	                                                                                                           @NotNull final String inRlodTbduId, @NotNull final String inRlodTbduTzSlot,
	                                                                                                           @NotNull final String inRdsc1Id, @NotNull final String inRdsc1TzSlot,
	                                                                                                           @NotNull final String inRdsc2Id, @NotNull final String inRdsc2TzSlot) throws Exception {
		startHibernateAtYard1111();

		// LQ1 is activated before the TBD rail load is created with LQ1 as its queue. DQ is
		// activated only afterwards, for the discharges.
		activateWq("LQ1");

		// 2 loads, one at each 'side'
		WorkInstruction rlodWi1 = _data.getWorkInstructions().get(inRlod1Id);
		assertNotNull(rlodWi1);

		WorkInstruction rlodWi2 = _data.getWorkInstructions().get(inRlod2Id);
		assertNotNull(rlodWi2);

		// A tbd rail load go to either side of the track
		assertNull(_data.getWorkInstructions().get(inRlodTbduId));
		WorkInstruction tbdWi = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ1");
		_data.addWorkInstruction(inRlodTbduId, tbdWi);

		WorkInstruction rlodWi3 = _data.getWorkInstructions().get(inRlodTbduId);
		assertNotNull(rlodWi3);

		activateWq("DQ");

		// and 2 discharges
		WorkInstruction rdscWi1 = _data.getWorkInstructions().get(inRdsc1Id);
		assertNotNull(rdscWi1);

		WorkInstruction rdscWi2 = _data.getWorkInstructions().get(inRdsc2Id);
		assertNotNull(rdscWi2);

		// mock success event for our WIs
		IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);

		prepareMockForWi(mockComplEvent, rlodWi1, inRlod1TzSlot);
		prepareMockForWi(mockComplEvent, rlodWi2, inRlod2TzSlot);
		prepareMockForWi(mockComplEvent, rlodWi3, inRlodTbduTzSlot);
		prepareMockForWi(mockComplEvent, rdscWi1, inRdsc1TzSlot);
		prepareMockForWi(mockComplEvent, rdscWi2, inRdsc2TzSlot);

		// Every other decking candidate is stubbed to fail without timeout. getChosenSlot is never
		// stubbed for them, so on this default (non-nice) mock, asking for their slot throws an
		// AssertionError. Only the five named WIs may receive a slot.
		for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
			if (!wi.equals(rlodWi1) && !wi.equals(rlodWi2) && !wi.equals(rlodWi3) &&
					!wi.equals(rdscWi1) && !wi.equals(rdscWi2)) {
				// fail to deck any other rail WI
				EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
				EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
			}
		}

		IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
		EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
		// After replay no more expectations can be recorded. invoke() returns the same completion
		// event however often the solver calls it.
		EasyMock.replay(mockComplEvent, mockInvoker);

		// The session closes before the invoker is returned. The solver later runs it inside its
		// own persistence template.
		endHibernate();

		return mockInvoker;
	}

	/**
	 * The third load id is the one createMock... creates fresh as a TBD load, so it must not
	 * already exist in the test data.
	 */
	private void runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(@NotNull String inRlod1Id, @NotNull String inRlod1TzSlot, @NotNull String inExpectedRlod1TransferWqName,
	                                                                                                   @NotNull String inRlod2Id, @NotNull String inRlod2TzSlot, @NotNull String inExpectedRlod2TransferWqName,
	                                                                                                   @NotNull String inRlod3Id, @NotNull String inRlod3TzSlot, @NotNull String inExpectedRlod3TransferWqName,
	                                                                                                   @NotNull String inRdsc1Id, @NotNull String inRdsc1TzSlot, @NotNull String inExpectedRdsc1TransferWqName,
	                                                                                                   @NotNull String inRdsc2Id, @NotNull String inRdsc2TzSlot, @NotNull String inExpectedRdsc2TransferWqName
	) throws Exception {
		IRailTransferZoneDeckerInvoker mockInvoker =
				createMockInvokerForRailLoadsAndDischargesFromOppositeSidesOfTracks(inRlod1Id, inRlod1TzSlot,
						inRlod2Id, inRlod2TzSlot,
						inRlod3Id, inRlod3TzSlot,
						inRdsc1Id, inRdsc1TzSlot, inRdsc2Id, inRdsc2TzSlot);

		runCustomSolveStrategy(mockInvoker);
		LOGGER.info("");
		// The solve ran outside any session here, so a new session is opened before the WIs are
		// refreshed and checked.
		startHibernateAtYard1111();
		assertRailTransferWqForWi(inRlod1Id, inExpectedRlod1TransferWqName);
		assertRailTransferWqForWi(inRlod2Id, inExpectedRlod2TransferWqName);
		assertRailTransferWqForWi(inRlod3Id, inExpectedRlod3TransferWqName);
		assertRailTransferWqForWi(inRdsc1Id, inExpectedRdsc1TransferWqName);
		assertRailTransferWqForWi(inRdsc2Id, inExpectedRdsc2TransferWqName);
		endHibernate();
	}


	// ----------------------------
	// Test utils - custom invoker
	// ----------------------------

	private void assertRailTransferWqForWi(@NotNull String inRold1Id,
	                                       @NotNull String inExpectedRailTransferWqName) {
		WorkInstruction inWi = _data.getWorkInstructions().get(inRold1Id);
		// This reloads the WI so the splits committed by the solver are visible. It requires an
		// open session.
		HibernateApi.getInstance().refresh(inWi);

		// Only rail loads and discharges pass this check; a yard move fails the test.
		WorkInstruction transferWi = assertWiIsSplitAtRailTz(inWi);
		String transferWqName = transferWi.getWiWorkQueue().getWqName();
		assertEquals("Rail transfer WQ for " + transferWi.describeWi(), inExpectedRailTransferWqName, transferWqName);
		LOGGER.info("Transfer " + transferWi.describeWi() + " was placed in " + inExpectedRailTransferWqName + " -- as expected");
	}

	/**
	 * Runs the predispatcher once with the given invoker and fails unless the solve reports
	 * success.
	 */
	private void runCustomSolveStrategy(IRailTransferZoneDeckerInvoker inCustomInvoker) throws Exception {
		// use a custom problem solver.
		IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
		((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", inCustomInvoker);

		((BaseSolveContext) solveContext).setProperty("CONFIG_PROVIDER", new CustomRailMovePredispatcherConfigurationProvider());

		// use the problem solver
		IProblemSolver solver = getRailMovePredispatcherProblemSolver(solveContext);

		// run predispatcher with our custom Rail TZ decker invoker
		ISolveStatusEvent event = (ISolveStatusEvent) new PersistenceTemplate(getTestUserContextAtYrd1111()).invokeCallable(solver).throwIfError().getResult();
		assertTrue("expecting success", event.isSuccess());
	}

	private IProblemSolver getRailMovePredispatcherProblemSolver(ISolveContext inSolveContext) {
		// The strategy, data provider and configuration provider are loaded from these Groovy
		// paths. The problem type is set to this suite's name.
		IProblemSolver solver = IProblemSolver.newBuilder()
		                                      .setSolveContext(inSolveContext)
		                                      .setSolveStrategyFromPath("/extension/system/rail/RailMovePredispatcherSolveStrategy.groovy")
		                                      .setDataProviderFromPath("/extension/system/rail/RailMovePredispatcherDataProvider.groovy")
		                                      .setConfigProviderFromPath("/extension/system/rail/RailMovePredispatcherConfigurationProvider.groovy")
		                                      .setProblemType("RailMovePredispatcherSaTestSuite")
		                                      .buildProblemSolver();
		return solver;
	}


	// ----------------------------
	// Test utils - split wi
	// ----------------------------

	@NotNull
	private WorkInstruction createRailTransferWiAndAssertItsWqName(@NotNull WorkInstruction inContextWi,
	                                                               boolean inTransferBeforeRgcWi,
	                                                               @NotNull String inTzSlotStr, @NotNull Long inTzTier,
	                                                               @NotNull String inExpectedWqName, @NotNull String inLogPreText) throws Exception {
		// Refreshes the WI, splits it at the given transfer slot and tier, and checks that the
		// resulting transfer WI sits in the expected queue. The returned WI is used after the
		// session ends.
		startHibernateAtYard1111();
		HibernateApi.getInstance().refresh(inContextWi);

		splitWiUsingProblemSolver(inContextWi, inTzSlotStr, inTzTier);

		WorkInstruction transferWi = assertWiSplitAtRailTz(inContextWi, inTransferBeforeRgcWi, true, null, null);
		assertNotNull(transferWi);
		String transferWiWqName = transferWi.getWiWorkQueue().getWqName();
		assertEquals(inExpectedWqName, transferWiWqName);
		logWiWithWqName(inLogPreText, transferWi);
		endHibernate();
		return transferWi;
	}

	@NotNull
	private static WorkInstruction splitWiUsingProblemSolver(
			@NotNull WorkInstruction inWi, @NotNull String inTzSlotStr, @NotNull Long inTzTier) throws Exception {
		// The static solver's strategy must implement IRailMovePredispatcherSolveStrategy, or this
		// cast throws ClassCastException.
		IRailMovePredispatcherSolveStrategy ss = (IRailMovePredispatcherSolveStrategy) _problemSolver.getSolveStrategy();
		WorkInstruction newWi = ss.splitAndMarkWiAtRailTz(inWi, getYardStackBin(inTzSlotStr), inTzTier);
		return newWi;
	}

	private static AbstractBin getYardStackBin(@NotNull String inYardStackName) throws BizViolation {
		// A missing stack fails the test with its name instead of causing a later
		// NullPointerException.
		AbstractBin bin = getYardUtils().findYardStackFromPositionId(ArgoBizFacade.getActiveYardModel(), inYardStackName);
		assertNotNull("Bin not found for " + inYardStackName, bin);
		return bin;
	}

	private static Long getYardStackGkey(@NotNull String inYardStackName) throws BizViolation {
		return getYardStackBin(inYardStackName).getAbnGkey();
	}

	private static void logWiWithWqName(@NotNull String inPreText, @NotNull WorkInstruction inWi) {
		LOGGER.info(inPreText + inWi.describeWi() + ", in queue " + inWi.getWiWorkQueue().getWqName());
	}


	// ----------------------------
	// Test utils - verify door dir
	// ----------------------------

	private void splitRailWiAndVerifyDoorDir(@NotNull String inUnitToSplit, @NotNull DoorDirectionEnum inDoorDirToSetAndVerify,
	                                         boolean inFlipRailCar, @NotNull String inTzSlotStr,
	                                         @NotNull DoorDirectionEnum inExpectedDoorDirForTransferWi) throws Exception {
		WorkInstruction craneWi = _data.getWorkInstruction(inUnitToSplit);
		craneWi.updateWiDoorDirection(inDoorDirToSetAndVerify);

		// A rail load's railcar is its destination; any other move's is its origin. The assertion
		// below fails fast for a WI that has no railcar at that end.
		LocPosition railCarPos = (craneWi.getWiMoveKind() == WiMoveKindEnum.RailLoad) ? craneWi.getWiToPosition() : craneWi.getWiFromPosition();
		assertEquals(LocTypeEnum.RAILCAR, railCarPos.getPosLocType());
		RailcarVisit rcv = (RailcarVisit)HibernateApi.getInstance().get(RailcarVisit.class, railCarPos.getPosLocGkey());
		assertNotNull(rcv);
		// The flip flag is set on the railcar visit before splitting, so the expected door
		// direction must already account for it.
		rcv.updateRcarvIsDirFlipped(inFlipRailCar);

		LOGGER.debug("");
		LOGGER.debug("Verifying splitting of " + craneWi.describeWi() +
				" with planned " + craneWi.getWiDoorDirection() +
				", rail car " + (inFlipRailCar ? "flipped" : "NOT flipped"));
		LOGGER.debug("");
		splitWiAndVerifyDoorDir(craneWi, inTzSlotStr, inExpectedDoorDirForTransferWi);
	}

	private void splitCrossTrackWiAndVerifyDoorDir(@NotNull String inUnitToSplit, @NotNull DoorDirectionEnum inDoorDirToSetAndVerify,
	                                               @NotNull String inOriginTzSlotStr, @NotNull String inDestTzSlotStr) throws Exception {
		WorkInstruction craneWi = _data.getWorkInstruction(inUnitToSplit);
		craneWi.updateWiDoorDirection(inDoorDirToSetAndVerify);

		LOGGER.debug("");
		LOGGER.debug("Verifying splitting of " + craneWi.describeWi() +
				" with planned " + craneWi.getWiDoorDirection());
		LOGGER.debug("");
		// crt put wi
		WorkInstruction crtr1XferWi1 = splitWiAndVerifyDoorDir(craneWi, inOriginTzSlotStr, inDoorDirToSetAndVerify);
		crtr1XferWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		getControlManager().recordWiYardMove(crtr1XferWi1, WiMoveStageEnum.PUT_COMPLETE, null);

		// then crt get wi
		splitWiAndVerifyDoorDir(craneWi, inDestTzSlotStr, inDoorDirToSetAndVerify);
	}

	@NotNull
	private WorkInstruction splitWiAndVerifyDoorDir(@NotNull WorkInstruction inCraneWi, @NotNull String inTzSlotStr,
	                                                @NotNull DoorDirectionEnum inExpectedDoorDirForTransferWi) throws Exception {
		// The tier is always 1, which matches the tier index the mocked completion event reports.
		WorkInstruction transferWi = splitWiUsingProblemSolver(inCraneWi, inTzSlotStr, 1L);
		assertWiDoorDir(transferWi, inExpectedDoorDirForTransferWi);
		return transferWi;
	}

	private static void prepareMockForWi(@NotNull IRailTransferZoneDeckerCompletionEvent inMockComplEvent,
	                                     @NotNull final WorkInstruction inWi,
	                                     @NotNull final String inWiTzSlot) throws Exception {
		EasyMock.expect(inMockComplEvent.isFailToDeck(inWi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(inMockComplEvent.isFailedToDeckDueToTimeout(inWi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(inMockComplEvent.getChosenSlot(inWi.getWiGkey())).andReturn(inWiTzSlot).anyTimes();
		// getYardStackGkey runs once, while expectations are recorded, so it needs the open
		// session from the caller. An unknown slot name fails the test here, during setup, not
		// during the solve.
		EasyMock.expect(inMockComplEvent.getChosenStackGkey(inWi.getWiGkey())).andReturn(getYardStackGkey(inWiTzSlot)).anyTimes();
		// Tier index 1 is returned for every stubbed WI, whatever slot it was given.
		EasyMock.expect(inMockComplEvent.getChosenTierIndex(inWi.getWiGkey())).andReturn(1l).anyTimes();
	}


	// ----------------------------
	// Test utils - assertions
	// ----------------------------

	protected void assertWiFromAndToPos(@NotNull WorkInstruction inWi,
	                                    @NotNull String inFromPosName,
	                                    @NotNull String inToPosName) {
		assertEquals("Plan " + inWi.describeWi() + " should be from the specified slot ", inFromPosName, inWi.getWiFromPosition().getPosName());
		assertEquals("Plan " + inWi.describeWi() + " should be to the specified slot ", inToPosName, inWi.getWiToPosition().getPosName());
		LOGGER.debug(inWi.describeWi() + " has the origin " + inFromPosName + " and destination " + inToPosName + " -- as expected");
	}

	protected void assertWiDoorDir(@NotNull WorkInstruction inWi, @NotNull DoorDirectionEnum inExpectedDoorDir) {
		assertEquals("door direction of " + inWi.describeWi(), inExpectedDoorDir, inWi.getWiDoorDirection());
		LOGGER.debug(inWi.describeWi() + " has " + inExpectedDoorDir + " -- as expected");
	}

	protected WorkInstruction assertWiIsSplitAtRailTz(@NotNull WorkInstruction inWi) {
		// The three-argument overload works out from the move kind whether the transfer comes
		// before or after the RGC WI.
		return assertWiSplitAtRailTz(inWi, true, null, null);
	}

	protected WorkInstruction assertWiIsSplitAtRailTz(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
		return assertWiSplitAtRailTz(inWi, true, inFromPosName, inToPosName);
	}

	protected WorkInstruction assertTransferPrecedesRgcWi(@NotNull WorkInstruction inWi) {
		// In the five-argument form, the second argument says whether the transfer precedes the
		// RGC WI and the third whether a split is expected.
		return assertWiSplitAtRailTz(inWi, true, true, null, null);
	}

	protected WorkInstruction assertTransferPrecedesRgcWi(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
		return assertWiSplitAtRailTz(inWi, true, true, inFromPosName, inToPosName);
	}

	protected WorkInstruction assertTransferFollowsRgcWi(@NotNull WorkInstruction inWi) {
		return assertWiSplitAtRailTz(inWi, false, true, null, null);
	}

	protected WorkInstruction assertTransferFollowsRgcWi(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
		return assertWiSplitAtRailTz(inWi, false, true, inFromPosName, inToPosName);
	}

	protected void assertYardWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi) {
		assertYardWiIsNotSplitAtRailTz(inWi, null, null);
	}

	protected void assertYardWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi, @Nullable String inFromPosName, @Nullable String inToPosName) {
		// A yard move gives no move kind from which to infer the transfer side. The absence of a
		// split is therefore checked for both orderings.
		assertEquals("please use assertWiIsNotSplitAtRailTz()", WiMoveKindEnum.YardMove, inWi.getWiMoveKind());

		assertWiSplitAtRailTz(inWi, true, false, inFromPosName, inToPosName);
		assertWiSplitAtRailTz(inWi, false, false, inFromPosName, inToPosName);
	}

	protected void assertWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi) {
		assertWiIsNotSplitAtRailTz(inWi, null, null);
	}

	protected void assertWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi, @Nullable String inFromPosName, @Nullable String inToPosName) {
		// Non-yard WIs go through the overload that derives the ordering from the move kind.
		assertFalse("please use assertYardWiIsNotSplitAtRailTz()", WiMoveKindEnum.YardMove == inWi.getWiMoveKind());

		assertWiSplitAtRailTz(inWi, false, inFromPosName, inToPosName);
	}

	@Nullable
	protected WorkInstruction assertWiSplitAtRailTz(@NotNull WorkInstruction inWi, boolean inExpectToBeSplit, @Nullable String inFromPosName, @Nullable String inToPosName) {
		boolean transferBeforeRgcWi = false;

		// A rail load must be in a LOAD queue, and its transfer precedes the RGC WI.
		if (inWi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
			assertEquals(inWi.describeWi() + " " + inWi.getWiWorkQueue() + " type", WqTypeEnum.LOAD, inWi.getWiWorkQueue().getWqType());
			transferBeforeRgcWi = true;

		} else if (inWi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
			// A rail discharge must be in a DISCH queue, and its transfer follows the RGC WI.
			assertEquals(inWi.describeWi() + " " + inWi.getWiWorkQueue() + " type", WqTypeEnum.DISCH, inWi.getWiWorkQueue().getWqType());
			transferBeforeRgcWi = false;

		} else if (inWi.getWiMoveKind() == WiMoveKindEnum.YardMove) {
			if (inExpectToBeSplit) {
				fail("please use assertTransferPrecedesRgcWi() or assertTransferFollowsRgcWi() for verifying " + inWi.describeWi());
			} else {
				fail("please use assertYardWiIsNotSplitAtRailTz() for verifying " + inWi.describeWi());
			}
		} else {
			// fail() throws, so the null return is never reached.
			fail("unexpected move kind " + inWi.describeWi());
			return null;
		}

		return assertWiSplitAtRailTz(inWi, transferBeforeRgcWi, inExpectToBeSplit, inFromPosName, inToPosName);
	}

}
