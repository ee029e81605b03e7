package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselDischargeTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselLoadTestData;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

/**
 * Drives the ASTR task handler extensions through twin carry moves for a yard move, a vessel load
 * and a vessel discharge. After each handler it checks the WA, WI and CHE states, the EC events
 * and the carrier's last known position.
 */
public class EcsdAstrTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

	private static final Logger LOGGER = Logger.getLogger(EcsdAstrTwinTaskHandlerSaTestSuite.class);

	//------------------------------------------------------
	// Setup
	//------------------------------------------------------
	public EcsdAstrTwinTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}
		

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Debug output is turned on for this suite's own logger only.
		LOGGER.setLevel(Level.DEBUG);
		turnOnN4MoveCompletion(); 
	}
	
	//------------------------------------------------------
	// Local init method for this suite
	//------------------------------------------------------
	/**
	 * Initializes a twin carry/yardmove scenario.
	 *
	 * NB - after this call, we're NOT within a hibernate session
	 */
	void initYardMoveTestData() {
		try {
			startHibernateAtYard1111();
			this._data = DtlsTwinYardMoveTestData.getTestData();
			_data.initYardAndChes(); // init ar, yard and ches
			_data.purgeMovesAndHistory(); // clean slate for move history
			_data.initUnits();
			// The setup session is ended so that dispatching runs in a fresh session rather than
			// the one that created the units.
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchTwinnedCarryWi(); // dispatches
		} catch (BizViolation bv) {
			// Returning after failOnException still runs the finally block, so no session is left
			// open even when setup fails.
			failOnException("initYardMoveTestData", bv);
			return;
		} finally {
			// Every later assertion helper opens its own session, so this one must be ended on
			// every path.
			endHibernate();
		}
	}

	/**
	 * Initializes a twin carry/vessel load scenario.
	 * <p/>
	 * NB - after this call, we're NOT within a hibernate session
	 */
	void initVesselLoadTestData() {
		try {
			startHibernateAtYard1111();
			this._data = DtlsTwinVesselLoadTestData.getTestData();
			_data.initYardAndChes(); // init ar, yard and ches
			_data.purgeMovesAndHistory(); // clean slate for move history
			_data.initUnits();
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchTwinnedCarryWi(); // dispatches
		} catch (BizViolation bv) {
			failOnException("initVesselLoadTestData", bv);
			return;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Initializes a twin carry/vessel discharge move, from vessel -> row
	 */
	void initVesselDschTestData() {
		initVesselDschTestData(true);
	}

	void initVesselDschTestData(boolean inDischargeToLane) {
		try {
			startHibernateAtYard1111();
			this._data = DtlsTwinVesselDischargeTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();

			// With false, the units are initialized but no Qc move or carry WI is dispatched, and
			// the caller has to do that.
			if (inDischargeToLane) {
				// As in the other init methods, the setup session is closed before the Qc move and
				// carry WI are dispatched in a new one.
				endHibernate();
				startHibernateAtYard1111();

				// Dispatch, drop & complete Qc Move to lane
				WorkAssignment[] fetchWas = ((DtlsTwinVesselDischargeTestData) _data).dispatchQcMove();
				_data.completeQcMoveCtrFromVesselToQcLane(fetchWas, true);

				// Then initialize Carry move
				_data.dispatchTwinnedCarryWi();
			}
		} catch (Exception exc) {
			failOnException("initVesselDschTestData", exc);
			return;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Returns null because each test builds _data through one of the init methods. A test must
	 * call one of them before using _data.
	 */
	@Override
	protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
		return null;
	}

  //----------------------------------------------
  // Tests
  //----------------------------------------------

  public void testTwinYardMove() {
		initYardMoveTestData();
		// State right after the carry is dispatched: WA UNKNOWN, WI PLANNED and CHE IDLE, with
		// DSPT raised and ETRW not yet raised.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
		assertEcEvent("DSPT", true);
    assertEcEvent("ETRW", false);

		// Initializing the move needs only the WA gkey. The lift, grounding and completion calls
		// build richer maps below.
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		// AstrInitializeMoveHandler should accept the move, and move the carrier to the fetch row.
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
    assertEcEvent("ETRW", true);
    assertEcEvent("LTRW", false);
    // No position is known for the carrier until it lifts the units.
    assertCarryCheLastKnownPosIs("LOST");

		// AstrContainersLiftedHandler should be able to process containers lifted at the pickup row
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersLifted",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinYardMoveTestData) _data).getLiftEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinYardMoveTestData) _data).getLiftEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
    assertEcEvent("LTRW", true);
		assertEcEvent("IDLE", false);
    // After the lift, the carrier is reported at the pickup position of unit 1.
    assertCarryCheLastKnownPosIs(_data.getOrigin1());

		// AstrContainersGroundedHandler should be able to process containers grounded at the drop row
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersGrounded",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinYardMoveTestData) _data).getGroundingEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinYardMoveTestData) _data).getGroundingEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true); // ensure that baseWi.ecStatus == MoveStatusEnum.DISPATCHED
		assertWiChe(_data.getCarryCheName()); // ensure that baseWi.moveEquipId == che.cheId
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
    assertEcEvent("CMPL", false);
    assertCarryCheLastKnownPosIs(_data.getDestination1());

		// AstrMoveCompletedHandler should be able to process a complete message
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrMoveCompleted",
				eventFieldMapForCompletion(_data.getCarryWaGkey(),
						_data.getCarryWi1Gkey(),
						_data.getUnit1Id(),
						_data.getCarryWi2Gkey(),
						_data.getUnit2Id()
				));
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		// Both carry WIs and unit facility visits must end at their own grounding positions.
		assertUfvAndCarryWiPosMatch(
				((DtlsTwinYardMoveTestData) _data).getGroundingEciPos1(),
				((DtlsTwinYardMoveTestData) _data).getGroundingEciPos2()
		);
		assertWiEcStateDispatch(false); // ensure that baseWi.ecStatus == ""
		assertWiChe(null); // ensure that baseWi.moveEquipId is cleared out
		assertWiMvhsChes();
    assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination1());
	}

	public void testTwinVesselLoad() {
		initVesselLoadTestData();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
    assertEcEvent("DSPT", true);
    assertEcEvent("ETRW", false);
  
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		// AstrInitializeMoveHandler should accept the move, and move the carrier to the pickup row.
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.EMPTYTOROW);
    assertEcEvent("ETRW", true);
    assertEcEvent("LTSH", false);
    assertCarryCheLastKnownPosIs("LOST");

		// AstrContainersLiftedHandler should be able to process containers lifted at the pickup row
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersLifted",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinVesselLoadTestData) _data).getLiftEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinVesselLoadTestData) _data).getLiftEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOSHIP);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
    assertEcEvent("LTSH", true);
		assertEcEvent("IDLE", false);
    assertCarryCheLastKnownPosIs(_data.getOrigin1());

		// AstrContainersGroundedHandler should be able to process containers grounded at the drop row
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersGrounded",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinVesselLoadTestData) _data).getGroundingEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinVesselLoadTestData) _data).getGroundingEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true); // ensure that baseWi.ecStatus == MoveStatusEnum.DISPATCHED
		assertWiChe(_data.getCarryCheName()); // ensure that baseWi.moveEquipId == che.cheId
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
    assertEcEvent("CMPL", false);
    // For a load, the carrier's last known position after grounding is this fixed position, not
    // getDestination1().
    assertCarryCheLastKnownPosIs("QCH0111.A");

		// AstrMoveCompletedHandler should be able to process a complete message
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrMoveCompleted",
				eventFieldMapForCompletion(_data.getCarryWaGkey(),
						_data.getCarryWi1Gkey(),
						_data.getUnit1Id(),
						_data.getCarryWi2Gkey(),
						_data.getUnit2Id()
				));
		// Unlike the yard move and the discharge, a load ends with the WI stage still
		// CARRY_COMPLETE, not COMPLETE.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		// Only the bin of the first grounding position is checked, and both units are compared
		// against it.
		assertUfvLastKnownEciPos(((DtlsTwinVesselLoadTestData) _data).getGroundingEciPos1());
		assertWiEcStateDispatch(false); // ensure that baseWi.ecStatus == ""
		assertWiChe(null); // ensure that baseWi.moveEquipId is cleared out
		assertWiMvhsChes();
    assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs("QCH0111.A");
	}

	public void testTwinVesselDsch() {
		initVesselDschTestData();
		// Discharge starts at CARRY_READY rather than PLANNED, because the Qc move has already
		// dropped both units on the lane.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
    assertEcEvent("DSPT", true);
    assertEcEvent("ETSH", false);
 
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		// AstrInitializeMoveHandler should accept the move, and move the carrier to
		// the pickup point on the vessel.
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOSHIP);
    assertEcEvent("ETSH", true);
    assertEcEvent("LTRW", false);
    assertCarryCheLastKnownPosIs("LOST");

		// AstrContainersLiftedHandler should be able to process containers lifted at the pickup point
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersLifted",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinVesselDischargeTestData) _data).getLiftEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
    assertEcEvent("LTRW", true);
    assertEcEvent("IDLE", false);
    // After a discharge lift, the carrier's last known position is this fixed position, not
    // getOrigin1().
    assertCarryCheLastKnownPosIs("QC10211.A");

		// AstrContainersGroundedHandler should be able to process containers grounded at the drop row
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersGrounded",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true); // ensure that baseWi.ecStatus == MoveStatusEnum.DISPATCHED
		assertWiChe(_data.getCarryCheName()); // ensure that baseWi.moveEquipId == che.cheId
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
    assertEcEvent("CMPL", false);
		assertCarryCheLastKnownPosIs(_data.getDestination1());

		// AstrMoveCompletedHandler should be able to process a complete message
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrMoveCompleted",
				eventFieldMapForCompletion(_data.getCarryWaGkey(),
						_data.getCarryWi1Gkey(),
						_data.getUnit1Id(),
						_data.getCarryWi2Gkey(),
						_data.getUnit2Id()
				));
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(
				((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
				((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2()
		);
		assertWiEcStateDispatch(false); // ensure that baseWi.ecStatus == ""
		assertWiChe(null); // ensure that baseWi.moveEquipId is cleared out
		assertWiMvhsChes();
		assertEcEvent("CMPL", true);
    assertCarryCheLastKnownPosIs(_data.getDestination1());
	}

	//------------------------------------------------------
	// Vessel Discharge variant - Discharged before dispatched
	//------------------------------------------------------

	/**
	 * Like its sibling below, tests scenario where two units are discharged before the carry WI is dispatched.
	 * Here the Qc move is completed before the carry WI is dispatched.
	 */
	public void testUnidentifiedVesselDschPicked() throws BizViolation {
		implVesselDschPickedBeforeId(false);
	}

	/**
	 * Tests scenario where two units are discharged in a Qc move before the carry WI is dispatched.
	 * The Qc move is completed only after the carry WI is dispatched.
	 */
	public void testUnidentifiedVesselDschPickedQcWaComplLater() throws BizViolation {
		implVesselDschPickedBeforeId(true);
	}

	/**
	 * Shared body of the two "picked before identified" tests. The carry CHE lifts both units off
	 * the QC lane before they are identified and before the carry WI is dispatched. When
	 * inCompleteQcMoveAfterAstrDispatch is true, the Qc move is completed only after the carry
	 * dispatch.
	 */
	private void implVesselDschPickedBeforeId(boolean inCompleteQcMoveAfterAstrDispatch) throws BizViolation {
		// Passing false leaves out the Qc dispatch, the lane drop and the carry dispatch, so this
		// method can run those steps itself in its own order.
		initVesselDschTestData(false);
		DtlsTwinVesselDischargeTestData testData = (DtlsTwinVesselDischargeTestData) _data;

		// Dispatch Qc move WA, but don't complete yet
		startHibernateAtYard1111();
		WorkAssignment[] fetchWas = testData.dispatchQcMove();

		// Drop units on the QC lane, and have the carry CHE lift them while still unidentified
		testData.completeQcMoveCtrFromVesselToQcLane(fetchWas, false);
		// The carry CHE lifts the still-unidentified units here, which is why no lift handler call
		// appears later in this flow.
		testData.unknownCntrLiftedByChe(fetchWas, testData.getCarryCheName());

		// Identify the units
		setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true);
		testData.identifyContainer(fetchWas);

		// Complete Qc move, unless we're testing the scenario where this occurs AFTER carry WI dispatch
		if (!inCompleteQcMoveAfterAstrDispatch) {
			testData.completeQcMove(fetchWas);
		}
		endHibernate();
		// FTCH must already be recorded while DSPT is not, because the lift happened before the
		// carry WI existed.
		assertEcEvent("FTCH", true);
    assertEcEvent("DSPT", false);

		// Now dispatch Carry move.
		startHibernateAtYard1111();
		_data.dispatchTwinnedCarryWi();
		endHibernate();
		// The stage is already CARRY_UNDERWAY right after dispatch, since the units were lifted
		// before it. Neither ETSH nor LTRW has been raised yet.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_DISPATCH);
    assertEcEvent("DSPT", true);
    assertEcEvent("ETSH", false);
    assertEcEvent("LTRW", false);

		// If testing "wait for qc move complete" scenario, mark the Qc move done now
		if (inCompleteQcMoveAfterAstrDispatch) {
			startHibernateAtYard1111();
			testData.completeQcMove(fetchWas);
			endHibernate();
		}

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		// AstrInitializeMoveHandler should accept the move; the units are already lifted,
		// so the carrier goes laden to the row.
		assertTaskHandlerExtensionRunsOk("HandleAstrInitializeMove", inMap);
		// Because the units are already on the carrier, initializing goes straight to LADENTOROW
		// and sets the fetch time, with no EMPTYTOSHIP step.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_FETCH);
    assertEcEvent("LTRW", true);
    // The carrier position stays LOST here, whereas the normal discharge flow has a known position
    // after the lift.
    assertCarryCheLastKnownPosIs("LOST");

		// AstrContainersGroundedHandler should be able to process containers grounded at the drop row
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrContainersGrounded",
				eventFieldMapForLiftOrGrounding(
						_data.getCarryWaGkey(),
						_data.getUnit1Id(),
						((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
						_data.getUnit2Id(),
						((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2()
				));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertWiEcStateDispatch(true); // ensure that baseWi.ecStatus == MoveStatusEnum.DISPATCHED
		assertWiChe(_data.getCarryCheName()); // ensure that baseWi.moveEquipId == che.cheId
		assertWiMvhsTimeFieldIsSet(MovesField.MVHS_TIME_CARRY_COMPLETE);
		assertEcEvent("IDLE", true);
    assertEcEvent("CMPL", false);
    assertCarryCheLastKnownPosIs(_data.getDestination1());

		// AstrMoveCompletedHandler should be able to process a complete message
		assertTaskHandlerExtensionRunsOk(
				"HandleAstrMoveCompleted",
				eventFieldMapForCompletion(_data.getCarryWaGkey(),
						_data.getCarryWi1Gkey(),
						_data.getUnit1Id(),
						_data.getCarryWi2Gkey(),
						_data.getUnit2Id()
				));
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(
				((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos1(),
				((DtlsTwinVesselDischargeTestData) _data).getGroundingEciPos2()
		);
		assertWiEcStateDispatch(false); // ensure that baseWi.ecStatus == ""
		assertWiChe(null); // ensure that baseWi.moveEquipId is cleared out
		assertWiMvhsChes();
    assertEcEvent("CMPL", true);
		assertCarryCheLastKnownPosIs(_data.getDestination1());
	}

	//---------------------------------------------------------
	// Private helpers
	//---------------------------------------------------------

	protected Map<String, Object> eventFieldMapForLiftOrGrounding(Serializable inWaGkey,
																																String inCntrId1, String inEciPos1,
																																String inCntrId2, String inEciPos2) {
		// The fields are keyed by MetafieldId and then wrapped by handlerInputMap, the same way
		// the initialize input is built.
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		
		UserContext userContext = getTestUserContextAtYrd1111();
		// Position names are resolved in the yard 1111 user context. Despite the variable names,
		// the same method builds the lift map too.
		EciPosition groundingPos1 = ControlTestUtils.getEciPositionFromPos(userContext , inEciPos1);
		EciPosition groundingPos2 = ControlTestUtils.getEciPositionFromPos(userContext , inEciPos2);  

		// Pack EciEvent fields for the Ctr 1
		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId1);
		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, groundingPos1);

		// Pack EciEvent fields for the Ctr 2
		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ID, inCntrId2);
		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, groundingPos2);

		return handlerInputMap(eventFieldMap);
	}

	protected Map<String, Object> eventFieldMapForCompletion(Serializable inWaGkey,
																													 Serializable inWi1Gkey, String inCntrId1Id,
																													 Serializable inWi2Gkey, String inCntrId2Id) {
		// The completion map carries the WI gkeys and container ids but no positions.
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);

		// Pack EciEvent fields for the Ctr 1
		eventFieldMap.put(EciBizMetafield.ECI_WI1_GKEY, inWi1Gkey);
		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId1Id);

		// Pack EciEvent fields for the Ctr 2
		eventFieldMap.put(EciBizMetafield.ECI_WI2_GKEY, inWi2Gkey);
		eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ID, inCntrId2Id);

		return handlerInputMap(eventFieldMap);
	}

	// Both carry WIs should have the given move history time field set.
	protected void assertWiMvhsTimeFieldIsSet(MetafieldId inWiMvhsField) {
		startHibernateAtYard1111();
		assertNotNull(_data.getCarryWi1().getField(inWiMvhsField));
		assertNotNull(_data.getCarryWi2().getField(inWiMvhsField));
		endHibernate();
	}

	/**
	 * Both units must share the bin of the given position, which fits a twin pair grounded
	 * together.
	 */
	protected void assertUfvLastKnownEciPos(@NotNull String inEciPosition) {
		startHibernateAtYard1111();
		// The length passed here only helps resolve the position, since only the bin is compared
		// below.
		EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPosition, EquipBasicLengthEnum.BASIC20);
		assertNotNull(eciPos.getLocPosition());
		assertEquals(eciPos.getLocPosition().getPosBin(), _data.getUfv1().getUfvLastKnownPosition().getPosBin());
		assertEquals(eciPos.getLocPosition().getPosBin(), _data.getUfv2().getUfvLastKnownPosition().getPosBin());
		endHibernate();
	}


	// Move history of each carry WI should name its fetch CHE, the carry CHE and its put CHE.
	protected void assertWiMvhsChes() {
		startHibernateAtYard1111();
		assertMoveHistoryCheId(_data.getCarryWi1(), _data.getFetchChe1Name(), _data.getCarryCheName(),
				_data.getPutChe1Name());
		assertMoveHistoryCheId(_data.getCarryWi2(), _data.getFetchChe2Name(), _data.getCarryCheName(),
				_data.getPutChe2Name());
		endHibernate();
	}

}
