package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselDischargeTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Tests discharge of 2 vessel moves, solved by one single-cycler CAS that has twin-spreaders
 *
 */
public class DtlsTwinVesselDischargeIntegrationSaTestSuite extends BaseDtlsTwinIntegrationTestCase {

	public DtlsTwinVesselDischargeIntegrationSaTestSuite( @NotNull String inTestName ) {
		super( inTestName );
	}

	public void testTwinVesselDischarge() throws Exception {

		failIfNoDtlsEci();

		QuartzJobDetail vesselDischargeBentoJob = null;

		try {
			this.purgeTestData();

			this.sleep( 2 );
			// schedule discharge bento  if run via background job
			if ( _runDischargeBentoBgndJob ) {
				vesselDischargeBentoJob = this.startVesselDischargeBentoJob();
			}

			// start listener before entities are created for calls to be engaged
			this.startOutboundDtlsMessageCapture();
			// The listener is registered before resetTestData, because creating the data is what
			// sends the AddContainerMoveRequest messages. Registering it later could miss them,
			// and the wait below would time out after 5 seconds.
			this.listenForOutboundMsg( AddContainerMoveRequest.class );

			this.resetTestData();
			this.resetCheckList();

			this.waitForOutboundMsg( AddContainerMoveRequest.class, 5 );
			// While this is on, intercepted bus events reach evaluateEventChecklist. The finally
			// block turns it off again even when the scenario fails.
			this.useMuleTestComponent( this, true );
			this.performTestScenario();
			this.verifyTestOutcome();

		} finally {
			this.useMuleTestComponent( this, false );
			// The job is null when the bento was not scheduled as a background job.
			this.deleteQuartzJobIfScheduled( vesselDischargeBentoJob );
		}
	}

	/**
	 * Execute the discharge of trailers from a twin lift by twin-spreader cas through bento background job
	 *
	 * @throws Exception if it fails
	 */
	public void testDischBentoViaBgndJob() throws Exception {
		// The flag stays set for the rest of this test instance and is read by the shared
		// scenario.
		_runDischargeBentoBgndJob = true;
		this.testTwinVesselDischarge();
	}


	/**
	 * the normal is for the ADD event to arrive after the grounding event
	 * Verify it also works if the event arrives before.
	 *
	 * @throws Exception if it fails
	 */
	public void testContainerAddEventBeforeQcGrounding() throws Exception {
		_containerAddBeforeGrounding = true;
		this.testTwinVesselDischarge();
	}

	/**
	 * the discharge bento is to be executed to solve the failure to deck
	 *
	 * @throws Exception if it fails
	 */
	public void testFailToDeckDisch1OnTry1() throws Exception {
		_failToDeckDisch1OnTry1 = true;
		this.testTwinVesselDischarge();
	}

	/**
	 * the discharge bento is to be executed to solve the failure to deck
	 *
	 * @throws Exception if it fails
	 */
	public void testFailToDeckDisch2OnTry1() throws Exception {
		_failToDeckDisch2OnTry1 = true;
		this.testTwinVesselDischarge();
	}

	/**
	 * Both lifts fail to deck and must be retried by bento
	 *
	 * @throws Exception if it fails
	 */
	public void testFailToDeckBothOnTry1() throws Exception {
		_failToDeckDisch1OnTry1 = true;
		_failToDeckDisch2OnTry1 = true;
		this.testTwinVesselDischarge();
	}

	/**
	 * Vessel discharge with position refinement of the 2 lifted containers
	 *
	 * @throws Exception if it fails
	 */
	public void testDischWithRefinement() throws Exception {
		_performRefinement = true;
		this.testTwinVesselDischarge();
	}

	/**
	 * Process the discharge bento job that sends lifts to cas after container is identified
	 *
	 * @throws Exception if it fails
	 */
	public void testDischIdentifiedAfterLiftByAstrBentoViaBgndJob() throws Exception {
		// Identification after lift also needs the bento to run as a background job in this test.
		_identifyAfterLiftByAutostrad = true;
		_runDischargeBentoBgndJob = true;
		this.testTwinVesselDischarge();
	}

	/**
	 * Flip status & position of the WIs of a twinned pair repeatedly and verify that one request
	 * is sent to XPS per WI per status, but no additional request is sent if re-applying
	 * same status.
	 *
	 * @throws Exception if it fails
	 */
	public void testCycleWisThroughDiffWqs() throws Exception {
		failIfNoDtlsEci();
		try {
			this.purgeTestData();
			this.resetTestData();
			this.resetCheckList();

			// This gives time for the created data to settle before interception starts.
			this.sleep( 5 );
			this.useMuleTestComponent( this, true );

			cycleWisThroughDiffWqsAndAssert( SingleTarget.class );

		} finally {
			this.useMuleTestComponent( this, false );
		}
	}

