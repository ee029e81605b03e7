/*
 * Drives the Astr task-handler extensions through whole carry moves for yard, vessel load, vessel
 * discharge, rail load, rail discharge, truck delivery and truck receival, and checks WA, WI and
 * CHE state after each step. Each test first calls one init method, which rebuilds _data and
 * dispatches the carry WI. It then builds input maps with handlerInputMap or the two event-map
 * helpers and runs HandleAstrInitializeMove, HandleAstrContainersLifted,
 * HandleAstrContainersGrounded and HandleAstrMoveCompleted in that order. Every assert helper here
 * re-reads _data inside its own startHibernateAtYard1111/endHibernate pair, and the tests end any
 * pair they opened before calling one. The WithAPrecedingMove tests set _insertYardWiBeforeCarryWi
 * before delegating, so the init methods add a WI ahead of the one being carried.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.dtls.DtlsRailDschTestData;
import com.talbero.control.data.dtls.DtlsRailLoadTestData;
import com.talbero.control.data.dtls.DtlsTruckDeliveryTestData;
import com.talbero.control.data.dtls.DtlsTruckReceivalTestData;
import com.talbero.control.data.dtls.DtlsVesselDischargeTestData;
import com.talbero.control.data.dtls.DtlsVesselLoadTestData;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Takes handlerInputMap, assertTaskHandlerExtensionRunsOk, assertWaWiCheStates, assertEcEvent and
 * the position asserts from the base class. _data is also inherited: the init methods fill it, and
 * every helper and test below reads it.
 */
