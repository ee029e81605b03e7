/*
 * Negative tests for the transfer-claims dispatch validator. Each test loads a two-move discharge
 * fixture and blocks all stacks of block 01WS except two named transfer positions. It then moves
 * the AGVs until the first move holds a claim on a transfer point or lane, and creates a pending
 * ITV_DELIVER assignment for the second AGV. assertViolation then plans the second move into its
 * transfer zone position and requires the validator to return a violation. Every step runs in a
 * yard session whose errors are rethrown by throwIfError, so a failed setup step fails the test.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.control.business.dispatch.IDispatchValidator;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Test cases for TCM functions negative- these are for failing scenarios
 */


public class TransferClaimsValidatorFailureSaTestSuite extends BaseMockEciControlTestCase {
	/**
	 * JUnit: Set up test method.
	 */
	@Override
	protected void setUp() throws Exception {
		// A new validator is built for every test method, while the validator context is created
		// lazily on first use.
		super.setUp();
		AgvTestUtils.setMoreVerboseLogging(true);
		_transferClaimValidator = new TransferClaimsManagerPea();
	}


	public TransferClaimsValidatorFailureSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Claims conflict when new PLAN to existing TP exists
	 */
	public void pretestClaimConflictWhenPlanToExistingTPExists() throws BizViolation {

		_data = new BaseTransferClaimsInboundTestCase(TWO_MOVES_TO_SAME_TP);
		// Blocking comes before any move so that only the two open stacks stay available.
		tempBlockTz();

		// Execute the AGV moves
		sessionForYard1111().invokeCallable(() -> {

			// The container is made 20 feet long to match the BASIC20 length used when the
			// transfer positions are resolved.
			_data.changeContainerLengthTo20();

			_data.completeAgvReceiveAtQc(_data._dischMove1Data);
			_data.completeAgvReceiveAtQc(_data._dischMove2Data);

			// Only the first AGV goes through dispatch and gains the claim. The second AGV's
			// assignment is created directly in PENDING_DISPATCH so that the validator sees it
			// competing.
			_data.assertLadenItvDispatchYieldsNewWa(_data._dischMove1Data.getCarryChe());

			WorkAssignment.create(_data._dischMove2Data.getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);
			return null;
		}).throwIfError();

		assertViolation();

	}

	/**
	 * Check claim conflict when another AGV is present on TP
	 */
	public void pretestClaimConflictWhenAnotherAgvIsPresentOnTp() throws BizViolation {

		_data = new BaseTransferClaimsInboundTestCase(TWO_MOVES_TO_SAME_TP);
		tempBlockTz();

		// Execute the AGV moves
		sessionForYard1111().invokeCallable(() -> {

			_data.changeContainerLengthTo20();

			_data.completeAgvReceiveAtQc(_data._dischMove1Data);
			_data.completeAgvReceiveAtQc(_data._dischMove2Data);

			// Here the first AGV is driven to the ASC and arrives, so it physically occupies the
			// transfer point instead of only holding a plan for it.
			WorkAssignment workAssignment1 = _data.assertLadenItvDispatchYieldsNewWa(_data._dischMove1Data.getCarryChe());
			_data.processAgvToAscToUnload(workAssignment1);

			EciPosition eciPosition = new EciPosition(ContextHelper.getThreadUserContext(), _data._dischMove1Data.getCarryWi().getWiToPosition());
			_data.completeMoveAgvToAscToUnload(workAssignment1, eciPosition);

			// Guards the precondition: if AGV01 is not in the transfer zone, the later violation
			// would not prove this case.
			assertTrue("AGV01 should be in transfer zone", _data._dischMove1Data.getCarryChe().getCheLastKnownLocPos().isTransferZone());

			WorkAssignment.create(_data._dischMove2Data.getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);
			return null;
		}).throwIfError();

		assertViolation();

	}

	/**
	 * Check claim conflict when existing next PLAN position is on the same Transfer lane
	 */
	public void pretestClaimConflictWhenPlanToSameTransferLaneExists() throws BizViolation {

		// This fixture sends the two moves to different transfer points in the same lane, so the
		// conflict is at lane level.
		_data = new BaseTransferClaimsInboundTestCase(TWO_MOVES_TO_DIFF_TP_IN_SAME_TRANSFER_LANE);
		tempBlockTz();

		// Complete the AGV receives at the QC
		sessionForYard1111().invokeCallable(() -> {

			// The receives commit in their own session before dispatch is attempted in the next
			// one.
			_data.completeAgvReceiveAtQc(_data._dischMove1Data);
			_data.completeAgvReceiveAtQc(_data._dischMove2Data);

			return null;
		}).throwIfError();

		// Execute the AGV moves
		sessionForYard1111().invokeCallable(() -> {

			_data.assertLadenItvDispatchYieldsNewWa(_data._dischMove1Data.getCarryChe());

			WorkAssignment.create(_data._dischMove2Data.getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);
			return null;
		}).throwIfError();

		assertViolation();

	}

