package com.talbero.control.esb.autodb.transformers;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselDschPlannedToWheeledAreaTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * The queries are plain SQL against WORK_INSTRUCTION_STATUS, so the JPA QL inspection is
 * suppressed.
 */
@SuppressWarnings(value = {"JpaQlInspection"})
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

	/**
	 * A discharge planned to a wheeled transfer zone block is expected to show up in WORK_INSTRUCTION_STATUS
	 * with the next QC location type TRUCK.
	 */
	public void testDischPlannedToOnWheelsIsDirectedOnTruck() throws BizViolation {
		// When ECI is disabled the test returns at once and passes without checking anything.
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		startHibernateAtYard1111();

		VesselDschPlannedToWheeledAreaTestData data = VesselDschPlannedToWheeledAreaTestData.getDschPlannedToWheelsTestData();
		data.reset();
		WorkInstruction wi = data.getCarryWi();
		// The gkey is read while the session is open and used after endHibernate. As a Long it is
		// formatted unquoted into IN(...).
		Long wiGkey = wi.getWiGkey();
		LocPosition locPosition = wi.getWiToPosition();
		assertNotNull("locPosition is null", locPosition);
		AbstractBin bin = locPosition.getPosBin();
		assertNotNull("bin is null", bin);

		AbstractBlock block = BinModelHelper.getBlockFromModelBin(bin);
		assertNotNull("block is null", block);

		// The block-type field is set through AbstractYardBlock, so the bin's block is downcast
		// first. Making it TRANSFER_ZONE_WHEELED is what the TRUCK check below depends on, and it
		// happens before endHibernate.
		AbstractYardBlock tzBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(block, AbstractYardBlock.class);
		assertNotNull("tzBlock is null", tzBlock);
		tzBlock.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);
		endHibernate();

		String sqlNextTruckWisForWiRef =
				String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_NEXT_QC_LOC_TYPE = '%s'",
						wiGkey, "TRUCK");

		getAutoDbEciTestMethods().assertNonEmptyResult(sqlNextTruckWisForWiRef, 90000L);

		assertTrue(true);
	}

	/**
	 * Verifies that the relative position on the carrier is reported as C.C. (Corner-Corner).
	 */
	public void testWIStatusRelativeCarrierPosition() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		final String expectedRelativePosOnCarrier = "C.C";
		final String wiSqlTemplate =
				"select RELATIVE_POS_ON_CARRIER from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
				+ " and CONTAINER_QC_LOC_TYPE = '%s' and  CONTAINER_NEXT_QC_LOC_TYPE = '%s'"
				+ " and MOVE_STAGE = '%s' and RELATIVE_POS_ON_CARRIER = '%s'";
		// Every reported column, including the expected position, is in the WHERE clause. One
		// matching row therefore checks all of them at once.
		final String wiSqlStatement =
				String.format(wiSqlTemplate,
						wiGkey, "VESSEL", "AGV", "PLANNED", expectedRelativePosOnCarrier);

		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status COMPLETE and wait for WORK_INSTRUCTION_STATUS update");

		startHibernateAtYard1111();
		// The WI is reloaded by gkey in a new session instead of reusing an entity from the ended
		// session.
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		// Only MOVE_STAGE differs from the first query, so the carrier types and relative position
		// must survive the stage change.
		final String wiSqlStatement2 =
				String.format(wiSqlTemplate,
						wiGkey, "VESSEL", "AGV", "COMPLETE", expectedRelativePosOnCarrier);
		assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}

	public void testWiCompleteMoveStageCannotMoveBackwards() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		startHibernateWithUser(getEciUserContext());
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		final String wiSqlTemplate =
				"select MOVE_STAGE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'";

		String wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "PLANNED", "LOWBOLLARD");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status COMPLETE, door dir FWD, " +
		                                "and wait for WORK_INSTRUCTION_STATUS update");

		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		wi.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
		endHibernate();

		wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "COMPLETE", "UNKNOWN");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		// Moving a COMPLETE WI back to PUT_UNDERWAY must not change the reported move stage. The
		// query below still expects COMPLETE.
		startHibernateAtYard1111();
		WorkInstruction wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		endHibernate();

		// wi move stage will remain COMPLETE and door dir is still HIGHBOLLARD
		wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "COMPLETE", "HIGHBOLLARD");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		// This deletes every WorkInstruction, not only the carry WI. The flush issues the delete
		// inside this session. The status row is expected to stay, with MOVE_STAGE NONE.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.flush();
		endHibernate();
		wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "NONE", "HIGHBOLLARD");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);
	}

	public void testWiMoveStageAndWqRetainedUponWiRevert() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		List<WorkInstruction> wiList = setupVeselTestData();
		startHibernateAtYard1111();
		// The four WIs are read by index 0 to 3 below, so exactly four are required.
		assertTrue("Unexpected # of Wis", wiList.size() == 4);
		Serializable wi1Gkey = wiList.get(0).getWiGkey();
		Serializable wi2Gkey = wiList.get(1).getWiGkey();
		Serializable wi3Gkey = wiList.get(2).getWiGkey();
		Serializable wi4Gkey = wiList.get(3).getWiGkey();
		// The queue string comes from the first WI only. All four rows are expected to carry this
		// same WORK_QUEUE.
		String wqStr = AutoDbWqId.of(wiList.get(0).getWiWorkQueue()).toString();
		endHibernate();

		final String wiSqlTemplate =
				"select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and WORK_QUEUE = '%s'";

		String wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		wiSqlStatement = String.format(wiSqlTemplate, wi2Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		wiSqlStatement = String.format(wiSqlTemplate, wi3Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		wiSqlStatement = String.format(wiSqlTemplate, wi4Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status CARRY_READY, door dir AFT, " +
		                                "and wait for WORK_INSTRUCTION_STATUS update");

		startHibernateAtYard1111();
		WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		_hibernateApi.flush();
		endHibernate();

		//    Expect wi1 having CARRY_READY on the same wq
		wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "CARRY_READY", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		// wi1 and wi2 are completed in one session. wi3 and wi4 are left untouched, so their rows
		// must stay PLANNED.
		WorkInstruction w11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		w11.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		_hibernateApi.save(w11);

		WorkInstruction w21 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		w21.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		_hibernateApi.flush();
		endHibernate();

		//   Expect wi1 has status COMPLETE and its WQ retained
		wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "COMPLETE", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		//    wi2 has status COMPLETE and its WQ retained
		wiSqlStatement = String.format(wiSqlTemplate, wi2Gkey, "COMPLETE", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		//    wi3 remains PLANNED on the same wq
		wiSqlStatement = String.format(wiSqlTemplate, wi3Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		//    wi4 remains PLANNED on the same wq
		wiSqlStatement = String.format(wiSqlTemplate, wi4Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		// This delete runs with no external user set, so wi1 is expected to keep COMPLETE and its
		// queue.
		_hibernateApi.delete(wi11);
		_hibernateApi.flush();
		endHibernate();

		//    Expect wi1 to keep COMPLETE and its wq after the delete
		final String wqSqlTemplate =
				"select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and WORK_QUEUE = '%s'";
		wiSqlStatement = String.format(wqSqlTemplate, wi1Gkey, "COMPLETE", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi21 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		// delete wi2 as the revert-completed-WI external user
		String wiSetExternalUser = "REVERT_COMPLETED_WI";
		// With the external user REVERT_COMPLETED_WI, deleting a COMPLETE WI is expected to reset
		// its row to NONE with a NULL WORK_QUEUE. This differs from the plain delete of wi1 above,
		// which keeps COMPLETE and the queue.
		ContextHelper.setThreadExternalUser(wiSetExternalUser);
		_hibernateApi.delete(wi21);
		endHibernate();

		//    Expect wi2 now at NONE with an empty wq
		final String wqSqlTemplate1 =
				"select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and WORK_QUEUE is NULL";

		wiSqlStatement = String.format(wqSqlTemplate1, wi2Gkey, "NONE");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Gkey);
		// The external user is set on the thread, so it carries into later sessions. It is cleared
		// here so that wi3 and wi4 are deleted as ordinary deletes.
		ContextHelper.setThreadExternalUser(null);
		_hibernateApi.delete(wi3);
		_hibernateApi.flush();
		endHibernate();

		wiSqlStatement = String.format(wqSqlTemplate1, wi3Gkey, "NONE");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Gkey);
		_hibernateApi.delete(wi4);
		endHibernate();

		wiSqlStatement = String.format(wqSqlTemplate1, wi4Gkey, "NONE");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "test ended successfully");
	}

}