public class EcsdAstrTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

    /**
     * Passes the test name straight to the base constructor.
     */
    public EcsdAstrTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

    /**
     * Registers the validator extension from the groovy override under
     * UNIT_TRANSFER_ALLOWED_VALIDATION_EXT, inside a facility-level bracket, and fails at once if
     * no extension comes back. tearDown deletes it by the same name, so the two must stay in step.
     * Move completion is switched on only after that bracket has been ended.
     */
    @Override
    @BeforeTest
	protected void setUp() throws Exception {
        super.setUp();
        // LOGGER is raised to DEBUG for the whole suite and is not lowered again in tearDown.
        LOGGER.setLevel(Level.DEBUG);

        // create unit transfer allowed validator for test cases
        startHibernateAtFcy111();
        final Extension extension = ControlTestUtils.findOrCreateExtension(UNIT_TRANSFER_ALLOWED_VALIDATION_EXT,
                ControlExtensionTypes.CTL_UNIT_TRANSFER_ALLOWED.getTypeId(), DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE);
        assertNotNull(extension);
        endHibernate();

        turnOnN4MoveCompletion();
	}

    /**
     * Reverses setUp. endHibernate is called first, so the extension delete starts from a fresh
     * facility-level bracket even if a test failed between its own start and end calls.
     * clearExtensionsCache runs after the delete and before the base tearDown.
     */
    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        endHibernate();
        startHibernateAtFcy111();
        final UserContext userContext = ContextHelper.getThreadUserContext();
        // A Java assert statement is only evaluated when the JVM runs with assertions enabled, so
        // without that flag a null context reaches the delete call unchecked.
        assert (userContext != null);
        ExtensionTestUtils.deleteExtensionAndItsTriggers(userContext, UNIT_TRANSFER_ALLOWED_VALIDATION_EXT,
         		userContext.getScopeCoordinate());
        endHibernate();

        clearExtensionsCache();
        super.tearDown();
    }

	/**
	 * Builds yard-move data in a fixed order: get the test data, init yard and CHEs, purge old
	 * moves and history, then init units. When _insertYardWiBeforeCarryWi is set, it also adds a
	 * preceding WI. The carry WI is then dispatched in a second bracket.
	 */
	void initYardMoveTestData() {
		try {
			startHibernateAtYard1111();
			_data = DtlsYardMoveTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			// The extra WI copies the carry WI's unit yard visit, work queue, sequence and
			// from-position, and takes the move number from calculateNewWiMoveNumberPrev. That
			// places it directly before the carry WI, which the WithAPrecedingMove tests later
			// reach through getPreviousWorkInstruction.
			if (_insertYardWiBeforeCarryWi) {
				WorkInstruction.createWorkInstruction(
						_data.getCarryWi().getWiUyv(), _data.getCarryWi().calculateNewWiMoveNumberPrev(),
						_data.getCarryWi().getWiWorkQueue(), _data.getCarryWi().getWiSequence().intValue(),
						_data.getCarryWi().getWiFromPosition());
			}
			// The setup bracket is ended and a new one begun before dispatch. Dispatch therefore
			// runs in a separate bracket from the units and the extra WI.
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			// A BizViolation from any setup or dispatch step fails the test with this method's
			// name. The finally block still closes the bracket.
			failOnException("initYardMoveTestData", bv);
		} finally {
			// On the normal path this closes the dispatch bracket opened above. On a BizViolation
			// it closes whichever bracket was open when the exception was thrown.
			endHibernate();
		}
	}

	/**
	 * Same sequence as initYardMoveTestData, using vessel-load data. The optional preceding WI is
	 * again built from the carry WI.
	 */
	void initVesselLoadTestData() {
		try {
			startHibernateAtYard1111();
			_data = DtlsVesselLoadTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			if (_insertYardWiBeforeCarryWi) {
				WorkInstruction.createWorkInstruction(
						_data.getCarryWi().getWiUyv(), _data.getCarryWi().calculateNewWiMoveNumberPrev(),
						_data.getCarryWi().getWiWorkQueue(), _data.getCarryWi().getWiSequence().intValue(),
						_data.getCarryWi().getWiFromPosition());
			}
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			failOnException("initVesselLoadTestData", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Defaults to discharging to the lane, so the carry WI starts dispatched with the unit already
	 * on the QC lane.
	 */
	void initVesselDschTestData() {
		initVesselDschTestData(true);
	}

	/**
	 * With inDischargeToLane false, this only prepares yard, CHEs and units and dispatches
	 * nothing. The caller then drives the QC steps and the carry dispatch itself, as the
	 * re-identification and unidentified-pick tests do.
	 */
	void initVesselDschTestData(boolean inDischargeToLane) {
		try {
			startHibernateAtYard1111();
			_data = DtlsVesselDischargeTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			// Discharge data has no preceding-WI setup, so the flag must be false here. The check
			// comes before any dispatch.
			assertFalse("preceding WI test not supported for this type of test data", _insertYardWiBeforeCarryWi);
			if (inDischargeToLane) {
				endHibernate();
				startHibernateAtYard1111();
				// The QC fetch is started and completed from vessel to QC lane in its own bracket,
				// and then the carry WI is dispatched in that same bracket.
				WorkAssignment fetchWa = ((DtlsVesselDischargeTestData) _data).initiateQcMove();
				((DtlsVesselDischargeTestData) _data).completeQcMoveKnownCtrFromVesselToQcLane(fetchWa);
				_data.dispatchCarryWi();
			}
		} catch (BizViolation bv) {
			failOnException("initVesselDschTestData", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Same sequence as initYardMoveTestData, using rail-load data and the optional preceding WI.
	 */
	void initRailLoadTestData() {
		try {
			startHibernateAtYard1111();
			_data = DtlsRailLoadTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			if (_insertYardWiBeforeCarryWi) {
				WorkInstruction.createWorkInstruction(
						_data.getCarryWi().getWiUyv(), _data.getCarryWi().calculateNewWiMoveNumberPrev(),
						_data.getCarryWi().getWiWorkQueue(), _data.getCarryWi().getWiSequence().intValue(),
						_data.getCarryWi().getWiFromPosition());
			}
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			failOnException("initRailLoadTestData", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Rail discharge allows no preceding WI, so it goes straight from unit setup to the dispatch
	 * bracket.
	 */
	void initRailDschTestData() {
		try {
			startHibernateAtYard1111();
			_data = DtlsRailDschTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			assertFalse("preceding WI test not supported for this type of test data", _insertYardWiBeforeCarryWi);
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			failOnException("initRailDschTestData", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Unlike the other init methods, truck data purges moves and history before initYardAndChes.
	 * The preceding WI, when asked for, is modelled on the fetch WI rather than the carry WI.
	 */
	void initTruckDeliveryTestData() {
		try {
			startHibernateAtYard1111();
			_data = DtlsTruckDeliveryTestData.getTestData();
			_data.purgeMovesAndHistory();
			_data.initYardAndChes();
			_data.initUnits();
			if (_insertYardWiBeforeCarryWi) {
				// Only DtlsTruckDeliveryTestData exposes getFetchWi, so _data is cast to reach it.
				WorkInstruction fetchWi = ((DtlsTruckDeliveryTestData) _data).getFetchWi();
				WorkInstruction.createWorkInstruction(
						fetchWi.getWiUyv(), fetchWi.calculateNewWiMoveNumberPrev(), fetchWi.getWiWorkQueue(),
						fetchWi.getWiSequence().intValue(), fetchWi.getWiFromPosition());
			}
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			failOnException("initTruckDeliveryTestData", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Truck receival uses the purge-first order of truck delivery and, like the discharge cases,
	 * refuses a preceding WI.
	 */
	void initTruckReceivalTestData() {
		try {
			startHibernateAtYard1111();
			_data = DtlsTruckReceivalTestData.getTestData();
			_data.purgeMovesAndHistory();
			_data.initYardAndChes();
			_data.initUnits();
			assertFalse("preceding WI test not supported for this type of test data", _insertYardWiBeforeCarryWi);
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			failOnException("initTruckReceivalTestData", bv);
		} finally {
			endHibernate();
		}
	}

    /**
     * Supplies no shared data. Each test builds its own _data through one of the init methods
     * instead.
     */
    @Override
    protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
        return null;
    }

    /**
	 * Every handler must run without error for a work assignment gkey that doesn't exist.
	 */
	public void testNonExistentWa() {
		// A WA gkey of -1 is used because no real work assignment has it. All seven handlers,
		// including both cancel handlers, must complete without error for it.
		Map<String, Object> inMap = handlerInputMap(new Long(-1));
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveAborted", inMap);
        assertTaskHandlerExtensionRunsOk("HandleAstrCancel", inMap);
        assertTaskHandlerExtensionRunsOk("HandleAstrHardCancel", inMap);
	}

	/**
	 * Walks a yard move through all four handlers. Each assertEcEvent pair expects the event of
	 * the step just taken and not yet the event of the next step.
	 */
	public void testYardMove() {
		initYardMoveTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETRW", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ETRW", true);
		assertEcEvent("LTRW", false);
		// The CHE has no known position until a lift event carries an ECI position, so it reads
		// LOST after initialization.
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(
				_data.getCarryWaGkey(), _data.getUnitId(),
				((DtlsYardMoveTestData) _data).getLiftEciPos());
		// The lift moves the WI to CARRY_UNDERWAY, loads the carry CHE with this WI and places the
		// CHE at the move's origin.
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(_data.getCarryWiGkey());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTRW", true);
		assertEcEvent("IDLE", false);
		assertCarryCheLastKnownPosIs(_data.getOrigin());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
 		_data.getUnitId(), ((DtlsYardMoveTestData) _data).getGroundingEciPos());
		// Grounding completes the carry. The WI keeps its dispatch flag and CHE until the
		// completion event arrives.
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// Completion clears the WI's dispatch flag and CHE. The unit and WI positions must then
		// both equal the destination in ECS format.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination());
	}

	/**
	 * Runs the whole yard move with a preceding WI. Completing the carry WI must also complete the
	 * WI before it, unlike the load and delivery variants, where the preceding WI stays PLANNED.
	 */
	public void testYardMoveWithAPrecedingMove() {
		_insertYardWiBeforeCarryWi = true;
		testYardMove();

		startHibernateAtYard1111();
		assertEquals("Completing the autostrad WI should have completed the preceding WI",
				WiMoveStageEnum.COMPLETE,
				_data.getCarryWi().getPreviousWorkInstruction().getWiMoveStage());
		endHibernate();
	}

	/**
	 * Lift and grounding events carry no ECI position.
	 */
	public void testYardMoveNullLiftAndGroundPos() {
		// Lift and grounding maps are built with a null position, so the ECI position key is left
		// out entirely. The CHE therefore stays LOST throughout.
		initYardMoveTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(), null);
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(), null);
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertCarryCheLastKnownPosIs("LOST");
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// Without positions, completion leaves the WI at CARRY_COMPLETE rather than COMPLETE. The
		// unit's last known position stays at the origin.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvLastKnownPos(_data.getOrigin());
		assertCarryCheLastKnownPosIs("LOST");
	}

	/**
	 * Lift and grounding events carry a vessel position for a yard move.
	 */
	public void testYardMoveUnrealisticLiftAndGroundPos() {
		initYardMoveTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(), "VESSEL.C11");
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(), "VESSEL.C11");
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertCarryCheLastKnownPosIs("LOST");
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvLastKnownPos(_data.getOrigin());
		assertCarryCheLastKnownPosIs("LOST");
	}

	/**
	 * A vessel-load carry ends on the QC side, so the laden state is LADENTOSHIP and completion
	 * does not finish the WI.
	 */
	public void testVesselLoad() {
		initVesselLoadTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETRW", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ETRW", true);
		assertEcEvent("LTSH", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(
				_data.getCarryWaGkey(), _data.getUnitId(), ((DtlsVesselLoadTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOSHIP);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTSH", true);
		assertEcEvent("IDLE", false);
		// After the lift, the CHE position is the origin, the same as in the yard move.
		assertCarryCheLastKnownPosIs(_data.getOrigin());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
 		_data.getUnitId(), ((DtlsVesselLoadTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		// TODO do something about CHE positions that are really just qcs :-/
		assertCarryCheLastKnownPosIs("QC10111.A");
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// The WI stays at CARRY_COMPLETE after completion, because the move continues past the
		// carry. The unit's last known ECI position is the grounding position.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvLastKnownEciPos(((DtlsVesselLoadTestData) _data).getGroundingEciPos());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs("QC10111.A");
	}

	/**
	 * Unlike the yard move, the preceding WI is still PLANNED after the vessel-load carry
	 * completes.
	 */
	public void testVesselLoadWithAPrecedingMove() {
		_insertYardWiBeforeCarryWi = true;
		testVesselLoad();

		startHibernateAtYard1111();
		assertEquals(WiMoveStageEnum.PLANNED,
				_data.getCarryWi().getPreviousWorkInstruction().getWiMoveStage());
		endHibernate();
	}

	/**
	 * The container is grounded on the QC lane, then handled and identified
	 * by the QC before the carry move completion event arrives.
	 *
	 * @throws BizViolation if anything goes wrong
	 */
	public void testVesselLoadCompletedAfterIdentificationOnQc() throws BizViolation {
		// Runs the vessel-load carry up to grounding, then handles and identifies the container on
		// the QC before the completion event, so completion sees a WI already moving on.
		initVesselLoadTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETRW", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ETRW", true);
		assertEcEvent("LTSH", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(
				_data.getCarryWaGkey(), _data.getUnitId(), ((DtlsVesselLoadTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOSHIP);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTSH", true);
		assertEcEvent("IDLE", false);
		assertCarryCheLastKnownPosIs(_data.getOrigin());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
 		_data.getUnitId(), ((DtlsVesselLoadTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		// TODO do something about CHE positions that are really just qcs :-/
		assertCarryCheLastKnownPosIs("QC10111.A");
		// simulate handling and identification on the QC
		startHibernateAtYard1111();
		// dispatchQcMove gives the put WA. The handled and identified calls must use the same QC
		// reference and transaction id so they refer to the same container event.
		WorkAssignment putWa = ((DtlsVesselLoadTestData) _data).dispatchQcMove();
		QcTasks qcTasks = new QcTasks();
		qcTasks.processQcUnknownCntrHandled(
				putWa, (((DtlsVesselLoadTestData) _data).getQcRefId()),
				String.valueOf(((DtlsVesselLoadTestData) _data).getQcTransId()),
				getEciPositionFor((((DtlsVesselLoadTestData) _data).getGroundingEciPos())),
				getEciPositionFor((((DtlsVesselLoadTestData) _data).getQcMainTrolleyEciPos())),
				EciCraneLiftMode.SINGLE, new Date());
		// Identification passes null for the two optional arguments between the unit id and the
		// lift mode.
		qcTasks.processQcUnknownCntrIdentified(
				putWa, (((DtlsVesselLoadTestData) _data).getQcRefId()),
				String.valueOf(((DtlsVesselLoadTestData) _data).getQcTransId()),
				_data.getUnitId(), null, null, EciCraneLiftMode.SINGLE);
		endHibernate();
		// resume move completion
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// Because the QC already took the container, completion leaves the WI at PUT_UNDERWAY. Its
		// dispatch flag and carry CHE are kept, which differs from the plain vessel load, where
		// both are cleared.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertUfvLastKnownEciPos(((DtlsVesselLoadTestData) _data).getGroundingEciPos());
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs("QC10111.A");
	}

	/**
	 * Discharge data starts with the container already on the QC lane, so the WI is at CARRY_READY
	 * instead of PLANNED before any handler runs.
	 */
	public void testVesselDsch() {
		initVesselDschTestData();
		// create WA on qc lane & set carry job
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETSH", false);
		//	initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// Initialization sends the CHE EMPTYTOSHIP and keeps the WI at CARRY_READY, with ETSH as
		// the new event.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOSHIP);
		assertEcEvent("ETSH", true);
		assertEcEvent("LTRW", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
				_data.getUnitId(), ((DtlsVesselDischargeTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTRW", true);
		assertEcEvent("IDLE", false);
		// After the lift, the CHE position is the QC lane position rather than the test data's
		// origin.
		assertCarryCheLastKnownPosIs("QC10211.A");
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(_data.getCarryWiGkey());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
		((DtlsVesselDischargeTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(), _data.getCarryWiGkey(),
		_data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// Completion finishes the WI. The unit and WI positions must both equal the grounding ECI
		// position.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(((DtlsVesselDischargeTestData) _data).getGroundingEciPos());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination());
	}

	/**
	 * A container identified on the QC is re-identified with a different ECS
	 * unit reference, both before the carry move and after it was completed.
	 */
	public void testVesselDschReIdentified() throws BizViolation {
		// Starts without the QC lane move so the test can identify, re-identify and move the
		// container itself, all in one bracket.
		initVesselDschTestData(false);
		// identify the container on the QC main trolley
		startHibernateAtYard1111();
		BasicVesselDschToYardJobTestData testData = (BasicVesselDschToYardJobTestData) _data;
		WorkAssignment dschWa = testData.initiateQcMove();
		testData.moveFromVesselToMainTrolley(dschWa);
		testData.identifyContainer(dschWa);
		// The first identification stores the QC reference as the unit's ECS reference. Each later
		// identification must overwrite it.
		assertEquals(testData.getQcRefId(), testData.getUfv().getUfvEcsUnitReference());
		String diffEcsRef = "DIFF_ECS_REF";
		QcTasks qcTasks = new QcTasks();
		// re-identify with a different reference
		qcTasks.processQcUnknownCntrIdentified(
				dschWa, diffEcsRef, String.valueOf(testData.getQcTransId()),
				testData.getUnitId(), null, new Double(testData.getContainerMeasuredWeightKg()),
				EciCraneLiftMode.SINGLE);
		assertEquals(diffEcsRef, testData.getUfv().getUfvEcsUnitReference());
		testData.moveFromMainTrolleyToQcLane(dschWa, getEciPositionFor(testData.getAutoDbPosQcTp()));
		testData.completeQcMove(dschWa);
		testData.dispatchCarryWi();
		// complete the carry WA
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOSHIP);
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
				_data.getUnitId(), ((DtlsVesselDischargeTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
				((DtlsVesselDischargeTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(), _data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		// reId
		startHibernateAtYard1111();
		// The second reference must survive the whole carry move and its completion.
		assertEquals(diffEcsRef, testData.getUfv().getUfvEcsUnitReference());
		// plan the unit for load again before the next QC move
		ControlTestUtils.planUnitLoad(testData.getUyv(), testData.getCvId(), testData.getOrigin(),
				testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift());
		// A new QC move for the replanned unit is started, and a second re-identification must
		// replace the reference again. The QcTasks instance from the earlier bracket is reused
		// here.
		dschWa = testData.initiateQcMove();
		String diffEcsRef2 = "DIFF_ECS_REF_2";
		// re-identify with another reference
		qcTasks.processQcUnknownCntrIdentified(
				dschWa, diffEcsRef2, String.valueOf(testData.getQcTransId()),
				testData.getUnitId(), null, new Double(testData.getContainerMeasuredWeightKg()),
				EciCraneLiftMode.SINGLE);
		assertEquals(diffEcsRef2, testData.getUfv().getUfvEcsUnitReference());
		endHibernate();
	}

	/**
	 * An unknown discharged container is lifted by the carry CHE before it is identified.
	 */
	public void testUnidentifiedVesselDschPicked() throws BizViolation {
		// The carry CHE lifts the unknown container from the QC lane before identification, and
		// the QC move is completed before the carry WI is dispatched.
		implVesselDschPickedBeforeId(false);
	}

	/**
	 * Same as the case above, except that the QC move is completed only after the carry WI is
	 * dispatched.
	 */
	public void testUnidentifiedVesselDschPickedQcWaComplLater() throws BizViolation {
		implVesselDschPickedBeforeId(true);
	}

	/**
	 * inCompleteQcMoveAfterAstrDispatch chooses whether completeQcMove runs before or after
	 * dispatchCarryWi. Every later expectation is the same in both orders.
	 */
	private void implVesselDschPickedBeforeId(boolean inCompleteQcMoveAfterAstrDispatch) throws BizViolation {
		initVesselDschTestData(false);
		BasicVesselDschToYardJobTestData testData = (BasicVesselDschToYardJobTestData) _data;
		// carry wark & carry CHE are on QC lane
		startHibernateAtYard1111();
		WorkAssignment dschWa = testData.initiateQcMove();
		testData.moveFromVesselToMainTrolley(dschWa);
		testData.moveUnknownFromMainTrolleyToQcLane(dschWa, getEciPositionFor(testData.getAutoDbPosQcTp()));
		testData.unknownCntrLiftedByChe(dschWa, testData.getCarryCheName());
		testData.identifyContainer(dschWa);
		// In the early-completion case, the QC move finishes inside the bracket that lifts and
		// identifies the container.
		if (!inCompleteQcMoveAfterAstrDispatch) {
			testData.completeQcMove(dschWa);
		}
		endHibernate();
		// A CHE lift before dispatch produces FTCH but no DSPT, and the carry CHE is already laden
		// with the carry WI.
		assertEcEvent("FTCH", true);
		assertEcEvent("DSPT", false);
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(_data.getCarryWiGkey());
		startHibernateAtYard1111();
		_data.dispatchCarryWi();
		endHibernate();
		// Once dispatched, the WI is already CARRY_UNDERWAY while the WA is UNKNOWN and the CHE is
		// IDLE.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETSH", false);
		assertEcEvent("LTRW", false);
		if (inCompleteQcMoveAfterAstrDispatch) {
			startHibernateAtYard1111();
			testData.completeQcMove(dschWa);
			endHibernate();
		}
		// handler at release from the QC
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		// Since the container is already on the CHE, initialization goes straight to LADENTOROW,
		// emits LTRW rather than ETSH and sets the fetch time. No lift handler is called in this
		// test.
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("ETSH", false);
		assertEcEvent("LTRW", true);
		assertEcEvent("IDLE", false);
		assertCarryCheLastKnownPosIs("LOST");
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
		((DtlsVesselDischargeTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(((DtlsVesselDischargeTestData) _data).getGroundingEciPos());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination());
	}

	/**
	 * An unknown discharged container is lifted after the carry WI was
	 * completed; identification gives the unit a new carry WI on the CHE.
	 */
	public void testUnidentifiedVesselDschWithWiCompletePicked() throws BizViolation {
		// Sets the carry WI to COMPLETE before the CHE lifts the unknown container. Identification
		// must then create a fresh carry WI.
		initVesselDschTestData(false);
		BasicVesselDschToYardJobTestData testData = (BasicVesselDschToYardJobTestData) _data;
		// carry wark & carry CHE are on QC lane
		startHibernateAtYard1111();
		// The extra unit is purged before it is recreated with the same id, so a rerun does not
		// meet the unit left by a previous run.
		ControlTestUtils.purgeUnit(EXTRA_UNIT_ON_VESSEL);
		UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(
				EXTRA_UNIT_ON_VESSEL, "4200", "CLAD01",
				_data.getOrigin());
		// The extra unit gets a PLANNED vessel-discharge WI on the carry WI's queue to the carry
		// WI's to-position, giving a second candidate for the unknown container.
		InventoryTestUtils.createWorkInstruction(
				uyv, testData.getCarryWi().getWiWorkQueue(),
				WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED,
				testData.getCarryWi().getWiToPosition());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment dschWa = testData.initiateQcMove();
		testData.moveFromVesselToMainTrolley(dschWa);
		testData.moveUnknownFromMainTrolleyToQcLane(dschWa, getEciPositionFor(testData.getAutoDbPosQcTp()));
		// complete the carry WI before the lift
		testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		// The lift happens with the carry WI already COMPLETE.
		testData.unknownCntrLiftedByChe(dschWa, testData.getCarryCheName());

		// identify the unknown container
		endHibernate();
		startHibernateAtYard1111();
		// dschWa was loaded in the bracket that just ended, so it is read again by gkey before
		// identification uses it.
		dschWa = (WorkAssignment) WorkAssignment.hydrate(dschWa.getWorkassignmentGkey());
		testData.identifyContainer(dschWa);
		// Identification must leave the completed carry WI unchanged and give the unit a new next
		// WI, carried by the same CHE and already CARRY_UNDERWAY.
		assertEquals(WiMoveStageEnum.COMPLETE, testData.getCarryWi().getWiMoveStage());
		WorkInstruction newWi = testData.getUfv().getNextWorkInstruction();
		assertNotNull(newWi);
		assertEquals(YardBlockPurposeEnum.EQPC.getKey(), newWi.getWiToPosition().getPosSlot());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi.getWiMoveStage());
		assertEquals(testData.getCarryCheName(), newWi.getMvhsCarryCheId());
		// The new WI is expected at move number 2.0 here, against 1.0 in the variant where the
		// carry WI was deleted.
		assertEquals(new Double(2.), newWi.getWiMoveNumber());
        endHibernate();
	}

	/**
	 * An unknown discharged container is lifted after the carry WI was
	 * deleted; identification gives the unit a new carry WI on the CHE.
	 */
	public void testUnidentifiedVesselDschWithNoWiPicked() throws BizViolation {
		// Same setup as the completed-WI case, but the carry WI is deleted before the lift, so
		// identification has no earlier WI for the unit.
		initVesselDschTestData(false);
		BasicVesselDschToYardJobTestData testData = (BasicVesselDschToYardJobTestData) _data;
		// carry wark & carry CHE are on QC lane
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(EXTRA_UNIT_ON_VESSEL);
		UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(
				EXTRA_UNIT_ON_VESSEL, "4200", "CLAD01",
				_data.getOrigin());
		InventoryTestUtils.createWorkInstruction(
				uyv, testData.getCarryWi().getWiWorkQueue(),
				WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED,
				testData.getCarryWi().getWiToPosition());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment dschWa = testData.initiateQcMove();
		testData.moveFromVesselToMainTrolley(dschWa);
		testData.moveUnknownFromMainTrolleyToQcLane(dschWa, getEciPositionFor(testData.getAutoDbPosQcTp()));

		// remove the carry WI before the lift
		HibernateApi.getInstance().delete(testData.getCarryWi());
		// The CHE lift is recorded after the delete, so no carry WI exists when the container is
		// lifted.
		testData.unknownCntrLiftedByChe(dschWa, testData.getCarryCheName());

		// identify the unknown container
		endHibernate();
		startHibernateAtYard1111();
		dschWa = (WorkAssignment) WorkAssignment.hydrate(dschWa.getWorkassignmentGkey());
		testData.identifyContainer(dschWa);
		WorkInstruction newWi = testData.getUfv().getNextWorkInstruction();
		assertNotNull(newWi);
		assertEquals(YardBlockPurposeEnum.EQPC.getKey(), newWi.getWiToPosition().getPosSlot());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi.getWiMoveStage());
		assertEquals(testData.getCarryCheName(), newWi.getMvhsCarryCheId());
		// With no earlier WI, the new WI is numbered 1.0.
		assertEquals(new Double(1.), newWi.getWiMoveNumber());
        endHibernate();
		// These checks run after the bracket has been ended, and the CHE must now be laden with
		// the new WI rather than the deleted one.
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(newWi.getWiGkey());
	}

	/**
	 * A rail-load carry: lifting gives LADENTORAIL and LTRL, and completion leaves the WI at
	 * CARRY_COMPLETE.
	 */
	public void testRailLoad() {
		initRailLoadTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETRW", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ETRW", true);
		assertEcEvent("LTRL", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
				_data.getUnitId(), ((DtlsRailLoadTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTORAIL);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTRL", true);
		assertEcEvent("IDLE", false);
		assertCarryCheLastKnownPosIs(_data.getOrigin());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
				((DtlsRailLoadTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		// After grounding, the CHE position is the rail slot R001003.1 rather than the test data's
		// destination.
		assertCarryCheLastKnownPosIs("R001003.1");
		// completion of move
		inMap = eventFieldMapForCompletion(
				_data.getCarryWaGkey(), _data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvLastKnownEciPos(((DtlsRailLoadTestData) _data).getGroundingEciPos());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		// The three-name variant is used because the put CHE expected here differs from the test
		// data's put CHE name.
		assertWiMvhsChes(_data.getFetchCheName(), _data.getCarryCheName(), "");
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs("R001003.1");
	}

	/**
	 * As with vessel load, the preceding WI stays PLANNED after the rail-load carry completes.
	 */
	public void testRailLoadWithAPrecedingMove() {
		_insertYardWiBeforeCarryWi = true;
		testRailLoad();

		startHibernateAtYard1111();
		assertEquals(WiMoveStageEnum.PLANNED,
				_data.getCarryWi().getPreviousWorkInstruction().getWiMoveStage());
		endHibernate();
	}

	/**
	 * A rail-discharge carry: initialization gives EMPTYTORAIL and ETRL, and lifting gives
	 * LADENTOROW.
	 */
	public void testRailDsch() {
		initRailDschTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETRL", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTORAIL);
		assertEcEvent("ETRL", true);
		assertEcEvent("LTRW", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(
				_data.getCarryWaGkey(), _data.getUnitId(), ((DtlsRailDschTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTRW", true);
		assertEcEvent("IDLE", false);
		// The CHE position stays LOST after the lift, unlike the yard move and rail load, where
		// the lift sets the origin.
		assertCarryCheLastKnownPosIs("LOST");
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(_data.getCarryWiGkey());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(
				_data.getCarryWaGkey(), _data.getUnitId(), ((DtlsRailDschTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		// The move history must name the carry CHE for both fetch and carry, followed by the test
		// data's put CHE.
		assertWiMvhsChes(_data.getCarryCheName(), _data.getCarryCheName(), _data.getPutCheName());
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination());
	}

	/**
	 * A truck-delivery carry: lifting gives LADENTOGRID and LTGD, and completion leaves the WI at
	 * CARRY_COMPLETE.
	 */
	public void testTruckDeliveryMove() {
		initTruckDeliveryTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETRW", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ETRW", true);
		assertEcEvent("LTGD", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(),
				_data.getUnitId(), ((DtlsTruckDeliveryTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOGRID);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTGD", true);
		assertEcEvent("IDLE", false);
		assertCarryCheLastKnownPosIs(_data.getOrigin());
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(_data.getCarryWiGkey());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
				((DtlsTruckDeliveryTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		// completion of move
		inMap = eventFieldMapForCompletion(
				_data.getCarryWaGkey(), _data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// The unit's last known ECI position is the grounding position, checked the same way as
		// for vessel load.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvLastKnownEciPos(((DtlsTruckDeliveryTestData) _data).getGroundingEciPos());
		assertWiEcStateDispatch(false);
		assertWiChe(null);
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination());
	}

	/**
	 * The preceding WI here was modelled on the fetch WI, yet the check reads the carry WI's
	 * previous WI, which must still be PLANNED.
	 */
	public void testTruckDeliveryWithAPrecedingMove() {
		_insertYardWiBeforeCarryWi = true;
		testTruckDeliveryMove();

		startHibernateAtYard1111();
		assertEquals(WiMoveStageEnum.PLANNED,
				_data.getCarryWi().getPreviousWorkInstruction().getWiMoveStage());
		endHibernate();
	}

	/**
	 * A truck-receival carry: initialization gives EMPTYTOGRID and ETGD, lifting gives LADENTOROW,
	 * and completion leaves CARRY_COMPLETE.
	 */
	public void testTruckReceivalMove() {
		initTruckReceivalTestData();
		// unassigned CHE & no moves yet
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
		assertEcEvent("ETGD", false);
		// initialize move
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// immediate increment wi move number, chiefly for indexSeq in ETRW
		// location, set CHE state (& location if not yet set)
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOGRID);
		assertEcEvent("ETGD", true);
		assertEcEvent("LTRW", false);
		assertCarryCheLastKnownPosIs("LOST");
		// after attach, before release
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
				((DtlsTruckReceivalTestData) _data).getLiftEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersLifted", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
		assertEcEvent("LTRW", true);
		assertEcEvent("IDLE", false);
		// The CHE position stays LOST after the lift, as in rail discharge.
		assertCarryCheLastKnownPosIs("LOST");
		assertCarryCheIsLaden();
		assertCarryCheIsLadenWith(_data.getCarryWiGkey());
		// deliver
		// XXX we should update CHE pos and state on deliver, too--and then
		// optionally override if we get an event with ECI information
		inMap = eventFieldMapForLiftOrGrounding(_data.getCarryWaGkey(), _data.getUnitId(),
				((DtlsTruckReceivalTestData) _data).getGroundingEciPos());
		assertTaskHandlerExtensionRunsOk("HandleAstrContainersGrounded", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true);
		assertWiChe(_data.getCarryCheName());
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
		assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		// completion of move
		inMap = eventFieldMapForCompletion(_data.getCarryWaGkey(),
				_data.getCarryWiGkey(), _data.getUnitId());
		assertTaskHandlerExtensionRunsOk("HandleAstrMoveCompleted", inMap);
		// Even with the WI left at CARRY_COMPLETE, the unit and WI positions must both match the
		// destination in ECS format.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
     	assertWiEcStateDispatch(false);
		assertWiChe(null);
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination());
	}

	/**
	 * Builds the metafield map for lift and grounding handlers. A null inEciPos leaves the
	 * position key out rather than storing null, which the NullLiftAndGroundPos test depends on.
	 */
	protected Map<String, Object> eventFieldMapForLiftOrGrounding(
			Serializable inWaGkey, String inCntrId, @Nullable String inEciPos) {
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId);
        if (inEciPos != null) {
      		// The textual position is converted through the yard-1111 user context before it is
      		// stored, so callers pass position strings rather than ECI objects.
      		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION,
      			ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), inEciPos));
		}
		return handlerInputMap(eventFieldMap);
	}

	/**
	 * The completion map adds the WI gkey to the WA gkey and container id, and carries no
	 * position.
	 */
	protected Map<String, Object> eventFieldMapForCompletion(Serializable inWaGkey,
															 Serializable inWiGkey,
															 String inCntrId) {
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		eventFieldMap.put(EciBizMetafield.ECI_WI1_GKEY, inWiGkey);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId);
		return handlerInputMap(eventFieldMap);
	}

	/**
	 * Unboxing with booleanValue means a null dispatch flag fails with a NullPointerException
	 * rather than an assertion message.
	 */
	protected void assertWiEcStateDispatch(boolean inValue) {
		startHibernateAtYard1111();
		assertEquals(inValue, _data.getCarryWi().getWiEcStateDispatch().booleanValue());
		endHibernate();
	}

	/**
	 * A null short name means the WI must have no CHE. Otherwise the WI must have a CHE with
	 * exactly that short name.
	 */
	protected void assertWiChe(@Nullable String inShortName) {
		startHibernateAtYard1111();
		if (inShortName == null) {
			assertNull(_data.getCarryWi().getWiChe());
		} else {
			assertNotNull(_data.getCarryWi().getWiChe());
			assertEquals(inShortName, _data.getCarryWi().getWiChe().getCheShortName());
		}
		endHibernate();
	}

	/**
	 * Only checks that the given move-history time field is set, not its value.
	 */
	protected void assertWiMvhsTimeFieldIsSet(MetafieldId inWiMvhsField) {
		startHibernateAtYard1111();
		assertNotNull(_data.getCarryWi().getField(inWiMvhsField));
		endHibernate();
	}

	/**
	 * Expects the fetch, carry and put CHE names from the test data. Rail load and rail discharge
	 * use the three-argument variant instead.
	 */
	protected void assertWiMvhsChes() {
		startHibernateAtYard1111();
		assertMoveHistoryCheId(
				_data.getCarryWi(), _data.getFetchCheName(),
				_data.getCarryCheName(), _data.getPutCheName());
		endHibernate();
	}

	protected void assertWiMvhsChes(String inFetchCheName, String inCarryCheName, String inPutCheName) {
		startHibernateAtYard1111();
		assertMoveHistoryCheId(_data.getCarryWi(), inFetchCheName, inCarryCheName, inPutCheName);
		endHibernate();
	}

	/**
	 * Only checks that the carry CHE is laden, not what it carries.
	 */
	protected void assertCarryCheIsLaden() {
		startHibernateAtYard1111();
		assertTrue(ControlUtils.isTheCheLaden(_data.getCarryChe()));
		endHibernate();
	}

	/**
	 * The WI is loaded by gkey inside this bracket, so a gkey from an earlier bracket can be
	 * passed.
	 */
	protected void assertCarryCheIsLadenWith(Serializable inWiGkey) {
		startHibernateAtYard1111();
		assertCheIsCarryingWis(_data.getCarryChe(), WorkInstruction.hydrate(inWiGkey));
		endHibernate();
	}

	// -------------------------------
	//   Constants & members
	// -------------------------------

    // when set, the init methods create a WI that precedes the carry WI
    private boolean _insertYardWiBeforeCarryWi;

    /**
     * Name under which setUp creates the validator extension and tearDown deletes it with its
     * triggers.
     */
    protected static final String UNIT_TRANSFER_ALLOWED_VALIDATION_EXT = "UnitTransferAllowedValidator";

    /**
     * Groovy source path given to findOrCreateExtension for the validator body.
     */
    protected static final String DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE = "test/extension/groovy/DtlsUnitTransferAllowedValidator.groovy";

    /**
     * Unit id of the extra vessel unit. The unidentified-pick tests purge it before each creation.
     */
    protected static final String EXTRA_UNIT_ON_VESSEL = "TEST1234567";

    /**
     * Suite logger, set to DEBUG in setUp.
     */
    private static final Logger LOGGER = Logger.getLogger(EcsdAstrTaskHandlerSaTestSuite.class);
}
