/*
 * Test-case base for task handler tests that move a single container. It gives subclasses helpers
 * that set up scenario state and assert on it through one shared test data object. Suite-wide data
 * is built once per concrete test class by initializeGlobalData and handed to each test through
 * activateInitializedGlobalData, which must run before any helper that reads _data. Most helpers
 * open a session with startHibernateAtYard1111, act on or check the carry work instruction, the
 * unit facility visit or the carry CHE held by _data, and close it with endHibernate; later ones
 * run the same kind of body inside sessionForYard1111().invokeRunnable. Helpers that drive moves
 * (QC, RGC, AGV and ASC steps) delegate the work to _data and turn a BizViolation into a test
 * failure via failOnException.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTaskHandlerTestCaseForSingles extends BaseTaskHandlerTestCaseForCntrMoves {


	public BaseTaskHandlerTestCaseForSingles(String inTestName) {
		super(inTestName);
	}
	/**
	 * Logger shared by every instance; activateInitializedGlobalData raises its level to DEBUG
	 * whenever it builds the data.
	 */
	private static final Logger LOGGER = Logger.getLogger( BaseTaskHandlerTestCaseForSingles.class );
	/**
	 * Chassis number that moveUnitToChassisOnApron passes to findOrCreateTestChs before attaching
	 * the chassis to the unit.
	 */
	protected static final String CHASSIS_NBR = "TESTCHS1";

	/**
	 * Per-test reference to the suite data. It is set to the same object held in
	 * _initializedGlobalData, so changes a test makes through it stay visible to later tests of
	 * the same suite class until the data is rebuilt.
	 */
	protected BaseSingleCntrMoveTestData _data;


	//-----------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------

	/**
	 * Initializes the data shared by all tests of this suite.
	 */
	protected abstract BaseSingleCntrMoveTestData initializeGlobalData( )
			throws BizViolation;

	// -----------------------------------------
	// Data initialized once and shared by all tests of the owning suite class.
	// Reset this to null to reinitialize it during the next activation.
	// -----------------------------------------
	private static BaseSingleCntrMoveTestData _initializedGlobalData;
	/**
	 * Concrete test class that built _initializedGlobalData. Comparing it with getClass() makes a
	 * different suite running in the same JVM trigger a rebuild instead of reusing another suite's
	 * data.
	 */
	private static Class _ownerSuiteOfGlobalData;

	/**
	 * Sets current data variable to currently initialized data after updating initialized data if needed.
	 */
	protected void activateInitializedGlobalData()
			throws BizViolation {
		// Rebuilds when no data exists yet (first run or after resetGlobalData) or when the
		// running test belongs to another suite class. For example, suite A's second test reuses
		// A's data, but the first test of suite B rebuilds and takes ownership.
		if( _initializedGlobalData == null
		    || !getClass().equals( _ownerSuiteOfGlobalData )) {

			LOGGER.setLevel( Level.DEBUG );

			_ownerSuiteOfGlobalData = getClass();

			LOGGER.info("Initializing data for all tests of "
			            + _ownerSuiteOfGlobalData.getSimpleName());

			// Built only on this branch, so initializeGlobalData runs once per suite class rather
			// than once per test.
			_initializedGlobalData = initializeGlobalData( );

			LOGGER.info("Finished initializing data for all tests of "
			            + _ownerSuiteOfGlobalData.getSimpleName());
		}
		// Runs on every activation, whether the data was just built or reused, so the defaults
		// that populateWitDefaultValues applies are reapplied before each test that activates the
		// data.
		_initializedGlobalData.populateWitDefaultValues();
		_data = _initializedGlobalData;
	}

	@Override
	protected void assertWaCheStates( WaStatusEnum inExpectedWaStatus,
			CheJobStepStateEnum inExpectedCheJobStepState ) {
		startHibernateAtYard1111( );
		// The data object checks the carry work assignment and the CHE job step inside the session
		// opened above.
		_data.assertCarryWaCheStates(inExpectedWaStatus, inExpectedCheJobStepState);
		this.endHibernate( );
	}

	@Override
	protected void assertWaWiCheStates( WaStatusEnum inExpectedWaStatus,
			WiMoveStageEnum inExpectedWiMoveStage,
			WiSuspendStateEnum inExpectedSuspendState,
			CheJobStepStateEnum inExpectedCheJobStepState ) {
		startHibernateAtYard1111( );
		// The data object's check covers work assignment status, move stage and CHE step. The
		// suspend state is asserted separately on the next line against the carry WI.
		_data.assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inExpectedCheJobStepState);
		assertEquals( inExpectedSuspendState, _data.getCarryWi().getWiSuspendState() );
		this.endHibernate( );
	}

	// -----------------------------------------
	// Expects the carry WI not to be suspended.
	// -----------------------------------------

	@Override
	protected void assertWaWiCheStates( WaStatusEnum inExpectedWaStatus,
			WiMoveStageEnum inExpectedWiMoveStage,
			CheJobStepStateEnum inExpectedCheJobStepState ) {
		// Delegates with WiSuspendStateEnum.NONE, so callers that don't pass a suspend state still
		// fail if the carry WI is suspended.
		assertWaWiCheStates( inExpectedWaStatus, inExpectedWiMoveStage, WiSuspendStateEnum.NONE, inExpectedCheJobStepState );
	}

	@Override
	protected void assertWaWiStates( Long inWaGkey,
			WaStatusEnum inExpectedWaStatus,
			WiMoveStageEnum inExpectedWiMoveStage ) {
		// Passes the suite data to the inherited overload, which checks the work assignment given
		// by inWaGkey rather than necessarily the carry one.
		assertWaWiStates( _data, inWaGkey, inExpectedWaStatus, inExpectedWiMoveStage );
	}

	/**
	 * Asserts that the transfer WI's fetch EC state equals inExpectedEcState.
	 */
	protected void assertTransferWiEcStateFetch( WiEcStateEnum inExpectedEcState ) {
		startHibernateAtYard1111( );
		_data.assertTransferWiEcStateFetch( inExpectedEcState );
		this.endHibernate( );
	}

	@Override
	protected void assertCarryWaProgress( String inProgress ) {
		startHibernateAtYard1111( );
		_data.assertCarryWaProgress( inProgress );
		this.endHibernate( );
	}

	// -----------------------------------------
	// Other misc helpers
	// -----------------------------------------

	/**
	 * Marries the unit to the current data's CHS_NBR,  "TESTCHS1". Chassis are not a currently-defined ATS yet
	 * so we simulate this situation.
	 * </p>
	 * And record an apron position.
	 */

	protected void moveUnitToChassisOnApron( ) {
		try {
			startHibernateAtYard1111( );
			// Records a yard move of the unit facility visit to the position of the logical apron
			// block before the chassis is attached, so the unit has an apron position when it is
			// married.
			getControlManager().recordUfvYardMove( ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN ), _data.getUfv() );

			// The unit is reached through the carry WI's unit facility visit;
			// assertUnitMarriedToChassis and assertChassisDivorced read the carriage through the
			// same path.
			UnitFacilityVisit ufv = _data.getCarryWi().getWiUfv();
			Unit unit = ufv.getUfvUnit();
			Chassis chs = findOrCreateTestChs( CHASSIS_NBR );
			// Attaches the chassis in the CARRIAGE role, which is what getUnitCarriageUnit reads
			// back in the two chassis assertions below.
			unit.attachEquipment( chs, EqUnitRoleEnum.CARRIAGE, true );
		} catch( BizViolation bv ) {
			failOnException( "moveUnitToChassisOnApron", bv );
		} finally {
			// endHibernate runs in finally, so the session closes even when recording the move or
			// attaching the chassis fails.
			this.endHibernate( );
		}
	}

	protected void assertUnitMarriedToChassis( ) {
		startHibernateAtYard1111( );
		// A non-null carriage unit counts as married; assertChassisDivorced checks the opposite on
		// the same path.
		assertNotNull( "Carry WI is married to a chassis", _data.getCarryWi().getWiUfv().getUfvUnit().getUnitCarriageUnit() );
		this.endHibernate( );
	}

	protected void assertChassisDivorced( ) {
		startHibernateAtYard1111( );
		assertNull( "Carry WI chassis divorced", _data.getCarryWi().getWiUfv().getUfvUnit().getUnitCarriageUnit() );
		this.endHibernate( );
	}

	protected void setCasUnitRef( @Nullable String inUnitRef ) {
		startHibernateAtYard1111( );
		// Logs the old and new CAS reference with the primary equipment id before the change, so
		// test logs show each transition.
		LOGGER.info( "Changing CAS reference " + _data.getUfv().getUfvCasUnitReference() + " to " + inUnitRef + " for " + _data.getUfv().getPrimaryEqId( ) );
		// Written through the generic field setter with UnitField.UFV_CAS_UNIT_REFERENCE; the
		// parameter is nullable, and null is passed through as the new value.
		_data.getUfv().setFieldValue( UnitField.UFV_CAS_UNIT_REFERENCE, inUnitRef );
		this.endHibernate( );
	}


	protected void assertCasUnitRef( @Nullable String inUnitReferenceId ) {
		startHibernateAtYard1111( );
		assertEquals( inUnitReferenceId, _data.getUfv().getUfvCasUnitReference( ) );
		this.endHibernate( );
	}



	protected void assertWiMoveKind( @NotNull Long inWiGkey, @NotNull WiMoveKindEnum inExpectedWiMoveKind ) {
		try {
			this.startHibernateAtYard1111();
			// Loads the instruction by primary key in this session. Unlike most helpers this one
			// does not go through _data, so any WI gkey can be checked.
			WorkInstruction wi = WorkInstruction.hydrate( inWiGkey);
			WiMoveKindEnum moveKindEnum = wi.getWiMoveKind();

			assertEquals( String.format("invalid wiMoveKindEnum for wi: (%s)", wi.describeWi()),inExpectedWiMoveKind,moveKindEnum);

		} catch(Exception inEx) {
			LogUtils.forceLogAtDebug( LOGGER, CarinaUtils.getStackTrace(inEx));
			fail(inEx.getMessage());
		} finally {
			endHibernate();
		}
	}


	@Override
	protected void assertEcEvent( String inEcEventType, boolean inExpectEquipmentCyceleventExists ) {
		// Passes the suite data to the inherited overload.
		assertEcEvent( _data, inEcEventType, inExpectEquipmentCyceleventExists );
	}


    protected void assertTransferTimeHistoryEvent( String inEciLocationString,
                                                   TransferTimeHistoryTypeEnum inTthType, boolean inCheckEndTime ) {
        startHibernateAtYard1111( );
        // try to find transfer time history for the position and type 
        UserContext userContext = ContextHelper.getThreadUserContext();
        // Resolves the ECI location string with a 20-foot basic length, whatever the actual unit's
        // length.
        EciPosition eciPos = new EciPosition( userContext, inEciLocationString, EquipBasicLengthEnum.BASIC20 );
        assertNotNull( eciPos );
        LocPosition locPos = eciPos.getLocPosition();
        assertNotNull( locPos );
        // Takes the latest transfer time history record for the resolved bin and the given type;
        // earlier records for the same bin are not checked.
        TransferTimeHistory tthRec = TransferTimeHistory.findLatestRecord( locPos.getPosBin(), inTthType );
        assertNotNull( tthRec );
        // When inCheckEndTime is false, a record with no end time also passes.
        if ( inCheckEndTime ) {
            assertNotNull( tthRec.getTthistoryEndTime() );
        }
        this.endHibernate( );
    }

    
	@Override
	protected void assertPowLastQuayOrRailAccessTime( ) {
		startHibernateAtYard1111( );
		// Checks the carry WI through the inherited overload, inside this session.
		assertPowLastQuayOrRailAccessTime( _data.getCarryWi( ) );
		this.endHibernate( );
	}


	protected void makeSureWiEcStateIsNotSetAndNotLinkedToWa( ){

		// The gkey is read first and the instruction is hydrated inside the new session, so the
		// checks and the update below act on the instance loaded there.
		Serializable wiGkey = _data.getCarryWiGkey( );

		startHibernateAtYard1111( );
		WorkInstruction wi = WorkInstruction.hydrate( wiGkey );
		assertNotNull( wi );
        // Precondition: the carry WI must not yet point to a CHE work assignment. The helper then
        // clears the dispatch EC state flag, so that assertWiEcStateIsSetAndLinkedToWa can detect
        // a later step setting it again.
        assertNull( "wi and qcWa is should not be linked at this point.", wi.getWiCheWorkAssignment());

        // clear the dispatch EC state
		wi.updateWiEcStateDispatch( false );

		this.endHibernate( );
	}


	protected void assertWiEcStateIsSetAndLinkedToWa( @NotNull Long inQcWaGkey ) {
		startHibernateAtYard1111( );

		WorkInstruction wi = _data.getCarryWi( );
		assertNotNull( wi );
		WorkAssignment wa = WorkAssignment.hydrate( inQcWaGkey );
		assertNotNull( "work assignment does not exist for gkey: " + inQcWaGkey, wa );
		// Compares the linked assignment's gkey with inQcWaGkey, so the link must point to that
		// exact QC work assignment; the hydrate above only proves that the assignment exists.
		assertEquals( inQcWaGkey, wi.getWiCheWorkAssignment().getWorkassignmentGkey());

		// Together with the link check, this is the counterpart of
		// makeSureWiEcStateIsNotSetAndNotLinkedToWa.
		assertTrue( "wiEcStateDispatch was not set to true. ", wi.getWiEcStateDispatch() );
		this.endHibernate( );
	}

	/*
	* Asserts that the ITV dispatch values of the carry WI are reset:
	* - WiEcState.itvDispatch = false
	* - WorkInstruction.wiITV = null
	* - WorkInstruction.itvId = null
	* - WorkInstruction.mvhsCarryCheIndex = null or 0
	* - WorkInstruction.mvhsCarryCheId = null or empty
	*/
	@Override
	protected void assertWiItvUndispatched() {
		startHibernateAtYard1111();
		WorkInstruction wiUndispatched = _data.getCarryWi();

		assertFalse(wiUndispatched.getWiEcStateItvDispatch());
		assertNull(wiUndispatched.getWiItv());
		assertNull(wiUndispatched.getWiItvId());

		// Either unset form passes: an index of null or 0 and an id of null or "" all count as
		// undispatched.
		assertTrue(wiUndispatched.getMvhsCarryCheIndex() == null ||
				wiUndispatched.getMvhsCarryCheIndex() == 0);
		assertTrue(wiUndispatched.getMvhsCarryCheId() == null ||
				wiUndispatched.getMvhsCarryCheId().isEmpty());
		endHibernate();
	}

	protected static void resetGlobalData() {
		// Only the data is cleared and the owner class is kept; the null data alone makes the next
		// activateInitializedGlobalData rebuild.
		_initializedGlobalData = null;
	}

	protected void completeAscTransferContainerOnAgv() {
		try {
			startHibernateAtYard1111();
			// Performs performMoveTo1stTz through the data object, then checks the unit's last
			// known position with assertPosIsTp in the same session.
			_data.performMoveTo1stTz();
			ControlTestUtils.assertPosIsTp( _data.getUfv().getUfvLastKnownPosition());
		} catch ( BizViolation bv ) {
			failOnException( "completeAscTransferContainerOnAgv", bv );
		} finally {
			this.endHibernate( );
		}
		// Repeats the same check in a new session after the first one has ended, so the position
		// is also verified outside the session in which the move was made.
		startHibernateAtYard1111();
		ControlTestUtils.assertPosIsTp( _data.getUfv().getUfvLastKnownPosition());
		this.endHibernate( );
	}


	@Override
	protected void handleQcUnloadedToAgv( ) {
		startHibernateAtYard1111( );
		try {
			// Creates a new fetch work assignment for the fetch CHE and tags it QC_MOVE before the
			// data object completes the vessel-to-ITV move with it.
			WorkAssignment fetchWa = WorkAssignment.create( _data.getFetchChe( ) );
			fetchWa.setWorkassignmentMovePurposeEnum( WaMovePurposeEnum.QC_MOVE );
			_data.completeQcMoveCtrFromVesselToItv( fetchWa, true );
		} catch( BizViolation bv ) {
			failOnException( "QC unloaded", bv );
		} finally {
			this.endHibernate( );
		}
	}


	/**
	 * Handle QC_MOVE: Vessel to QC lane.
	 */
	@Override
	protected Serializable handleQcUnloadedToQcLane( boolean inIsContainerIdentified ) {

		// Stays null if a BizViolation is caught and failOnException returns; otherwise it holds
		// the gkey of the fetch work assignment created below.
		Serializable qcWaGkey = null;
		startHibernateAtYard1111( );
		try {
			WorkAssignment fetchWa = WorkAssignment.create( _data.getFetchChe( ) );
			fetchWa.setWorkassignmentMovePurposeEnum( WaMovePurposeEnum.QC_MOVE );
			// The flag chooses between the known-container and the unknown-container
			// vessel-to-QC-lane move on the data object. Both moves use the same newly created
			// QC_MOVE work assignment.
			if( inIsContainerIdentified ){
				_data.completeQcMoveKnownCtrFromVesselToQcLane( fetchWa );
			} else {
				_data.completeQcMoveUnknownCtrFromVesselToQcLane( fetchWa );
			}
			// Read after the move and returned, so the caller can check the WI link, for example
			// with assertWiEcStateIsSetAndLinkedToWa.
			qcWaGkey = fetchWa.getWorkassignmentGkey( );
		} catch( BizViolation bv ) {
			failOnException( "QC unloaded", bv );
		} finally {
			this.endHibernate( );
		}
		return qcWaGkey;
	}


	/**
	 * Handle RGC_MOVE: Rail to AGV.
	 */
	@Override
	protected void handleRgcUnloadedToAgv( ) {
		startHibernateAtYard1111( );
		try {
			// Completes the rail-to-AGV move with the carry work assignment taken from the WI. It
			// then marks the instruction preceding the carry WI as COMPLETE and saves it, so that
			// earlier step is closed as well.
			_data.completeRgcMoveCtrFromRailToAgv( _data.getCarryWaFromWi( ) );
			WorkInstruction fetchWi = _data.getCarryWi( ).getPreviousWorkInstruction( );
			fetchWi.updateWiMoveStage( WiMoveStageEnum.COMPLETE );
			_hibernateApi.saveOrUpdate( fetchWi );
		} catch( BizViolation bv ) {
			failOnException( "RGC unloaded", bv );
		} finally {
			this.endHibernate( );
		}
	}

	/**
	 * Handle QC_MOVE: Lift container off AGV onto a QC lane.
	 */
	protected WorkAssignment qcLiftContainerOffAgv( ) {
		WorkAssignment qcWa = null;
		startHibernateAtYard1111( );
		try {
			// Dispatches the carry WI to the put CHE, which yields the QC work assignment used by
			// the lift-off and returned to the caller. Null is returned if a BizViolation is
			// caught and failOnException returns.
			qcWa = _data.dispatchCarryWiTo( _data.getPutChe( ) );
			_data.qcLiftContainerOffAgv( qcWa );
		} catch( BizViolation bv ) {
			failOnException( "QC unloaded AGV", bv );
		} finally {
			this.endHibernate( );
		}
		return qcWa;
	}

	/**
	 * Roll off to the QC lane from the AGV.
	 */
	protected void agvUnloadedAtQc( ) {
		startHibernateAtYard1111( );
		try {
			// Completes the roll-off with the carry work assignment reached from the carry WI.
			_data.completeAgvUnloadedAtQc( _data.getCarryWaFromWi( ) );
		} catch( BizViolation bv ) {
			failOnException( "AGV unloaded at QC", bv );
		} finally {
			this.endHibernate( );
		}
	}

	protected void updateCarryWiSuspendState( WiSuspendStateEnum inSuspendStateEnum ) {
		startHibernateAtYard1111( );
		// Logs the old and new suspend state names with the WI description. The current state is
		// dereferenced here, so the carry WI is expected to already have a suspend state.
		LOGGER.info( "WiSuspendState " + _data.getCarryWi().getWiSuspendState().getName() + " >> " + inSuspendStateEnum.getName() + ", " + _data.getCarryWi().describeWi() );
		_data.getCarryWi().updateWiSuspendState( inSuspendStateEnum );
		this.endHibernate( );
	}


	/**
	 * Sets CV CVD.
	 */


	protected void setUfvCvCvd( @Nullable final VisitDetails inVisitDetails ) {
		sessionForYard1111().invokeRunnable( () -> {
			final UnitFacilityVisit ufv = this._data.getUfv();
			// Sets the CVD on the effective inbound carrier visit for discharge of the unit's
			// visit, not on a field of the visit itself. It asserts that visit exists before
			// setting the field, and reads the value back afterwards.
			final CarrierVisit cv = InventoryControlUtils.getEffectiveInboundCarrierVisitForDischarge( ufv );
			assertNotNull( cv );
			cv.setFieldValue( ArgoField.CV_CVD, inVisitDetails );
			assertEquals( inVisitDetails, cv.getCvCvd() );
		} ).throwIfError();
	}

	protected void assertUfvAndCarryWiPosMatch( @Nullable String inEciPosition ) {
		startHibernateAtYard1111();
		// create test inputs
		EquipBasicLengthEnum equipBasicLength = ControlTestUtils.getEquipBasicLength( _data.getUfv() );
		EciPosition eciPos = new EciPosition( ContextHelper.getThreadUserContext(), inEciPosition, equipBasicLength );
		LocPosition eciLocPos = eciPos.getLocPosition();
		LocPosition ufvPos = _data.getUfv().getUfvLastKnownPosition();
		LocPosition carryWiPos = _data.getCarryWi().getWiToPosition();
		// perform tests
		assertNotNull(eciLocPos);
		assertNotNull(ufvPos);
		assertNotNull(carryWiPos);
		assertNotNull(eciLocPos.getPosBin());
		assertNotNull(ufvPos.getPosBin());
		assertNotNull(carryWiPos.getPosBin());
		// The bin resolved from the ECI position must equal both the unit's last known bin and the
		// carry WI's destination bin.
		assertEquals(eciLocPos.getPosBin(), ufvPos.getPosBin());
		assertEquals(eciLocPos.getPosBin(), carryWiPos.getPosBin());
		assertEquals(ufvPos.getPosBin(), carryWiPos.getPosBin());

		endHibernate();
	}

	protected void assertUfvLastKnownEciPos( @NotNull final String inEciPosition ) {
		startHibernateAtYard1111();

		// create test inputs
		EciPosition eciPos = new EciPosition( ContextHelper.getThreadUserContext(),
		                                      inEciPosition, EquipBasicLengthEnum.BASIC20 );
		// perform test
		assertNotNull( eciPos.getLocPosition() );
		// Compares only bins, so the slot within the bin is not checked.
		assertEquals( eciPos.getLocPosition().getPosBin(), _data.getUfv().getUfvLastKnownPosition().getPosBin() );

		endHibernate();
	}

	protected void assertUfvLastKnownPosOnCarryChe( String inCheName ) {
		try {
			startHibernateAtYard1111();
			// The unit counts as on the carry CHE when the slot of its last known position equals
			// the given CHE name.
			String slotOnCarryChe = _data.getUfv().getUfvLastKnownPosition().getPosSlot( );
			assertEquals( "Slots don't match. ", inCheName, slotOnCarryChe );
		} finally {
			endHibernate();
		}
	}

	/**
	 * Asserts Ufv's most recent position is "inPosition", or that it's null if inPosition is null.
	 * Note that the input may be fully qualified with a level suffix.
	 */

	protected void assertUfvLastKnownPos( @Nullable String inPosition ) {

		// drop anything from the first '.' on
		String truncatedPos = null;
		if( inPosition != null ) {
			// Truncates only when a '.' exists past the first character. For example, "AB12.3"
			// becomes "AB12", while ".3" is kept as is.
			truncatedPos = inPosition.indexOf( '.' ) > 0 ? inPosition.substring( 0, inPosition.indexOf( '.' ) ) : inPosition;
		}
		startHibernateAtYard1111( );

		AbstractBin ufvBin = _data.getUfv().getUfvLastKnownPosition().getPosBin();
		// For a null expectation, the check fails only when both a bin and a slot are present; a
		// position with a bin but no slot passes.
		if( inPosition == null ) {
			if( ufvBin != null &&  _data.getUfv().getUfvLastKnownPosition().getPosSlot() != null ) {
				fail( "expected null UFV last known pos, actual " + ufvBin.getAbnName() + " / " + ufvBin.getAbnNameAlt() );
			}
		} else {
			// Matches either the bin's name or its alternate name. For example, "AB12" passes when
			// it equals either of them.
			assertTrue( "expected UFV last known pos = " + truncatedPos + ", actual " + ufvBin.getAbnName() + " / " + ufvBin.getAbnNameAlt(),
			            truncatedPos.equals( ufvBin.getAbnName() ) || truncatedPos.equals( ufvBin.getAbnNameAlt() ) );
		}
		this.endHibernate( );
	}

	protected void assertUfvDoorAndOrientation( DoorDirectionEnum inExpectedDoorDir, String inExpectedOrientation ) {
		startHibernateAtYard1111( );
		_data.assertUfvDoorAndOrientation( (Long) _data.getUfvGkey(), inExpectedDoorDir, inExpectedOrientation );
		this.endHibernate( );
	}

	protected void assertCarryCheLastKnownPosIsTp( String inTpName ) {
		startHibernateAtYard1111( );
		LocPosition cheLastKnownPos = _data.getCarryChe( ).getCheLastKnownLocPos( );
		ControlTestUtils.assertPosIsTp( cheLastKnownPos, inTpName );
		// Also requires the CHE's stored last-position string to equal the name of its last known
		// position, so the two recorded forms agree.
		assertEquals( "Expecting che last position", cheLastKnownPos.getPosName( ), _data.getCarryChe( ).getCheLastPosition( ) );
		this.endHibernate( );
	}

	protected void assertCarryCheLastKnownPosIsTz( String inTzName ) {
		startHibernateAtYard1111( );
		ControlTestUtils.assertPosIsTz( _data.getCarryChe( ).getCheLastKnownLocPos( ), inTzName );
		this.endHibernate( );
	}

	protected void assertCarryCheLastKnownPosIs( String inPosName ) {
		startHibernateAtYard1111( );
		// Compares the slot of the CHE's last known position, not its name as in
		// assertCarryCheLastKnownPosIsTp.
		assertEquals( _data.getCarryChe( ) + " last known pos is " + inPosName, inPosName, _data.getCarryChe( ).getCheLastKnownLocPos( ).getPosSlot( ) );
		this.endHibernate( );
	}

	protected void assertLadenItvDispatched( ) {
		// The no-argument form expects the dispatch to produce a new work assignment.
		assertLadenItvDispatched( true );
	}
	protected void assertLadenItvDispatched( boolean inExpectSuccess ) {
		startHibernateAtYard1111( );
		try {
			// Attempts a laden ITV dispatch for the carry CHE; a non-null result is the new work
			// assignment.
			WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch( _data.getCarryChe( ) );
			if( inExpectSuccess ) {
				assertNotNull( "LadenItvDispatched resulted in no new WA", newWa );
			} else {
				assertNull( "LadenItvDispatched resulted in new WA", newWa );
				// When no WA was expected, logs whether laden dispatch was requested on the carry
				// WI, which helps tell why the attempt returned null.
				if( !_data.getCarryWi( ).isLadenDispatchRequested( ) ) {
					LOGGER.info( "LadenItvDispatched could not succeed because isLadenDispatchRequested=false, " + _data.getCarryWi( ).describeWi( ) );
				}
			}


		} catch( BizViolation bv ) {
			failOnException( "assertLadenItvDispatches", bv );
		} finally {
			this.endHibernate( );
		}
	}

	/**
	 * Expects a Biz Violation when dispatching an Laden Itv
	 */
	protected void assertLadenItvDispatchThrowsBizViolation(){
		// Set only in the catch block, so the final assertion fails whenever
		// attemptLadenItvDispatch returns normally, with or without a work assignment. The
		// assertion runs after the session is closed.
		Boolean bvCaught = false;
		startHibernateAtYard1111();
		try{
			getControlDispatcher().attemptLadenItvDispatch( _data.getCarryChe() );
		}catch(BizViolation bv){
			bvCaught = true;
			LOGGER.info("BizViolation caught as expected: " + bv.getLocalizedMessage());
		}finally{
			this.endHibernate();
		}
		assertTrue(bvCaught);
	}

	/**
	 * Asserts the carry CHE's auto dispatch suspend state.
	 */
	protected void assertCarryCheAutoDispatchState( boolean inIsSuspended ) {
		startHibernateAtYard1111();
		boolean cheSuspendAutoDispatch = _data.getCarryChe().getCheSuspendAutoDispatch();
		assertEquals("Che Suspend Auto Dispatch is wrong...", inIsSuspended, cheSuspendAutoDispatch);
		endHibernate();
	}




	protected Map<String, Object> getExtendedHandlerInputMap( Serializable inWaGkey, Double inMeasuredWeightKg) {
		// Extended fields keyed by metafield id for the bus event. The WA gkey is put here and
		// also named as the event's key field below.
		Map<MetafieldId, Serializable> extendedMap = new HashMap<MetafieldId, Serializable>();
		extendedMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey );

		// origin positions of the CHE and the container
		EciPosition pos = ControlTestUtils.getEciPositionFromPos(
				getTestUserContextAtYrd1111(), _data.getOriginPositionEcsFormat() );
        // The same origin position, built from the data's ECS-format origin, is used for both the
        // CHE and the first container.
        extendedMap.put( EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, pos );
		extendedMap.put( EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, pos );

		// The measured weight is stored as given, including null.
		extendedMap.put( EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inMeasuredWeightKg);
		// Wraps the fields in a DB_ENTITY_UPDATED event for the entity "WorkAssignment" and
		// returns it in a single-entry map under "WORKFLOW_EVENT".
		BaseBusEvent baseBusEvent = new BaseBusEvent( getTestUserContextAtYrd1111(),
				BusEventTypeEnum.DB_ENTITY_UPDATED.getName(), "WorkAssignment",
				ArgoField.WORKASSIGNMENT_GKEY, extendedMap);
		Map<String, Object> theMap = new HashMap<String, Object>();
		theMap.put( "WORKFLOW_EVENT", baseBusEvent);
		return theMap;
	}

	protected void checkUnitYardMeasuredWeight( Double inMeasuredWeightKg) {
		startHibernateAtYard1111();
		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");

		try {
			// Looks the unit up by the fixed id "TEST0000001" rather than through _data, so this
			// check only applies to test data that uses that id.
			SearchResults results = unitFinder.findUfvByExactDigits("TEST0000001", true, true);
			assertNotNull("Could not find test Unit TEST0000001", results);

			UnitFacilityVisit ufv = ( UnitFacilityVisit ) HibernateApi.getInstance().load( UnitFacilityVisit.class, results.getFoundPrimaryKey());

			// check the yard measured weight on the unit which has been updated
			if ( ufv == null || ufv.getUfvUnit() == null ) {
				fail("Could not find test Unit.");
			}
			// Compares Double objects with equals, so a null expectation matches only a null yard
			// measured weight, and 20000.0 matches only 20000.0.
			assertEquals("Ufv " + ufv + " has wrong yard measured weight.", inMeasuredWeightKg, ufv.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
			LOGGER.info("Verified that Unit YardMeasured weight has been updated to " + ufv.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
		} catch (BizViolation inBizViolation) {
			fail(inBizViolation.getMessage());
		} finally {
			this.endHibernate();
		}
	}

	protected void assertVesselDischargeBentoNotProcessed(){
		sessionForYard1111().invokeRunnable( () -> {
			// Both bento helpers require a vessel-discharge WI. "Not processed" means its actual
			// sequence is still blank, and "processed" means it is no longer blank.
			assertTrue(_data.getCarryWi().isVesselDisch());
			assertTrue(_data.getCarryWi().isActualSequenceBlank());
		} ).throwIfError();
	}

	protected void assertVesselDischargeBentoProcessed(){
		sessionForYard1111().invokeRunnable( () -> {
			assertTrue(_data.getCarryWi().isVesselDisch());
			assertFalse(_data.getCarryWi().isActualSequenceBlank());
		} ).throwIfError();
	}

	protected void assertUfvCasTranRef( @Nullable String inTranReferenceId ){
		sessionForYard1111().invokeRunnable( () -> {
			// As in the other invokeRunnable helpers, the assertion runs in the session body, and
			// throwIfError is called on the returned result.
			assertEquals( inTranReferenceId, _data.getUfv().getUfvCasTransactionReference( ) );
		} ).throwIfError();
	}

	protected void assertUfvSlotOnCarriage( @Nullable String inSlotOnCarriage ) {
		sessionForYard1111().invokeRunnable( () -> {
			// Compares the slot-on-carriage part of the last known position; a null expectation
			// matches only a null value.
			String slotOnCarriage = _data.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage();
			assertEquals( "Slot on carriage didn't match. ", inSlotOnCarriage, slotOnCarriage );
		} ).throwIfError();
	}
}
