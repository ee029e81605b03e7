package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Verifies the eligibility criteria for performing AGV swap on an ASC outbound move. For simplicity of test development, we
 * manually create the inbound and outbound work instructions.
 */
public class AgvLoadSwapAtAscEligibilitySaTestSuiteSlow extends BaseControlTestCase {

	/**
	 * JUnit 3 style: the test name is passed to the base constructor.
	 */
	public AgvLoadSwapAtAscEligibilitySaTestSuiteSlow(@NotNull final String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		changeModelForYard1111("SWAPATASC");
		super.setUp();

		sessionForYard1111().throwIfError().invokeRunnable(() -> {

			// The flag is static because JUnit 3 builds a new instance per test. Purging and
			// creating berths, blocks and the vessel visit then happens once per run.
			if (!_testEnvInitialized) {
				performOneTimeSetup();
				_testEnvInitialized = true;
			}

			// Each test starts from CANCEL_CURRENT_AHT_WA. tearDown puts back DO_NOT_ALLOW.
			setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");
		});

		LogUtils.setLogLevel("com.talbero.extension.dispatch.auto", Level.TRACE);
		LogUtils.setLogLevel("com.talbero.control.business.swap.itvatyc", Level.TRACE);
		// Event distribution is switched off for each test and switched back on in tearDown.
		EventBusTestUtils.setEventDistribution(false);
	}

