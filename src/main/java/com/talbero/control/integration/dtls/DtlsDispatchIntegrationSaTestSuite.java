package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

import static com.talbero.control.beans.dtls.ContainerActionEnum.GROUNDED;
import static com.talbero.control.beans.dtls.ContainerActionEnum.PICKED;
import static com.talbero.control.beans.dtls.ContainerMoveStatusEnum.COMPLETED;
import static com.talbero.control.beans.dtls.ContainerMoveStatusEnum.PROCESSING;
import static com.talbero.control.integration.dtls.DtlsDispatchIntegrationSaTestSuite.CheckListItem.AHT_JOB_ACCEPTED;
import static com.talbero.control.integration.dtls.DtlsDispatchIntegrationSaTestSuite.CheckListItem.AHT_JOB_CONCLUDED;
import static com.talbero.control.integration.dtls.DtlsDispatchIntegrationSaTestSuite.CheckListItem.AHT_JOB_DISPATCHED;
import static com.talbero.control.integration.dtls.DtlsDispatchIntegrationSaTestSuite.CheckListItem.AHT_REPLACEMENT_JOB_DISPATCHED;

/*
 * A test that combines the DTLS and the Auto Job Execution framework execution. It exercises aspects of the queue
 * manager related to either interwining the execution if a job with the selection of a new job or waiting for the
 * completion signal.
 *
 */
public class DtlsDispatchIntegrationSaTestSuite extends BaseDtlsTwinIntegrationTestCase {
	protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		AHT_JOB_DISPATCHED,

		AHT_JOB_ACCEPTED,

		AHT_JOB_CONCLUDED,

