/*
 * Runs one check of the rail estimated-move-time update against DTLS. Setup purges moves, work
 * queues and the test unit, then creates a single rail discharge work instruction on a rail work
 * queue, point of work and shift. The Mule test component is switched on only around the scenario.
 * The scenario runs the rail EMT update and waits for an UpdateEstimatedMoveTimeEvent. The outcome
 * check then requires that exactly this one event reached DTLS and that it names the queue and the
 * WI.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.esb.dtls.transformers.outbound.EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class DtlsRailEmtEventIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {

	public DtlsRailEmtEventIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	protected WorkInstruction _wi1;
	protected WorkInstruction _wi2;

	private static final String UNIT_ID1 = "NIKU0109982";
	protected WorkQueue _workQueue;
	private static final String WQ_NAME = "RAILQ";
	private static final String CHE_POOL = "TESTQC";
	private static final String POW = "NIKI2";
	private static final String SHIFT = "RAIL_SHIFT";

	/**
	 * Runs the rail EMT update for a rail discharge WI on a rail work queue and checks the EMT event sent to DTLS.
	 */
	public void testRailEmtUpdate() throws Exception {

		failIfNoDtlsEci();
		// Purge, creation and queue setup run together in one session, and throwIfError makes a
		// failure inside the runnable fail the test before any messaging starts.
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.purgeAllWorkQueues();
			ControlTestUtils.purgeUnits(UNIT_ID1);
			_wi1 = EmtBatchUpdateToUpdateEmtEventTransformerSaTestSuite.createTestDataForEmtEventTransform(UNIT_ID1, WQ_NAME, POW, SHIFT, new Date());
			// The WI is made a rail discharge, to match the DISCH queue and the rail point of work
			// prepared next.
			_wi1.updateWiMoveKind(WiMoveKindEnum.RailDisch);
			updateWorkQueueAndPow();
		}).throwIfError();

		sleep(2);

		try {
			useMuleTestComponent(this, true);

			performTestScenario();

			verifyTestOutcome();

		} finally {
			// Runs in finally so the Mule test component is switched off even when the scenario or
			// the checks throw.
			useMuleTestComponent(this, false);
		}
	}


	@Override
	protected void performTestScenario() throws Exception {

		// Listening starts before the update runs, so an event sent while it runs is not missed.
		listenForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class);

		sessionForYard1111().invokeRunnable(() -> {
			DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
		}).throwIfError();

		waitForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class, 20);

	}

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkEciRequests();
	}

	protected void checkEciRequests() {
		_dtlsRequests.log();
		startHibernateWithEciUser();

		// Counts the asserted requests: after the one chain below it is 1, so
		// assertRequestCount(1) fails if DTLS got any extra request.
		int nextReqIndex = 0;
		// Check the update event for the first move
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(UpdateEstimatedMoveTimeEvent.class)
				.assertElement("WorkQueueID")
				.assertValue(WQ_NAME)
				.up()
				.assertElement("EstimatedMoveTime", 0)
				.assertElement("ContainerMoveID")
				.assertValue(_wi1.getWiGkey())
				.up()
				.up();
		endHibernate();
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

	private void updateWorkQueueAndPow() {
		ChePool chePool = ControlTestUtils.findOrCreateChePool(CHE_POOL);
		assertNotNull("ChePool could not be created!", chePool);

		PointOfWork pow = ControlTestUtils.findOrCreatePow(POW, chePool);
		assertNotNull("PointOfWork could not be created!", pow);
		// Marks the point of work as rail, with its last quay or rail access set to now.
		pow.setPointofworkLastQuayOrRailAccess(ArgoUtils.timeNow());
		pow.setPointofworkIsRailPow(Boolean.TRUE);

		// The shift starts now and lasts 8 hours (TimeUnit.HOURS.toMillis(8) gives 28,800,000 ms),
		// with production set to 10.
		WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(SHIFT, pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		assertNotNull("WorkShift could not be created!", shift);
		shift.setWorkshiftProduction(10L);
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(WQ_NAME, WqTypeEnum.DISCH);
		wq.updateWqFirstRelatedShift(shift);
		// Links the queue to the shift and marks it as not permanent.
		wq.setFieldValue(MovesField.WQ_PERMANENT, Boolean.FALSE);
	}


	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		// An empty array, so no checklist items are tracked for this test.
		return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
		// not used.
	}

	protected static final Logger LOGGER = Logger.getLogger(DtlsRailEmtEventIntegrationSaTestSuite.class);
}