	/**
	 * Claim conflict when another AGV in the same transfer lane
	 */
	public void pretestClaimConflictWhenAnotherAgvInTheSameTransferLane() throws BizViolation {
		_data = new BaseTransferClaimsInboundTestCase(TWO_MOVES_TO_DIFF_TP_IN_SAME_TRANSFER_LANE);
		tempBlockTz();

		// Complete the AGV receives at the QC
		sessionForYard1111().invokeCallable(() -> {

			_data.completeAgvReceiveAtQc(_data._dischMove1Data);
			_data.completeAgvReceiveAtQc(_data._dischMove2Data);

			return null;
		}).throwIfError();

		// Execute the AGV moves
		sessionForYard1111().invokeCallable(() -> {

			WorkAssignment workAssignment1 = _data.assertLadenItvDispatchYieldsNewWa(_data._dischMove1Data.getCarryChe());
			_data.processAgvToAscToUnload(workAssignment1);

			EciPosition eciPosition = new EciPosition(ContextHelper.getThreadUserContext(), _data._dischMove1Data.getCarryWi().getWiToPosition());
			_data.completeMoveAgvToAscToUnload(workAssignment1, eciPosition);

			WorkAssignment.create(_data._dischMove2Data.getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_DELIVER);
			return null;
		}).throwIfError();

		assertViolation();
	}


	/**
	 * Builds a transfer plan from the background work queue for the second move's work instruction
	 * to its destination position, resolved as 20-foot. It then runs the validator with no work
	 * assignment and requires a non-null violation, whose message is logged.
	 */
	private void assertViolation() {
		// Attempt a dispatch
		sessionForYard1111().invokeCallable(() -> {
			WorkQueue backgroundQueue = WorkQueue.findWorkQueue(WorkQueue.getBackgroundWqName());
			final LocPosition move2TzPosition =
					LocPosition.resolvePosition(
							ContextHelper.getThreadFacility(),
							LocTypeEnum.YARD,
							ContextHelper.getThreadYard().getYrdId(),
							_data._dischMove2Data.getDestinationTzPosition(),
							null,
							EquipBasicLengthEnum.BASIC20
					);
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(_data._dischMove2Data.getCarryWi(), backgroundQueue, move2TzPosition, false);

			// The work assignment gkey is null, so runTransferClaimValidator passes a null
			// assignment to the validator.
			final BizViolation violation = runTransferClaimValidator((Long) _data._dischMove2Data.getCarryCheGkey(), null, _data._dischMove2Data.getCarryWi().getWiGkey());

			assertNotNull("DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE violation should be thrown", violation);

			LOGGER.info("Dispatch violation found:" + violation.getMessage());

			return null;
		}).throwIfError();
	}

	/**
	 * Collects the bin gkeys of the two positions to leave open and temporarily blocks every other
	 * stack in 01WS with reason "Testing", all in one session.
	 */
	private void tempBlockTz() {

		sessionForYard1111().invokeCallable(() -> {

			final List<Serializable> excludedStackList = new ArrayList<>();

			// Block the transfer zone stacks except the two positions to leave open
			final LocPosition positionToLeaveOpen = LocPosition.resolvePosition(
					ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD,
					ContextHelper.getThreadYard().getYrdId(),
					"010411.1",
					null,
					EquipBasicLengthEnum.BASIC20
			);

			final LocPosition positionToLeaveOpen2 = LocPosition.resolvePosition(
					ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD,
					ContextHelper.getThreadYard().getYrdId(),
					"010431.1",
					null,
					EquipBasicLengthEnum.BASIC20
			);

			excludedStackList.add(positionToLeaveOpen.getPosBin().getAbnGkey());
			excludedStackList.add(positionToLeaveOpen2.getPosBin().getAbnGkey());

			ControlTestUtils.tempBlockStacksInBlock("01WS", excludedStackList, "Testing");

			return null;
		}).throwIfError();

	}

	/**
	 * Loads the CHE without asserting it exists. The work assignment is loaded and asserted only
	 * when its gkey is non-null, and the work instruction is always asserted. The lazily created
	 * validator context is then reused for later calls on this test instance.
	 */
	private BizViolation runTransferClaimValidator(final Long inCheGkey, final Long inWaGkey, final Long inWiGkey) {
		Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
		WorkAssignment workAssignment = null;
		if (inWaGkey != null) {
			workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
			assertNotNull(workAssignment);
		}
		WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		assertNotNull(workInstruction);

		if (_compositeValidatorContext == null) {
			_compositeValidatorContext = new CompositeValidatorContext();
		}
		return _transferClaimValidator.validateDispatch(_compositeValidatorContext, che, workInstruction, workAssignment);
	}

	private static void assertNoViolation(final BizViolation inViolation) {
		assertNull("Unexpected violation found: " + (inViolation != null ? inViolation.getMessage() : "null"), inViolation);
	}


	private static final Logger LOGGER = Logger.getLogger(TransferClaimsValidatorFailureSaTestSuite.class);
	private IDispatchValidator _transferClaimValidator;
	private AgvTasks _agvTasks = new AgvTasks();
	BaseTransferClaimsInboundTestCase _data;
	CompositeValidatorContext _compositeValidatorContext;

	/**
	 * Classpath fixture files read by the BaseTransferClaimsInboundTestCase constructor. One sends
	 * both moves to the same transfer point, the other to different points in one transfer lane.
	 */
	private static final String TWO_MOVES_TO_SAME_TP = "testdata/agvdata/transferclaims/TransferClaimsAgvDschTestData_twoMovesToSameTp.xml";
	private static final String TWO_MOVES_TO_DIFF_TP_IN_SAME_TRANSFER_LANE = "testdata/agvdata/transferclaims/TransferClaimsAgvDschTestData_twoMovesToDiffTpInSameTransferLane.xml";

}
