package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.ServicesCompoundField;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.workflow.util.WorkflowTestUtils;
import com.talbero.yard.YardConfig;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeTest;

/**
 * Tests for aborting ASC twin lift moves, both before lift (ABLF) and on set (ABST). They check
 * WA, WI and CHE states, position blocking, lift mode preference, redirect slots, decking history
 * and allocation events.
 */
public class AscTwinLiftAbortSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

	/**
	 * Move kinds accepted by the waterside transfer zone, with LS_MOVE_KIND as the landside
	 * counterpart; both are passed to initTz.
	 */
	protected static final WiMoveKindEnum[] WS_MOVE_KIND = {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
	protected static final WiMoveKindEnum[] LS_MOVE_KIND = {WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

	private static final String STOWAGE_BLOCK = "01ASC";
	private static final String WS_TZ = "01WS";
	private static final String LS_TZ = "01LS";

	private static final String ASC_SHORT_NAME = "ASC01";
	private static final String UNIT_ID1 = "TEST0000001";
	private static final String UNIT_ID2 = "TEST0000002";
	/**
	 * Static, so it holds the CHE from the most recent createTestEntities call, shared across
	 * instances.
	 */
	private static Serializable _ascCheGkey;

	private Long _ascWaGkey;
	private static boolean _recreateBlocks = false;

	private static final String PROBLEM_DESCRIPTION = "Twin lift aborted By Test";
	/**
	 * WA error details have the form "<problem code>: <problem detail>". This value only matches
	 * aborts sent with the problem code CANNOT_LIFT_AS_TWIN.
	 */
	private static final String EXPECTED_WA_ERROR_DETAILS = "CANNOT_LIFT_AS_TWIN: " + PROBLEM_DESCRIPTION;
	private static final String YARD_MODEL_CODE = "TWIN_ABORT";

	private static final Logger LOGGER = Logger.getLogger(AscTwinLiftAbortSaTestSuite.class);


	public AscTwinLiftAbortSaTestSuite(String inS) {
		super(inS);
	}

	@SuppressWarnings("JUnitTestMethodWithNoAssertions")
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		LogUtils.setLogLevel("com.talbero.control.business", Level.DEBUG);

		// Configure decking model for the tests w/ twins in this suite
		changeModelForYard1111(YARD_MODEL_CODE);

		WorkflowTestUtils.loadSystemProvidedWorkflows();
		EventBusTestUtils.setEventDistribution(false);
		sessionForYard1111().invokeRunnable(() -> setSetting(YardConfig.ADDITIONAL_DECKING_DIAGNOSTICS, true)).throwIfError();
	}

	@Override
	@BeforeTest
	protected void tearDown() throws Exception {
		super.tearDown();
	}


	private static class AscAbortTwinTestData {
		private static BasicInterBlockTwinJobTestData getBasicData() {
			BasicInterBlockTwinJobTestData testData = new BasicInterBlockTwinJobTestData();
			testData.populateWitDefaultValues();
			// Set positions to two closest twins, they will get changed later per scenario
			testData.setOrigin1("010211.1");
			testData.setOrigin2("010431.1");
			testData.setDestination1("020211.1");
			testData.setDestination2("020431.1");
			return testData;
		}

		static BasicInterBlockTwinJobTestData getInterBlockTwinTestData() {
			return getBasicData();
		}

		/**
		 * Reduced twin container move from wstp
		 */
		static BasicInterBlockTwinJobTestData getTwinMoveFromWstpTestData() {
			BasicInterBlockTwinJobTestData testData = getBasicData();
			// Destination Twins one is in the same row other is not.
			// Origin Twins one is in the same row as destination other is in different row
			testData.setOrigin1("0021001.1");
			testData.setOrigin2("0021003.1");
			testData.setDestination1("010111.1");
			testData.setDestination2("010091.1");
			return testData;
		}

		/**
		 * Reduced twin container move to wstp
		 */
		static BasicInterBlockTwinJobTestData getTwinMoveToWstpTestData() {
			BasicInterBlockTwinJobTestData testData = getBasicData();
			testData.setOrigin1("010211.1");
			testData.setOrigin2("010231.1");
			testData.setDestination1("0021001.1");
			testData.setDestination2("0021003.1");
			return testData;
		}

		/**
		 * Reduced twin container move from lstz
		 */
		static BasicInterBlockTwinJobTestData getTwinMoveFromLstpTestData() {
			BasicInterBlockTwinJobTestData testData = getBasicData();
			// Destination pair is in the same row.
			// 2 of origin twins are in the same row and 2 twins are in different row
			testData.setOrigin1("010111.1");
			testData.setOrigin2("010131.1");
			testData.setDestination1("010211.1");
			testData.setDestination2("010231.1");
			return testData;
		}

		/**
		 * Reduced twin container move to lstz
		 */
		static BasicInterBlockTwinJobTestData getTwinMoveToLstpTestData() {
			BasicInterBlockTwinJobTestData testData = getBasicData();
			// Destination pair is in the same row.
			// 2 of origin twins are in the same row and 2 twins are in different row
			testData.setOrigin1("010051.1");
			testData.setOrigin2("010071.1");
			testData.setDestination1("010011.1");
			testData.setDestination2("010011.1");
			return testData;
		}
	}

	/**
	 * No shared data is built here; each test assigns _data in createTestEntities.
	 */
	@Override
	protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
		return null;
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * set to twin lift preferred transport mode by AIT,
	 * UFV, UYV and carry CHE are being properly updated on lift
	 * MOVE is aborted from tifter before attempting twin lift.With twin lift preference mode.
	 * Wi's move kind is returned.
	 *
	 *
	 */
	public void testTransferInCannotTwinLiftAbortOnLift() throws BizViolation {
		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		// Abort the move as it cannot be lifted as twin
		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_CANNOT_LIFT_AS_TWIN,
						"CANNOT_LIFT_AS_TWIN",
						new Date(),
						null));

		// Aborted before any lift with CANNOT_LIFT_AS_TWIN. The WIs go back to PLANNED with no
		// suspend state, the position is released, and the lift mode preference drops to SINGLE.
		ascOrderAborted(params);

		// Validate ecevent
		assertEcEvent(ASC_SHORT_NAME, "ABLF", true);

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

		// Position should be unblocked
		assertPosNotBlocked();

		assertErrorDetailsPopulated();

		// Lifting mode preference should be single once the move is aborted
		assertWiLiftPreferenceMode(LiftModeEnum.SINGLE);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * set to twin lift preferred transport mode by AIT,
	 * UFV, UYV and carry CHE are being properly updated on lift
	 * MOVE is aborted as execution failed from tifter after attempting twin lift and failing.With twin
	 * lift preference mode.
	 * Wi's move kind is returned.
	 *
	 *
	 */
	public void testTransferInTwinLiftExecutionFailedAbortOnLift() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"EXECUTION_FAILED",
						new Date(),
						null));

		// Same setup as the previous test, but the abort type is ABORT_EXECUTION. The WIs are
		// suspended as SYSTEM_BYPASS, the position stays blocked, and the TWIN preference is kept.
		ascOrderAborted(params);

		// Validate ecevent
		assertEcEvent(ASC_SHORT_NAME, "ABLF", true);

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

		// Position should be blocked
		assertPosBlocked();

		// Built as code plus detail, here "EXECUTION_FAILED: Twin lift aborted By Test".
		assertErrorDetailsPopulated("EXECUTION_FAILED: " + PROBLEM_DESCRIPTION);

		// Lifting mode preference should remain same once the move is aborted
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * according to wi servicing twin flag unset.
	 * UFV, UYV, ITV Locations, Stowage mode and carry CHE are being properly updated on lift.
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * Wi moves are hydrated, new position saved.
	 *
	 * 12 | 11 | 10 | 09 | 08 | 07 | 06 | 05 | 04 | 03 | 02 | 01
	 * ----------------------------[CH]--------------------------
	 * ----------------------------_1_--------------------------   R1
	 * ----------------------------_2_--------------------------   R2
	 */
	public void testTwinLiftDischargeRedirectedToValidTwinSlotAfterAbortOnSet() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		// The same params map is used for both the lift and the abort. Lifting first makes this an
		// abort on set, which raises ABST rather than the ABLF seen when the order is aborted
		// before any lift.
		ascContainerLifted(params);

		// After the lift the CHE is moved to 010011; the abort is then expected to produce a
		// redirect WA to a new twin slot.
		updateCheLastKnownPos("010011");

		// Call order aborted
		ascOrderAborted(params);

		// Validate active work assignment present
		assertActiveWorkAssignmentPresent();

		// Validate twin destination updated to twin slot
		assertTwinDestinationUpdatedToNewTwinSlot();

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE is terminited by suspending both Wi's though mob/agw. With twin lift preference
	 * mode.
	 * Wi's are suspended and created for redirection.
	 *
	 * FTD blocked so it cannot redirect
	 *
	 *  12 | 11 | 10 | 09 | 08 | 07 | 06 | 05 | 04 | 03 | 02 | 01
	 * ----------------------------[CT][CT][CT][CT][CT][CT][CT]
	 * ----------------------------[CT]_1_[CT][CT][CT][CT][CT]   R1
	 * ----------------------------[CT]_2_[CT][CT][CT][CT][CT]   R2
	 *
	 */
	public void testTwinLiftDischargeAbortOnSetFTD() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// After the lift, rows 2–20 and columns 1–8 of the origin block are temp blocked, so the
		// abort is expected to end with SYSTEM_BYPASS WIs and no active WA.
		tempBlockStack(_data.getOrigin1AscBlockName(), 2, 20, 1, 8);

		// Call order aborted
		ascOrderAborted(params);

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

		// Destination position
		assertPosBlocked();

		// Validate NO active work assignment present
		assertNoActiveWorkAssignmentPresent();

		// Verify twin lift preference has not changed
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		// Validate ecevent
		assertEcEvent(ASC_SHORT_NAME, "ABST", true);
		assertErrorDetailsPopulated("ABORTED_BY_OPERATOR: " + PROBLEM_DESCRIPTION);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE is terminited by suspending both Wi's though mob/agw. With twin lift preference
	 * mode.
	 * Wi's are suspended and created for redirection and position of both WI's get
	 * saved on one of the valid adjacent twin slot.
	 *
	 * FTD available so we can redirect from MASTER pair to adjacent valid
	 * TWIN pair.
	 *
	 *  12 | 11 | 10 | 09 | 08 | 07 | 06 | 05 | 04 | 03 | 02 | 01
	 * ----------------------------[CT][CT][CT][CT][CT][CT][CT]
	 * ----------------------------[CT]_1_[CT][CT][TT][TT][TT]   R1
	 * ----------------------------[CT]_2_[CT][CT][TT][TT][TT]   R2
	 *
	 */
	public void testTwinLiftDischargeAbortOnSetOneValidTwinSlotAvailable() throws Exception {

		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// Block the master pair so that we will redirect from master twin to
		// other(adjacent) twin slot
		tempBlockStack(_data.getOrigin1AscBlockName(), 5, 6, 3, 8);
		tempBlockStack(_data.getOrigin1AscBlockName(), 7, 20, 1, 8);

		// The CHE is placed at 010031 before the abort, so the redirect starts from there rather
		// than from the first destination set during setup.
		updateCheLastKnownPos("010031");

		// Call order aborted
		ascOrderAborted(params);

		// Validate active work assignment present
		assertActiveWorkAssignmentPresent();

		// Validate twin destination updated to twin slots
		assertTwinDestinationUpdatedToNewTwinSlot();

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		// Destination position saved are validated
		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("010112.1", _data.getCarryWi1().getWiToPosition().getPosSlot());
			assertEquals("010092.1", _data.getCarryWi2().getWiToPosition().getPosSlot());
		}).throwIfError();

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);

		assertTwinDeckingHistoryCreated(DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT);

		// Zero, because setup created a full-block allocation for both units.
		assertServiceEventsCreated(
				EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION,
				"Che rehandled a unit which did not have an allocation range in the block served by this Che",
				0);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE is terminited by suspending both Wi's though mob/agw. With twin lift preference
	 * mode.
	 * Wi's are suspended and created for redirection and position of both WI's get
	 * saved on one of the valid adjacent twin slot. Allocation does not contain the block of
	 * new position
	 *
	 * FTD available so we can redirect from MASTER pair to adjacent valid
	 * TWIN pair. Adjacent valid twin slot are not in any allocation.
	 *
	 *  12 | 11 | 10 | 09 | 08 | 07 | 06 | 05 | 04 | 03 | 02 | 01
	 * ----------------------------[CT][CT][CT][CT][CT][CT][CT]
	 * ----------------------------[CT]_1_[CT][CT][TT][TT][TT]   R1
	 * ----------------------------[CT]_2_[CT][CT][TT][TT][TT]   R2
	 *
	 */
	public void testTwinLiftDischargeAbortOnSetOneValidTwinSlotAvailableOutOfAllocation() throws Exception {
		// Passing false removes every allocation range of the block instead of creating ranges for
		// the two units.
		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch, /* createAllocation = */ false);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		// Service events from setup should be ignored
		sessionForYard1111().invokeRunnable(ControlTestUtils::purgeAllServiceEventsAndAlarms).throwIfError();

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// Block the master pair so that we will redirect from master twin to
		// other(adjacent) twin slot
		tempBlockStack(_data.getOrigin1AscBlockName(), 5, 6, 3, 8);
		tempBlockStack(_data.getOrigin1AscBlockName(), 7, 20, 1, 8);

		// That will be starting point of redirection twin lift move
		updateCheLastKnownPos("010031");

		// Call order aborted
		ascOrderAborted(params);

		// Validate active work assignment present
		assertActiveWorkAssignmentPresent();

		// Validate twin destination updated to twin slots
		assertTwinDestinationUpdatedToNewTwinSlot();

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		// Destination position saved are validated
		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("010112.1", _data.getCarryWi1().getWiToPosition().getPosSlot());
			assertEquals("010092.1", _data.getCarryWi2().getWiToPosition().getPosSlot());
		}).throwIfError();

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);

		assertTwinDeckingHistoryCreated(DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT);

		// Two events, one per unit of the twin pair, since neither unit has an allocation after
		// setup.
		assertServiceEventsCreated(
				EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION,
				"Che rehandled a unit which did not have an allocation range in the block served by this Che",
				2);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE is terminited by suspending both Wi's though mob/agw. With twin lift preference
	 * mode.
	 * Cannot transfer twins.
	 * Cannot find valid adjacent twin stack. We can get twin carry again but cannot deliver in
	 * that case. Abandon this job.
	 *
	 *
	 * FTD available but cannot find adjacent valid twin stack.
	 * So CANNOT TRANSFER TWIN in this case
	 *
	 *  12 | 11 | 10 | 09 | 08 | 07 | 06 | 05 | 04 | 03 | 02 | 01
	 * ----------------------------[CT][CT][CT][CT][CT][CT][CT]
	 * ----------------------------[CT]_1_[CT][TT][TT][TT][TT]   R1
	 * ----------------------------[CT]_2_[CT][TT][TT][TT][TT]   R2
	 *
	 */
	public void testTwinDischAbortOnSetAdjacentStackUnavailable() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveFromWstpTestData(), WiMoveKindEnum.VeslDisch);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// Block the master pair so that we will redirect from master twin to
		// other(adjacent) twin slot
		// This will block twin slots within available twin slot range
		tempBlockStack(_data.getOrigin1AscBlockName(), 3, 20, 1, 8);

		// Call order aborted
		ascOrderAborted(params);

		// Validate NO active work assignment present
		assertNoActiveWorkAssignmentPresent();

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE aborted by per-set twin lift criteria validator, returning corresponding
	 * validation messages.
	 *
	 * Abort on set , Successfully redirected back to pad and Move Failed to deck at
	 * LST. Exceeded twin dwell time criteria.
	 *
	 *  Twin dwell time (Intra Block less than equal to 6 and Interblock is less than equal to 8 ) is exceeded.
	 *  Hence Cannot transfer twins.
	 *
	 */
	public void testTwinLiftDeliveryAbortOnSetSuccess() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveToLstpTestData(), WiMoveKindEnum.Delivery);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// Call order aborted
		ascOrderAborted(params);

		// Validate active work assignment present
		assertActiveWorkAssignmentPresent();

		// Both redirected WIs are expected to carry move number 0.5.
		assertNewTwinWiSequenceNumber(.5);

		// Position saved are validated
		assertOriginPositionUpdatedToNewTwinSlot(_ascWaGkey);

		assertMoveKindIsDeliveryForSuspendedWis();

		// State of WI, WA and Che
		assertWaWiStateForAbortedMove();

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE is terminited by suspending both Wi's though mob/agw. With twin lift preference
	 * mode.
	 * Wi's are suspended and created for redirection and position of both WI's get
	 * saved on one of the valid adjacent twin slot. Move fails to deck in TM
	 *
	 * FTD available so we can redirect from one master pair to adjacent valid
	 * twin pair. TM is unable to find valid twins where we can land the container
	 *
	 *  Twin dwell time (Intra Block less than equal to 6 and Interblock is less than equal to 8 ) is within range.
	 *  Cannot transfer twins since any of the two twins are occupied.
	 *
	 */
	public void testTwinLiftDeliveryAbortOnSetFailsToDeck() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveToLstpTestData(), WiMoveKindEnum.Delivery);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// Block the master pair so that we will redirect from master twin to
		// other(adjacent) twin slot,
		// block twins next to twin slots
		tempBlockStack(_data.getOrigin1AscBlockName(), 2, 20, 1, 8);

		// Call order aborted
		ascOrderAborted(params);

		// State of WI, WA and Che
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

		assertPosBlocked();

		assertNoActiveWorkAssignmentPresent();

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);
	}

	/**
	 * Test validates that Wi's are created with appropriate twin move kind attribute,
	 * UFV, UYV and carry CHE are being properly updated on lift, mob and agw
	 * MOVE is aborted from tifter after successfully positioning on one twin pair.
	 * MOVE is terminited by suspending both Wi's though mob/agw. With twin lift preference
	 * mode.
	 * Wi's are suspended and created for redirection and position of both WI's get
	 * saved on one of the valid twin slot.
	 *
	 */
	public void testTwinLiftDeliveryAbortOnSetOneTwinSlotAvailable() throws BizViolation {

		createTestEntities(AscAbortTwinTestData.getTwinMoveToLstpTestData(), WiMoveKindEnum.Delivery);

		// Validate Lifting mode preference set to twin
		assertWiLiftPreferenceMode(LiftModeEnum.TWIN);

		Map<String, Object> params = handlerInputMap(
				getParam(_data.getCarryWaGkey(),
						WaAbortTypeEnum.ABORT_EXECUTION,
						"ABORTED_BY_OPERATOR",
						new Date(),
						null));

		ascContainerLifted(params);

		// Block the master pair so that we will redirect from master twin to
		// other(adjacent) twin slot
		// block twins next to twin slots
		tempBlockStack(_data.getOrigin1AscBlockName(), 7, 20, 1, 8);
		tempBlockStack(_data.getOrigin1AscBlockName(), 5, 6, 2, 8);

		// Call order aborted
		ascOrderAborted(params);

		// Validate active work assignment present
		assertActiveWorkAssignmentPresent();

		assertNewTwinWiSequenceNumber(.5);

		// Position saved are validated
		assertOriginPositionUpdatedToNewTwinSlot(_ascWaGkey);

		// Destination position saved are validated
		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(_data.getFetchChe1());
			// Takes the first active WA and assumes its WIs come back in the order that matches
			// the two expected slots.
			List<WorkInstruction> activeWis = getControlFinder().findWorkInstructionsForWorkAssignment(activeWas.get(0));
			LocPosition wi1Pos = activeWis.get(0).getWiToPosition();
			LocPosition wi2Pos = activeWis.get(1).getWiToPosition();
			assertNotNull(wi1Pos);
			assertNotNull(wi2Pos);
			assertEquals("010091.1", wi1Pos.getPosSlot());
			assertEquals("010111.1", wi2Pos.getPosSlot());

			DeckingTestUtils.assertDeckingHistoryTwinRecordCreated(
					activeWis.get(0).getWiUyv().getUyvGkey(),
					activeWis.get(1).getWiUyv().getUyvGkey(),
					DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT,
					wi1Pos,
					wi2Pos);
		}).throwIfError();

		assertMoveKindIsDeliveryForSuspendedWis();

		// State of WI, WA and Che
		assertWaWiStateForAbortedMove();

		assertEcEvent(ASC_SHORT_NAME, "ABST", true);
	}

	public static Map<MetafieldId, Serializable> getParam(
			@NotNull final Serializable inWaGkey,
			@NotNull final WaAbortTypeEnum inAbortTypeEnum,
			@NotNull final String inProblemCode,
			@NotNull final Date inLiftTime,
			@Nullable final Date inSetTime) {
		Map<MetafieldId, Serializable> params = new HashMap<>();
		params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		params.put(EciBizMetafield.ECI_LIFT_TIME, inLiftTime);
		// May be null; every caller here passes null.
		params.put(EciBizMetafield.ECI_SET_TIME, inSetTime);
		params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inProblemCode);
		// Every abort carries PROBLEM_DESCRIPTION as its detail, so expected error details always
		// end with it.
		params.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, PROBLEM_DESCRIPTION);
		((Map) params).put(EciBizMetafield.ECI_ABORT_TYPE, inAbortTypeEnum);
		params.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, "999");
		return params;
	}

	private void updateCheLastKnownPos(String inPosition) throws BizViolation {
		updateCheLastKnownPos(inPosition, _data.getCarryCheGkey());
	}

	/**
	 * Both overloads run in one yard session. Only the first uses inExists; the second is always
	 * called with its trailing flags set to true.
	 */
	@Override
	protected void assertEcEvent(@NotNull final String inCheName, @NotNull final String inEcEventType, boolean inExists) {
		sessionForYard1111().invokeRunnable(() -> {
			assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
			assertEcEvent(inCheName, inEcEventType, null, null, null, null, null, null, true, true);
		}).throwIfError();
	}

	private void createTestEntities(
			@NotNull final BaseTwinCntrMoveTestData inTestData,
			@NotNull final WiMoveKindEnum inWiMoveKindEnum) throws BizViolation {
		// Creates allocations by default.
		createTestEntities(inTestData, inWiMoveKindEnum, /* inNeedCreateAllocation = */ true);
	}

	private void createTestEntities(
			@NotNull final BaseTwinCntrMoveTestData inTestData,
			@NotNull final WiMoveKindEnum inWiMoveKindEnum,
			boolean inNeedCreateAllocation) throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {

			// Each test replaces _data and purges moves and history first, so WIs and WAs left
			// over from an earlier test do not affect the lookups.
			_data = inTestData;
			ControlTestUtils.purgeMovesAndHistory();
			_data.initYardAndChes();

			// Update ASC setting
			updateWsTzBlockTypeToStraddleTz();
			initializeLsTz();

			_data.initUnits();

			// Delivery moves get a truck transaction per WI, with the two units on slots 1 and 3
			// of the same truck.
			if (WiMoveKindEnum.Delivery.equals(inWiMoveKindEnum)) {
				createAndUpdateTruckTransaction(_data.getCarryWi1(), 1);
				createAndUpdateTruckTransaction(_data.getCarryWi2(), 3);
			}

			// Update Che list
			_ascCheGkey = _data.getFetchChe1Gkey();
			_data.setCarryCheGkey(_ascCheGkey);
			_data.setPutChe1Gkey(_ascCheGkey);
			_data.getFetchChe1().setCheTwinLiftCapable(true);

			// UFVs should have mty freight kind
			final AbstractBin blockBin;
			UnitFacilityVisit ufv1 = _data.getCarryWi1().getWiUfv();
			// A WI whose TO position is a transfer zone is outbound, so the unit's block is taken
			// from its current position; otherwise it comes from the TO position. The level 2
			// ancestor of the bin is used as the block, and StackBlock.downcast narrows it below.
			boolean isOutboundMove = _data.getCarryWi1().getWiToPosition().isTransferZone();
			if (isOutboundMove) {
				AbstractBin ufvBin = ufv1.getUfvLastKnownPosition().getPosBin();
				blockBin = ufvBin.findAncestorBinAtLevel(2L);
			} else {
				AbstractBin toBin = _data.getCarryWi1().getWiToPosition().getPosBin();
				blockBin = toBin.findAncestorBinAtLevel(2L);
			}

			UnitFacilityVisit ufv2 = _data.getCarryWi2().getWiUfv();
			ufv1.getUfvUnit().updateFreightKind(FreightKindEnum.MTY);
			ufv2.getUfvUnit().updateFreightKind(FreightKindEnum.MTY);

			StackBlock block = StackBlock.downcast(blockBin);
			// Both units get an allocation covering the whole block, so a redirect inside it
			// raises no "rehandled without allocation" event. With inNeedCreateAllocation false,
			// every allocation range of the block is removed instead; the out-of-allocation test
			// relies on that to expect two such events.
			if (block != null && inNeedCreateAllocation) {
				YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, block);
				YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv2, block);
			} else {
				YardTestUtils.removeAllAllocationRangesForBlock(block.getAbnGkey());
			}

			// The WIs are paired as twin lift companions before their move kind changes and before
			// the twin move is initiated.
			WorkInstruction.setAsYcTwinLiftCompanions(_data.getCarryWi1(), _data.getCarryWi2());

			_data.getCarryWi1().updateWiMoveKind(inWiMoveKindEnum);
			_data.getCarryWi2().updateWiMoveKind(inWiMoveKindEnum);

			ControlTestUtils.setupDeckingPenalties();
		}).throwIfError();

		// Call task handler to create ASC move
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = _data.initiateAscTwinLiftMove(_data.getUyv1(), _data.getUyv2(), _data.getFetchChe1());
			_ascWaGkey = wa.getWorkassignmentGkey();
		}).throwIfError();

		// Every test starts from an ACCEPTED WA, CARRY_READY WIs and the CHE in EMPTYTOROW.
		assertWaWiCheStates(
				WaStatusEnum.ACCEPTED,
				WiMoveStageEnum.CARRY_READY,
				/* cheJobStepState = */ CheJobStepStateEnum.EMPTYTOROW);

		// By default the CHE sits at the first destination; tests that need another start call
		// updateCheLastKnownPos again before aborting.
		updateCheLastKnownPos(_data.getDestination1());
	}

	private void updateWsTzBlockTypeToStraddleTz() {
		StackBlock sb = YardTestUtils.findStackBlock(STOWAGE_BLOCK);
		// The WS transfer zone covers rows 21–25 and tiers 1–2, attached at the high-row end of
		// the stowage block; the CHE zone granted below covers the same rows.
		StackBlock wsTz = ControlTestUtils.initTz(sb, WS_TZ, /* ctrGroup = */ null, WS_MOVE_KIND,
				getDefaultWsStraddleBlockTzFieldChanges(), YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
						/* firstRow = */ 21, /* lastRow = */ 25, /* firstTier = */ 1, /* lastTier = */ 2, TZBlockAssociationEnum.ROWHIGH);

		// Allow CHE to work in TZ
		Che che = _data.getFetchChe1();
		ControlTestUtils.findOrCreateCheZone(che, new BlockRange(wsTz, 21, 25, 1, 5, 0, 0));
	}

	private void initializeLsTz() {
		StackBlock sb = YardTestUtils.findStackBlock(STOWAGE_BLOCK);
		// The LS transfer zone is a single row (row 1) with tiers 1–2, attached at the low-row
		// end.
		StackBlock lsTz = ControlTestUtils.initTz(
				sb,
				LS_TZ,
				/* ctrGroup = */ null,
				LS_MOVE_KIND,
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
				YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
				/* firstRow = */1,
				/* lastRow = */1,
				/* firstTier = */1,
				/* lastTier = */2,
				TZBlockAssociationEnum.ROWLOW);
		// Allow CHE to work in TZ
		Che che = _data.getFetchChe1();
		ControlTestUtils.findOrCreateCheZone(che, new BlockRange(lsTz, 1, 1, 1, 2, 0, 0));
	}


	private static FieldChanges getDefaultWsStraddleBlockTzFieldChanges() {
		FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
		straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B1R3C3.T1");
		straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B1R3C3");
		// Standard and alternate row naming both use the same sequential bin name table.
		straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD,YardTestUtils.findOrCreateSequentialBinNameTable().getBntGkey());
		straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT,YardTestUtils.findOrCreateSequentialBinNameTable().getBntGkey());
		return straddleBlockFc;
	}

	private void createAndUpdateTruckTransaction(@NotNull final WorkInstruction inWi,
												 int inSlotOnTruck) {
		TruckTransaction tv = ControlTestUtils.setUpRoadMoveForDelivery(inWi.getWiUyv().getUyvGkey(),
				"TRL001", LS_TZ, inWi.getWiToPosition().getPosSlot(), inSlotOnTruck);
		inWi.updateWiTranGkey(tv.getTranGkey());
		inWi.updateWiTvGkey(tv.getTranTruckVisit().getCvdGkey());
	}

	/**
	 * Temp block stack
	 */
	private void tempBlockStack(@NotNull final String inBlockCode,
								int inFirstRow, int inLastRow, int inFirstCol, int inLastCol) {
		sessionForYard1111().invokeRunnable(() -> {
			StackBlock ascBlock = StackBlock.findStackBlock(inBlockCode);
			// Marks every stack in the row and column range as temp blocked.
			YardTestUtils.findOrCreateStackStatusForRange(ascBlock, inFirstRow, inLastRow, inFirstCol, inLastCol,
					StackStatusUtils.getStatusCharsForTempBlocked("X     ", true));
		}).throwIfError();
	}

	/**
	 * The default expected detail only fits the CANNOT_LIFT_AS_TWIN problem code; other codes use
	 * the overload below.
	 */
	private void assertErrorDetailsPopulated() {
		assertWaErrorDetails(_ascWaGkey, EXPECTED_WA_ERROR_DETAILS);
	}

	private void assertErrorDetailsPopulated(@NotNull final String inExpectErrDetails) {
		assertWaErrorDetails(_ascWaGkey, inExpectErrDetails);
	}

	private void assertWiPositionChanged() {
		//Validate the Wi's to positions differ from the original destinations
		sessionForYard1111().invokeRunnable(() -> {
			assertFalse("Wi1 position must be a new position ",
					_data.getDestination1().equals(_data.getCarryWi1().getWiToPosition().getPosSlot()));
			assertFalse("Wi2 position must be a new position ",
					_data.getDestination2().equals(_data.getCarryWi2().getWiToPosition().getPosSlot()));
		}).throwIfError();
	}

	/**
	 * Validate the Wi's have same move preference
	 */
	private void assertWiLiftPreferenceMode(@NotNull final LiftModeEnum inLiftModeEnum) {
		//Validate liftmodepreference
		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("Wi1 lift mode preference should be " + inLiftModeEnum,
					inLiftModeEnum, _data.getCarryWi1().getWiLiftModePreference());
			assertEquals("Wi2 lift mode preference should be " + inLiftModeEnum,
					inLiftModeEnum, _data.getCarryWi2().getWiLiftModePreference());
		}).throwIfError();
	}

	/**
	 * Assert WI position not blocked
	 */
	private void assertPosNotBlocked() {
		assertPosBlocked(false);
	}

	/**
	 * Assert WI position not blocked
	 *
	 * @param inLocPosition position to be checked
	 */
	private void assertPosNotBlocked(@NotNull final LocPosition inLocPosition) {
		sessionForYard1111().invokeRunnable(() -> {
			LocPosition pos = LocPosition.createLocPosition(
					inLocPosition.getPosLocType(),
					inLocPosition.getPosLocId(),
					inLocPosition.getPosLocGkey(),
					inLocPosition.getPosSlot(),
					inLocPosition.getPosOrientation());
			assertBinBlocked(pos.getPosBin(), false);
		}).throwIfError();
	}

	/**
	 * Assert WI position blocked
	 */
	private void assertPosBlocked() {
		assertPosBlocked(true);
	}

	/**
	 * Assert WI position is blocked or not blocked; the TO position is checked once the
	 * move is underway, otherwise the FROM position
	 */
	private void assertPosBlocked(Boolean inExpectedBlocked) {
		sessionForYard1111().invokeRunnable(() -> {
			final WorkAssignment wa = _data.getCarryWaFromWi();

			LocPosition pos = null;
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			for (WorkInstruction wi : wis) {
				// A WI still PLANNED or CARRY_READY has not been lifted, so its FROM position is
				// checked; at any later stage its TO position is checked. Every WI of the WA must
				// match inExpectedBlocked.
				if (!WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())
					&& !WiMoveStageEnum.CARRY_READY.equals(wi.getWiMoveStage()))
					pos = wi.getWiToPosition();
				else
					pos = wi.getWiFromPosition();
				assertNotNull(pos);
				assertBinBlocked(pos.getPosBin(), inExpectedBlocked);
			}
		}).throwIfError();
	}

	/**
	 * Assert WI new destination using known twoin slot location.
	 * - Work instructions - to position should have different twin destattion
	 * from original
	 */
	private void assertTwinDestinationUpdatedToNewTwinSlot() {
		sessionForYard1111().invokeRunnable(() -> {
			Che che = Che.hydrate(_ascCheGkey);
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(che);
			assertEquals(2, wis.size());

			// Check that CranePos have new position
			assertFalse(_data.getDestination1().equals(wis.get(0).getWiToPosition().getPosSlot()));
			assertFalse(_data.getDestination2().equals(wis.get(1).getWiToPosition().getPosSlot()));
		}).throwIfError();
	}

	/**
	 * Assert WI new origin using known twin slot location.
	 * - Work instructions - from position should differ from the original origin
	 *
	 * @param inWaGkey wa gkey
	 */
	private void assertOriginPositionUpdatedToNewTwinSlot(@NotNull final Serializable inWaGkey) {
		//Validate the Wi's source locations are updated properly
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertFalse(_data.getOrigin1().equals(wis.get(0).getWiFromPosition().getPosSlot()));
			assertFalse(_data.getOrigin2().equals(wis.get(1).getWiFromPosition().getPosSlot()));
		}).throwIfError();
	}

	/**
	 * Validates carry wis have the delivery move kind.
	 */
	private void assertMoveKindIsDeliveryForSuspendedWis() {
		sessionForYard1111().invokeRunnable(() -> {
			// WIs move kind set to delivery
			assertEquals(WiMoveKindEnum.Delivery, _data.getCarryWi1().getWiMoveKind());
			assertEquals(WiMoveKindEnum.Delivery, _data.getCarryWi2().getWiMoveKind());
		}).throwIfError();
	}

	/**
	 * Verifies WI and WA status
	 */
	private void assertWaWiStateForAbortedMove() {
		sessionForYard1111().invokeRunnable(() -> {
			final WorkAssignment wa = WorkAssignment.hydrate(_ascWaGkey);
			assertNotNull(wa);
			assertEquals(WaStatusEnum.ABORTED, wa.getWorkassignmentStatusEnum());
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			// The original WA is aborted and both of its WIs are back in PLANNED with
			// SYSTEM_BYPASS, while the redirect runs under a new WA.
			assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, wis.get(0).getWiSuspendState());
			assertEquals(WiMoveStageEnum.PLANNED, wis.get(0).getWiMoveStage());

			assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, wis.get(1).getWiSuspendState());
			assertEquals(WiMoveStageEnum.PLANNED, wis.get(1).getWiMoveStage());
		}).throwIfError();
	}

	/**
	 * Validate new Wa is created
	 */
	private void assertActiveWorkAssignmentPresent() {
		// Expects an active WA for the ASC with purpose LADEN_REDIRECT, which is the redirect the
		// abort creates.
		sessionForYard1111().invokeRunnable(
				() -> assertTrue(getControlFinder().activeWorkAssignmentKeysForCheExist(
														(Long) _ascCheGkey, "ASC01",
														WaMovePurposeEnum.LADEN_REDIRECT)))
				.throwIfError();
	}

	/**
	 * Validate No active Wa found
	 */
	private void assertNoActiveWorkAssignmentPresent() {
		sessionForYard1111().invokeRunnable(
				() -> assertFalse(getControlFinder().activeWorkAssignmentKeysForCheExist(
						(Long) _ascCheGkey,
						"ASC01",
						null))).throwIfError();
	}

	private void assertNewTwinWiSequenceNumber(double inSeqNumber) {
		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(_data.getFetchChe1());
			// Exactly one active WA must exist for the CHE before its WIs are read.
			assertEquals(1, activeWas.size());
			List<WorkInstruction> activeWis = getControlFinder().findWorkInstructionsForWorkAssignment(activeWas.get(0));
			assertEquals(Double.valueOf(inSeqNumber), activeWis.get(0).getWiMoveNumber());
			assertEquals(Double.valueOf(inSeqNumber), activeWis.get(1).getWiMoveNumber());
		}).throwIfError();
	}

	/**
	 * Decking history must hold one twin record linking both units to the WIs' current TO
	 * positions.
	 */
	private void assertTwinDeckingHistoryCreated(@NotNull final DeckingTypeEnum inDeckingType) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = _data.getCarryWi1();
			assertNotNull(wi1);
			assertNotNull(wi1.getWiToPosition());

			WorkInstruction wi2 = _data.getCarryWi2();
			assertNotNull(wi2);
			assertNotNull(wi2.getWiToPosition());

			DeckingTestUtils.assertDeckingHistoryTwinRecordCreated(
					_data.getUyv1Gkey(),
					_data.getUyv2Gkey(),
					inDeckingType,
					wi1.getWiToPosition(),
					wi2.getWiToPosition());
		}).throwIfError();
	}

	private void assertServiceEventsCreated(
			EventEnum inEventEnum,
			@NotNull String inEventDescription,
			int inExpectedCount) {
		sessionForYard1111().invokeRunnable(() -> {
			EventType eventType = EventType.findEventType(inEventEnum.getId());
			assertNotNull(eventType);
			// Counts field changes of the alarm description field whose new value starts with
			// inEventDescription (LIKE with a trailing %) and whose event is of the given type.
			DomainQuery dq = QueryUtils.createDomainQuery("EventFieldChange")
					.addDqPredicate(PredicateFactory.eq(ServicesField.EVNTFC_METAFIELD_ID, ArgoField.ECALARM_DESCRIPTION.getFieldId()))
					.addDqPredicate(PredicateFactory.like(ServicesField.EVNTFC_NEW_VAL, inEventDescription + "%"))
					.addDqPredicate(PredicateFactory.eq(ServicesCompoundField.EVNTFC_EVENT_TYPE, eventType.getPrimaryKey()));
			int eventCount = _hibernateApi.findCountByDomainQuery(dq);
			assertEquals(eventCount, inExpectedCount);
		}).throwIfError();
	}

}