	/**
	 * Detwin the twinned pair of WIs and twin their plans up again.
	 * No additional request must be sent for this.
	 *
	 * @throws Exception if it fails
	 */
	public void testWiTwinUpAndDetwin() throws Exception {
		failIfNoDtlsEci();
		try {
			this.purgeTestData();
			this.resetTestData();
			this.resetCheckList();

			this.sleep( 5 );
			this.useMuleTestComponent( this, true );

			// This snapshot is taken after setup, so the final assertion only checks that
			// detwinning and twinning up again sent no further requests.
			int nextReqIndex = _dtlsRequests.getRequestCount();

			this.startHibernateWithEciUser();
			this.getControlManager().deTwinWis( Arrays.asList( _data.getCarryWi1(), _data.getCarryWi2() ) );
			this.endHibernate();
			this.sleep( 2 );

			this.startHibernateWithEciUser();
			ControlTestUtils.twinUpPlans( _data.getCarryWi1(), _data.getCarryWi2() );
			this.endHibernate();
			this.sleep( 2 );

			_dtlsRequests.log();
			_dtlsRequests.assertRequestCount( nextReqIndex );

		} finally {
			this.useMuleTestComponent( this, false );
		}
	}


	/**
	 * Scenario, executed on ECI
	 *
	 * @throws Exception if it fails
	 */
	@Override
	protected void performTestScenario() throws Exception {

		// ==== move twinned pair of containers to the destination, with dest position refinement ====
		this.startHibernateWithEciUser();
		// Both carry WIs are made non-definite before the XPS reply for their destinations is
		// queued. The first AddContainerMoveRequest is later asserted to be tentative.
		_data.getCarryWi1().updateIsDefiniteMove( false );
		_data.getCarryWi2().updateIsDefiniteMove( false );
		TestXpsTpcServer.setReplyPositionForNextRequest( _data.getDestination1(), _data.getDestination2() );
		if ( _identifyAfterLiftByAutostrad ) {
			// The setting is written inside the same session that prepares the WIs, before the
			// discharge starts.
			this.setSetting( ControlConfig.CONTROL_PROCESS_PARTIALLY_IDENTIFIED_DISCH, true );
		}
		this.endHibernate();

		// == start discharge from vessel - all events up to the identification ==
		this.performQcDischarge();

		// == from here down, before grounding, the scenario differs for when ident after lift by AHT is enabled ==
		if ( _identifyAfterLiftByAutostrad ) {
			// == AST operator identifies the 2 containers, first sending event that lifted 2 containers ==
			this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
					ContainerActionEnum.PICKED, _data.getCarryCheName(),
					DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin1QcRefId() ),
					DtlsInboundTestMessageFactory.createQCSlotPosition( _data.getOrigin1PosParts()
																		.getParts(), CardinalDirectionEnum.EAST ),
					DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin2QcRefId() ),
					DtlsInboundTestMessageFactory.createQCSlotPosition( _data.getOrigin2PosParts()
																		.getParts(), CardinalDirectionEnum.EAST )
			) );
			this.sleep( 3 );

			// == identification happens; expect jobs to complete as soon as CAS lifts off from container ==
			( ( DtlsTwinVesselDischargeTestData ) _data ).performCasImageIdentify();

			// == jobs for PICK work assignments complete - there's one for container to be unloaded, but also
			// one for each container to become identified ==
			waitForCheckListItem( CheckListItem.QC_DSCH_1_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS );
			waitForCheckListItem( CheckListItem.QC_DSCH_2_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS );
			waitForCheckListItem( CheckListItem.QC_DSCH_JOB_1_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS );
			waitForCheckListItem( CheckListItem.QC_DSCH_JOB_2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS );

			// == DTLS signals that containers have been identified & AAT job is to be sent to see a PUT WI ==

			// Single CAS lifts both containers, so it should be informed of both
			this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
					_data.getCarryCheName(), ContainerMoveStatusEnum.PROCESSING,
					String.valueOf( _data.getCarryWi1Gkey() ),
					DtlsInboundTestMessageFactory.createContainerIsoId( _data.getUnit1Id() ),
					String.valueOf( _data.getCarryWi2Gkey() ),
					DtlsInboundTestMessageFactory.createContainerIsoId( _data.getUnit2Id() ) ) );
			this.waitForCheckListItem( CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS );

		} else { // == else part of if ( _identifyAfterLiftByAutostrad  ) ==
			// == DTLS signals that both containers are available and an AAT job is to be sent to see a PUT WI ==

			// accept the AHT job   CAS responds with a "PROCESSING" event
			this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
					_data.getCarryCheName(), ContainerMoveStatusEnum.PROCESSING,
					String.valueOf( _data.getCarryWi1Gkey() ),
					DtlsInboundTestMessageFactory.createContainerIsoId( _data.getUnit1Id() ),
					String.valueOf( _data.getCarryWi2Gkey() ),
					DtlsInboundTestMessageFactory.createContainerIsoId( _data.getUnit2Id() ) ) );
			this.waitForCheckListItem( CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS );

			// == CAS reports that AAT PICKs both the wis at the same time ==
			this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
					ContainerActionEnum.PICKED, _data.getCarryCheName(),
					DtlsInboundTestMessageFactory.createContainerWithIsoId( _data.getUnit1Id() ),
					DtlsInboundTestMessageFactory.createQCSlotPosition( _data.getOrigin1PosParts()
																		.getParts(), CardinalDirectionEnum.EAST ),
					DtlsInboundTestMessageFactory.createContainerWithIsoId( _data.getUnit2Id() ),
					DtlsInboundTestMessageFactory.createQCSlotPosition( _data.getOrigin2PosParts()
																		.getParts(), CardinalDirectionEnum.EAST ) ) );
		}
		// Both branches above must lead to the picked state before refinement or grounding is
		// sent.
		this.waitForCheckListItem( CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS );

		if ( _performRefinement ) {
			// == CAS sends position refinement request for its destination ==
			TestXpsTpcServer.setReplyPositionForNextRequest( REFINED_DESTINATION_1, REFINED_DESTINATION_2 );
			// The request names fetch CHE 1 and the two carry WI gkeys. The XPS reply queued just
			// before supplies the refined destinations.
			this.receiveRequestFromDtls( DtlsInboundTestMessageFactory.createMoveRefinementRequest(
					REFINEMENT_REQ_ID, _data.getFetchChe1Name(),
					String.valueOf( _data.getCarryWi1Gkey() ),
					String.valueOf( _data.getCarryWi2Gkey() ) ) );

			this.waitForCheckListItem( CheckListItem.AHT_JOB_REFINED, MAX_TESTCOMPLETION_TIME_SECS );
		} else {
			// Without refinement the item is marked by hand, so the final checklist report still
			// passes.
			markCheckListItem( CheckListItem.AHT_JOB_REFINED );
		}

		// == CAS reports that AAT PUTs both the wis at the same time ==
		this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
				ContainerActionEnum.GROUNDED, _data.getCarryCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId( _data.getUnit1Id() ),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition( getDest1PosParts(), CardinalDirectionEnum.UNKNOWN ),
				DtlsInboundTestMessageFactory.createContainerWithIsoId( _data.getUnit2Id() ),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition( getDest2PosParts(), CardinalDirectionEnum.SOUTH ) ) );
		this.waitForCheckListItem( CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS );

		// == Single CAS sends the COMPLETED status for both WIs ==
		this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(), ContainerMoveStatusEnum.COMPLETED,
				String.valueOf( _data.getCarryWi1Gkey() ),
				DtlsInboundTestMessageFactory.createContainerIsoId( _data.getUnit1Id() ),
				String.valueOf( _data.getCarryWi2Gkey() ),
				DtlsInboundTestMessageFactory.createContainerIsoId( _data.getUnit2Id() ) ) );
		this.waitForCheckListItem( CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS );

		// --- evaluate the test results ---
		this.reportAndAssertCheckList();
	}

	protected void performQcDischarge() throws BizViolation {

		// This cast requires _data to be a BasicVesselTwinDschJobTestData, which holds for the
		// data set by resetTestData.
		BasicVesselTwinDschJobTestData testData = ( BasicVesselTwinDschJobTestData ) _data;

		// == lift container to a position above ground ==
		testData.performCasMoveFromVesselToMainTrolley();
		// Both jobs must have started, so their work assignment gkeys are bound before any
		// identification event can be matched.
		waitForCheckListItem( CheckListItem.QC_DSCH_JOB_1_STARTED, MAX_TESTCOMPLETION_TIME_SECS );
		waitForCheckListItem( CheckListItem.QC_DSCH_JOB_2_STARTED, MAX_TESTCOMPLETION_TIME_SECS );

		// == capture image; move container down a few feet ==
		testData.performCasImageCapture();

		// == grounding after capture for manually-triggered FTCH jobs, add RRDY events
		// after grounding by auto rrdy. The order shouldn't matter; verify. ==

		if ( _containerAddBeforeGrounding ) {
			// In this variant the ADDED event for both QC containers arrives before identification
			// and grounding.
			this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
					ContainerActionEnum.ADDED, null, DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin1QcRefId() ),
					DtlsInboundTestMessageFactory.createQCPosition( _data.getOrigin1PosParts().getParts(), CardinalDirectionEnum.SOUTH ),
					DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin2QcRefId() ),
					DtlsInboundTestMessageFactory.createQCPosition( _data.getOrigin2PosParts().getParts(), CardinalDirectionEnum.SOUTH ) )
			);
			this.sleep( 3 ); // give time for order to set in
		}

		if ( _identifyAfterLiftByAutostrad ) {
			// == Scenario->Autostrad operator identifies after sending the picked event; simply move it down ==
			testData.performCasMoveFromTrolleyToQcLane();
		} else {
			// == 2 identifications shall occur to each of the RRDY orders ==
			this.listenForOutboundMsg( UpdateContainerMoveRequest.class );
			testData.performCasImageIdentify();
			this.waitForCheckListItem( CheckListItem.QC_DSCH_1_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS );
			this.waitForCheckListItem( CheckListItem.QC_DSCH_2_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS );

			this.sleep( 3 ); // give events time to settle in

			if ( _containerAddBeforeGrounding ) {
				// With the add-before-grounding flag set, the ADDED event is sent again after
				// identification, still before the move to the lane.
				this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
						ContainerActionEnum.ADDED, null, DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin1QcRefId() ),
						DtlsInboundTestMessageFactory.createQCPosition( _data.getOrigin1PosParts().getParts(), CardinalDirectionEnum.SOUTH ),
						DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin2QcRefId() ),
						DtlsInboundTestMessageFactory.createQCPosition( _data.getOrigin2PosParts().getParts(), CardinalDirectionEnum.SOUTH )
				) );
				this.sleep( 3 ); // give time for result to propagate
			}

			// before lifting the containers from the trolley to the lane, send the bento via background job & have one of the plans fail to deck
			if ( _failToDeckDisch1OnTry1 || _failToDeckDisch2OnTry1 ) {
				this.startHibernateWithEciUser();
				this.setSetting( ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true );
				// When both fail flags are set, only WI 1 is moved to the EQPC logical block here.
				// The bento is sent through the background job from this point on.
				if ( _failToDeckDisch1OnTry1 ) {
					_data.getCarryWi1().updatePosition( ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.EQPC ) );
				} else {
					_data.getCarryWi2().updatePosition( ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.EQPC ) );
				}
				this.endHibernate();
			}

			// == move container to the qc lane; jobs for PUT WIs are generated ==
			testData.performCasMoveFromTrolleyToQcLane();

			// == both dual-spreader raising the containers must be complete ==
			waitForCheckListItem( CheckListItem.QC_DSCH_JOB_1_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS );
			// Both dual-spreader jobs must be complete before the bento retries are checked or the
			// ADDED event is sent.
			waitForCheckListItem( CheckListItem.QC_DSCH_JOB_2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS );

			// == if manually failing to deck, run the bento job until both plans are decked & verify ==
			if ( _failToDeckDisch1OnTry1 || _failToDeckDisch2OnTry1 ) {
				sleep( 3 ); // give event a little time
				this.startHibernateWithEciUser();
				assertTrue( _data.getCarryWi1().isActualSequenceBlank() );
				assertTrue( _data.getCarryWi2().isActualSequenceBlank() );
				// The lift chosen to fail gets a reply position other than its destination. Both
				// WIs must then still have a blank actual sequence after the first bento run.
				String disch1DeckPos = _failToDeckDisch1OnTry1 ? "???" : _data.getDestination1();
				String disch2DeckPos = _failToDeckDisch2OnTry1 ? "???" : _data.getDestination2();
				TestXpsTpcServer.setReplyPositionForNextRequest( disch1DeckPos, disch2DeckPos );
				VesselDischargeBentoJobTester vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
				// run the bento - tentative for both
				vesselDischargeBentoJobTester.runAndAssert( this.getYrd1111Gkey(), 1, 2 );
				assertTrue( _data.getCarryWi1().isActualSequenceBlank() );
				assertTrue( _data.getCarryWi2().isActualSequenceBlank() );
				this.endHibernate();
				waitForOutboundMsg( UpdateContainerMoveRequest.class, 5 );

				this.sleep( 3 );
				this.startHibernateWithEciUser();
				assertTrue( _data.getCarryWi1().isActualSequenceBlank() );
				assertTrue( _data.getCarryWi2().isActualSequenceBlank() );
				// set positions to decking, run bento again and verify its taking the strides
				TestXpsTpcServer.setReplyPositionForNextRequest( _data.getDestination1(), _data.getDestination2() );
				// run the bento - tentative for both
				vesselDischargeBentoJobTester.runAndAssert( this.getYrd1111Gkey(), 1, 2 );
				assertFalse( _data.getCarryWi1().isActualSequenceBlank() );
				assertFalse( _data.getCarryWi2().isActualSequenceBlank() );
				this.endHibernate();

				this.startHibernateWithEciUser();
				if ( _data.getCarryWi1().isActualSequenceBlank() || _data.getCarryWi2().isActualSequenceBlank() ) {
					fail();
				}
				// run the bento again, verify no movements are found
				vesselDischargeBentoJobTester.runAndAssert( this.getYrd1111Gkey(), 0, 0 );
				this.endHibernate();

				this.sleep( 3 ); // give event a little time
			}

			if ( !_containerAddBeforeGrounding ) {
				// The ContainerUpdateRequest listener is registered before the ADDED event, so the
				// reply it triggers is not missed.
				this.listenForOutboundMsg( ContainerUpdateRequest.class );
				this.receiveEventFromDtls( DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
						ContainerActionEnum.ADDED, null, DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin1QcRefId() ),
						DtlsInboundTestMessageFactory.createQCPosition( _data.getOrigin1PosParts().getParts(), CardinalDirectionEnum.SOUTH ),
						DtlsInboundTestMessageFactory.createContainerWithGuid( _data.getOrigin2QcRefId() ),
						DtlsInboundTestMessageFactory.createQCPosition( _data.getOrigin2PosParts().getParts(), CardinalDirectionEnum.SOUTH )
				) );
				this.waitForOutboundMsg( ContainerUpdateRequest.class, 5 ); // give event time to arrive
			}
		}
	}


	/**
	 * The refined stack parts and the refined slot string must describe the same place. For
	 * example, {"A", "002", "003", "1"} goes with "A002003.1". The grounding event uses these
	 * parts, and checkUnitFacilityVisit expects the matching slot string.
	 */
	private String[] getDest1PosParts() {
		return _performRefinement ? REFINED_DEST_FIXED_STACK_POS_1_PARTS : _data.getDest1PosParts().getParts();
	}

	private String[] getDest2PosParts() {
		return _performRefinement ? REFINED_DEST_FIXED_STACK_POS_2_PARTS : _data.getDest2PosParts().getParts();
	}

	private String getDestination1() {
		return _performRefinement ? REFINED_DESTINATION_1 : _data.getDestination1();
	}

	private String getDestination2() {
		return _performRefinement ? REFINED_DESTINATION_2 : _data.getDestination2();
	}

	@NotNull
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}


	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {

		// --- inspect the intercepted events ---
		BaseBusEvent inEvent = ( BaseBusEvent ) inMessage.getPayload();
		LOGGER.debug( "Evaluate->" + inEvent );

		// The first two work assignments created for fetch CHE 1 are bound to job 1 and job 2 in
		// arrival order, with -1 marking a slot not yet taken. Any third one fails the test, so
		// these fields must start at -1 for every test run.
		if ( _data.getFetchChe1Gkey() != null
				&& _data.getFetchChe1Gkey().equals(
				inEvent.getFieldValue( ArgoField.WORKASSIGNMENT_CHE ) ) ) {
			if ( _qcDschWa1Gkey.equals( -1L ) ) {
				_qcDschWa1Gkey = ( Long ) inEvent.getFieldValue( inEvent.getPrimaryKeyField() );
				this.markCheckListItem( CheckListItem.QC_DSCH_JOB_1_STARTED );
			} else if ( _qcDschWa2Gkey.equals( -1L ) ) {
				_qcDschWa2Gkey = ( Long ) inEvent.getFieldValue( inEvent.getPrimaryKeyField() );
				this.markCheckListItem( CheckListItem.QC_DSCH_JOB_2_STARTED );
			} else {
				fail( "unexpected WA created for " + _data.getPutChe1Name() );
			}
		}

		// two image capture events are anticipated
		if ( BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals( inEvent.getEventType() ) ) {
			markCheckListItem( CheckListItem.QC_DSCH_IMAGE_1_CAPTURED );
			markCheckListItem( CheckListItem.QC_DSCH_IMAGE_2_CAPTURED );
		}

		if ( BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals( inEvent.getEventType() )
				&& "EcEvent".equals( inEvent.getPrimaryEntityName() )
				&& "UCID".equals(
				inEvent.getFieldValue( ArgoField.ECEVENT_TYPE_DESCRIPTION ) ) ) {
			// image identification event
			if ( _qcDschWa1Gkey.equals( inEvent.getFieldValue( ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY ) ) ) {
				markCheckListItem( CheckListItem.QC_DSCH_1_IDENTIFIED );
			} else if ( _qcDschWa2Gkey.equals( inEvent.getFieldValue( ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY ) ) ) {
				markCheckListItem( CheckListItem.QC_DSCH_2_IDENTIFIED );
			} else {
				LOGGER.warn( "identification of unrecognized WA(" + inEvent.getFieldValue( ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY )
						+ ") ignored" );
			}
		}

		if ( BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(
				inEvent.getEventType() ) && "WorkAssignment".equals(
				inEvent.getPrimaryEntityName() )
				&& WaStatusEnum.COMPLETED.equals(
				inEvent.getFieldValue( ArgoField.WORKASSIGNMENT_STATUS_ENUM ) ) ) {
			// WA completed
			if ( _qcDschWa1Gkey.equals( inEvent.getFieldValue( inEvent.getPrimaryKeyField() ) ) ) {
				markCheckListItem( CheckListItem.QC_DSCH_JOB_1_COMPLETED );
			} else if ( _qcDschWa2Gkey.equals(
					inEvent.getFieldValue( inEvent.getPrimaryKeyField() ) ) ) {
				markCheckListItem( CheckListItem.QC_DSCH_JOB_2_COMPLETED );
			}
		}

		// == if ECI Request Event type matches this test unit, update its checklist state ==
		if ( isEventForTestUnit( inEvent, _data.getUyv1Gkey(), _data.getUyv2Gkey() ) &&
				markedSomeAhtCheckListItem( inEvent,
				CheckListItem.AHT_JOB_DISPATCHED,
				CheckListItem.AHT_JOB_ACCEPTED,
				CheckListItem.AHT_JOB_PICKED,
				CheckListItem.AHT_JOB_GROUNDED,
				CheckListItem.AHT_JOB_COMPLETED ) ) {
			// An event that marked one of the AHT items is not also checked for the refinement
			// response below.
			return;
		}

		if ( BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getName().equals( inEvent.getEventType() ) ) {
			markCheckListItem( CheckListItem.AHT_JOB_REFINED );
		}
	}


	@Override
	protected void verifyTestOutcome() throws BizViolation {

		// validate the state of the underlying entities related to the 2 CHE jobs
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();
		checkEciRequests();
	}

	private void checkWorkAssignments() {
		this.startHibernateWithEciUser();

		// _waGkey is the single work assignment of the carry CHE; it must end up completed.
		WorkAssignment wa = WorkAssignment.hydrate( _waGkey );
		assertEquals( WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum() );

		this.endHibernate();
	}

	private void checkWorkInstructions() {
		this.startHibernateWithEciUser();

		assertEquals( WiMoveStageEnum.COMPLETE, _data.getCarryWi1().getWiMoveStage() );
		assertEquals( WiMoveStageEnum.COMPLETE, _data.getCarryWi2().getWiMoveStage() );
		// Each WI's move history must list its own fetch CHE, the shared carry CHE and its own put
		// CHE.
		assertMoveHistoryCheId( _data.getCarryWi1(), _data.getFetchChe1Name(), _data.getCarryCheName(), _data.getPutChe1Name() );
		assertMoveHistoryCheId( _data.getCarryWi2(), _data.getFetchChe2Name(), _data.getCarryCheName(), _data.getPutChe2Name() );

		this.endHibernate();
	}

	private void checkUnitFacilityVisit() {
		this.startHibernateWithEciUser();


		final UnitFacilityVisit ufv1 = _data.getUfv1();
		assertNotNull( "ufv1.lastYardPosition", ufv1.getLastYardPosition() );
		assertEquals( getDestination1(), ufv1.getLastYardPosition().getPosSlot() );
		final DoorDirectionEnum ufv1DoorDirection = _data.getUfv1().getUfvDoorDirection();
		assertNotNull( "null ufv1DoorDirection", ufv1DoorDirection );
		// This matches the UNKNOWN direction sent for unit 1 in the grounding event, although
		// NORTH was set at QC identification.
		assertEquals( DoorDirectionEnum.UNKNOWN, ufv1DoorDirection );
		// The QC reference id sent in the ADDED event must be stored as the ECS unit reference.
		assertEquals( _data.getOrigin1QcRefId(),
				ufv1.getUfvEcsUnitReference() );//  verify the ECS Unit ID is stored on the container

		final UnitFacilityVisit ufv2 = _data.getUfv2();
		assertNotNull( "ufv2.lastYardPosition", ufv2.getLastYardPosition() );
		assertEquals( getDestination2(), ufv2.getLastYardPosition().getPosSlot() );
		final DoorDirectionEnum ufv2DoorDirection = _data.getUfv2().getUfvDoorDirection();
		assertNotNull( "null ufv2DoorDirection", ufv2DoorDirection );
		assertEquals( DoorDirectionEnum.SOUTH, ufv2DoorDirection );
		assertEquals( _data.getOrigin2QcRefId(),
				ufv2.getUfvEcsUnitReference() );//  verify the ECS Unit ID is stored on the container

		this.endHibernate();
	}


	private void checkChes() {
		this.startHibernateWithEciUser();

		final Che carryChe = _data.getCarryChe();
		// After completing both WIs, the single carry CHE must be back to IDLE.
		assertEquals( CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum() );

		this.endHibernate();
	}

	/**
	 * Verify that the ECI AST events were sent correctly
	 */
	private void checkEcEvents() {

		// check that the correct success events have been created
		this.startHibernateWithEciUser();

		// Both units' events are checked against the same carry CHE and work assignment, since one
		// CAS carries both.
		this.checkAstrEvents( _data.getCarryCheName(), _waGkey, _data.getUnit1Id() );
		this.checkAstrEvents( _data.getCarryCheName(), _waGkey, _data.getUnit2Id() );

		// report the ECS events of the unit that were not checked above
		this.reportUncheckedEcEvents( _data.getUnitId() );

		this.endHibernate();
	}

	/**
	 * Assert correct existence of controlled Autostrad events
	 */
	protected void checkAstrEvents( String inCheName, Serializable inWaGkey, String inUnitId ) {
		assertEcEvent( inCheName, "DSPT", inWaGkey, inUnitId, true );
		// Identifying after lift replaces the ETSH event of the WI with one FTCH event per QC
		// reference id, which has no work assignment or unit.
		if ( this._identifyAfterLiftByAutostrad ) {
			// if identifying after lift there's no ETSH for the WI
			assertEcEvent( inCheName, "ETSH", inWaGkey, inUnitId, false );
			// ... FTCH (for the queue) is generated & processed automatically by ISA
			assertEcEvent( inCheName, "FTCH", null, null,
					( ( DtlsTwinVesselDischargeTestData ) _data ).getOrigin1QcRefId(), null, null, null, true );
			assertEcEvent( inCheName, "FTCH", null, null,
					( ( DtlsTwinVesselDischargeTestData ) _data ).getOrigin2QcRefId(), null, null, null, true );
		} else {
			// go the regular path & verify
			assertEcEvent( inCheName, "ETSH", inWaGkey, inUnitId, true );
		}
		assertEcEvent( inCheName, "LTRW", inWaGkey, inUnitId, true );
		assertEcEvent( inCheName, "IDLE", inWaGkey, inUnitId, true );
		assertEcEvent( inCheName, "CMPL", inWaGkey, inUnitId, true );
	}

	/**
	 * Assert correct generation of DTLS bound requests.
	 */
	protected void checkEciRequests() {
		_dtlsRequests.log();

		this.startHibernateWithEciUser();

		// Both requests are checked against the work queue of WI 1, so both WIs must be in the
		// same queue.
		final WorkQueue wq = _data.getCarryWi1().getWiWorkQueue();
		// one request is expected for each of the WIs
		int nextReqIndex = 0;
		// Requests are checked in send order: index 0 for WI 1, then index 1 for WI 2. The
		// destination comes from the unrefined data positions, because these requests are sent
		// when the data is created, before any refinement.
		_dtlsRequests.assertRequestSent( nextReqIndex++ )
				.assertRootType( AddContainerMoveRequest.class )
				.assertElement( "ContainerMove" )
				.assertElement( "ContainerMoveID" )
				.assertValue( _data.getCarryWi1Gkey() ).up()
				.assertTypeInstance( "Target", SingleTarget.class )
				.assertTypeInstance( "HandlingPosition", SlotPosition.class )
				.assertAttribute( "Tentative", true )
				.assertTypeInstance( "Stack", FixedStack.class )
				.assertElement( "AreaID" ).assertValue( _data.getDest1PosParts().getPart( 0 ) ).up()
				.assertElement( "LaneID" ).assertValue( _data.getDest1PosParts().getPart( 1 ) ).up()
				.assertElement( "BayID" ).assertValue( _data.getDest1PosParts().getPart( 2 ) ).up().up()
				.assertElement( "Tier" ).assertValue( _data.getDest1PosParts().getPart( 3 ) ).up().up()
				.assertTypeInstance( "ContainerID", ContainerID.class )
				.assertAttribute( "ISOID", _data.getUnit1Id() ).up()
				.assertElement( "SequencingInformation" )
				.assertAttribute( "Sequence", String.valueOf( _data.getCarryWi1().getWiSequence() ) )
				.assertAttribute( "QueueID", wq.getWqName() )
				.assertAttribute( "QueueSequence", String.valueOf( wq.getWqOrder() ) )
				.assertAttribute( "VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName() ).up().up()
				.assertElement( "MoveType" ).assertValue( ContainerMoveTypeEnum.PRODUCTIVE.value() ).up()
				.assertElement( "MoveSequenceIdentifier" ).assertValue(
				String.valueOf( _data.getCarryWi1().getWiMoveNumber() ) );

		_dtlsRequests.assertRequestSent( nextReqIndex++ )
				.assertRootType( AddContainerMoveRequest.class )
				.assertElement( "ContainerMove" )
				.assertElement( "ContainerMoveID" ).assertValue( _data.getCarryWi2Gkey() ).up()
				.assertTypeInstance( "Target", SingleTarget.class )
				.assertTypeInstance( "HandlingPosition", SlotPosition.class )
				.assertAttribute( "Tentative", true )
				.assertTypeInstance( "Stack", FixedStack.class )
				.assertElement( "AreaID" ).assertValue( _data.getDest2PosParts().getPart( 0 ) ).up()
				.assertElement( "LaneID" ).assertValue( _data.getDest2PosParts().getPart( 1 ) ).up()
				.assertElement( "BayID" ).assertValue( _data.getDest2PosParts().getPart( 2 ) ).up().up()
				.assertElement( "Tier" ).assertValue( _data.getDest2PosParts().getPart( 3 ) ).up().up()
				.assertTypeInstance( "ContainerID", ContainerID.class )
				.assertAttribute( "ISOID", _data.getUnit2Id() ).up()
				.assertElement( "SequencingInformation" )
				.assertAttribute( "Sequence", String.valueOf( _data.getCarryWi2().getWiSequence() ) )
				.assertAttribute( "QueueID", wq.getWqName() )
				.assertAttribute( "QueueSequence", String.valueOf( wq.getWqOrder() ) )
				.assertAttribute( "VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName() ).up().up()
				.assertElement( "MoveType" ).assertValue( ContainerMoveTypeEnum.PRODUCTIVE.value() ).up()
				.assertElement( "MoveSequenceIdentifier" ).assertValue( String.valueOf( _data.getCarryWi2().getWiMoveNumber() ) );
	}


	/**
	 * Creates test data for this test implementation.
	 *
	 * @throws BizViolation if it fails
	 */
	protected void resetTestData() throws BizViolation {
		this.startHibernateWithEciUser();
		_data = DtlsTwinVesselDischargeTestData.getTestData();
		// The door directions at QC identification are set inside the same session that resets the
		// data.
		_data.reset( false );
		( ( BasicVesselTwinDschJobTestData ) _data ).setDoorDir1AtQcIdentification( DoorDirectionEnum.NORTH );
		( ( BasicVesselTwinDschJobTestData ) _data ).setDoorDir2AtQcIdentification( DoorDirectionEnum.SOUTH );
		this.endHibernate();
	}


	protected enum CheckListItem implements ICheckListItem {
		// order should reflect the sequence of expected events
		// QC discharge to the marshalling lane
		QC_DSCH_JOB_1_STARTED,
		QC_DSCH_IMAGE_1_CAPTURED,
		QC_DSCH_1_IDENTIFIED,
		QC_DSCH_JOB_1_COMPLETED,

		QC_DSCH_JOB_2_STARTED,
		QC_DSCH_IMAGE_2_CAPTURED,
		QC_DSCH_2_IDENTIFIED,
		QC_DSCH_JOB_2_COMPLETED,

		// AtH job
		AHT_JOB_DISPATCHED,
		AHT_JOB_ACCEPTED,
		AHT_JOB_REFINED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED
	}

	/**
	 * -1 marks a job slot with no work assignment bound yet.
	 */
	private Long _qcDschWa1Gkey = -1L;
	private Long _qcDschWa2Gkey = -1L;

	// if true a test method to start discharge bento background run is executed instead of calling utility class directly
	private boolean _runDischargeBentoBgndJob = false;
	/* if true the add event is sent BEFORE the grounding event instead of after */
	private boolean _containerAddBeforeGrounding = false;

	private boolean _performRefinement = false;

	// if true identification events generate jobs for STRToCasDischarge which lift the targeted container
	private boolean _identifyAfterLiftByAutostrad = false;

	private boolean _failToDeckDisch1OnTry1 = false;
	private boolean _failToDeckDisch2OnTry1 = false;

	private static final String REFINED_DESTINATION_1 = "A002003.1";
	private static final String REFINED_DESTINATION_2 = "A002005.1";
	private static final String[] REFINED_DEST_FIXED_STACK_POS_1_PARTS =
			new String[] { "A", "002", "003", "1" };
	private static final String[] REFINED_DEST_FIXED_STACK_POS_2_PARTS =
			new String[] { "A", "002", "005", "1" };

	/**
	 * Maximum wait in seconds for each single checklist item.
	 */
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	protected static String REFINEMENT_REQ_ID = "ECS_REF_REQ_ID";


	protected final static Logger LOGGER = Logger.getLogger( DtlsTwinVesselDischargeIntegrationSaTestSuite.class );

	static {
		// Debug level keeps the events logged by evaluateEventChecklist visible.
		LOGGER.setLevel( Level.DEBUG );
	}
}
