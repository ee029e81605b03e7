package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Exercises transfer-zone decking of two twinned inter-block yard moves that start in the same ASC
 * block and end in different blocks.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase
{
	private final AscTasks _ascTasks = new AscTasks();
	private final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Both units leave 0C, one bound for 0D and one for 0E. After the ASC decks them into WC and
	 * one AGV picks both up, laden dispatch must not give the first unit a rack destination.
	 */
	public void testTwinInterBlockMove()
		throws BizViolation
	{
		// These IDs are also used by the cleanup in the finally block, which purges the units
		// whether or not the test passed.
		String equipmentId1 = "TEST0C01";
		String equipmentId2 = "TEST0C02";

		// Build three ASC blocks, each paired with an east-facing wheeled TZ block.
		try
		{
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WD", fieldChanges);

			DeckingTestUtils.BlockTZPair blTzPair3 = new DeckingTestUtils.BlockTZPair();
			fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair3._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair3._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", fieldChanges);

			//Purge and create the block associations
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.purgeAllTZAssociations(blTzPair3._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair3._ascBlock, blTzPair3._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// Each stage ends its session before the next stage starts, so the next stage works on
			// what the earlier one set up.
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WC");
			ControlTestUtils.initializeStackStatusForBlock("WD");
			ControlTestUtils.initializeStackStatusForBlock("WE");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair3._tzBlock, true);
			endHibernate();

			// Set the rack statuses on the end TZ row and the allowed move kinds of each TZ block
			startHibernateAtYard1111();
			// Rack statuses are set only on row 04, which is where both units are expected to be
			// decked in WC.
			setTPRackStatusesForWholeEndTZRow("WC", "04");
			setTPRackStatusesForWholeEndTZRow("WD", "04");
			setTPRackStatusesForWholeEndTZRow("WE", "04");

			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair3._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});

			endHibernate();

			// Two inter-block yard moves from block 0C, twinned together
			startHibernateAtYard1111();
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
					"0011.1",
					"0011.1",
					equipmentId1,
					null,
					"0C",
					"0D");
			assertNotNull(yardWi1);
			Serializable wiKey1 = yardWi1.getPrimaryKey();

			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
					"0011.2",
					"0011.2",
					equipmentId2,
					null,
					"0C",
					"0E");
			assertNotNull(yardWi2);
			Serializable wiKey2 = yardWi2.getPrimaryKey();

			Serializable ufvKey1 = yardWi1.getWiUfv().getPrimaryKey();
			Serializable ufvKey2 = yardWi2.getWiUfv().getPrimaryKey();
			Serializable uyvKey1 = yardWi1.getWiUyv().getPrimaryKey();
			Serializable uyvKey2 = yardWi2.getWiUyv().getPrimaryKey();

			// The two plans disagree on door direction (east and west) while both units currently
			// face east. Twinning happens only after these values are set.
			yardWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
			yardWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
			yardWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			yardWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			ControlTestUtils.twinUpPlans(yardWi1, yardWi2);

			endHibernate();

			// Setup the AGV and the working ASC crane
			startHibernateAtYard1111();
			Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCKS_1W");
			Serializable cheAgvKey = cheAgv.getPrimaryKey();
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_1W", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
			// The crane is put in WORKING status before any lift or land task runs against it.
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);

			endHibernate();

			// The ASC lifts each container and lands it in the TZ
			startHibernateAtYard1111();

			// The units are reloaded by key because objects from the earlier session are not
			// reused here.
			UnitFacilityVisit theUfv1 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			UnitFacilityVisit theUfv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey2);

			WorkInstruction ascWi = theUfv1.getNextWorkInstruction();
			WorkAssignment ascWa = findOrCreateWorkAssignment(cheAsc, ascWi);

			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			_ascTasks.processAscContainerLanded(ascWa, null, null);

			// The first unit must land in WC row 04 and the second in the same row at another
			// position. The positions differ, so the twins sit apart in the TZ.
			assertEquals("WC0431", ascWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			ascWi = theUfv2.getNextWorkInstruction();
			ascWa = findOrCreateWorkAssignment(cheAsc, ascWi);

			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			_ascTasks.processAscContainerLanded(ascWa, null, null);

			assertEquals("WC0411", ascWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			endHibernate();

			// Dispatch the AGV to carry both units as twins
			startHibernateAtYard1111();

			// The plans are re-read by key because yardWi1 and yardWi2 belong to a finished
			// session.
			yardWi1 = WorkInstruction.hydrate(wiKey1);
			yardWi2 = WorkInstruction.hydrate(wiKey2);

			CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, yardWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, yardWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			// Both unit assignments go in one CheAssignment, so a single work assignment carries
			// the twins together.
			CheAssignment cheAssignment = new CheAssignment(cheAgvKey, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

			WorkAssignment waAgv = getControlDispatcher().dispatch(cheAssignment);
			Serializable waAgvKey = waAgv.getPrimaryKey();
			endHibernate();

			// Pickup
			startHibernateAtYard1111();
			waAgv = WorkAssignment.hydrate(waAgvKey);
			// The AGV must report arriving at the ASC before it reports being loaded.
			_agvTasks.processAhtAtAscToLoad(waAgv, null, new Date());
			_agvTasks.processAhtLoadedAtAsc(waAgv, new Date());
			endHibernate();

			// Laden dispatch must not send the first unit to a rack position
			startHibernateAtYard1111();
			cheAgv = Che.hydrate(cheAgvKey);
			// This is the call under test. It decides where the loaded AGV takes its units.
			getControlDispatcher().attemptLadenItvDispatch(cheAgv);

			theUfv1 = UnitFacilityVisit.hydrate(ufvKey1);
			WorkInstruction agvWi = theUfv1.getNextWorkInstruction();
			LocPosition pos = agvWi.getWiToPosition();
			// Only the first unit's next move is checked.
			assertFalse(pos.isRack());

			endHibernate();
		}
		finally
		{
			// Cleanup
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}
}
