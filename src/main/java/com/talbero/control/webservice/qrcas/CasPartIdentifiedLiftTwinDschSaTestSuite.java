/*
 * Tests the discharge of twin containers that a QC sets down unidentified, with each twin later
 * identified, lifted by one yard carry CHE, or both, in every order. Each test first drives the
 * twins onto the QC lane, using position updates for the QC lift and set or using
 * dischargeUnidentifiedTwinsOnQcLane. It then mixes identify web-service calls, published
 * unidentified-lift events and direct control-manager lifts. After each twin is handled,
 * waitForDischargeToBeProcessed polls by running the bento sender job until that twin's WI has an
 * actual sequence. The tests then check the WI move stage and the work assignment state, and
 * assert cumulative bento and UFV totals on the one job tester. A last job run per test checks
 * that nothing is counted twice.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselDischargeTestData;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helpers called here but not defined, such as sendPositionUpdateForTwins, waitForEcEvent,
 * waitForWaErrorDetails and runVslDschBentoSenderJobAtYard1111, come from the base test case; the
 * getter overrides further down feed it this suite's twin data.
 */
public class CasPartIdentifiedLiftTwinDschSaTestSuite extends BaseCasUnitPositionUpdateTestCase {

	// ------------------------------------------------------------------------
	// CONSTRUCT
	public CasPartIdentifiedLiftTwinDschSaTestSuite( final String inS ) {
		super( inS );
	}


	@Override
	protected void setUp() throws Exception {
		// Assigned before super.setUp() because every getter override below dereferences _data, so
		// they already work if the base setup calls them.
		_data = DtlsTwinVesselDischargeTestData.getTestData();
		// Yard and CHE setup runs inside a yard session; throwIfError turns any failure in the
		// runnable into a test failure instead of letting it pass silently.
		sessionForYard1111().invokeRunnable( () -> _data.initYardAndChes() ).throwIfError();
		// Builds the work-assignment events published by the unidentified-lift helpers and
		// supplies the user context that getQcWaGkey passes to the biz facade.
		_eciEventHelper = new EciEventHelper( "dtls1" );
		// Publisher used only to send the ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE events.
		_eventBusClient = (IEventBusClient)PortalApplicationContext.getBean( "eventBusPublisher" );
		super.setUp();

		// Settings and CHE links are applied after super.setUp(), inside a yard session, so each
		// test starts with them in force.
		sessionForYard1111().invokeRunnable( () -> {
			// Turns on the setting this suite exercises; tearDown turns it back off.
			setSetting( ControlConfig.CONTROL_PROCESS_PARTIALLY_IDENTIFIED_DISCH, true );
			// With bento sending moved to a background job, the tests must run the sender job
			// themselves, and the WAs are expected to carry VSL_DSCH_BENTO_JOB_NOT_LAUNCHED.
			setSetting( ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true );
			// Both carry WIs point at the same carry CHE, so either twin, or both in turn, can be
			// lifted by the one yard chassis named by getCarryCheName.
			_data.getCarryWi1().setCheFromCheId( _data.getCarryChe().getCheId() );
			_data.getCarryWi2().setCheFromCheId( _data.getCarryChe().getCheId() );
		} ).throwIfError();
	}


	@Override
	protected void tearDown() throws Exception {
		// Switches the partially-identified discharge setting back off after each test.
		sessionForYard1111().invokeRunnable( () -> setSetting( ControlConfig.CONTROL_PROCESS_PARTIALLY_IDENTIFIED_DISCH, false ) );
	}


	@Override
	protected void reset() throws BizViolation {
		// Purges moves and history before re-initialising units, then resets CHE states, so each
		// scenario begins with fresh, undischarged twins.
		_data.purgeMovesAndHistory();
		_data.initUnits();
		_data.resetCheStates();
	}
	