		AHT_REPLACEMENT_JOB_DISPATCHED
	}

	public DtlsDispatchIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	protected Serializable _replacementWaGkey;

	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	/**
	 * Test case in which two WIs from the same unit dispatched to the same AHT. The second one will interrupt
	 * the first and will be properly executed
	 */
	public void testDispatchOfOneWiReplacedByDispOfAnotherWi() {
		// Fails before any test data is reset when no DTLS ECI is set up, so nothing below runs
		// without it.
		failIfNoDtlsEci();

		try {
			resetTestData();
			resetCheckList();

			// Turned on before the first inbound event so no bus event is missed; the finally
			// block always turns it off, even when a wait or assertion fails.
			useMuleTestComponent(this, true);

			// Send PROCESSING event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id())));

			// The CHE state is checked only after acceptance; before that it may not have reached
			// EMPTYTOROW yet.
			waitForCheckListItem(AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

			// The carry CHE should now be on its way to the row
			checkChes(CheJobStepStateEnum.EMPTYTOROW);

			// Now send PROCESSING event for the second WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi2Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit2Id())));

			// Wait test completion
			waitForCheckListItem(AHT_REPLACEMENT_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);

			// The first assignment counts as concluded on REJECTED or COMPLETED, matched on
			// _waGkey only, so the replacement concluding does not satisfy this wait.
			waitForCheckListItem(AHT_JOB_CONCLUDED, MAX_TESTCOMPLETION_TIME_SECS);

			// The carry CHE must be back to IDLE once the first job has concluded.
			checkChes(CheJobStepStateEnum.IDLE);

			reportAndAssertCheckList();


		} catch (Exception exc) {
			// Any exception becomes a test failure carrying only its localized message.
			fail(exc.getLocalizedMessage());
		} finally {
			useMuleTestComponent(this, false);
		}
	}


	/**
	 * Test case in which two WIs from different units dispatched to two different AHTs. The second one will interrupt
	 * the first and will be properly dispatched to second AHT
	 */
	public void testTransferOfDispatchedWisToTwoDiffChes() {
		failIfNoDtlsEci();

		try {
			resetTestData();
			resetCheckList();

			useMuleTestComponent(this, true);

			// ASTR002 and ASTR003 are set up in their own session before any event names them.
			startHibernateWithEciUser();
			ControlTestUtils.initAstrChe(ASTR_2_NAME);
			ControlTestUtils.initAstrChe(ASTR_3_NAME);
			endHibernate();

			// Report both WIs as processing on the carry CHE
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id()),
							                     String.valueOf(_data.getCarryWi2Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit2Id())));

			// Wait until the job is accepted
			waitForCheckListItem(AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

			// The carry CHE should now be on its way to the row
			checkChes(CheJobStepStateEnum.EMPTYTOROW);

			// Report the first WI as processing on ASTR002
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent("ASTR002", PROCESSING,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id())));
			// No checklist item follows this event, so a fixed pause gives it time to be processed
			// before the carry CHE state is asserted unchanged.
			sleep(2);

			// The carry CHE should still be on its way to the row
			checkChes(CheJobStepStateEnum.EMPTYTOROW);

			// Now report the second WI as processing on ASTR003
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent("ASTR003", PROCESSING,
							                     String.valueOf(_data.getCarryWi2Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit2Id())));

			// Wait test completion
			waitForCheckListItem(AHT_REPLACEMENT_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);

			waitForCheckListItem(AHT_JOB_CONCLUDED, MAX_TESTCOMPLETION_TIME_SECS);

			checkChes(CheJobStepStateEnum.IDLE);

			reportAndAssertCheckList();


		} catch (Exception exc) {
			fail(exc.getLocalizedMessage());
		} finally {
			useMuleTestComponent(this, false);
		}
	}

	/** Here'll send 2 moves. But, only'll be executed till the complettion. At that time'll send second one */
	public void testAnotherMoveDispatchedBefore1stMoveCompleted() {
		failIfNoDtlsEci();

		try {
			resetTestData();
			resetCheckList();

			useMuleTestComponent(this, true);

			// Send PROCESSING event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id())));
			// The pick and ground events are sent only after acceptance, so they apply to an
			// accepted assignment.
			waitForCheckListItem(AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

			// Now PICK event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerEvent(PICKED, _data.getCarryCheName(),
							                     DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
							                     DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOrigin1PosParts().getParts(),
									                     CardinalDirectionEnum.SOUTH)));

			// Now DROP event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerEvent(GROUNDED, _data.getCarryCheName(),
							                     DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
							                     DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getDest1PosParts().getParts(),
									                     CardinalDirectionEnum.SOUTH)));

			// Send PROCESSING event for the second WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi2Gkey()),
							                     DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit2Id())));
			// Wait until the replacement job is dispatched
			waitForCheckListItem(AHT_REPLACEMENT_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);


			//Send complete event from the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), COMPLETED,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id())));
			// This waits on the first assignment reaching REJECTED or COMPLETED after its
			// COMPLETED move status.
			waitForCheckListItem(AHT_JOB_CONCLUDED, MAX_TESTCOMPLETION_TIME_SECS);

			// Fixed pause so events arriving after the conclusion are also evaluated before the
			// checklist is asserted.
			sleep(3);
			reportAndAssertCheckList();

			startHibernateWithEciUser();
			WorkInstruction wi1 = _data.getCarryWi1();
			assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());

			// The first WI's assignment must be COMPLETED, while the second WI's assignment stays
			// ACCEPTED.
			WorkAssignment wa1 = _data.getCarryWi1().getWiCheWorkAssignment();
			assertEquals(WaStatusEnum.COMPLETED, wa1.getWorkassignmentStatusEnum());

			WorkAssignment wa2 = _data.getCarryWi2().getWiCheWorkAssignment();
			assertEquals(WaStatusEnum.ACCEPTED, wa2.getWorkassignmentStatusEnum());

			endHibernate();

		} catch (Exception exc) {
			fail(exc.getLocalizedMessage());
		} finally {
			useMuleTestComponent(this, false);
		}
	}



	/**
	 * The first WI is deleted after its pick; a cancel request is expected and the work assignment is only
	 * rejected once the second WI is dispatched.
	 */
	public void testWiDeletedBeforeMoveCompleted() {
		failIfNoDtlsEci();

		try {
			resetTestData();
			resetCheckList();

			useMuleTestComponent(this, true);

			// Send PROCESSING event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id())));

			waitForCheckListItem(AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

			// Now PICK event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerEvent(PICKED, _data.getCarryCheName(),
							                     DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
							                     DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOrigin1PosParts().getParts(),
									                     CardinalDirectionEnum.SOUTH)));
			// Listening starts before the WI is deleted so a cancel request sent right after the
			// delete is not missed.
			listenForOutboundMsg(CancelContainerMoveRequest.class);

			startHibernateWithEciUser();
			// The first WI is deleted after its pick but before its ground event.
			HibernateApi.getInstance().delete(_data.getCarryWi1());
			endHibernate();

			// The delete of a picked WI must produce a cancel request, within a timeout of 5.
			waitForOutboundMsg(CancelContainerMoveRequest.class, 5);

			// Now DROP event for the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerEvent(GROUNDED, _data.getCarryCheName(),
							                     DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
							                     DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getDest1PosParts().getParts(),
									                     CardinalDirectionEnum.SOUTH)));
			// No checklist item marks these events, so fixed pauses let them be processed.
			sleep(3);

			//Send complete event from the first WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), COMPLETED,
							                     String.valueOf(_data.getCarryWi1Gkey()),
							                     DtlsInboundTestMessageFactory
									                     .createContainerIsoId(_data.getUnit1Id())));
			sleep(3);

			startHibernateWithEciUser();
			// After the deleted WI's completion status, the assignment must still be ACCEPTED; it
			// is not concluded by that WI alone.
			WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
			assertEquals(WaStatusEnum.ACCEPTED, wa.getWorkassignmentStatusEnum());
			endHibernate();

			//Now send PROCESSING event from second WI
			receiveEventFromDtls(DtlsInboundTestMessageFactory
					                     .createContainerMoveStatusEvent(_data.getCarryCheName(), PROCESSING,
							                     String.valueOf(_data.getCarryWi2Gkey()),
							                     DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit2Id())));
			// Wait until the replacement job is dispatched and the first job concluded
			waitForCheckListItem(AHT_REPLACEMENT_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
			waitForCheckListItem(AHT_JOB_CONCLUDED, MAX_TESTCOMPLETION_TIME_SECS);

			startHibernateWithEciUser();
			wa = WorkAssignment.hydrate(_waGkey);
			// Only after the second WI is dispatched is the first assignment REJECTED, not
			// COMPLETED.
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
			endHibernate();
			reportAndAssertCheckList();

		} catch (Exception exc) {
			fail(exc.getLocalizedMessage());
		} finally {
			useMuleTestComponent(this, false);
		}
	}




	@Override
	@NotNull
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	/**
	 * Maps work assignment status events to checklist items; the payload must be a BaseBusEvent or
	 * the cast throws.
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("Evaluate->" + inEvent);

		// The first UNKNOWN-status assignment seen becomes _waGkey and the second becomes
		// _replacementWaGkey; any later ones are ignored.
		if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			if (_waGkey == null) {
				_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(AHT_JOB_DISPATCHED, _data.getUnitId());
			} else if (_replacementWaGkey == null) {
				_replacementWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(AHT_REPLACEMENT_JOB_DISPATCHED, _data.getUnitId());
			}
		} else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// Acceptance of any assignment counts, but the item is marked only once, so a later
			// acceptance of the replacement does not mark it again.
			if (!isCheckListItemMarked(AHT_JOB_ACCEPTED)) {
				markCheckListItem(AHT_JOB_ACCEPTED, _data.getUnitId());
			}
		} else if (WaStatusEnum.REJECTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ||
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// Only the first assignment concludes the job; rejection or completion of the
			// replacement is not counted.
			if (inEvent.getEntityPrimaryKey().equals(_waGkey)) {
				markCheckListItem(AHT_JOB_CONCLUDED, _data.getUnitId());
			}
		}
	}

	/**
	 * Asserts the job step state of the carry CHE only, inside its own session.
	 */
	private void checkChes(CheJobStepStateEnum inExpectedJss) {
		startHibernateWithEciUser();
		Che carryChe = _data.getCarryChe();
		assertEquals(inExpectedJss, carryChe.getCheJobStepStateEnum());
		LOGGER.info("found " + carryChe.getCheShortName() + " in " + inExpectedJss + ", as expected");
		endHibernate();
	}

	/**
	 * Prepares database data for this test.
	 */
	protected void resetTestData() throws BizViolation {
		// The twin yard move data is reset in its own session so each test starts from the same
		// WIs and units.
		startHibernateWithEciUser();
		_data = DtlsTwinYardMoveTestData.getTestData();
		_data.reset();
		endHibernate();
	}

	protected static final String ASTR_2_NAME = "ASTR002";


	protected static final String ASTR_3_NAME = "ASTR003";

	protected static final Logger LOGGER = Logger.getLogger(DtlsDispatchIntegrationSaTestSuite.class);

	static {
		// DEBUG is forced so every "Evaluate->" line from evaluateEventChecklist is logged.
		LOGGER.setLevel(Level.DEBUG);
	}

}
