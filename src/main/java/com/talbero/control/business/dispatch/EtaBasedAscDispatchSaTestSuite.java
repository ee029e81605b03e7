/*
 * Loads one ASC model spreadsheet into the database, then each test picks a transfer move and,
 * inside a Hibernate session, sets its AGV job step ETA or last known position. The session is
 * ended before the CHE dispatcher runs with ETA-based dispatching switched on or off through a
 * test configuration provider. The test then checks the ASC move's work assignment status. The
 * tests expect PENDING_DISPATCH where the ETA check holds the move back, and UNKNOWN where it
 * passes or is disabled.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.jsm.JobStepManagerPea;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;

/**
 * Tests for Eta based dispatching of ASC moves
 */

public class EtaBasedAscDispatchSaTestSuite extends BaseAscDataTestCase {

	public EtaBasedAscDispatchSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * These values feed the configuration provider, so the dispatcher compares the inbound drop
	 * ETA against 300 seconds and the outbound collect ETA against 540 seconds from now.
	 */
	private static final int INBOUND_ETA_THRESHOLD_SECONDS = 300; //5 mins
	private static final int OUTBOUND_ETA_THRESHOLD_SECONDS = 540; //9 mins

	public void testDispatchForSynchronousInboundWhenEtaTooFarInFuture() throws Exception {

		Serializable blockGkey = writeAscModelToDatabase();
		startHibernateWithAscUser();
		Long ascMoveGkey;
		try {
			AscMove transferInMove = findMoveForContainer( "03XY000001", blockGkey);
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();

			assertSynchronousAndMovePurpose(transferInMove, true, WaMovePurposeEnum.TRANSFER_IN);
			WorkAssignment itvWa = fetchItvWorkAssignment(transferInMove);

			// An ETA 600 seconds ahead falls after the 300-second inbound threshold, so it is not
			// before the threshold date and the ETA check fails.
			JobStepProjection toRowToDrop = updateJspEta(itvWa, 600, CheJobStepStateEnum.TOROWTODROPCNTR); //600 60 * 10 mins
			Date thresholdDate = DateUtil.getDateSecondsFromNow(INBOUND_ETA_THRESHOLD_SECONDS);
			assertFalse("jspEta is not within the threshold for the crane to get dispatched", toRowToDrop.getEta().before(thresholdDate));
		} finally {
			endHibernate();
		}
		// With the flag on, the move is expected to stay PENDING_DISPATCH. Running again with the
		// flag off lets the same move through to UNKNOWN, so the hold comes only from the ETA
		// setting.
		runCheDispatcher(getConfigProviderWithEtaSettings(true));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		runCheDispatcher(getConfigProviderWithEtaSettings(false));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testDispatchForSynchronousInboundWhenEtaTooFarInFutureButAgvHasArrived() throws Exception {
		Serializable blockGkey = writeAscModelToDatabase();
		startHibernateWithAscUser();
		Long ascMoveGkey;
		try {
			AscMove transferInMove = findMoveForContainer( "03XY000001", blockGkey);
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();

			assertSynchronousAndMovePurpose(transferInMove, true, WaMovePurposeEnum.TRANSFER_IN);

			WorkAssignment itvWa = fetchItvWorkAssignment(transferInMove);
			// Setting the AGV's last known position to the ASC instruction's from position is
			// meant to satisfy the arrival check, so the move passes even though its 600-second
			// ETA is past the threshold.
			itvWa.getWorkassignmentChe().setCheLastKnownLocPos(transferInMove.getAscmoveWorkInstruction().getWiFromPosition());
			JobStepProjection toRowToDrop = updateJspEta(itvWa, 600, CheJobStepStateEnum.TOROWTODROPCNTR); //600 60 * 10 mins
			Date thresholdDate = DateUtil.getDateSecondsFromNow(INBOUND_ETA_THRESHOLD_SECONDS);
			assertFalse("jspEta is not within the eta threshold", toRowToDrop.getEta().before(thresholdDate));
		} finally {
			endHibernate();
		}
		runCheDispatcher(getConfigProviderWithEtaSettings(true));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testDispatchForSynchronousInboundWhenEtaIsInThePast() throws Exception {
		Serializable blockGkey = writeAscModelToDatabase();
		startHibernateWithAscUser();
		Long ascMoveGkey;
		try {
			AscMove transferInMove = findMoveForContainer("03XY000001", blockGkey);
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();
			assertSynchronousAndMovePurpose(transferInMove, true, WaMovePurposeEnum.TRANSFER_IN);
			WorkAssignment itvWa = fetchItvWorkAssignment(transferInMove);
			// At -180 seconds the ETA is before the threshold date, so the assertion below holds.
			// The ETA is also in the past, though, and the decision only accepts a future ETA, so
			// dispatch is still held.
			JobStepProjection toRowToDrop = updateJspEta(itvWa, -180, CheJobStepStateEnum.TOROWTODROPCNTR);
			Date thresholdDate = DateUtil.getDateSecondsFromNow(INBOUND_ETA_THRESHOLD_SECONDS);
			assertTrue("jspEta is within the threshold for the crane to get dispatched", toRowToDrop.getEta().before(thresholdDate));
		} finally {
			endHibernate();
		}
		runCheDispatcher(getConfigProviderWithEtaSettings(true));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}

	public void testDispatchForSynchronousOutboundWhenEtaIsWithinBounds() throws Exception {
		Serializable blockGkey = writeAscModelToDatabase();
		startHibernateWithAscUser();
		Long ascMoveGkey;
		try {
			AscMove transferInMove = findMoveForContainer( "03XY000001", blockGkey);
			// Giving the transfer-out move index 1 and the transfer-in move index 2 puts the
			// outbound move first in the sequence.
			transferInMove.setAscmoveSequenceIndex(2L);
			AscMove transferOutMove = findMoveForContainer("03XY000002", blockGkey);
			transferOutMove.setAscmoveSequenceIndex(1L);
			transferOutMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferOutMove.getAscmoveGkey();
			assertSynchronousAndMovePurpose(transferOutMove, true, WaMovePurposeEnum.TRANSFER_OUT);
			WorkAssignment itvWa = fetchItvWorkAssignment(transferOutMove);
			int cycle = 360;
			// 360 seconds is in the future and earlier than the 540-second outbound threshold, so
			// the move passes and is expected to reach UNKNOWN.
			JobStepProjection toRowToCollect = updateJspEta(itvWa, cycle, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
			Date thresholdDate = DateUtil.getDateSecondsFromNow(OUTBOUND_ETA_THRESHOLD_SECONDS);
			assertTrue("jspEta is within the threshold for the crane to get dispatched", toRowToCollect.getEta().before(thresholdDate));
		} finally {
			endHibernate();
		}
		runCheDispatcher(getConfigProviderWithEtaSettings(true));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testDispatchWhenEtaIsNull() throws Exception {
		Serializable blockGkey = writeAscModelToDatabase();
		startHibernateWithAscUser();
		Long ascMoveGkey;
		try {
			AscMove transferInMove = findMoveForContainer( "03XY000001", blockGkey);
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();
			assertSynchronousAndMovePurpose(transferInMove, true, WaMovePurposeEnum.TRANSFER_IN);
			WorkAssignment itvWa = fetchItvWorkAssignment(transferInMove);
			// Confirms the AGV's last known position is not a waterside transfer point in the
			// loaded data. The null ETA is then the only input the check has to judge.
			assertFalse(itvWa.getWorkassignmentChe().getCheLastKnownLocPos().isWatersideTransferPoint());
			// No ETA is written here, so the projection's ETA stays null. A null ETA never counts
			// as a future date.
			JobStepProjection toRowToDrop = getJobStepProjectionFromWa(itvWa, CheJobStepStateEnum.TOROWTODROPCNTR);
			assertNull( "jspEta is null", toRowToDrop.getEta());
		} finally {
			endHibernate();
		}
		runCheDispatcher(getConfigProviderWithEtaSettings(true));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}

	public void testDispatchWhenEtaIsNullAndAgvHasArrived() throws Exception {
		Serializable blockGkey = writeAscModelToDatabase();
		startHibernateWithAscUser();
		Long ascMoveGkey;
		try {
			AscMove transferInMove = findMoveForContainer( "03XY000001", blockGkey);
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();
			assertSynchronousAndMovePurpose(transferInMove, true, WaMovePurposeEnum.TRANSFER_IN);
			WorkAssignment itvWa = fetchItvWorkAssignment(transferInMove);
			itvWa.getWorkassignmentChe().setCheLastKnownLocPos(transferInMove.getAscmoveWorkInstruction().getWiFromPosition());
			JobStepProjection toRowToDrop = getJobStepProjectionFromWa(itvWa, CheJobStepStateEnum.TOROWTODROPCNTR);
			assertNull( "jspEta is null", toRowToDrop.getEta());
		} finally {
			endHibernate();
		}
		runCheDispatcher(getConfigProviderWithEtaSettings(true));
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	/**
	 * Writes the ETA through the job step manager, then reads the projection back so the caller
	 * asserts on the stored value. A negative inInSecondsFromNow gives a past ETA.
	 */
	private static JobStepProjection updateJspEta(WorkAssignment inItvWa, int inSecondsFromNow, CheJobStepStateEnum inCheJobStepStateEnum) {
		IJobStepManager jobStepManager = new JobStepManagerPea();
		Date etaDate = DateUtil.getDateSecondsFromNow(inSecondsFromNow);
		jobStepManager.updateJspEta(inItvWa,inCheJobStepStateEnum ,etaDate);
		return getJobStepProjectionFromWa(inItvWa, inCheJobStepStateEnum);
	}

	/**
	 * Reads the shared dispatcher spreadsheet model and writes it to the database. The returned
	 * key identifies the block whose moves the tests look up by container.
	 */
	private Serializable writeAscModelToDatabase() throws BizViolation {
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testAscDispatchForSynchronousExchangeIfEtaTooFarInFuture.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testAscDispatchForSynchronousExchangeIfEtaTooFarInFuture.xlsx");
		return writeModelToDatabase(model);
	}

	/**
	 * Returns the first projection for the work assignment and job step state, or null when there
	 * is none. Callers dereference the result, so they rely on one existing.
	 */
	private static JobStepProjection getJobStepProjectionFromWa(WorkAssignment inItvWa, CheJobStepStateEnum inCheJobStepStateEnum) {
		return (JobStepProjection) JobStepProjection.findJobStepProjection(inItvWa.getWorkassignmentGkey(), inCheJobStepStateEnum).stream().findFirst().orElse(null);
	}

	/**
	 * An inbound move takes the AGV from the preceding work instruction, and an outbound move
	 * takes it from the following one. Only an ACCEPTED work assignment of that AGV is returned,
	 * or null if none is found.
	 */
	private static WorkAssignment fetchItvWorkAssignment(AscMove inAscMove) throws BizViolation {
		WorkInstruction ascWi = inAscMove.getAscmoveWorkInstruction();
		Che agv = inAscMove.isInbound() ? ascWi.getPreviousWorkInstruction().getWiItv() : ascWi.getNextWorkInstruction().getWiItv();
		IControlFinder controlFinder = new ControlFinderPea();
		return (WorkAssignment) controlFinder.findWorkAssignmentForChe(agv, new WaStatusEnum[]{WaStatusEnum.ACCEPTED}).stream().findFirst().orElse(null);
	}

	/**
	 * Only the enable flag differs between calls. Both thresholds always come from the suite
	 * constants, so the test assertions and the dispatcher use the same limits.
	 */
	private static ICheDispatchConfigurationProvider getConfigProviderWithEtaSettings(boolean inEnableEtaDispatching) {
		return new TestCheDispatchConfigurationProvider() {
			@Override
			public boolean isEtaBasedDispatchingEnabled() {
				return inEnableEtaDispatching;
			}

			@Override
			public int getInboundEtaThresholdSeconds() {
				return INBOUND_ETA_THRESHOLD_SECONDS;
			}

			@Override
			public int getOutboundEtaThresholdSeconds() {
				return OUTBOUND_ETA_THRESHOLD_SECONDS;
			}
		};
	}

	/**
	 * Asserts the move purpose and whether the move involves a synchronous allocation
	 */
	private static void assertSynchronousAndMovePurpose(AscMove inTransferInMove, boolean inIsSynchronous, WaMovePurposeEnum inWaMovePurpose) {
		// Fails the test early if the model data does not give the move the expected purpose,
		// before any ETA setup.
		assertEquals("move purpose should be " + inWaMovePurpose, inWaMovePurpose, inTransferInMove.getAscmovePurpose());
		LocPosition wiFromPosition = inTransferInMove.getAscmoveWorkInstruction().getWiFromPosition();
		// Synchronous is read here as the from position not being an asynchronous transfer point.
		// The from position is checked for both inbound and outbound moves.
		assertEquals(inIsSynchronous, !wiFromPosition.isAsynchronousTp());
	}

}
