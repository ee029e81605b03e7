package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.HandleAhtTargetLocked;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtQcToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerGrounded;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerLifted;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtQc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToQcToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.model.Berth;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Simulates the main flow of a carry SA job. Events from the simulator will trigger very specific
 * task handlers in a certain order. Each step of the simulator is represented here.
 */
public class AshToQcUnladenTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {
	public AshToQcUnladenTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Global data is the vessel discharge job data with its yard and CHEs set up. A BizViolation
	 * from that setup propagates to the caller.
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		BaseSingleCntrMoveTestData data = TlsVesselDischargeJobTestData.getTestData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * super.setUp() runs before the yard model is changed.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111( YARD_MODEL_CODE );
	}

	private void createTestEntities() {
		try {
			startHibernateAtYard1111();
			// The ash queue-next-order setting is turned on before any data is built, so every
			// test here runs with it enabled.
			setSetting( ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true );
			Berth berth = ControlTestUtils.createBerth();
			IYardManager yardManager = (IYardManager) Roastery.getBean( "yardManager" );
			yardManager.moveBinAndDescendants( berth, -20000.0, 0.0 );
			activateInitializedGlobalData();
			// Old moves and history are purged before the units are initialised, so each test
			// starts without earlier work.
			_data.purgeMovesAndHistory();
			_data.initUnits();
			// The session is ended after the units are initialised, and a new one is opened. Auto
			// dispatch is then switched on and the carry WI dispatched in a session of their own.
			endHibernate();
			startHibernateAtYard1111();
			// Auto dispatch for the carry CHE is turned on before the WI is dispatched.
			// runAbortHandlerAndAssert later checks whether an abort turned it off again.
			_data.getCarryChe().setCheSuspendAutoDispatch( false );
			_data.dispatchCarryWi();
		} catch ( BizViolation bv ) {
			failOnException( "createTestEntities", bv );
		} finally {
			endHibernate();
		}
	}

	/**
	 * Gkey -1 matches no work assignment, yet each ash handler must still run without error. These
	 * calls pass false as the third argument, while the flow tests use the two-argument form.
	 */
	public void testNonExistentWorkAssignment() {
		Map<String, Object> inMap = handlerInputMap( Long.valueOf( -1L ) );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap, false );
		assertHandlerRunsOk( new HandleAshOrderSent(), inMap, false );
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap, false );
		assertHandlerRunsOk( new HandleAhtTargetLocked(), inMap, false );
		assertHandlerRunsOk( new HandleAshAtQcToLoad(), inMap, false );
		assertHandlerRunsOk( new HandleAshLoadedAtQc(), inMap, false );
	}

	/**
	 * Full path where the human skips the unlock WI. One WA fetches at the QC, and a second WA,
	 * created after the laden dispatch, carries the unit to the ASC.
	 */
	public void testAllTasksInOrder() throws BizViolation {
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertWiNotSplit();

		// This gkey is kept for the whole test. After the WI is split, _data.getCarryWaGkey()
		// returns the secondary WA, but the loaded-at-QC step further down is still fed this first
		// key.
		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		// WA status order for one order: UNKNOWN at first, SENDING after initialize, SENT after
		// order sent, ACCEPTED after travel, and PENDING_COMPLETION on arrival.
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		// TVCO is checked absent here and after order sent, and present only after
		// HandleAshTravelToQcToLoad.
		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		// Simulator: If it's a null location, exit now. If it's a QC simulation, make the position a QC tzPos
		// This assert it's possible to go back to this step since the unknown container is sent to the QC lane and the truck is
		// still at the beginning of the cycle.
		assertWiNotSplit();

		// After this step the Carry WI will change so carry WA needs to be saved since it has a collection and delivery
		Serializable qcWaGkey = handleQcUnloadedToQcLane( true );
		// Target Locked is also sent by the QC directly to the tas
		assertHandlerRunsOk(
				new HandleAhtTargetLocked()
				, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), receiveWaGkey )
		);
		// The WI is CARRY_READY by this point. handleQcUnloadedToQcLane(true) already reaches that
		// stage before target lock, as testCannotPickContainerDischargeIdentified checks.
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );
		assertEcEvent( "AVCO", false );

		//this assertion is added because the freshly fetched tv was previously getting the location of its base bin
		//now we maintain the tv last known pos
		assertCarryCheLastKnownPosIs( "QC1021" ); //this should be last known pos of the qc that was used to reserve it

		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( receiveWaGkey, null ) );
		// Arrival at the QC moves the WI to CARRY_UNDERWAY and the WA to PENDING_COMPLETION in the
		// same step.
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );

		// Lifted to Twin Lift
		assertHandlerRunsOk( new HandleAshContainerLifted(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcTp() ) );
		// AVCO stays absent through arrival and appears only once the container is lifted.
		assertEcEvent( "AVCO", true );
		assertEcEvent( "ASQP", true );
		// After assertLadenItvDispatched, the WA seen is a new one in UNKNOWN and the WI list
		// holds two entries, as the next checks expect.
		assertLadenItvDispatched();

		// ---------------------------------------------------------------------------------
		// HERE IS WHERE THE HUMAN SKIPS THE UNLOCK WI FROM IN OP PAGE AND DRIVES TO TARGET
		// ---------------------------------------------------------------------------------

		// Same UserContext has CARRY WA, which had been accepted already. This should be ingored without messing with the current stage
		// Carry WA started, TRUCK SHOULD BE GOING BACK TO AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		// The new secondary WA has now been created while the are carrying the unit back to the RTG.
		inMap = handlerInputMap( _data.getCarryWaGkey() );
		// splitWi must happen when the truck is carrying the unit back to the RTG
		assertWiSplit();
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );

		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );
		assertEcEvent( "TYDR", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );
		assertEcEvent( "TYDR", false );

		// Travel to RTG
		assertHandlerRunsOk( new HandleAshTravelToAscToUnload(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED,	WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR );
		assertEcEvent( "TYDR", true );
		assertEcEvent( "AYDR", false );

		// Laid on carry che
		assertHandlerRunsOk( new HandleAshLoadedAtQc(), eventFieldMapForCheAtDest( receiveWaGkey, TlsVesselDischargeJobTestData.getTestData().getLocSlotQcTz() ) );
		assertEcEvent( "CMPL", true );
		assertEcEvent( "IDLE", false );

		// IDLE state
		assertHandlerRunsOk( new HandleAshAtAscToUnload(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), null ) );
		// Arrival at the ASC sets CARRY_COMPLETE and returns the CHE to IDLE, but AYDR is written
		// only once the container is grounded.
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE );
		assertEcEvent( "AYDR", false );
		assertEcEvent( "CMPL", true );
		assertEcEvent( "IDLE", true );

		assertHandlerRunsOk( new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(
				_data.getCarryWaGkey(), _tlsVesselDischargeJobTestData.getDestinationTzPosition(),
				null, _data.getUnitId(), null ) );
		assertEcEvent( "AYDR", true );

		// Now complete the second job (already done)
		assertHandlerRunsOk( new HandleAshUnloadedAtAsc(), inMap );
		assertWaWiCheStates(
				  WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE );
		assertEcEvent( "CMPL", true );
		assertEcEvent( "IDLE", true );
	}

	/**
	 * Exactly one WI on the Uyv list means the split has not happened yet.
	 */
	public void assertWiNotSplit() {
		startHibernateAtYard1111();
		assertEquals( "Work instruction must not be split yet", 1, _data.getUyv().getUyvWiList().size() );
		endHibernate();
	}

	/**
	 * Two WIs on the Uyv list means the WI has been split.
	 */
	public void assertWiSplit() {
		startHibernateAtYard1111();
		assertEquals( "Work instruction must be split", 2, _data.getUyv().getUyvWiList().size() );
		endHibernate();
	}

	public void testContainerIdentifiedConcurrentlyWithTargetLocked() throws BizViolation {
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		// After this step the Carry WI will change so carry WA needs to be saved since it has a collection and delivery
		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		//Before Twist Lock occurs, the QC queue became reacqurable in the online system. Now, when the truck finally arrives, but
		//before the QC unlocks the truck, simulate a scenario where the unknown here is updated with a value directly from CAS.
		//This might result in a scanner locked truck before the truck is TARGET locked by the QC.
		Serializable qcWaGkey = handleQcUnloadedToQcLane( false );

		//Best know way used to simulate csragent insertarrivaltransaction

		_tlsVesselDischargeJobTestData.performCasImageCapture();
		// Capture runs before identify, and both run before target lock, so the unit is already
		// identified when the QC locks the truck. FTCH is expected right after target lock.
		_tlsVesselDischargeJobTestData.performCasImageIdentify();

		// Target Locked is sent by the QC here
		assertHandlerRunsOk(
				new HandleAhtTargetLocked()
				, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), receiveWaGkey )
		);
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );
		assertEcEvent( "FTCH", true );
		//cas rec has identified the truck, so the unit will be assigned to the carry wi (aka the comes to QCTO wi)

		//the following process is simulation of handleAhtDischargeIdentified
		assertHandlerRunsOk(
				new HandleQcUnknownCntrIdentified()
				// remember qcWaGkey is a variable key. it is only good for next step. confusingly, all gkey are longs
				// just be aware these are not the same gkeys as the entity lifecycle for the wis
				// Moreover the touchWorkAssignment will do a shlep in the payload to sync up the wi with cfg created from the cas
				// for that to succeed, we must be the assignment we are to use. qc's assignment does not have the cche
				// they cannot be the same wa
				, qcEventFieldMapForCntrIdentified( (Long)qcWaGkey, _data.getFetchCheGkey(), _tlsVesselDischargeJobTestData.getQcRefId(), _data.getUnitId() )
		);
		//identify should push the truck to carry ready as well
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		// Here arrival carries the main trolley position instead of null.
		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( receiveWaGkey, TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcMainTrolley() ) );
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );

		// Lifted to Twin Lift
		assertHandlerRunsOk( new HandleAshContainerLifted(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcTp() ) );
		assertEcEvent( "AVCO", true );
		assertEcEvent( "ASQP", true );

		// Laid on carry che
		assertHandlerRunsOk( new HandleAshLoadedAtQc(), eventFieldMapForCheAtDest( receiveWaGkey, TlsVesselDischargeJobTestData.getTestData().getLocSlotQcTz() ) );
		assertEcEvent( "CMPL", true );
		assertEcEvent( "IDLE", false );
		// In this flow LoadedAtQc runs before the WI is split, so the first WA is already
		// COMPLETED while the WI is still CARRY_UNDERWAY. In testAllTasksInOrder the same step
		// comes after the split.
		assertWaWiCheStates( WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertLadenItvDispatched(); //we wont be logging in the simulator java process, so we will simulate this shlep

		// carry wa no longer considered, no reason to have carry wa anymore
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		// The new secondary WA has now been created
		inMap = handlerInputMap( _data.getCarryWaGkey() );
		// From here on, inMap holds the secondary WA created after the laden dispatch.
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );
		assertEcEvent( "TYDR", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );
		assertEcEvent( "TYDR", false );

		// ---------------------------------------------------------------------------------
		// HERE IS WHERE THE HUMAN SKIPS THE UNLOCK WI FROM IN OP PAGE AND DRIVES TO RTG
		// ---------------------------------------------------------------------------------

		// Travel to RTG
		assertHandlerRunsOk( new HandleAshTravelToAscToUnload(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED,	WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR );
		assertEcEvent( "TYDR", true );
		assertEcEvent( "AYDR", false );

		// At the RTG
		assertHandlerRunsOk( new HandleAshAtAscToUnload(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), null ) );
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE );
		assertEcEvent( "AYDR", false );
		assertEcEvent( "CMPL", true );
		assertEcEvent( "IDLE", true );

		assertHandlerRunsOk( new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(
				_data.getCarryWaGkey(), _tlsVesselDischargeJobTestData.getDestinationTzPosition(),
				null, _data.getUnitId(), null ) );

		assertEcEvent( "AYDR", true );

		// Now complete the second job (already done)
		assertHandlerRunsOk( new HandleAshUnloadedAtAsc(), inMap );
		assertWaWiCheStates( WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE,	CheJobStepStateEnum.IDLE );
		assertEcEvent( "CMPL", true );
		assertEcEvent( "IDLE", true );

	}

	/**
	 * Arrival is reported with the literal position "UNKNOWN" and a null second position. The WA
	 * and WI must still advance exactly as with a real position. The test stops after arrival.
	 */
	public void testAllTasksInOrderWithNullLocationInput() {
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		Map<String,Object> inMap = handlerInputMap( _data.getCarryWaGkey() );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), "UNKNOWN", null, "QC1021" ) );
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );
	}

	//set the position to the backreach. tv is ready to be dispatched
	//ash at qc comes with Backreach
	//should go to a different state since backreach is treated as last known rlec pos for a tv that comes for backreach
	public void testAllTasksInOrderWithBackreachLocationInput(){
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		Map<String,Object> inMap = handlerInputMap( _data.getCarryWaGkey() );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), "UNKNOWN", null, "QC1021" ) );
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );

		// The same lane slot is passed for both positions, and lifting from it must still write
		// ASQP.
		Map<String, Object> eventMap = eventFieldMapForCheAtDest( _data.getCarryWaGkey(), "QCLANE.QC102.01.01.C", "QCLANE.QC102.01.01.C", "QC1021" );
		assertHandlerRunsOk( new HandleAshContainerLifted(), eventMap );
		assertEcEvent( "ASQP", true );
	}

	// TEST SUITE JUST FOR SA: when truck cannot lift the container. After OO and carry ash Orderblock, unlocked in OP.
	//Supplier drops the container to backreach. When QC fetches the container, it dispatches to the same truck and
	//tells ash to travel to the QC. ABR4V writes exceptional finish and does all other necessary stuff for the
	//container.
	public void testCannotPickContainerDischargeIdentified() throws BizViolation {
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		Serializable qcWaGkey = handleQcUnloadedToQcLane( true );

		// With handleQcUnloadedToQcLane(true) the WI is CARRY_READY before target lock, and target
		// lock leaves all three states unchanged.
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR ); // Because of the Emulator DISPATCHES

		assertHandlerRunsOk(
				new HandleAhtTargetLocked()
				, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), receiveWaGkey )
		);
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcMainTrolley() ) );
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );

		// Abort the order here
		startHibernateAtYard1111();

		// The abort goes through the extension named HandleAshOrderAborted, inside the session
		// opened just above. The problem code and the detail are both COULD_NOT_PICK.
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put( ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey() );
		eventFieldMap.put( EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK" );
		eventFieldMap.put( EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "COULD_NOT_PICK" );

		ControlTestUtils.assertTaskHandlerExtensionRunsOk(
				ContextHelper.getThreadUserContext()
				, "HandleAshOrderAborted"
				, BaseTaskHandlerTestCase.handlerInputMap( ContextHelper.getThreadUserContext(),  eventFieldMap ) );

		endHibernate();

		// An abort after the unit was identified rolls the WI back from CARRY_UNDERWAY to
		// CARRY_READY and marks it SYSTEM_BYPASS. In testCannotPickContainerDischargeNotIdentified
		// the WI instead ends PLANNED with suspend state NONE.
		assertWaWiCheStates( WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE );
		startHibernateAtYard1111();
		// The error details hold the problem detail string.
		assertEquals( "WA error reason is wrong", "COULD_NOT_PICK",_data.getCarryWaFromWi().getWorkassignmentErrorDetails() );
		endHibernate();
	}

	/**
	 * Checks that moving the unknown unit from the main trolley to the QC lane does not generate
	 * extra or duplicate unit events.
	 */
	public void testQcUnitUpdatesAreNotDuplicated() throws BizViolation {

		createTestEntities();

		// Single-element arrays let the lambdas below write the counts back, since a captured
		// local must be effectively final.
		final Integer[] baseNumEventsForUnit = {0};

		sessionForYard1111().invokeRunnable( () ->{
				// Events are looked up by the QC ref id, not by the unit id.
				List<EcEvent> originalEventsForUnit = getControlFinder().findEcEvent( _tlsVesselDischargeJobTestData.getQcRefId() );
				baseNumEventsForUnit[0] = originalEventsForUnit.isEmpty() ? 0 : originalEventsForUnit.size();
		});



		// Worked example: if the QC ref id has 3 events before this call, 5 are expected after it,
		// and still 5 after the trolley-to-lane move below.
		Serializable qcWaGkey = handleQcUnloadedToQcLane( false );

		final Integer[] totalNumEventsForUnit = {0};

		sessionForYard1111().invokeRunnable( () ->{
			List<EcEvent> totalEventsForUnit = getControlFinder().findEcEvent( _tlsVesselDischargeJobTestData.getQcRefId() );
			totalNumEventsForUnit[0] = totalEventsForUnit.isEmpty() ? 0 : totalEventsForUnit.size();
		});

		//handleQcUnloadedToQcLane generates 2 unit updates: QCFL and QCPL
		assertTrue(
				 "Expected handleQcUnloadedToQcLane to generate 2 events (QCFL and QCPL)"
				, totalNumEventsForUnit[0] == (baseNumEventsForUnit[0] + 2)
		);

		assertNotNull( "QC WA gkey is null", qcWaGkey );

		sessionForYard1111().invokeRunnable(	() -> {
				WorkAssignment qcWa = (WorkAssignment) HibernateApi.getInstance().get(
				WorkAssignment.class, qcWaGkey );

			assertNotNull( "QC WA is null", qcWa );

			//this move must not generate any extra events
			_tlsVesselDischargeJobTestData.moveUnknownFromMainTrolleyToQcLane( qcWa, getEciPositionFor( _tlsVesselDischargeJobTestData.getAutoDbPosQcTp() ) );
		});


		final Integer[] finalNumEventsForUnit = {0};

		sessionForYard1111().invokeRunnable( () ->{
				List<EcEvent> finalEventsForUnit = getControlFinder().findEcEvent( _tlsVesselDischargeJobTestData.getQcRefId() );
				 finalNumEventsForUnit[0] = finalEventsForUnit.isEmpty() ? 0 : finalEventsForUnit.size();
		});


		assertTrue(
				 "After moveUnknownFromMainTrolleyToQcLane, no extra/duplicate events should have been generated"
				, finalNumEventsForUnit[0].intValue()  == totalNumEventsForUnit[0].intValue()
		);
	}

	//and the truck is handed over to the automation and container did not get identified, then also when truck backs up the yard
	//abr4v should write exceptional finish for the container and also should finish the ash wi
	//inform the site that there is a problem with the container
	public void testCannotPickContainerDischargeNotIdentified() throws BizViolation {
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		Serializable qcWaGkey = handleQcUnloadedToQcLane( false );

		assertHandlerRunsOk(
				new HandleAhtTargetLocked()
				, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), receiveWaGkey )
		);
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		// This path does not check states after arrival. The abort below expects the WI back at
		// PLANNED.
		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcMainTrolley() ) );
		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );
		// Abort the order here
		startHibernateAtYard1111();

		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put( ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey() );
		eventFieldMap.put( EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK" );
		eventFieldMap.put( EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "COULD_NOT_PICK" );

		ControlTestUtils.assertTaskHandlerExtensionRunsOk(
				ContextHelper.getThreadUserContext()
				, "HandleAshOrderAborted"
				, BaseTaskHandlerTestCase.handlerInputMap( ContextHelper.getThreadUserContext(),  eventFieldMap ) );

		endHibernate();

		// Without identification the abort leaves the WI PLANNED with suspend state NONE. The
		// identified case ends CARRY_READY with SYSTEM_BYPASS.
		assertWaWiCheStates( WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE );
		sessionForYard1111().invokeRunnable( () ->{
			assertNotNull( "Carry wa gkey is null", _data.getCarryWaGkey() );
			WorkAssignment carryWa = (WorkAssignment)HibernateApi.getInstance().get(
					WorkAssignment.class, _data.getCarryWaGkey() );
			assertNotNull( "Carry wa is null", carryWa );
			assertEquals( "Wa error reason is wrong", "COULD_NOT_PICK", carryWa.getWorkassignmentErrorDetails() );
		}).throwIfError();

	}


	/**
	 * This test represents a simulated run through of SA ash jobs. In this case, for any reason there are no containers available at the qc
	 * The abort will finish the ashwi and hand the ash over to the chassis if the truck succesfully reached the automation.
	 * if it has not, there is nothing else to be done other than suspend autodispatch and ab for vehicle not carrying a unit.
	 */
	public void testNoIdentifiedContainerAbortAfterReachedOrigin() throws BizViolation {
		// Aborting after arrival with no identified container must write ABUL and leave auto
		// dispatch on.
		setupDataAndArriveShuttleAtQc();
		runAbortHandlerAndAssert( "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR", "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR", "ABUL" , false );
	}

	public void testNoIdentifiedContainerAbortAfterTargetLocked() throws BizViolation {
		createTestEntities();

		// Here the QC lane step runs before any ash order, so the WI is CARRY_READY while the WA
		// is still UNKNOWN.
		Serializable qcWaGkey = handleQcUnloadedToQcLane( true );
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );

		assertHandlerRunsOk(
			new HandleAhtTargetLocked()
			, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), receiveWaGkey )
		);
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );
		//bypass comparison since this was coming for automation
		runAbortHandlerAndAssert( "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR", "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR", "ABUL" , false );
	}

	/**
	 * There is no implementaiton with ash sa that would raise this even while it is going to the automation
	 * Only automation's abort method. Thus, this won't ever happen
	 */
	public void testNoIdentifiedContainerAbortBeforeTargetLocked() throws BizViolation {
		createTestEntities();

		handleQcUnloadedToQcLane( true );
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		//bypass comparison since this was coming for automation
		runAbortHandlerAndAssert( "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR", "NO_IDENTIFIED_CTR_AVAILABLE_AT_BR", "ABUL" , false );
	}



	//leftover code here for the future convenience
	public void doNotTestLadenAshSucceedsAfterCheRestBeforeAshTargetLock() {
		createTestEntities();

		// Carry WA started, TV still idling at AST
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		// After this step the Carry WI will change so carry WA needs to be saved since it has a collection and delivery
		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );
		assertEcEvent( "TVCO", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE );

		assertEcEvent( "TVCO", false );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );
		assertEcEvent( "AVCO", false );

		// After this step the Carry WI will change so carry WA needs to be saved since it has a collection and delivery
		Serializable qcWaGkey = handleQcUnloadedToQcLane( true );
		// Idle state after the unlock
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcMainTrolley() ) );
		assertWaWiCheStates( WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );

		assertEcEvent( "AVCO", false );
		assertEcEvent( "TYDR", false );

		sessionForYard1111().invokeRunnable(  () ->{
			// Cancelling dispatch rejects the WA and returns the CHE to IDLE, while the WI stays
			// CARRY_UNDERWAY.
			getControlDispatcher().cancelDispatch( _data.getCarryWaFromWi(), null,  new Date() );
		} ).throwIfError();

		assertWaWiCheStates( WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE );

		sessionForYard1111().invokeRunnable( () ->{
			// A WA is found or created again for the carry CHE and WI after the cancel. Target
			// lock below then uses _data.getCarryWaGkey() rather than receiveWaGkey.
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment( _data.getCarryChe(), _data.getCarryWi() );
			assertNotNull( wa );
		} ).throwIfError();

		assertHandlerRunsOk(
				new HandleAhtTargetLocked()
				, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), _data.getCarryWaGkey() )
		);

		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE );

		assertLadenItvDispatched(); //we wont be logging in the simulator java process, so we will simulate this shlep

		// carry wa no longer considered, no reason to have carry wa anymore
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE );

	}

	//this test checks 2 things
	//1)if the truck has moved onto the automation zone and container can be ground into the chassis, the abort will drop the container onto the truck
	//and then the ash conversion will happen because the truck and container are both available
	//truck here will simulate the im state. who knows what process did the invocation of the abort code
	public void testContainerNotCarriedByShuttleAbort() throws BizViolation {
		// Same setup as the ABLA case below, and only the abort description differs. Here ABUL is
		// written and auto dispatch stays on.
		setupDataAndArriveShuttleAtQc();
		assertLadenItvDispatched(); //we wont be logging in the simulator java process, so we will simulate this shlep
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );
		runAbortHandlerAndAssert( "DESTINATION_INVALID", "ContainerNotCarriedByVehicle", "ABUL" , false );
	}



	/**
	 * This test also checks 2 things
	 * First the truck is already in the automation zone (carrying process is initiated before "fetched", unit is already carried to the destination handed over to the automation)
	 * Second unit, has been carried for some reason. That unit is not ash unit.
	 * Abort here will generate a new order to drive the truck onto the yard.
	 * This test can be re-written such that the hocalaack truck actually has the ash unit and is "fetched" by the qc
	 * In other words, there is some skipping going on in this test
	 */
	public void testInvalidContainerCarriedByShuttleAbort() throws BizViolation {
		setupDataAndArriveShuttleAtQc();
		assertLadenItvDispatched(); //we wont be logging in the simulator java process, so we will simulate this shlep
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR );
		// InvalidContainerCarriedByVehicle must write ABLA and suspend auto dispatch.
		runAbortHandlerAndAssert( "DESTINATION_INVALID", "InvalidContainerCarriedByVehicle", "ABLA" , true );
	}

	//ash unit is fetched
	//qc cad sends prevent lifting
	//abr4v, checking if the container is the same container for WI.
	//If so, create new order and drop the unit back again to the same auto db
	//create an ash order for dbfl (dbpl in aux zone right after databin)
	public void testContainerCarriedByShuttleAbort() throws BizViolation {
		createTestEntities();

		handleQcUnloadedToQcLane( true );
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		// This abort comes right after order sent, before any travel. It must still end in ABORTED
		// and CARRY_READY, with ABLA written and auto dispatch suspended.
		runAbortHandlerAndAssert( "DESTINATION_INVALID", "ContainerCarriedByVehicle", "ABLA" , true );
	}

	/**
	 * Shared setup: QC lane unload first, then order, travel, target lock and arrival at the main
	 * trolley position. States after arrival are left for the caller to check.
	 */
	private void setupDataAndArriveShuttleAtQc() {
		createTestEntities();

		Serializable qcWaGkey = handleQcUnloadedToQcLane( true );
		assertWaWiCheStates( WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		Serializable receiveWaGkey = _data.getCarryWaGkey();
		Map<String,Object> inMap = handlerInputMap( receiveWaGkey );
		assertHandlerRunsOk( new HandleAshInitializeOrder(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		assertEcEvent( "IDLE", false );

		assertHandlerRunsOk( new HandleAshOrderSent(), inMap );
		assertWaWiCheStates( WaStatusEnum.SENT, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE );

		// Travel to QC
		assertHandlerRunsOk( new HandleAshTravelToQcToLoad(), inMap );
		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertEcEvent( "TVCO", true );

		assertHandlerRunsOk(
				new HandleAhtTargetLocked()
				, eventFieldMapForTargetLocked( qcWaGkey, _tlsVesselDischargeJobTestData.getQcRefId(), receiveWaGkey )
		);

		assertWaWiCheStates( WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR );

		assertHandlerRunsOk( new HandleAshAtQcToLoad(), eventFieldMapForCheAtDest( _data.getCarryWaGkey(), TlsVesselDischargeJobTestData.getTestData().getAutoDbPosQcMainTrolley() ) );
	}

	/**
	 * Every abort here must end with WA ABORTED, WI CARRY_READY, suspend state NONE and CHE IDLE.
	 * Only the EC event type and the suspend-auto-dispatch flag vary between callers. The WA error
	 * details are compared with the description, not the code.
	 */
	private void runAbortHandlerAndAssert( @NotNull String inAbortCode, @NotNull String inAbortDesc, @NotNull String inEcEventExpected, boolean inAshSuspendAutoDispatch ) {
		invokeAbortTaskHandler( _data.getCarryWaGkey(),inAbortCode,inAbortDesc );

		assertWaWiCheStates( WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE );
		assertEcEvent( _data.getCarryCheName(), inEcEventExpected, true );

		sessionForYard1111().invokeRunnable( () ->{
			assertTrue( inAshSuspendAutoDispatch == _data.getCarryChe().getCheSuspendAutoDispatch().booleanValue() );
			assertEquals( "WA error reason is wrong", inAbortDesc,_data.getCarryWaFromWi().getWorkassignmentErrorDetails() );
		} ).throwIfError();
	}

    /**
     * Runs HandleAshOrderAborted in its own session, with the WA gkey, problem code and problem
     * detail as event fields.
     */
    private void invokeAbortTaskHandler( @NotNull Serializable inWaGkey, @NotNull String inAbortCode, @NotNull String inAbortDesc ) {
		sessionForYard1111().invokeRunnable(()->
			{
				Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
				eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
				eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inAbortCode);
				eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, inAbortDesc);
				ControlTestUtils.assertTaskHandlerExtensionRunsOk(
						ContextHelper.getThreadUserContext()
						, "HandleAshOrderAborted"
						, BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), eventFieldMap));
			}
		).throwIfError();
	}

	/**
	 * Wraps the base check in its own session and passes null for the four remaining arguments.
	 */
	@Override
	protected void assertEcEvent( String inCheName, String inEcEventType, boolean inExists ) {
		startHibernateAtYard1111();
		assertEcEvent( inCheName, inEcEventType, null, null, null, null, inExists );
		endHibernate();
	}

	private  TlsVesselDischargeJobTestData _tlsVesselDischargeJobTestData =  TlsVesselDischargeJobTestData.getTestData();

	private static final Logger LOGGER = Logger
			.getLogger( AshToQcUnladenTaskHandlerSaTestSuite.class );
	
	private static final String YARD_MODEL_CODE = "70356";
}