	/**
	 * Twin 1 is identified, then lifted as identified, so it ends CARRY_UNDERWAY. Twin 2 is
	 * identified but never lifted, so it ends CARRY_READY; the totals go 1, then 2, and a final
	 * job run leaves them at 2.
	 */
	public void test1stTwinIddPicked() {
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef1Identified();
		identifiedTwin1LiftedByYardChe();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		// The tester is created with the test object, so these are running totals over every job
		// run in this test, not counts for the last run.
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		// One more job run after both twins are processed must not raise either total, which shows
		// no twin is sent twice.
		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Same flow as test1stTwinIddPicked but with BENTO_PROCESSING_MECHANISM set to XPS_SERVER;
	 * each WI's actual sequence is also blanked and later restored to check that the job does not
	 * send a twin again.
	 */
	public void test1stTwinIddPickedDelayedResultFromXps() {
		sessionForYard1111().invokeRunnable( () -> setSetting( ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER" ) ).throwIfError();
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef1Identified();
		identifiedTwin1LiftedByYardChe();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
		// The job run that completed twin 1 reported only UFV 1.
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun( (Long)_data.getUfv1Gkey() );

		// Clear the actual WI sequence
		sessionForYard1111().invokeRunnable( () -> {
			WorkInstruction wi = _data.getCarryWi1();
			assertFalse( "WI is discharged", wi.isActualSequenceBlank() );
			// A null actual sequence makes isActualSequenceBlank true again, the same test the
			// wait loop uses to decide that a discharge is done.
			wi.updateWiActualSequence( null );
		} ).throwIfError();
		// The job reruns against the blanked WI; the totals staying at 1 show it sends no second
		// bento for twin 1.
		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun( (Long)_data.getUfv1Gkey() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
		// Twin 2 adds one bento and one UFV, and the last run reports both UFVs.
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun( (Long)_data.getUfv1Gkey(), (Long)_data.getUfv2Gkey() );

		// Clear the actual WI sequence
		sessionForYard1111().invokeRunnable( () -> {
			WorkInstruction wi = _data.getCarryWi2();
			assertFalse( "WI is discharged", wi.isActualSequenceBlank() );
			wi.updateWiActualSequence( null );
		} ).throwIfError();
		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun( (Long)_data.getUfv1Gkey(), (Long)_data.getUfv2Gkey() );

		// Set the actual WI sequence again on both WIs
		sessionForYard1111().invokeRunnable( () -> {
			WorkInstruction wi = _data.getCarryWi1();
			// Both WIs must still be blank from the earlier steps before the sequence is restored
			// to 1.
			assertTrue( "WI is discharged", wi.isActualSequenceBlank() );
			wi.updateWiActualSequence( 1L );

			wi = _data.getCarryWi2();
			assertTrue( "WI is discharged", wi.isActualSequenceBlank() );
			wi.updateWiActualSequence( 1L );

		} ).throwIfError();
		// With both sequences restored, the job run must leave the totals at 2.
		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(); // Checking that no more UFVs were processed
	}


	/**
	 * Twin 1 is identified first but then lifted through the unidentified-lift event, and it must
	 * still end CARRY_UNDERWAY with one bento.
	 */
	public void test1stTwinIddPickedAsUnidd() {
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef1Identified();
		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Reverse order: twin 1 is lifted unidentified before being identified, and the outcome
	 * matches test1stTwinIddPicked.
	 */
	public void test1stTwinPickedIdd() {
		dischargeUnidentifiedTwinsOnQcLane();
		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Mirror of test1stTwinIddPicked with twin 2 handled first; twin 2 ends CARRY_UNDERWAY and
	 * twin 1 CARRY_READY.
	 */
	public void test2ndTwinIddPicked() {
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef2Identified();
		identifiedTwin2LiftedByYardChe();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Mirror of test1stTwinIddPickedAsUnidd for twin 2.
	 */
	public void test2ndTwinIddPickedAsUnidd() {
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef2Identified();
		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Mirror of test1stTwinPickedIdd for twin 2: lift first, identify second.
	 */
	public void test2ndTwinPickedIdd() {
		dischargeUnidentifiedTwinsOnQcLane();
		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Twin 1 is identified while twin 2 is lifted. Twin 1 is processed first but ends CARRY_READY,
	 * because it was never lifted; twin 2 reaches CARRY_UNDERWAY once it is identified.
	 */
	public void test1stTwinIdd2ndTwinPicked() {
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef1Identified();
		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	public void test1stTwinIddOnQcPicked() {
		// Runs the QC lift by hand instead of through dischargeUnidentifiedTwinsOnQcLane, so that
		// twin 1 can be identified between the lift and the set.
		sendPositionUpdateForTwins( "Lift", getStringQcTransId(), "S", "YRD1111", "QC102", "C", "H",
				"L", null, null, null, null, null );
		// Both QCFL events must arrive before the identify call, so the identification happens
		// while the twins are still on the QC.
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), "QC102" );

		qcRef1Identified();
		// The set arrives after twin 1 is identified, so its events differ from the fully
		// unidentified case.
		sendPositionUpdateForTwins( "Set", getStringQcTransId(), "Q", "YRD1111", "QC102", "1", "H",
				"L", "A", null, null, null, null, null );
		// Twin 1's QCFL now carries its unit id, while twin 2 still gets QCPL at QC10211.A, as in
		// the unidentified flow.
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), getUnitId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCPL", getQcRefId2(), "QC10211.A" );
		// Waits for the UCID event that records twin 1's unit id before lifting, so the lift finds
		// the twin already identified.
		waitFor1stTwinIdRecorded();
		identifiedTwin1LiftedByYardChe();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * QC-side identification of twin 1 as in test1stTwinIddOnQcPicked, but twin 2 is the one
	 * lifted; twin 1 ends CARRY_READY and twin 2 CARRY_UNDERWAY.
	 */
	public void test1stTwinIddOnQc2ndTwinPicked() {
		sendPositionUpdateForTwins( "Lift", getStringQcTransId(), "S", "YRD1111", "QC102", "C", "H",
				"L", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), "QC102" );

		qcRef1Identified();
		sendPositionUpdateForTwins( "Set", getStringQcTransId(), "Q", "YRD1111", "QC102", "1", "H",
				"L", "A", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), getUnitId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCPL", getQcRefId2(), "QC10211.A" );
		waitFor1stTwinIdRecorded();

		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Twin 1 is lifted unidentified while twin 2 is identified; twin 2 is processed first as
	 * CARRY_READY, then twin 1 as CARRY_UNDERWAY after its own identification.
	 */
	public void test1stTwinPicked2ndTwinIdd() {
		dischargeUnidentifiedTwinsOnQcLane();
		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Twin 2 is identified before twin 1 is lifted unidentified; the stages match
	 * test1stTwinPicked2ndTwinIdd.
	 */
	public void test2ndTwinIdd1stTwinPicked() {
		dischargeUnidentifiedTwinsOnQcLane();
		qcRef2Identified();
		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Mirror of test1stTwinIddOnQcPicked for twin 2: it is identified between the QC lift and set,
	 * then lifted as identified.
	 */
	public void test2ndTwinIddOnQcPicked() {
		sendPositionUpdateForTwins( "Lift", getStringQcTransId(), "S", "YRD1111", "QC102", "C", "H",
				"L", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), "QC102" );

		qcRef2Identified();
		sendPositionUpdateForTwins( "Set", getStringQcTransId(), "Q", "YRD1111", "QC102", "1", "H",
				"L", "A", null, null, null, null, null );
		// Now twin 1 is the one left on QCPL at QC10211.A, and twin 2's QCFL carries its unit id.
		waitForEcEvent( getQcName(), "QCPL", getQcRefId1(), "QC10211.A" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), getUnitId2(), "QC102" );
		waitFor2ndTwinIdRecorded();

		identifiedTwin2LiftedByYardChe();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Twin 2 is identified on the QC, but twin 1 is lifted; twin 2 ends CARRY_READY and twin 1
	 * CARRY_UNDERWAY.
	 */
	public void test2ndTwinIddOnQc1stTwinPicked() {
		sendPositionUpdateForTwins( "Lift", getStringQcTransId(), "S", "YRD1111", "QC102", "C", "H",
				"L", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), "QC102" );

		qcRef2Identified();
		sendPositionUpdateForTwins( "Set", getStringQcTransId(), "Q", "YRD1111", "QC102", "1", "H",
				"L", "A", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCPL", getQcRefId1(), "QC10211.A" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), getUnitId2(), "QC102" );
		waitFor2ndTwinIdRecorded();

		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Twin 2 is lifted unidentified and twin 1 is identified; twin 1 is processed first as
	 * CARRY_READY, then twin 2 as CARRY_UNDERWAY.
	 */
	public void test2ndTwinPicked1stTwinIdd() {
		dischargeUnidentifiedTwinsOnQcLane();
		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_READY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Both twins go onto the carry CHE before either is identified, so each ends CARRY_UNDERWAY;
	 * identification runs in order 1 then 2.
	 */
	public void testBothUniddPicked12Idd12() {
		// Unidentified twin's picked by yard chassis
		dischargeUnidentifiedTwinsOnQcLane();
		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	/**
	 * Same as testBothUniddPicked12Idd21 with both the lift order and the identify order reversed.
	 */
	public void testBothUniddPicked21Idd21() {
		// Unidentified twin's picked by yard chassis
		dischargeUnidentifiedTwinsOnQcLane();
		unidentifiedQcRef2LiftedByYardChe( _data.getCarryCheName() );
		unidentifiedQcRef1LiftedByYardChe( _data.getCarryCheName() );
		qcRef2Identified();
		waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 1, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		qcRef1Identified();
		waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum.CARRY_UNDERWAY );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );

		runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfBentosProcessed() );
		assertEquals( 2, _vesselDischargeBentoJobTester.getTotalCountOfUfvsProcessed() );
	}


	void waitFor1stTwinIdRecorded() {
		// Unlike the QC waits, this passes null as the final argument.
		waitForEcEvent( getQcName(), "UCID", getQcRefId1(), getUnitId1(), null );
	}


	void waitFor2ndTwinIdRecorded() {
		waitForEcEvent( getQcName(), "UCID", getQcRefId2(), getUnitId2(), null );
	}


	/**
	 * Checks, inside a yard session, that twin 1's WI has an actual sequence, then logs it.
	 */
	void assert1stTwinDischarged() {
		sessionForYard1111().invokeRunnable( () -> {
			assertFalse( _data.getCarryWi1().isActualSequenceBlank() );
			LOGGER.info( _data.getCarryWi1() + " is showing discharged/re-decked, as expected" );
		} ).throwIfError();
	}


	/**
	 * Twin 2 counterpart of assert1stTwinDischarged.
	 */
	void assert2ndTwinDischarged() {
		sessionForYard1111().invokeRunnable( () -> {
			assertFalse( _data.getCarryWi2().isActualSequenceBlank() );
			LOGGER.info( _data.getCarryWi2() + " is showing discharged/redecked, as expected" );
		} ).throwIfError();
	}


	/**
	 * After the WI is discharged, the QC WA must be COMPLETED and must carry
	 * VSL_DSCH_BENTO_JOB_NOT_LAUNCHED, in line with bento sending moved to the background job in
	 * setUp.
	 */
	void waitFor1stTwinDischargeToBeProcessed( WiMoveStageEnum inExpectedMoveStage ) {
		waitForDischargeToBeProcessed( _data.getCarryWi1Gkey(), inExpectedMoveStage );
		assertWaStatus( getQcWa1Gkey(), WaStatusEnum.COMPLETED );
		waitForWaErrorDetails( getQcWa1Gkey(), ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED );
	}


	void waitFor2ndTwinDischargeToBeProcessed( WiMoveStageEnum inExpectedMoveStage ) {
		waitForDischargeToBeProcessed( _data.getCarryWi2Gkey(), inExpectedMoveStage );
		assertWaStatus( getQcWa2Gkey(), WaStatusEnum.COMPLETED );
		waitForWaErrorDetails( getQcWa2Gkey(), ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED );
	}


	/**
	 * Polls once a second until the WI has an actual sequence, running the bento sender job before
	 * each check so that background processing can move forward. The move stage from the last
	 * check is then compared with the expected one. The results live in atomic holders because the
	 * lambda can only capture effectively final locals.
	 */
	void waitForDischargeToBeProcessed( Serializable inWiGkey, WiMoveStageEnum inExpectedMoveStage ) {
		long startTime = ArgoUtils.timeNowMillis();
		AtomicBoolean dischargeProcessed = new AtomicBoolean();
		AtomicReference<WiMoveStageEnum> lastSeenMoveStage = new AtomicReference<>();

		while ( !dischargeProcessed.get() ) {
			// The deadline is MAX_WAIT_FOR_DISCHARGE_PROCESSED seconds in milliseconds: 30 * 1000
			// gives 30000 ms after startTime, so about 30 polls at most, fewer if job runs are
			// slow.
			if ( ArgoUtils.timeNowMillis() > ( startTime + ( MAX_WAIT_FOR_DISCHARGE_PROCESSED * 1000 ) ) ) {
				fail( "Failed the wait for discharge to be processed, lastSeenMoveStage = " + lastSeenMoveStage.get() );
				break;
			}
			runVslDschBentoSenderJobAtYard1111( _vesselDischargeBentoJobTester );
			try {
				Thread.sleep( 1000 );
				sessionForYard1111().invokeRunnable( () -> {
					// The WI is hydrated again on each pass so that changes committed by the job
					// are seen, not a stale object.
					WorkInstruction wi = WorkInstruction.hydrate( inWiGkey );
					lastSeenMoveStage.set( wi.getWiMoveStage() );
					// A non-blank actual sequence is the only exit condition; the move stage is
					// recorded either way so that a timeout message can report it.
					if ( !wi.isActualSequenceBlank() ) {
						dischargeProcessed.set( true );
					}
				} ).throwIfError();
			} catch ( InterruptedException e ) {
				// On interrupt, the loop ends and the move-stage assertion below still runs
				// against whatever stage was last seen.
				ExceptionUtils.traceIgnoredException( LOGGER, e );
				break;
			}
		}

		// For example, if the sequence appears on the third pass while the WI is CARRY_READY, the
		// loop exits and a caller expecting CARRY_UNDERWAY fails here.
		assertEquals( inExpectedMoveStage, lastSeenMoveStage.get() );
	}


	void assertWaStatus( final Long inWaGkey, final WaStatusEnum inWaStatus ) {
		// A null gkey fails immediately, before a session is opened.
		assertNotNull( inWaGkey );
		sessionForYard1111().invokeRunnable( () -> {
			WorkAssignment wa = WorkAssignment.hydrate( inWaGkey );
			assertEquals( inWaStatus, wa.getWorkassignmentStatusEnum() );
			LOGGER.info( "Status of " + wa.describeWa() + " is " + inWaStatus.getName() + ", as expected" );
		} ).throwIfError();
	}


	/**
	 * Unidentified twin's picked by QC and sent to digital layer
	 */
	protected void dischargeUnidentifiedTwinsOnQcLane() {
		// Both twins share twin 1's transaction id. The lift must produce QCFL for both refs
		// before the set is sent, and the set must produce QCPL at QC10211.A for both.
		sendPositionUpdateForTwins( "Lift", getStringQcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId1(), "QC102" );
		waitForEcEvent( getQcName(), "QCFL", getQcRefId2(), "QC102" );

		sendPositionUpdateForTwins( "Set", getStringQcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", "A", null, null, null, null, null );
		waitForEcEvent( getQcName(), "QCPL", getQcRefId1(), "QC10211.A" );
		waitForEcEvent( getQcName(), "QCPL", getQcRefId2(), "QC10211.A" );

		// Both WAs must then report that their task is waiting for container identification; every
		// other helper assumes this held state.
		waitForWaErrorDetails( getQcWa1Gkey(), ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION );
		waitForWaErrorDetails( getQcWa2Gkey(), ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION );
	}


	/**
	 * 1st twin identifiedd on TOS
	 */
	protected void qcRef1Identified() {
		// The payload pairs twin 1's QC ref with its real unit id, door direction NORTH and its
		// measured weight in kg as a string; the identify call then runs against twin 1's vessel
		// visit and the QC.
		String unitXml = CasTestUtils.getUnitCaptureUnitElementXmlPayload( _data.getOrigin1QcRefId(), getStringQcTransId(), _data.getUnit1Id(),
				DoorDirectionEnum.NORTH, String.valueOf( _data.getContainer1MeasuredWeightKg() ), null );
		invokeWsForUnitCaptureAndVerify( "Identify", _data.getOrigin1CvId(), getQcName(), "Y", unitXml );
	}


	/**
	 * 2nd twin identifiedd on TOS
	 */
	protected void qcRef2Identified() {
		// Same as qcRef1Identified, with twin 2's ref, unit, weight and vessel visit id.
		String unitXml = CasTestUtils.getUnitCaptureUnitElementXmlPayload( _data.getOrigin2QcRefId(), getStringQcTransId(), _data.getUnit2Id(),
				DoorDirectionEnum.NORTH, String.valueOf( _data.getContainer2MeasuredWeightKg() ), null );
		invokeWsForUnitCaptureAndVerify( "Identify", _data.getOrigin2CvId(), getQcName(), "Y", unitXml );
	}


	/**
	 * Unidentifid qc-ref1 alone lifted by yard chassis
	 */
	protected void unidentifiedQcRef1LiftedByYardChe( String inCarryCheName ) {
		// Waits SLEEP_SECONDS_BEFORE_LIFT, which is 3 s, then requires the WA to still be ACCEPTED
		// before publishing, so a lift is never simulated on a WA already completed or not yet
		// accepted.
		waitSeveralSeconds( SLEEP_SECONDS_BEFORE_LIFT );
		final Long qcWa1Gkey = getQcWa1Gkey();
		assertWaStatus( qcWa1Gkey, WaStatusEnum.ACCEPTED );
		// The event names the WA, the carry CHE and twin 1's QC ref;
		// getAssertNoErrorsTimingEventHandler is handed in as the handler for the publish.
		_eventBusClient.publish(
				_eciEventHelper.createEciWorkAssignmentEvent( BusEventTypeEnum.ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE, qcWa1Gkey,
						eventFieldMapForUnknownCntrLiftedByChe( qcWa1Gkey, inCarryCheName, getQcRefId1() ) ), null, getAssertNoErrorsTimingEventHandler() );
		// The carry CHE must register FTCH for the ref; twin 1's helper also waits for a QCPL,
		// which the twin 2 helper below does not.
		waitForEcEvent( _data.getCarryCheName(), "FTCH", getQcRefId1(), null );
		waitForEcEvent( getQcName(), "QCPL", getQcRefId1(), "QC10211.A" );
	}


	/**
	 * Unidentifid qc-ref2 alone lifted by yard chassis
	 */
	protected void unidentifiedQcRef2LiftedByYardChe( String inCarryCheName ) {
		// Same steps as unidentifiedQcRef1LiftedByYardChe for twin 2, ending at the FTCH wait.
		waitSeveralSeconds( SLEEP_SECONDS_BEFORE_LIFT );
		final Long qcWa2Gkey = getQcWa2Gkey();
		assertWaStatus( qcWa2Gkey, WaStatusEnum.ACCEPTED );
		_eventBusClient.publish(
				_eciEventHelper.createEciWorkAssignmentEvent( BusEventTypeEnum.ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE, qcWa2Gkey,
						eventFieldMapForUnknownCntrLiftedByChe( qcWa2Gkey, inCarryCheName, getQcRefId2() ) ), null, getAssertNoErrorsTimingEventHandler() );
		waitForEcEvent( _data.getCarryCheName(), "FTCH", getQcRefId2(), null );
	}


	/**
	 * Identified qc form the 1st twin is lifted by yard chassis and it initiates discharge
	 */
	protected void identifiedTwin1LiftedByYardChe() {
		// Simulates the lift directly in the control manager instead of through an event. The WI
		// goes from PLANNED to CARRY_UNDERWAY, the carry CHE is recorded in history, FTCH is
		// registered for twin 1's ref, and the carry CHE id is set on the move history.
		waitSeveralSeconds( SLEEP_SECONDS_BEFORE_LIFT );
		sessionForYard1111().invokeRunnable( () -> {
			getControlManager().advanceWiMoveStage( _data.getCarryWi1(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY );
			getControlManager().updateHistoryChesForCarry( _data.getCarryWi1(), _data.getCarryChe() );
			getControlManager().registerEcEvent( "FTCH", new Date(), _data.getCarryChe(), null, _data.getOrigin1QcRefId(), null, true );
			_data.getCarryWi1().updateMvhsCarryCheId( _data.getCarryCheName() );
		} ).throwIfError();
	}


	/**
	 * Identified qc form the 2nd twin is lifted by yard chassis and it initiates discharge
	 */
	protected void identifiedTwin2LiftedByYardChe() {
		// Twin 2 counterpart of identifiedTwin1LiftedByYardChe.
		waitSeveralSeconds( SLEEP_SECONDS_BEFORE_LIFT );
		sessionForYard1111().invokeRunnable( () -> {
			getControlManager().advanceWiMoveStage( _data.getCarryWi2(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY );
			getControlManager().updateHistoryChesForCarry( _data.getCarryWi2(), _data.getCarryChe() );
			getControlManager().registerEcEvent( "FTCH", new Date(), _data.getCarryChe(), null, _data.getOrigin2QcRefId(), null, true );
			_data.getCarryWi2().updateMvhsCarryCheId( _data.getCarryCheName() );
		} ).throwIfError();
	}
	
	
	@Override
	protected String getVesselVisitId() {
		// Twin 1's vessel visit serves as the suite's vessel visit, even though qcRef2Identified
		// uses twin 2's own id.
		return _data.getOrigin1CvId();
	}


	@Override
	protected String getQcName() {
		// The QC is the data set's first fetch CHE; every waitForEcEvent on the QC side uses this
		// name.
		return _data.getFetchChe1Name();
	}


	@Override
	protected String getUnitId2() {
		// These overrides route the base class's unit and ref lookups to the twin test data.
		return _data.getUnit2Id();
	}


	@Override
	protected String getUnitId1() {
		return _data.getUnit1Id();
	}


	@Override
	protected String getQcRefId1() {
		return _data.getOrigin1QcRefId();
	}


	@Override
	protected String getQcRefId2() {
		return _data.getOrigin2QcRefId();
	}


	protected String getStringQcTransId() {
		return String.valueOf( _data.getOrigin1QcTransId() ); // Both twins use the QC transaction ID of the 1st container
	}


	/**
	 * WA gkeys are looked up from the container ref each time, not cached, so each call reflects
	 * the current database.
	 */
	protected Long getQcWa1Gkey() {
		return getQcWaGkey( getQcRefId1() );
	}
	
	
	protected Long getQcWa2Gkey() {
		return getQcWaGkey( getQcRefId2() );
	}
	
	
	/**
	 * Loads only the WA gkey and status for the container ref through the ECI biz facade; the
	 * message collector's contents are not inspected. A missing WA fails at assertNotNull instead
	 * of returning null.
	 */
	protected Long getQcWaGkey( final String inCntrRefId ) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		ValueSource qcWaVao = EciConfigurationHelper.getEciBizFacade().loadWaValuesForCntrRefId(
				_eciEventHelper.getUserContext(), mc, inCntrRefId, ArgoField.WORKASSIGNMENT_GKEY, ArgoField.WORKASSIGNMENT_STATUS_ENUM );
		assertNotNull( qcWaVao );
		return (Long)qcWaVao.getFieldValue( ArgoField.WORKASSIGNMENT_GKEY );
	}


	/**
	 * Builds the four fields the unidentified-lift event carries: WA gkey, CHE id, unit reference
	 * and an updated time of now.
	 */
	protected Map<MetafieldId, Serializable> eventFieldMapForUnknownCntrLiftedByChe( final Long inQcWaGkey, final String inCheId,
			final String inQcUnitRef ) {
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put( ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey );
		eventFieldMap.put( EciBizMetafield.ECI_CHE_ID, inCheId );
		eventFieldMap.put( EciBizMetafield.ECI_UNIT_REFERENCES, inQcUnitRef );
		eventFieldMap.put( EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, new Date() );
		return eventFieldMap;
	}


	// ------------------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------------------
	private BasicVesselTwinDschJobTestData _data;
	private EciEventHelper _eciEventHelper;
	private IEventBusClient _eventBusClient;
	/**
	 * Created once per test object, so the totals asserted in a test cover every job run made
	 * during that test.
	 */
	private VesselDischargeBentoJobTester _vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();

	/**
	 * Seconds; the wait loop multiplies it by 1000, giving a 30000 ms limit.
	 */
	private static final int MAX_WAIT_FOR_DISCHARGE_PROCESSED = 30;
	/**
	 * Passed to waitSeveralSeconds at the start of every lift helper.
	 */
	private static final int SLEEP_SECONDS_BEFORE_LIFT = 3; // Delay before simulating a lift
	private static final Logger LOGGER = Logger.getLogger( CasPartIdentifiedLiftTwinDschSaTestSuite.class );

	static {
		// Sets this class's logger to DEBUG when the class loads.
		LOGGER.setLevel( Level.DEBUG );
	}
}
