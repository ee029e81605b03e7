package com.talbero.control.business.decking.rail.model;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerInvoker;
import com.talbero.control.business.rail.DefaultRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherConfigurationProvider;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.RailMovePredispatcherCompletionEvent;
import com.talbero.control.business.rail.RailMovePredispatcherTestInvoker;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.external.rail.BaseWorkInstructionApi;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests the rail move predispatcher for moves that were requested as cross-track moves but then split at a rail TZ.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

	private int _maxLoadMovesPerWqToSplitAtRailTz = 10;
	/**
	 * Zero by default; the cross-track tests raise this to 10 before their first solve.
	 */
	private int _maxCrossTrackMovesPerWqToSplitAtRailTz = 0;
	private String _defaultOriginYardPosNameForTbdu = "";
	private boolean _isTransferQueueSplitSideDependent;
	private boolean _mustPlanDischargesToEcAfterSplit;
	private boolean _isTransferQueueSplitMoveKindDependent;
	private boolean _isTransferQueueSplitTrainVisitDependent;
	private RgcSchedulerTestData _data;
	private static final Long CRTR_11_TZ_TIER_1 = 1L;
	private static final Long CRTR_11_TZ_TIER_2 = 1L;
	private static final Collection<String> INVALID_CRTR_MOVE_IDS = ImmutableSet.of("TEST060301"); // moves left out of the cross-track split checks
	private static Long _yardKey;

	private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

	/**
	 * Drives one cross-track move through both splits with a mocked TZ decker: first at the
	 * origin-side TZ, then, after that transfer completes, at the destination-side TZ. Repeated
	 * solves must leave earlier splits unchanged.
	 */
	public void testPredispatchCrossTrackWiWithMockTzDecker() throws Exception {
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(10);
		startHibernateAtYard1111();
		LOGGER.info("");
		LOGGER.info("1. Cross-track move ready to be split at rail TZ");
		LOGGER.info("");
		setWqActivationForAllWqs(true, WqTypeEnum.YARD);
		WorkInstruction crtrWi1 = _data.getWorkInstruction("TEST060101");
		assertNotNull(crtrWi1);
		assertYardWiIsNotSplitAtRailTz(crtrWi1, "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");
		assertWiIsInRailTzDeckingCandidateList(crtrWi1);
		endHibernate();
		startHibernateAtYard1111();
		IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
		// All expectations use anyTimes so the predispatcher may query the same work instruction
		// any number of times within one solve.
		EasyMock.expect(mockComplEvent.isFailToDeck(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent.getChosenSlot(crtrWi1.getWiGkey())).andReturn("E011001.1").anyTimes();
		EasyMock.expect(mockComplEvent.getChosenStackGkey(crtrWi1.getWiGkey())).andReturn(getYardStackGkey("E011001.1")).anyTimes();
		EasyMock.expect(mockComplEvent.getChosenTierIndex(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_TIER_1).anyTimes();
		for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
			if (!wi.equals(crtrWi1)) {
				// Every other candidate reports a failed decking, so only crtrWi1 receives a slot
				// and the later assertions concern that move alone.
				EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
				EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
			}
		}
		IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
		EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
		// Replay must come before the solver sees these mocks; in record state their calls would
		// be recorded as expectations rather than answered.
		EasyMock.replay(mockComplEvent, mockInvoker);
		LOGGER.info("");
		LOGGER.info("2. Rail predispatcher runs once, splitting the cross-track move at the origin-side rail TZ");
		LOGGER.info("");
		runCustomSolver(mockInvoker);
		endHibernate();
		startHibernateAtYard1111();
		WorkInstruction transferWi1 = assertTransferPrecedesRgcWi(_data.getWorkInstruction("TEST060101"), "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");
		// The chosen tier from the mocked decker must end up on the transfer instruction's
		// position.
		assertEquals("tier", CRTR_11_TZ_TIER_1, transferWi1.getWiPosition().getPosTier());
		endHibernate();
		startHibernateAtYard1111();
		// The second decker offers a different slot. Step 3 expects the move split in step 2 to
		// stay as it was, so this slot should only be used for the destination-side split in step
		// 5.
		IRailTransferZoneDeckerCompletionEvent mockComplEvent2 = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
		EasyMock.expect(mockComplEvent2.isFailToDeck(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent2.isFailedToDeckDueToTimeout(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
		EasyMock.expect(mockComplEvent2.getChosenSlot(crtrWi1.getWiGkey())).andReturn("R006023.1").anyTimes();
		EasyMock.expect(mockComplEvent2.getChosenStackGkey(crtrWi1.getWiGkey())).andReturn(getYardStackGkey("R006023.1")).anyTimes();
		EasyMock.expect(mockComplEvent2.getChosenTierIndex(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_TIER_2).anyTimes();
		for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
			if (!wi.equals(crtrWi1)) {
				EasyMock.expect(mockComplEvent2.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
				EasyMock.expect(mockComplEvent2.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
			}
		}
		IRailTransferZoneDeckerInvoker mockInvoker2 = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
		EasyMock.expect(mockInvoker2.invoke()).andReturn(mockComplEvent2).anyTimes();
		EasyMock.replay(mockComplEvent2, mockInvoker2);
		LOGGER.info("");
		LOGGER.info("3. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
		LOGGER.info("");
		startHibernateAtYard1111();
		runCustomSolver(mockInvoker2);
		endHibernate();
		LOGGER.info("");
		startHibernateAtYard1111();
		assertTransferPrecedesRgcWi(_data.getWorkInstruction("TEST060101"), "Y-YRD1111-EH1", "Y-YRD1111-RT0093.1");
		// Once split, the unit should no longer be offered to the TZ decker.
		assertUnitIsNotInRailTzDeckingCandidateList("TEST060101");
		LOGGER.info("");
		LOGGER.info("4. The cross-track move completes at the origin rail TZ");
		LOGGER.info("");
		// Reloaded by key because transferWi1 came from a session that has since ended.
		transferWi1 = WorkInstruction.hydrate(transferWi1.getPrimaryKey());
		// Completing the put moves the unit into the origin-side slot E011001.1, so the remaining
		// cross-track move now starts there, as step 5 asserts.
		getControlManager().recordWiYardMove(transferWi1, WiMoveStageEnum.PUT_COMPLETE, null);
		endHibernate();
		LOGGER.info("");
		LOGGER.info("5. Rail predispatcher runs once, splitting the cross-track move at the destination-side rail TZ");
		LOGGER.info("");
		startHibernateAtYard1111();
		crtrWi1 = _data.getWorkInstruction("TEST060101");
		assertYardWiIsNotSplitAtRailTz(crtrWi1, "Y-YRD1111-E011001.1", "Y-YRD1111-RT0093.1");
		assertWiIsInRailTzDeckingCandidateList(crtrWi1);
		runCustomSolver(mockInvoker2);
		// Refreshed to see the changes the solver made to this instruction.
		HibernateApi.getInstance().refresh(crtrWi1);
		WorkInstruction transferWi2 = assertTransferFollowsRgcWi(crtrWi1, "Y-YRD1111-E011001.1", "Y-YRD1111-RT0093.1");
		assertEquals("tier", CRTR_11_TZ_TIER_2, transferWi2.getWiPosition().getPosTier());
		endHibernate();
		LOGGER.info("");
		LOGGER.info("6. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
		LOGGER.info("");
		startHibernateAtYard1111();
		runCustomSolver(mockInvoker2);
		endHibernate();
		LOGGER.info("");
		startHibernateAtYard1111();
		{
			assertTransferFollowsRgcWi(_data.getWorkInstruction("TEST060101"), "Y-YRD1111-E011001.1", "Y-YRD1111-RT0093.1");
			assertUnitIsNotInRailTzDeckingCandidateList("TEST060101");
		}
		endHibernate();
	}

	/**
	 * Cross-track moves are split only once the TZs allow yard moves; until then every move stays
	 * whole and keeps its FTD service event.
	 */
	public void testPredispatchCrossTrackWi() throws Exception {
		overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(10);
		startHibernateAtYard1111();
		{
			setWqActivationForAllWqs(true, WqTypeEnum.YARD);
			LOGGER.info("");
			LOGGER.info("1. Cross-track moves ready to be split at rail TZ");
			LOGGER.info("");
			for (WorkInstruction wi : _data.getWorkInstructions().values()) {
				// Only yard-move instructions are the cross-track moves under test.
				if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) && !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
					// Refreshed to load the state written before the previous session ended.
					HibernateApi.getInstance().refresh(wi);
					assertYardWiIsNotSplitAtRailTz(wi);
				}
			}
			LOGGER.info("");
			LOGGER.info("2. Rail predispatcher runs, no cross-track moves are split because no TZs have yard move kinds allowed");
			LOGGER.info("");
			// With only rail load and discharge allowed, no TZ accepts a yard move, so the solver
			// has nowhere to split a cross-track move.
			setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);
		}
		LOGGER.info("");
		endHibernate();
		startHibernateAtYard1111();
		{
			runCustomSolver();
			LOGGER.info("");
			for (WorkInstruction wi : _data.getWorkInstructions().values()) {
				if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) && !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
					HibernateApi.getInstance().refresh(wi);
					assertYardWiIsNotSplitAtRailTz(wi);
					// the FTD service event is still there for the moves that were not split
					assertFtdServiceEventExistsForWi(wi);
				}
			}
			LOGGER.info("");
			LOGGER.info("3. All TZs are set to allow yard moves.");
			LOGGER.info("Rail predispatcher runs, splitting all cross-track moves.");
			LOGGER.info("");
			setMoveKindsAllowedForAllTzs(WiMoveKindEnum.YardMove);
		}
		LOGGER.info("");
		endHibernate();
		startHibernateAtYard1111();
		{
			runCustomSolver();
			LOGGER.info("");
			for (WorkInstruction wi : _data.getWorkInstructions().values()) {
				if (wi.getWiMoveKind() == WiMoveKindEnum.YardMove && !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
					HibernateApi.getInstance().refresh(wi);
					assertTransferPrecedesRgcWi(wi);
					// After the split, no FTD service event should remain for the instruction.
					assertFtdServiceEventDoesNotExistForWi(wi);
				}
			}
		}
	}

	/**
	 * Applies the same move-kind list to every transfer zone in the test data, in the thread's
	 * yard.
	 */
	protected void setMoveKindsAllowedForAllTzs(WiMoveKindEnum... inMoveKinds) {
		for (StackBlock tz : _data.getTransferZones().values()) {
			MoveKindAllowed.createOrUpdateMoveKindsAllowed(tz, Arrays.asList(inMoveKinds), ContextHelper.getThreadYard());
			LOGGER.info("createOrUpdateMoveKindsAllowed(" + tz.getAbnName() + ", " + Arrays.toString(inMoveKinds) + ")");
		}
	}

	protected void setWqActivationForAllWqs(boolean inDesiredActiveStatus, WqTypeEnum... inWqTypes) {
		List<WqTypeEnum> wqTypeList = Arrays.asList(inWqTypes);
		for (WorkQueue wq : _data.getWorkQueues().values()) {
			if (wqTypeList.contains(wq.getWqType())) {
				setWqActivation(inDesiredActiveStatus, wq);
			}
		}
	}

	protected void setWqActivation(boolean inDesiredActiveStatus, WorkQueue inWq) {
		// Refreshed so the comparison uses the stored state, not one left over from an earlier
		// session.
		HibernateApi.getInstance().refresh(inWq);
		// Boolean.TRUE.equals counts a null active flag as inactive; nothing is written when the
		// status already matches.
		if (inDesiredActiveStatus != Boolean.TRUE.equals(inWq.getActive())) {
			WorkQueue.hydrate((Long)inWq.getPrimaryKey()).setActive(inDesiredActiveStatus);
			LOGGER.info((inDesiredActiveStatus ? "activated " : "deactivated ") + inWq);
		}
	}

	protected void activateWq(String inWqName) {
		setWqActivation(true, _data.getWorkQueues().get(inWqName));
	}

	/**
	 * Sets every point of work in the test data to RAILPREDECK dispatch mode.
	 */
	protected void resetDispModeForAllPowsToRailPredeck() {
		for (PointOfWork pow : _data.getPows().values()) {
			HibernateApi.getInstance().refresh(pow);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.RAILPREDECK);
			LOGGER.info("updated " + pow + " dispatch mode to " + pow.getPointofworkDispatchModeEnum());
		}
	}

	/**
	 * Creates an empty export TBD unit on the railcar's outbound visit and plans its rail load at
	 * the given position on the car; the work queue name may be null.
	 */
	@NotNull
	protected WorkInstruction createTbduRlodWi(String inEquipTypeId, String inRailCarId, String inPosOnCar, @Nullable String inWqName) {
		TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(),
				_data.getRailcarVisit(inRailCarId).getOutboundCv(), EquipType.findEquipType(inEquipTypeId), getTestLineOp1(), UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		WorkInstruction tbdWi = new BaseWorkInstructionApi().createRailLoadPlanForTbd(inRailCarId, inPosOnCar, null, tbdu.getTbduGkey(), inWqName);
		assertNotNull(tbdWi);
		return tbdWi;
	}

	@NotNull
	protected WorkInstruction createTbduYardWi(String inEquipTypeId, String inYardPos, @Nullable String inWqName) throws BizViolation {
		CarrierVisit genRailCar = CarrierVisit.getGenericRailcarVisit(ContextHelper.getThreadComplex());
		TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(), genRailCar, EquipType.findEquipType(inEquipTypeId), getTestLineOp1(), UnitCategoryEnum.EXPORT);
		assertNotNull(tbdu);
		WorkQueue wq = WorkQueue.findOrCreateWorkQueue(getYrd1111().getLocGkey(), inWqName);
		assertNotNull(wq);
		LocPosition yardPos = LocPosition.createYardPosition(getYrd1111(), inYardPos, null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction tbdWi = WorkInstruction.createWorkInstruction(tbdu, 1d, WiMoveKindEnum.YardMove, wq, yardPos);
		assertNotNull(tbdWi);
		return tbdWi;
	}

	/**
	 * Does not install the custom configuration provider, so the suite's fields are not passed to
	 * this solve.
	 */
	protected RailMovePredispatcherCompletionEvent runSolver() throws Exception {
		// Rebuilt before each solve so the solver reads yard positions as they stand after earlier
		// steps.
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
		ISolveStatusEvent statusEvent = RailMovePredispatcherTestInvoker.runRailMovePredispatcher(ContextHelper.getThreadUserContext(), _data.getTrackPlanGkey());
		// Any status other than SUCCESS fails the test and reports the solver's messages.
		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(statusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + statusEvent.getMessages());
		}
		RailMovePredispatcherCompletionEvent completionEvent = (RailMovePredispatcherCompletionEvent) statusEvent.getCompletionEvent();
		assertNotNull("Solve Completion Event should not be null", completionEvent);
		return completionEvent;
	}

	protected RailMovePredispatcherCompletionEvent runCustomSolver() throws Exception {
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
		final IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
		return runCustomSolver(solveContext);
	}

	/**
	 * Unlike the no-argument variant, this does not rebuild the live positionable cache before
	 * solving.
	 */
	protected RailMovePredispatcherCompletionEvent runCustomSolver(IRailTransferZoneDeckerInvoker inCustomInvoker) throws Exception {
		final IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
		((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", inCustomInvoker);
		return runCustomSolver(solveContext);
	}

	protected RailMovePredispatcherCompletionEvent runCustomSolver(IRailMovePredispatcherSolveContext inSolveContext) throws Exception {
		((BaseSolveContext) inSolveContext).setProperty("CONFIG_PROVIDER", new CustomRailMovePredispatcherConfigurationProvider());
		ISolveStatusEvent statusEvent = RailMovePredispatcherTestInvoker.runRailMovePredispatcher(ContextHelper.getThreadUserContext(), inSolveContext);
		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(statusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + statusEvent.getMessages());
		}
		RailMovePredispatcherCompletionEvent completionEvent = (RailMovePredispatcherCompletionEvent) statusEvent.getCompletionEvent();
		assertNotNull("Solve Completion Event should not be null", completionEvent);
		return completionEvent;
	}

	/**
	 * Non-static inner class: each getter reads the suite's field when called, so overrides made
	 * before a solve take effect in that solve.
	 */
	private class CustomRailMovePredispatcherConfigurationProvider extends AbstractConfigurationProvider implements IRailMovePredispatcherConfigurationProvider {

		@Override
		public int getMaxLoadMovesPerWqToSplitAtRailTz() {
			return _maxLoadMovesPerWqToSplitAtRailTz;
		}

		@Override
		public int getMaxCrossTrackMovesPerWqToSplitAtRailTz() {
			return _maxCrossTrackMovesPerWqToSplitAtRailTz;
		}

		@Override
		@NotNull
		public String getDefaultOriginYardPosNameForTbdu() {
			return _defaultOriginYardPosNameForTbdu;
		}

		@Override
		public boolean mustPlanDischargesToEcAfterSplit() {
			return _mustPlanDischargesToEcAfterSplit;
		}

		@Override
		public boolean isTransferQueueSplitSideDependent() {
			return _isTransferQueueSplitSideDependent;
		}

		@Override
		public boolean isTransferQueueSplitMoveKindDependent() {
			return _isTransferQueueSplitMoveKindDependent;
		}

		@Override
		public boolean isTransferQueueSplitTrainVisitDependent() {
			return _isTransferQueueSplitTrainVisitDependent;
		}
	}
}
