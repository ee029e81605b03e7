package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Transfer zone decking tests for twin work instructions on blocks with a set direction.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

	/**
	 * The flag is static and belongs to this suite only. Setup therefore runs once for this
	 * suite's own blocks, apart from the parent's.
	 */
	private static boolean _setupInvokedForTwinsTest = false;
	private static final String YARD_MODEL_CODE = "89749";

	private final AscTasks _ascTasks = new AscTasks();
	private final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Test position of inbound twin Wis when AGV is already at TP
	 *
	 * @throws Exception if problem
	 */
	public void testInboundTwinWorkInstructionsPositionNotChangedWhenAhtAlreadyAtTP() throws Exception {
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		// This is a one-element array, so the lambda can hand the QC key to later runnables.
		final Serializable[] qcCheKey = new Serializable[1];
		sessionForYard1111().invokeRunnable(() -> {

			ControlTestUtils.purgeAllEcEvents();
			ControlTestUtils.purgeUnit(equipmentId1);
			ControlTestUtils.purgeUnit(equipmentId2);

			Che qcChe = ControlTestUtils.initQcChe("QC011", "QC01TZ", false);
			qcCheKey[0] = qcChe.getPrimaryKey();

			// create ASC block for decking
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

			//create TZ block for decking
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

			// LA gets the same wheeled-TZ field changes as WA, including the east direction.
			StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);
			YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
			YardTestUtils.initializeStackStatusForBlock(additionalTz);

			// Only WA allows the WS move kind. LA is set not to allow it.
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTz, false);
		}).throwIfError();
		// create 2 twinned discharge WIs
		final Serializable[] wiGkeys = new Serializable[2];
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey[0], "0011.1", equipmentId1, null, "0A", true);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey[0], "0013.1", equipmentId2, null, "0A", true);

			assertNotNull(dischWi1);
			assertNotNull(dischWi2);
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
			dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			wiGkeys[0] = dischWi1.getWiGkey();
			wiGkeys[1] = dischWi2.getWiGkey();
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {

			// Only keys cross between runnables. Each runnable reloads its WIs by gkey rather than
			// reusing objects from an earlier one.
			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);

			List<WorkInstruction> wiList = new ArrayList<>();
			wiList.add(dischWi1);
			wiList.add(dischWi2);

			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			LOGGER.debug("===== Discharges FF -> EE Block E TZ ROWHIGH =====");
			// The first run passes 0 as the anchor key. The second run passes the bin of the first
			// WI's decking position instead.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			// Both runs expect no queue reservations to be changed.
			assertTrue(updatedReservations.isEmpty());

			// These are the slots first assigned on the east-facing WA block, which is associated
			// row-high. The final check compares against these same names.
			assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_W0411");
			Che  cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_W0412");

			cheAgv1.getPrimaryKey();
			WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(cheAgv1, dischWi1);
			dischWi1.updateWiItvWorkAssignment(waAGV);
			dischWi2.updateWiItvWorkAssignment(waAGV);
			// Both twins share one AGV work assignment and are marked as dispatched before the AGV
			// travel messages are sent.
			dischWi1.updateWiEcStateItvDispatch(true);
			dischWi2.updateWiEcStateItvDispatch(true);
			// send msgs to ITV for transfer
			_agvTasks.processAhtTravelToAscToUnload(waAGV, new Date()); //AGV travel to ASC Unload
			_agvTasks.processAhtAtAscToLoad(waAGV, null, new Date()); // AGV at ASC
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			// The first AGV is parked at the second WI's TZ destination, so the carrier is already
			// at the transfer point. The second AGV is put on WA0412, so a run that tried to move
			// the twins would have to deal with an occupied slot.
			cheAgv1.setCheLastKnownLocPos(dischWi2.getWiToPosition());
			final LocPosition newPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WA0412.1", null, dischWi1.getWiUfv().getBasicLength(), true);
			cheAgv2.setCheLastKnownLocPos(newPosition);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);

			List<WorkInstruction> wiList = new ArrayList<>();
			// The second decking run is given the follow-on WIs, not the discharge WIs. This is
			// the step whose result must leave the first TZ slots unchanged.
			wiList.add(dischWi1.getNextWorkInstruction());
			wiList.add(dischWi2.getNextWorkInstruction());

			// The decking position may be null, and so may its bin. In either case the anchor key
			// passed on is null.
			LocPosition anchorPos = TransferZoneDeckerUtils.getPositionForTzDecking(dischWi1);
			AbstractBin anchorBin = null;
			if (anchorPos != null) {
				anchorBin = anchorPos.getPosBin();
			}
			Serializable anchorBinKey = anchorBin != null ? anchorBin.getAbnGkey() : null;

			LOGGER.debug("===== Discharges FF -> WW Block E TZ ROWHIGH =====");
			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, anchorBinKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);

			// the TZ positions of the twinned WIs stay as first assigned (WA0431, WA0411)
			assertEquals("WA0431", dischWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
			assertEquals("WA0411", dischWi2.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
		}).throwIfError();
	}

	@Override
	protected boolean isSetupInvoked() {
		return _setupInvokedForTwinsTest;
	}	// to have own test blocks

	@Override
	protected void setSetupInvoked(boolean inSetupInvoked) {
		_setupInvokedForTwinsTest = inSetupInvoked;
	}

	@Override
	protected void createAllBlocksForTZDeckingTests() { // do same as parent but also one more tz block attached to asc block
		super.createAllBlocksForTZDeckingTests();

		// attach additional TZ LA to the asc block of WA
		DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "WA", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
		// LA sits row-low on the same ASC block as WA, which is row-high. The block thus has a TZ
		// at each row end.
		findOrCreateAdditionalTZ(blTzPair._ascBlock, "LA", 1, 1, 2, 5, TZBlockAssociationEnum.ROWLOW);

		DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
		DeckingTestUtils.findOrCreateAscBlocks("0CCMP", "WC", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
		DeckingTestUtils.findOrCreateAscBlocks("0DCMP", "WD", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
		DeckingTestUtils.findOrCreateAscBlocks("0ECMP", "WE", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
		DeckingTestUtils.findOrCreateAscBlocks("0FCMP", "WF", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
		DeckingTestUtils.findOrCreateAscBlocks("0GCMP", "WG", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
		// A BizViolation from the bollard layout is only logged, so block setup still completes.
		try {
			ControlTestUtils.layoutYardWithBollards();
		} catch (BizViolation e) {
			Logger.getLogger(DeckingTestUtils.class.getName()).error(e.getMessage());
		}
	}

	@Override
	protected String getYardModelCode() {
		// This suite builds its blocks in its own yard model.
		return YARD_MODEL_CODE;
	}
}
