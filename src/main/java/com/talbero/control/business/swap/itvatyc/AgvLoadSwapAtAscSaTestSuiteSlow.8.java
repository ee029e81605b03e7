package com.talbero.control.business.swap.itvatyc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.CheSwapWiTzPosUpdateHandler;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.YardStack;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase
{
	protected WorkInstruction _swapTriggerSingleWi;
	protected WorkInstruction _swapTriggerTwinWi1;
	protected WorkInstruction _swapTriggerTwinWi2;
	protected WorkInstruction _swapVictimSingleWi;
	protected WorkInstruction _swapVictimTwinWi1;
	protected WorkInstruction _swapVictimTwinWi2;
	protected static WorkInstruction _wi1;
	protected static WorkInstruction _wi2;
	protected static WorkInstruction _wi4;
	protected static WorkInstruction _wi5;
	protected static WorkInstruction _wi6;
	protected static WorkInstruction _wi7;
	protected static WorkInstruction _wi11;
	protected static Che _aht01;
	protected static Che _aht02;
	protected static Che _aht03;
	protected static Che _aht04;
	protected static Che _aht05;
	protected static Che _aht06;

	/**
	 * The timeout tests differ only in how far the swap has progressed when the timeout is forced
	 * and in which dispatcher (AGV or ASC) runs next.
	 */
	public void testSwapTimeoutByAscCheDispBeforeSwapRequested() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		// A negative timeout puts the swap past its deadline, so the next dispatcher pass must
		// abort it.
		setSwapTimeoutSeconds(-1);
		// The expected message is taken from the swap before the dispatcher runs, so the assert
		// checks the text set on abort, not a later recomposition.
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);

		// A timeout abort must not block the ASC's own dispatch; the related CHE still gets an
		// active work assignment.
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}

	public void testSwapTimeoutByAgvCheDispBeforeSwapAccepted() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		endHibernate();
	}

	public void testSwapTimeoutByAscCheDispBeforeSwapAccepted() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}

	public void testSwapTimeoutByAgvCheDispBeforeAgvRedispatch() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAgvDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		endHibernate();
	}

	public void testSwapTimeoutByAscCheDispBeforeAgvRedispatch() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}

	public void testSwapTimeoutByAscCheDispAfterAgvRedispatch() throws BizViolation
	{
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNotNull("ASC dispatched", ascWa);
		endHibernate();
	}


	public void testSingleToSingleWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimSingleWi = _wi2;
		WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		endHibernate();
		assertWiPositionSlot(ascWi1, "010413.1");
		assertWiPositionSlot(ascWi2, "010411.1");
	}

	/**
	 * When lengths differ the two slots are not simply exchanged. The 20-ft WI from 010411.1 goes
	 * to 010415.1, not 010425.1, and the 40-ft WI from 010425.1 goes to 010421.1, not 010411.1.
	 */
	public void testSingleToSingle40WiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimSingleWi = _wi11;
		WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi2, "010421.1");
	}

	/**
	 * The single and first twin WIs trade slots 010411.1 and 010415.1. The second twin WI moves
	 * from 010435.1 to 010431.1 rather than taking another WI's slot.
	 */
	public void testSingleToTwinWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimTwinWi1 = _wi6;
		_swapVictimTwinWi2 = _wi7;
		WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		WorkInstruction ascWi21 = splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
		WorkInstruction ascWi22 = splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Lists.newArrayList(_swapVictimTwinWi1, _swapVictimTwinWi2));
		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");
	}

	/**
	 * Mirror of the single-to-twin case. Twin slots 010431.1 and 010411.1 become 010435.1 and
	 * 010415.1, and the single WI from 010415.1 goes to 010431.1.
	 */
	public void testTwinToSingleWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerTwinWi1 = _wi4;
		_swapTriggerTwinWi2 = _wi5;
		_swapVictimSingleWi = _wi1;
		WorkInstruction ascWi11 = splitAtTzOutboundWi(_swapTriggerTwinWi1, "010431.1");
		WorkInstruction ascWi12 = splitAtTzOutboundWi(_swapTriggerTwinWi2, "010411.1");
		WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010415.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Lists.newArrayList(_swapTriggerTwinWi1, _swapTriggerTwinWi2), Collections.singletonList(_swapVictimSingleWi));
		endHibernate();
		assertWiPositionSlot(ascWi11, "010435.1");
		assertWiPositionSlot(ascWi12, "010415.1");
		assertWiPositionSlot(ascWi2, "010431.1");
	}

	public void testTwinToTwinWiPosition() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerTwinWi1 = _wi4;
		_swapTriggerTwinWi2 = _wi5;
		_swapVictimTwinWi1 = _wi6;
		_swapVictimTwinWi2 = _wi7;
		WorkInstruction ascWi11 = splitAtTzOutboundWi(_swapTriggerTwinWi1, "010431.1");
		WorkInstruction ascWi12 = splitAtTzOutboundWi(_swapTriggerTwinWi2, "010411.1");
		WorkInstruction ascWi21 = splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
		WorkInstruction ascWi22 = splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");
		startHibernateAtYard1111();
		CheSwap swap = createCheSwap(_aht01, _aht02);
		swapPosition(swap, Lists.newArrayList(_swapTriggerTwinWi1, _swapTriggerTwinWi2), Lists.newArrayList(_swapVictimTwinWi1, _swapVictimTwinWi2));
		endHibernate();
		assertWiPositionSlot(ascWi11, "010435.1");
		assertWiPositionSlot(ascWi12, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");
	}

	/**
	 * Stack 010431.1 is set to accept 20s only, while its twin-paired stack 010411.1 accepts both
	 * lengths. All three swaps below expect the same slots (20-ft at 010415.1, 40-ft at 010421.1),
	 * so the 40-ft WI never lands in the 20-only stack, whichever side triggers and whichever
	 * paired stack the 20-ft starts in.
	 */
	public void testSingle40ToSingleOn20OnlySlot() throws BizViolation
	{
		setupTestPlans();
		_swapTriggerSingleWi = _wi1;
		_swapVictimSingleWi = _wi11;

		sessionForYard1111().invokeRunnable(() -> {
			LocPosition tpPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010431.1", null,
					EquipBasicLengthEnum.BASIC20, true);
			YardStack yst = YardStack.downcast(tpPos1.getPosBin());
			yst.setFieldValue(OverridesField.ACNSK_ALLOWS20S, Boolean.TRUE);
			yst.setFieldValue(OverridesField.ACNSK_ALLOWS40S, Boolean.FALSE);
			YardStack pairedStack = TransferZoneDeckerUtils.getTwinPairedStack(yst);
			assertNotNull("No paired stack found ", pairedStack);
			// The stack name has no tier suffix, so ".1" is appended to compare it with the slot
			// string.
			assertEquals("Expected the right paired stack", "010411.1", pairedStack.getAbnName() +".1");
			pairedStack.setFieldValue(OverridesField.ACNSK_ALLOWS20S, Boolean.TRUE);
			pairedStack.setFieldValue(OverridesField.ACNSK_ALLOWS40S, Boolean.TRUE);
		}).throwIfError();

		WorkInstruction ascWi20 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010431.1");
		WorkInstruction ascWi40 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		sessionForYard1111().invokeRunnable(() -> {
			CheSwap swap = createCheSwap(_aht01, _aht02);
			// Victim and trigger are passed in reverse order here, so the from-CHE side holds the
			// 40-ft WI.
			swapPosition(swap, Collections.singletonList(_swapVictimSingleWi), Collections.singletonList(_swapTriggerSingleWi));
		}).throwIfError();
		assertWiPositionSlot(ascWi20, "010415.1");
		assertWiPositionSlot(ascWi40, "010421.1");

		ascWi20 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010431.1");
		ascWi40 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		sessionForYard1111().invokeRunnable(() -> {
			// Each swap uses a fresh pair of CHEs, so every block creates its own CheSwap instead
			// of reusing CHEs already involved in a swap.
			CheSwap swap = createCheSwap(_aht03, _aht04);
			swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		}).throwIfError();
		assertWiPositionSlot(ascWi20, "010415.1");
		assertWiPositionSlot(ascWi40, "010421.1");

		ascWi20 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
		ascWi40 = splitAtTzOutboundWi(_swapVictimSingleWi, "010425.1");
		sessionForYard1111().invokeRunnable(() -> {
			CheSwap swap = createCheSwap(_aht05, _aht06);
			swapPosition(swap, Collections.singletonList(_swapTriggerSingleWi), Collections.singletonList(_swapVictimSingleWi));
		}).throwIfError();
		assertWiPositionSlot(ascWi20, "010415.1");
		assertWiPositionSlot(ascWi40, "010421.1");
	}

	/**
	 * Reloads the WI by key in a new session so the check sees what the swap persisted, not the
	 * caller's in-memory copy.
	 */
	private void assertWiPositionSlot(@NotNull WorkInstruction inWi, @NotNull String inPosSlot)
	{
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(inWi.getPrimaryKey());
		assertNotNull(wi);
		LocPosition pos = wi.getWiToPosition();
		assertNotNull(pos);
		assertEquals("Expecting the position to be ", inPosSlot, pos.getPosSlot());
		endHibernate();
	}

	/**
	 * The first list is the from-CHE's WIs and the second the to-CHE's, matching the CHE order
	 * given to createCheSwap.
	 */
	private void swapPosition(@NotNull CheSwap inCheSwap, @NotNull List<WorkInstruction> inWisFromChe, @NotNull List<WorkInstruction> inWisToChe) throws BizViolation
	{

		for (WorkInstruction wi : inWisFromChe)
		{
			// The WIs were changed in earlier sessions; refreshing gives the handler their current
			// state.
			_hibernateApi.refresh(wi);
		}
		for (WorkInstruction wi : inWisToChe)
		{
			_hibernateApi.refresh(wi);
		}
		CheSwapWiTzPosUpdateHandler swapComp = new CheSwapWiTzPosUpdateHandler(
				inCheSwap, inWisFromChe, inWisToChe);
		swapComp.swapWiPositions();
	}

	/**
	 * The CHEs are reloaded by key in the current session because the passed objects may come from
	 * another session.
	 */
	private CheSwap createCheSwap(@NotNull Che inAht01, @NotNull Che inAht02)
	{
		return CheSwap.create(Che.hydrate(inAht01.getPrimaryKey()), null, Che.hydrate(inAht02.getPrimaryKey()),null, null, null);
	}

	@NotNull
	protected static WorkInstruction planYardMove(
			@NotNull String inCvId,
			@NotNull ControlLoadDischargeTestUtils.UnitPlanDetails inPlanDetails
	) throws BizViolation
	{
		// The unit is purged first so reruns with the same unit id start from an empty state.
		ControlTestUtils.purgeUnit(inPlanDetails.getUnitId());
		CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(Preconditions.checkNotNull(ContextHelper.getThreadFacility()), inCvId);
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

		// Create the unit in YARD and then plan a move to the specified position.
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(
				inPlanDetails.getUnitId(),
				inPlanDetails.getEqTypeId(),
				inPlanDetails.getOrigin(),
				UfvTransitStateEnum.S40_YARD,
				truckVisit,
				vesselVisit);

		WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, inPlanDetails.getDestination());
		return wi;
	}

	@NotNull
	WorkInstruction splitAtTzOutboundWi(@NotNull WorkInstruction inWi, @NotNull String inTp) throws BizViolation
	{
		startHibernateAtYard1111();
		_hibernateApi.refresh(inWi);
		UnitFacilityVisit ufv = inWi.getWiUfv();
		LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTp, null, ufv.getBasicLength(), true);
		WorkInstruction ascWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(inWi, ControlTestUtils.findOrCreateTransferQueue(), tpPos, true);
		ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		endHibernate();
		return ascWi;
	}

	@NotNull
	AscMove createWaAndAscMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose, @NotNull WorkInstruction inAscWi, long inMoveSequence)
	{
		// Same as the full overload, with the move not flagged as ASC-initiated.
		return createWaAndAscMove(inAscChe,inMovePurpose,inAscWi,inMoveSequence,false);
	}

	@NotNull
	AscMove createWaAndAscInitiatedMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose, @NotNull WorkInstruction inAscWi, long inMoveSequence)
	{
		// Same as the full overload, with the move flagged as ASC-initiated.
		return createWaAndAscMove(inAscChe,inMovePurpose,inAscWi,inMoveSequence,true);
	}

	@NotNull
	AscMove createWaAndAscMove(@NotNull Che inAscChe, @NotNull WaMovePurposeEnum inMovePurpose, @NotNull WorkInstruction inAscWi, long inMoveSequence, boolean inAscInitiated)
	{
		startHibernateAtYard1111();
		_hibernateApi.refresh(inAscWi);
		AscMove ascMove = AscTestUtils.createWaAndAscMove(inAscChe, inMovePurpose, inAscWi, inMoveSequence);
		ascMove.setAscmoveIsInitiated(inAscInitiated);
		// Once an ASC move exists for the WI, it is no longer flagged as a definite move.
		inAscWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);
		endHibernate();
		return ascMove;
	}

	@NotNull
	protected WorkAssignment predispatchAht(Che inAht, WorkInstruction inWi)
	{
		return ControlTestUtils.getControlDispatcher().preDispatchUnitMove(inWi,
				inAht.getCheGkey(),
				WaMovePurposeEnum.ITV_RECEIVE,
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				new Date());
	}

	/**
	 * Sets the intended CHE on the WI and finds or creates its work assignment, then reloads it in a new session.
	 */
	@NotNull
	protected WorkAssignment dispatchAht(Che inAht, WorkInstruction inWi) throws BizViolation
	{
		startHibernateAtYard1111();
		_hibernateApi.refresh(inWi);
		inWi.updateIntendedChe(inAht);

		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(Che.hydrate(inAht.getPrimaryKey()), inWi);
		endHibernate();

		// A second session reloads the WI and assignment so the caller gets the committed state.
		startHibernateAtYard1111();
		_hibernateApi.refresh(inWi);
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		endHibernate();
		return wa;
	}

}
