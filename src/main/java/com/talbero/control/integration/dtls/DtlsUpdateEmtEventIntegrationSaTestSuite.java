/*
 * Runs an integration test that feeds estimated-move-time updates for two work instructions
 * through DTLS ECI processing and checks the messages it sends out. The test method purges the
 * test units, switches the Mule test component on, runs performTestScenario and then
 * verifyTestOutcome, and switches the component off again. The scenario builds bento updates with
 * the transformer test suite, processes each in a yard session, and waits for the matching
 * outbound message. checkEciRequests then asserts the five captured requests in order. The fields
 * _wi1 and _wi2 carry the work instructions from the scenario into those checks.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.XpsImportStateEnum;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.dtls.transformers.outbound.EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Verify {@link EmtBatchUpdateToUpdateEmtEventTransformer}.
 */
public class DtlsUpdateEmtEventIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {

	public DtlsUpdateEmtEventIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Test success case for the UpdateEstimateMoveTimeEvent(ECI) message sent to the API
	 *
	 * @throws Exception
	 */
	public void testUpdateEstimatedMoveTimeEvent() throws Exception {
		failIfNoDtlsEci();
		sessionForYard1111().invokeRunnable(() -> {
			// Purging first keeps units left from an earlier run from clashing with the work
			// instructions created again for the same unit ids.
			ControlTestUtils.purgeUnits("NIKU0109991", "KIRU0209991");
		}).throwIfError();
		try {
			useMuleTestComponent(this, true);
			performTestScenario();
			verifyTestOutcome();
		} finally {
			// Runs in finally so the test component is switched off even when the scenario or the
			// checks throw.
			useMuleTestComponent(this, false);
		}
	}

	@Override
	protected void performTestScenario() throws Exception {

		// One timestamp is shared by both work instructions and the first bento, so the first
		// event carries matching EMT values.
		Date currentTime = Calendar.getInstance().getTime();
		listenForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class);
		// Only estimated-move-time events are wanted in this first phase, so cancel and add
		// requests are kept out of the capture.
		doNotCapture(CancelContainerMoveRequest.class, AddContainerMoveRequest.class);

		sessionForYard1111().invokeRunnable(() -> {
			ContextHelper.getThreadYard().setYrdXpsImportState(XpsImportStateEnum.READY);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			// POW and WQ_NAME hold the same value, so swapping their order between the two calls
			// passes identical arguments.
			_wi1 = EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite.createTestDataForEmtEventTransform(UNIT_ID1, POW, WQ_NAME, SHIFT, currentTime);
			_wi2 = EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite.createTestDataForEmtEventTransform(UNIT_ID2, WQ_NAME, POW, SHIFT, currentTime);
		}).throwIfError();

		// Built with currentTime, this update yields the first checked request, which has an
		// EstimatedMoveTime entry for each work instruction.
		BentoNode updateNode1 = EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite.buildMoveTimeUpdateBento(_wi1, _wi2, currentTime);

		sessionForYard1111().invokeRunnable(() -> {
			processBentoMessage(updateNode1);
		}).throwIfError();

		waitForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class, 20);

		// start capture
		listenForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class);

		sessionForYard1111().invokeRunnable(() -> {
			_wi1.updateWiTimeModified(null);
			_wi2.updateWiTimeModified(null);
		}).throwIfError();

		// Built with a null time after both modification times were cleared; the matching events
		// are checked to have no EstimatedMoveTime entries.
		BentoNode updateNode2 = EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite.buildMoveTimeUpdateBento(_wi1, _wi2, null);

		sessionForYard1111().invokeRunnable(() -> {
			processBentoMessage(updateNode2);
		}).throwIfError();

		waitForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class, 20);

		sleep(2);

		// this sets the workQueue null, but does not update wi2
		doNotCapture();
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = WorkInstruction.hydrate(_wi1.getWiGkey());
			wi1.updateWiWorkQueue(null);
		}).throwIfError();

		listenForOutboundMsg(AddContainerMoveRequest.class);

		// request processed from the last updateNode2
		sessionForYard1111().invokeRunnable(() -> {
			// Confirms the queue was cleared in the earlier session before the same update is
			// replayed, which is what should bring about the AddContainerMoveRequest awaited
			// below.
			assertNull(WorkInstruction.hydrate(_wi1.getWiGkey()).getWiWorkQueue());
			processBentoMessage(updateNode2);
		}).throwIfError();

		waitForOutboundMsg(AddContainerMoveRequest.class, 10);

		sessionForYard1111().invokeRunnable(() -> {
			// After the replay the work queue of _wi1 must be set again.
			assertNotNull(WorkInstruction.hydrate(_wi1.getWiGkey()).getWiWorkQueue());
		}).throwIfError();

		// start capture of EMT update
		listenForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class);
		sessionForYard1111().invokeRunnable(() -> {
			processBentoMessage(updateNode2);
		}).throwIfError();

		waitForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class, 5);

	}

	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		// An empty array, so no checklist items are evaluated for this test.
		return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
	}

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkEciRequests();
	}

	protected void checkEciRequests() {
		_dtlsRequests.log();

		// Open Hibernate session
		startHibernateWithEciUser();

		// Check the contents of the requests that were sent
		int nextReqIndex = 0;

		// Expects entry 0 for _wi1 and entry 1 for _wi2 under WQ_NAME, each with an EMT element;
		// up() steps back to the parent element.
		_dtlsRequests.assertRequestSent(nextReqIndex++)
							 .assertRootType(UpdateEstimatedMoveTimeEvent.class)
							 .assertElement("WorkQueueID").assertValue(WQ_NAME).up()
							 .assertElement("EstimatedMoveTime", 0)
							 .assertElement("ContainerMoveID").assertValue(_wi1.getWiGkey()).up()
							 .assertElement("EMT").up().up()
							 .assertElement("EstimatedMoveTime", 1)
							 .assertElement("ContainerMoveID").assertValue(_wi2.getWiGkey()).up()
							 .assertElement("EMT")
		;

		// The null-time updates give events that carry the queue id but no EstimatedMoveTime
		// entries.
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(UpdateEstimatedMoveTimeEvent.class)
				.assertElement("WorkQueueID").assertValue(WQ_NAME).up()
				.assertNoElement("EstimatedMoveTime", 0)
		;

		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(UpdateEstimatedMoveTimeEvent.class)
				.assertElement("WorkQueueID").assertValue(WQ_NAME).up()
				.assertNoElement("EstimatedMoveTime", 0)
		;

		// The fourth request is the add for _wi1, which follows the clearing of its work queue.
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertElement("ContainerMoveID").assertValue(_wi1.getWiGkey()).up()
		;

		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(UpdateEstimatedMoveTimeEvent.class)
				.assertElement("WorkQueueID").assertValue(WQ_NAME).up()
				.assertNoElement("EstimatedMoveTime", 0)
		;

		endHibernate();

		// We checked all the requests
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {

	}

	protected static final Logger LOGGER             =
	  Logger.getLogger(DtlsUpdateEmtEventIntegrationSaTestSuite.class);
	private static final   IEventBusBaseResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);

	protected WorkInstruction _wi1;
	protected WorkInstruction _wi2;

	/**
	 * The same unit ids are purged at the start of the test.
	 */
	private static final String UNIT_ID1 = "NIKU0109991";
	private static final String UNIT_ID2 = "KIRU0209991";
	private static final String WQ_NAME = "NIKI3";
	private static final String POW = "NIKI3";
	private static final String SHIFT = "TEST_SHIFT3";


	static {
		// Runs once when the class loads, so every run logs at DEBUG.
		LOGGER.setLevel(Level.DEBUG);
	}
}