	@Override
	protected void tearDown() throws Exception {
		// Several tests turn push-rate timing on before opening the session, so it is switched off
		// here for the next test.
		enableUsePushRateTime(false);
		EventBusTestUtils.setEventDistribution(true);
		sessionForYard1111().throwIfError()
				.invokeRunnable(() -> setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW"));
		super.tearDown();
	}

	protected void performOneTimeSetup() throws BizViolation {
		purgeMovesAndHistory();

		VesselDataLayoutFor3C.create3cBerthsWithBollards();
		//setup ASC blocks and their cranes
		ControlTestUtils.initAscBlockAndChe(ASC_BLOCK01, ASC_WSTZ01, ASC_LSTZ01, ASC_CLTZ01, ASC01, false);
		ControlTestUtils.initAscBlockAndChe(ASC_BLOCK02, ASC_WSTZ02, ASC_LSTZ02, ASC02);

		// All positions are built for 40-foot equipment in the thread yard.
		stowagePos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ORIGIN_1, null, EquipBasicLengthEnum.BASIC40, true);
		directTpPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ASC_WSTZ01TP1, null, EquipBasicLengthEnum.BASIC40, true);
		rackTpPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ASC_WSTZ01TP5, null, EquipBasicLengthEnum.BASIC40, true);
		clTpPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ASC_CLTZ01TP1, null, EquipBasicLengthEnum.BASIC40, true);

		YardStack yardStack = YardStack.downcast(rackTpPos1.getPosBin());
		StackStatus stackStatus = StackStatus.findOrCreateStackStatus(yardStack, ContextHelper.getThreadYard());
		// Marking this stack as a rack is what makes rackTpPos1 a rack position for
		// testMoveViaRack.
		StackStatusUtils.updateRackStatus(stackStatus, true);

		VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
		ControlLoadDischargeTestUtils.createTestVesselVisit(CVID, vesselClass.getVesclassId(), "HANJIN");
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(CVID);
	}
	
	/**
	 * Inbound and outbound moves are fully qualified
	 */
	public void testBaselineMoveThatQualifies() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		// The ASC WI must be replayed before createMockAscMove and createMockItvWi run. Both call
		// its getters while recording, and an unreplayed mock would hand back nothing useful
		// there.
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		// The default provider qualifies this move: an accepted ITV_RECEIVE WA, a direct transfer
		// point, an outbound, non-initiated ASC move and an EMT 300 s out.
		assertTrue(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));

		// Most expectations use anyTimes, so verify here only enforces once or atLeastOnce calls
		// on the mocks.
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testEmtThreshold() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		// The EMT is 300 s out against a 240 s threshold, so the move is too far in the future to
		// qualify.
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithEmtThreshold(EMT_1_SECS_FROM_NOW - 60),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	/**
	 * If we have EMT set to a past date on WI (This can either happen from preplan behaviour, or if EMT capture is stale), then EMT
	 * calculated using push rate offset should be used.
	 * @throws BizViolation
	 */
	public void testEmtByPushRateGreaterThanThreshold() throws BizViolation {
		enableUsePushRateTime(true);
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWiWithPushRateOffset(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		// A push-rate offset of 300 exceeds the 240 s threshold and is rejected, even though the
		// WI's own EMT is now.
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithEmtThreshold(EMT_1_SECS_FROM_NOW - 60),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testEmtByPushRateLessThanThreshold() throws BizViolation {
		enableUsePushRateTime(true);
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		// An offset of 2 * 60 = 120 s is under the 240 s threshold, so this move qualifies.
		WorkInstruction agvWi = createMockItvWiWithPushRateOffset(ascWi, agvWa, 2 * 60);
		// The qualifying path reads the move stage. A nice mock would otherwise return null here.
		EasyMock.expect(agvWi.getWiMoveStage()).andReturn(WiMoveStageEnum.PLANNED).anyTimes();
		EasyMock.replay(ascMove, agvWi);

		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithEmtThreshold(EMT_1_SECS_FROM_NOW - 60),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	/**
	 * If we have an invalid push rate, swap should not be allowed.
	 */
	public void testEmtByPushRateInvalid() throws BizViolation {
		enableUsePushRateTime(true);
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		// A negative offset counts as invalid and must fail even against the larger 300 s
		// threshold.
		WorkInstruction agvWi = createMockItvWiWithPushRateOffset(ascWi, agvWa, -1L);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithEmtThreshold(EMT_1_SECS_FROM_NOW),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testNullItvWa() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//ASC-Initiated moves will start out with a NULL ITV Wa
		AscMove ascMove = createMockInitiatedAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, null, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		//If we turn on the flag for ASC-Initiated moves, then they should be allowed
		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testUnsupportedItvWaStatus() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//Status of the WorkAssignment should be ACCEPTED
		WorkAssignment agvWa = createMockWa(agv, WaStatusEnum.PENDING_REJECTION);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		//Even though the ASC move may support swapping ASC-Initiated moves termed as 2-legs, this is a 3-leg ASC move.
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		// Only the WA is reset and re-recorded. The ITV WI already returns this same WA object, so
		// each new status is seen without rebuilding the other mocks.
		EasyMock.reset(agvWa);
		// PENDING_DISPATCH never qualifies, whether or not ASC-initiated swaps are allowed.
		setMockWaExpectations(agvWa, agv, WaMovePurposeEnum.ITV_RECEIVE, WaStatusEnum.PENDING_DISPATCH);
		EasyMock.replay(agvWa);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		EasyMock.reset(agvWa);
		setMockWaExpectations(agvWa, agv, WaMovePurposeEnum.ITV_RECEIVE, WaStatusEnum.REJECTED);
		EasyMock.replay(agvWa);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		// REJECTED, like ABORTED below, is handled like a missing WA: refused by default, accepted
		// once ASC-initiated swaps are on.
		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		EasyMock.reset(agvWa);
		setMockWaExpectations(agvWa, agv, WaMovePurposeEnum.ITV_RECEIVE, WaStatusEnum.ABORTED);
		EasyMock.replay(agvWa);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		endHibernate();
	}

	public void testUnsupportedItvWaMovePurpose() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//MovePurpose of the WorkAssignment should be ITV_RECEIVE
		WorkAssignment agvWa = createMockWa(agv, WaMovePurposeEnum.ITV_SERVICING, WaStatusEnum.ACCEPTED);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testAscMoveWithNoWi() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//Unlikely that we will ever get in a state when an ASC move has status WORKING, but has a null WI
		AscMove ascMove = createMockAscMove(null);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testInboundAscMove() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		//If from position is transfer zone, then the WI is inbound.
		WorkInstruction ascWi = createMockWi(directTpPos1, stowagePos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//If WI is inbound, then ASC Move is also inbound
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testMoveViaRack() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		//To position of the WI is RACK type LPSTZ
		WorkInstruction ascWi = createMockWi(stowagePos1, rackTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		// A rack transfer point is refused for a normal move even with the ASC-initiated flag on.
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		AscMove ascInitMove = createMockInitiatedAscMove(ascWi);
		EasyMock.replay(ascInitMove);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascInitMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascInitMove);
		// Only an ASC-initiated move with the flag on may swap at a rack transfer point.
		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascInitMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascInitMove);
		endHibernate();
	}

	public void testMoveViaClTz() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		//To position of the WI is Container Launch (CL) TZ
		WorkInstruction ascWi = createMockWi(stowagePos1, clTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testMoveToTt() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);

		//TTs are not currently supported
		Che itv = createMockChe(CheKindEnum.TT);

		WorkAssignment agvWa = createMockWa(itv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, itv, agvWa, ascWi);

		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, itv, agvWa, ascWi, ascMove);
		endHibernate();
	}

	public void testOriginalAgvAlreadyAtTp() throws BizViolation {
		startHibernateAtYard1111();
		Che asc = createMockChe(CheKindEnum.ASC);
		//ASC swap logic will perform 2-way swap only if the ITV is nowhere near the transfer point.
		Che agv = createMockChe(CheKindEnum.AGV, directTpPos1);
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);
		endHibernate();
	}

	public void testOriginalAgvIsLaden() throws BizViolation {
		startHibernateAtYard1111();
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi);

		// A strict mock: any finder call not recorded here fails the test.
		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);

		//The AGV already carries a WI, so the swap is denied
		EasyMock.expect(mockControlFinder.findLastCheSwapForRelatedWi(agvWi.getWiGkey())).andReturn(null).once();
		EasyMock.expect(mockControlFinder.isWorkInstructionCarriedByItvOrChe(agv)).andReturn(true).once();
		EasyMock.replay(mockControlFinder);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				mockControlFinder, ascMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove, mockControlFinder);
		endHibernate();
	}

	public void testNoRepeatSwapForSameWi() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		CheSwap earlierSwap = createMockCheSwap();

		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		// once() means verify fails unless the earlier-swap lookup happens exactly one time. Any
		// earlier swap for the WI blocks a new one.
		EasyMock.expect(mockControlFinder.findLastCheSwapForRelatedWi(EasyMock.anyLong())).andReturn(earlierSwap).once();

		EasyMock.replay(ascMove, agvWi, earlierSwap, mockControlFinder);

		//The second swap is denied, because there was an automatic swap attempt for the same ASC WI before
		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				mockControlFinder,
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove, earlierSwap, mockControlFinder);
		endHibernate();
	}

	public void testWaWithOneTwinnedWi() throws BizViolation {
		startHibernateAtYard1111();
		// The Che and ChePool objects will be ignored by the criteria that is being tested
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);

		//In the most typical use cases, we will be swapping an Active WA (in case of Dispatcher APIs, we will want to swap a Pending WA)
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi);

		//In the most typical use cases, we will be performing the AGV swap on a PENDING ASC move
		AscMove ascMove = createMockAscMove(ascWi);
		WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);
		// atLeastOnce makes verify fail if the eligibility check stops reading the twin flag.
		EasyMock.expect(agvWi.getWiTwinWith()).andReturn(TwinWithEnum.PREV).atLeastOnce();
		EasyMock.replay(ascMove, agvWi);

		//By default, an AGV WI that is twinned is not eligible for the swap
		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		//With twin swap enabled, the move qualifies
		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithTwinAgvSwapOn(),
				ascMove, agvWi));
		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascMove);

		AscMove ascInitMove = createMockInitiatedAscMove(ascWi);
		EasyMock.replay(ascInitMove);

		// Twin swaps are enabled here as well, so the rejection comes from combining an
		// ASC-initiated move with a twinned AGV WI.
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(),
				ascInitMove, agvWi));

		EasyMock.verify(asc, agv, agvWa, ascWi, agvWi, ascInitMove);
		endHibernate();
	}

	public void testWaWithTwins() throws BizViolation {
		startHibernateAtYard1111();
		Che asc = createMockChe(CheKindEnum.ASC);
		Che agv = createMockChe(CheKindEnum.AGV);
		WorkAssignment agvWa = createMockWa(agv);

		WorkInstruction ascWi1 = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		WorkInstruction ascWi2 = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
		EasyMock.replay(asc, agv, agvWa, ascWi1, ascWi2);

		AscMove ascMove = createMockAscMove(ascWi1);
		WorkInstruction agvWi1 = createMockItvWi(ascWi1, agvWa, EMT_1_SECS_FROM_NOW);
		WorkInstruction agvWi2 = createMockItvWi(ascWi2, agvWa, EMT_1_SECS_FROM_NOW);
		EasyMock.replay(ascMove, agvWi1, agvWi2);

		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		EasyMock.expect(mockControlFinder.isWorkInstructionCarriedByItvOrChe(agv)).andReturn(false).atLeastOnce();
		// Two WI keys on one WA mark the AGV as carrying twins. atLeastOnce requires the check to
		// ask for them.
		EasyMock.expect(mockControlFinder.findWorkInstructionKeysForWorkAssignment(agvWa))
				.andReturn(new Serializable[]{agvWi1, agvWi2}).atLeastOnce();
		EasyMock.expect(mockControlFinder.findLastCheSwapForRelatedWi(EasyMock.anyLong())).andReturn(null).anyTimes();
		EasyMock.replay(mockControlFinder);

		assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(), mockControlFinder,
				ascMove, agvWi1));
		EasyMock.verify(asc, agv, agvWa, ascWi1, ascWi2, agvWi1, agvWi2, ascMove, mockControlFinder);

		assertTrue(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithTwinAgvSwapOn(), mockControlFinder,
				ascMove, agvWi1));
		EasyMock.verify(asc, agv, agvWa, ascWi1, ascWi2, agvWi1, agvWi2, ascMove, mockControlFinder);

		//If this AscMove is an ASC Initiated move then Twin ASC moves are not supported at the moment.
		AscMove ascInitMove1 = createMockInitiatedAscMove(ascWi1);
		EasyMock.replay(ascInitMove1);

		// Both ASC-initiated variants are rejected, whichever twin's ASC WI drives the move.
		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(), mockControlFinder,
				ascInitMove1, agvWi1));
		EasyMock.verify(asc, agv, agvWa, ascWi1, ascWi2, agvWi1, agvWi2, ascInitMove1, mockControlFinder);

		AscMove ascInitMove2 = createMockInitiatedAscMove(ascWi2);
		EasyMock.replay(ascInitMove2);

		assertFalse(moveQualifiesForAgvSwapAtAsc(getConfigProviderWithAscInitiatedAgvSwapOn(), mockControlFinder,
				ascInitMove2, agvWi2));
		EasyMock.verify(asc, agv, agvWa, ascWi1, ascWi2, agvWi1, agvWi2, ascInitMove2, mockControlFinder);
		endHibernate();
	}
	
	public void testAgvLoadWithReuseCurrentWaStrategy() throws BizViolation {
		// This test sets its own strategy inside the session instead of calling
		// startHibernateAtYard1111. It shows that REUSE_CURRENT_AHT_WA does not qualify.
		sessionForYard1111().throwIfError().invokeRunnable(() -> {
			//With the REUSE_CURRENT_AHT_WA strategy, the move does not qualify
			setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "REUSE_CURRENT_AHT_WA");

			Che agv = createMockChe(CheKindEnum.AGV);
			WorkAssignment agvWa = createMockWa(agv);

			WorkInstruction ascWi = createMockWi(stowagePos1, directTpPos1, WiMoveKindEnum.VeslLoad);
			EasyMock.replay(agv, agvWa, ascWi);

			WorkInstruction agvWi = createMockItvWi(ascWi, agvWa, EMT_1_SECS_FROM_NOW);

			AscMove ascMove = createMockAscMove(ascWi);
			EasyMock.replay(ascMove, agvWi);

			assertFalse(moveQualifiesForAgvSwapAtAsc(new TestCheDispatchConfigurationProvider(), ascMove, agvWi));

			EasyMock.verify(ascWi, ascMove);
		});
	}
	
	protected static boolean _testEnvInitialized;

	protected static LocPosition stowagePos1;

	//Directly under the TP line
	protected static LocPosition directTpPos1;

	//Under the TP line, stored in racks, LPSTZ zone
	protected static LocPosition rackTpPos1;

	//Under the TP line, placed in a Container Launch TZ
	protected static LocPosition clTpPos1;

	/**
	 * This is 300 seconds ahead of now. The threshold tests pass 300 - 60 = 240, so an EMT at 300
	 * s lies past the threshold.
	 */
	protected static final int EMT_1_SECS_FROM_NOW = 300;
	protected static final long ASC_GKEY = 111L;

	protected final static String ORIGIN_1 = "010131.1";
	protected final static String ASC01 = "AS01W";
	protected final static String ASC_BLOCK01 = "01ASC";

	//Controlled position codes
	protected final static String ASC_WSTZ01 = "01WS"; // Waterside TZ
	protected final static String ASC_LSTZ01 = "01LS"; // Landside TZ
	protected final static String ASC_CLTZ01 = "CL1"; // Container Launch TZ

	protected final static String ASC_WSTZ01TP1 = "010411.1";
	protected final static String ASC_WSTZ01TP5 = "010415.1";
	protected final static String ASC_CLTZ01TP1 = "C0018.1";

	protected final static String ASC02 = "AS02W";
	protected final static String ASC_BLOCK02 = "02ASC";
	protected final static String ASC_WSTZ02 = "02WS"; // Waterside TZ
	protected final static String ASC_LSTZ02 = "02LS"; // Landside TZ
	protected final static String ASC_WSTZ02TP1 = "020411.1";

	protected final static String CVID = "C11";

	private static final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscEligibilitySaTestSuiteSlow.class);

	private static Che createMockChe(CheKindEnum inCheKindEnum) {
		// An unknown last position keeps the AGV away from the transfer point by default.
		return createMockChe(inCheKindEnum, LocPosition.getUnknownPosition());
	}

	private static Che createMockChe(CheKindEnum inCheKindEnum, LocPosition inLastKnownPos) {
		Che che = EasyMock.createNiceMock(Che.class);
		// The AGV and TT mocks also carry ASC_GKEY. It is the same key as the ASC move's crane and
		// the hydrated ASC in the helper below. Any check comparing these keys sees one value.
		EasyMock.expect(che.getCheGkey()).andReturn(ASC_GKEY).anyTimes();
		EasyMock.expect(che.getCheKindEnum()).andReturn(inCheKindEnum).anyTimes();
		EasyMock.expect(che.getCheLastKnownLocPos()).andReturn(inLastKnownPos).anyTimes();
		return che;
	}

	@NotNull
	private static WorkAssignment createMockWa(Che inChe) {
		return createMockWa(inChe, WaStatusEnum.ACCEPTED);
	}

	@NotNull
	private static WorkAssignment createMockWa(Che inChe, WaStatusEnum inStatus) {
		return createMockWa(inChe, WaMovePurposeEnum.ITV_RECEIVE, inStatus);
	}

	@NotNull
	private static WorkAssignment createMockWa(Che inChe, WaMovePurposeEnum inMovePurpose, WaStatusEnum inStatus) {
		WorkAssignment wa = EasyMock.createNiceMock(WorkAssignment.class);
		setMockWaExpectations(wa, inChe, inMovePurpose, inStatus);
		return wa;
	}

	private static void setMockWaExpectations(WorkAssignment inWa, Che inChe, WaMovePurposeEnum inMovePurpose, WaStatusEnum inStatus) {
		EasyMock.expect(inWa.getWorkassignmentChe()).andReturn(inChe).anyTimes();
		EasyMock.expect(inWa.getWorkassignmentMovePurposeEnum()).andReturn(inMovePurpose).anyTimes();
		EasyMock.expect(inWa.getWorkassignmentStatusEnum()).andReturn(inStatus).anyTimes();
		// This flag is derived from the status so that reset-and-rerecord in the tests keeps it
		// consistent. ABORTED or REJECTED gives true, anything else false.
		EasyMock.expect(inWa.isWorkAssignmentAbortedOrRejected()).andReturn(inStatus == WaStatusEnum.ABORTED || inStatus == WaStatusEnum.REJECTED).anyTimes();
		EasyMock.expect(inWa.describeWa()).andReturn("MockWA[" + inMovePurpose.getName() + ":" + inStatus.getName() + "]").anyTimes();
	}

	@NotNull
	private static WorkInstruction createMockWi(LocPosition inFromPos, LocPosition inToPos,
												WiMoveKindEnum inWiMoveKind) {
		WorkInstruction wi = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(wi.getWiFromPosition()).andReturn(inFromPos).anyTimes();
		EasyMock.expect(wi.getWiToPosition()).andReturn(inToPos).anyTimes();
		EasyMock.expect(wi.getWiMoveKind()).andReturn(inWiMoveKind).anyTimes();
		// The description only feeds log output and has no effect on eligibility.
		EasyMock.expect(wi.describeWi()).andReturn("MockWI[" + inWiMoveKind.getName() + ":" + inFromPos + ">" +
				inToPos + "]").anyTimes();
		return wi;
	}

	@NotNull
	private static WorkInstruction createMockItvWi(WorkInstruction inTransferWi, WorkAssignment inItvWa, int inEmtSecondsFromNow) {
		WorkInstruction wi = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(wi.getWiItvWorkAssignment()).andReturn(inItvWa).anyTimes();
		// Every ITV WI shares gkey 1. Finder expectations keyed on agvWi.getWiGkey() or anyLong()
		// match whichever ITV WI is checked.
		EasyMock.expect(wi.getWiGkey()).andReturn(1L).anyTimes();
		// The ITV leg starts where the ASC leg ends and inherits its move kind. Moving the
		// transfer WI's to-position therefore moves both legs together.
		EasyMock.expect(wi.getWiFromPosition()).andReturn(inTransferWi.getWiToPosition()).anyTimes();
		EasyMock.expect(wi.getWiMoveKind()).andReturn(inTransferWi.getWiMoveKind()).anyTimes();
		EasyMock.expect(wi.getWiEstimatedMoveTime()).andReturn(DateUtil.getDateSecondsFromNow(inEmtSecondsFromNow)).anyTimes();
		EasyMock.expect(wi.describeWi()).andReturn("MockWI[" + inTransferWi.getWiMoveKind().getName() + ":" + inTransferWi.getWiToPosition() + ">VESSEL]").anyTimes();
		return wi;
	}

	@NotNull
	private static WorkInstruction createMockItvWiWithPushRateOffset(WorkInstruction inTransferWi, WorkAssignment inItvWa,
																	 long inPushRateRelativeOffset) {
		// The EMT is fixed at now, so only the push-rate offset can push the move past the
		// threshold. The offset getter returns the given value while the not-null variant returns
		// 0.
		WorkInstruction wi = createMockItvWi(inTransferWi, inItvWa, 0);
		// The work queue and point of work are reached only through the WI. They are replayed
		// here, but the WI is left in record state for the caller to add expectations and replay.
		WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
		PointOfWork pow = EasyMock.createNiceMock(PointOfWork.class);
		EasyMock.expect(wi.getWiPushrateTimeOffsetNotNull()).andReturn(0L).anyTimes();
		EasyMock.expect(wi.getWiPushrateTimeOffset()).andReturn(inPushRateRelativeOffset).anyTimes();
		EasyMock.expect(wi.getWiWorkQueue()).andReturn(wq).anyTimes();
		EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).anyTimes();
		// The point of work has push rate 60 and base offset 0. Only inPushRateRelativeOffset
		// varies between the push-rate tests.
		EasyMock.expect(pow.getPointofworkPushRate()).andReturn(60L).anyTimes();
		EasyMock.expect(pow.getPointofworkBasePushrateOffset()).andReturn(0L).anyTimes();
		EasyMock.replay(wq, pow);
		return wi;
	}

	@NotNull
	private static AscMove createMockAscMove(WorkInstruction inAscWi) {
		return createMockAscMove(inAscWi, false);
	}

	@NotNull
	private static AscMove createMockInitiatedAscMove(WorkInstruction inAscWi) {
		return createMockAscMove(inAscWi, true);
	}

	@NotNull
	private static AscMove createMockAscMove(WorkInstruction inAscWi, boolean inAscInitiated) {
		// A nice mock, so unrecorded getters return null, zero or false.
		AscMove move = EasyMock.createNiceMock(AscMove.class);

		EasyMock.expect(move.getAscmoveWorkInstruction()).andReturn(inAscWi).anyTimes();
		EasyMock.expect(move.getAscmoveCraneGkey()).andReturn(ASC_GKEY).anyTimes();
		EasyMock.expect(move.getAscmovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();

		// An ASC move built with a null WI still reports itself as outbound. That keeps the
		// direction check from rejecting it, so testAscMoveWithNoWi can only fail on the missing
		// WI itself. Otherwise the move is outbound only when the WI's to-position is a transfer
		// zone.
		EasyMock.expect(move.isOutbound()).andReturn(inAscWi == null || inAscWi.getWiToPosition().isTransferZone()).anyTimes();
		EasyMock.expect(move.isInitiated()).andReturn(inAscInitiated).anyTimes();
		EasyMock.expect(move.getAscmoveIsInitiated()).andReturn(inAscInitiated).anyTimes();
		return move;
	}

	@NotNull
	private static UnitFacilityVisit createMockUfv() {
		UnitFacilityVisit ufv = EasyMock.createNiceMock(UnitFacilityVisit.class);
		EasyMock.expect(ufv.getUfvUnit()).andReturn(new Unit()).anyTimes();
		EasyMock.expect(ufv.getUfvVisitState()).andReturn(UnitVisitStateEnum.ACTIVE).anyTimes();
		EasyMock.expect(ufv.getUfvFacility()).andReturn(new Facility()).anyTimes();
		return ufv;
	}

	@NotNull
	private static CheSwap createMockCheSwap() {
		CheSwap swap = EasyMock.createMock(CheSwap.class);
		// A strict mock: only the description may be asked for. toString() is called while
		// recording, so its value is fixed up front.
		EasyMock.expect(swap.describeCheSwap()).andReturn(swap.toString()).anyTimes();
		return swap;
	}

	/**
	 * Only the EMT threshold differs from the default test provider.
	 */
	private static ICheDispatchConfigurationProvider getConfigProviderWithEmtThreshold(int inEmtThresholdSeconds) {
		return new TestCheDispatchConfigurationProvider() {
			@Override
			public int getAgvLoadSwapAtAscEmtThresholdSeconds() {
				return inEmtThresholdSeconds;
			}
		};
	}

	/**
	 * This provider also enables twin swaps. A rejection seen with it cannot come from the plain
	 * twin check.
	 */
	private static ICheDispatchConfigurationProvider getConfigProviderWithAscInitiatedAgvSwapOn() {
		return new TestCheDispatchConfigurationProvider() {
			@Override
			public boolean isAgvLoadSwapForAscInitiatedMoveAllowed() {
				return true;
			}

			@Override
			public boolean isAgvLoadSwapAtAscWithTwinAllowed() {
				return true;
			}
		};
	}

	/**
	 * Enables twin swaps only, leaving ASC-initiated swaps at their default.
	 */
	private static ICheDispatchConfigurationProvider getConfigProviderWithTwinAgvSwapOn() {
		return new TestCheDispatchConfigurationProvider() {
			@Override
			public boolean isAgvLoadSwapAtAscWithTwinAllowed() {
				return true;
			}
		};
	}

	private boolean moveQualifiesForAgvSwapAtAsc(@NotNull ICheDispatchConfigurationProvider inConfigProvider,
												 @NotNull AscMove inAscMove, @Nullable WorkInstruction inItvWi) {
		// With no custom finder, the strategy uses its own.
		return moveQualifiesForAgvSwapAtAsc(inConfigProvider, null, inAscMove, inItvWi);
	}

	private static boolean moveQualifiesForAgvSwapAtAsc(@NotNull ICheDispatchConfigurationProvider inConfigProvider,
														@Nullable IControlFinder inCustomControlFinder,
														@NotNull AscMove inAscMove, @Nullable WorkInstruction inItvWi) {
		// A fresh ASC WA is built and replayed on every call, so no recorded state carries over
		// between assertions in one test.
		WorkAssignment ascWa = createMockWa(Che.hydrate(ASC_GKEY), WaMovePurposeEnum.TRANSFER_OUT, WaStatusEnum.ACCEPTED);
		EasyMock.replay(ascWa);

		ItvSwapAtYcParams itvSwapAtYcParams =
				new ItvSwapAtYcParams(inAscMove.isInitiated(), ascWa, inAscMove.getAscmoveWorkInstruction(), inItvWi);

		ItvSwapAtYcConfig itvSwapAtYcConfig =
				new ItvSwapAtYcConfig()
						.setAhtTwinSwapAtYcEnabled(inConfigProvider.isAgvLoadSwapAtAscWithTwinAllowed())
						.setAscInitiatedAhtSwapEnabled(inConfigProvider.isAgvLoadSwapForAscInitiatedMoveAllowed())
						.setAhtSwapAtYcMoveTimeThresholdSecs(inConfigProvider.getAgvLoadSwapAtAscEmtThresholdSeconds());

		AhtOutboundMoveSwapStrategy itvSwapHandler;
		// The finder is overridden only when a test supplies one. Otherwise the strategy's own
		// finder runs inside the open session.
		if (inCustomControlFinder != null) {
			itvSwapHandler = new AhtOutboundMoveSwapStrategy(itvSwapAtYcParams, itvSwapAtYcConfig) {
				@Override
				protected IControlFinder getControlFinder() {
					return inCustomControlFinder;
				}
			};
		} else {
			itvSwapHandler = new AhtOutboundMoveSwapStrategy(itvSwapAtYcParams, itvSwapAtYcConfig);
		}
		return itvSwapHandler.isMoveEligibleForSwap();
	}

	private void enableUsePushRateTime(boolean inEnable) {
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), inEnable);
	}

}
