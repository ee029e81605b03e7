package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.log4j.Logger;

public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

	/**
	 * Checks that a twin pair of outbound loads with mixed door settings gets exactly one
	 * transfer-zone work instruction in the same transfer-zone slot, whatever the door
	 * combination.
	 */
	public void testCreateOutboundTransferZoneTwinWorkInstructionMixedDoors() throws BizViolation {
		String lt1 = "TEST0A01";
		String lt2 = "TEST0A02";
		String lt3 = "TEST0A03";
		String lt4 = "TEST0A04";
		String lt5 = "TEST0A05";
		String lt6 = "TEST0A06";

	  	// The finally block purges the six units even when an assertion fails, so a later run does
	  	// not find these equipment ids left over.
	  	try {
	        // Setup test data in Yard
	        startHibernateAtYard1111();

	        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
	        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
	        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
	        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

	        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
	        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
	        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

	        // Clears old associations so that only the ROWHIGH association made next decides where
	        // the transfer-zone slot goes.
	        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
	        YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// Stack status for WA is set up before planning so that its slots can be picked as
			// transfer-zone positions.
			ControlTestUtils.initializeStackStatusForBlock("WA");
			
			// setup data for WorkInstruction
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			WorkInstruction loadWi1, loadWi2, loadWi3, loadWi4, loadWi5, loadWi6;
			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", lt1, null, "0A", true);
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", lt2, null, "0A", true);
			loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0051.1", lt3, null, "0A", true);
			loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0052.1", lt4, null, "0A", true);
			loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0053.1", lt5, null, "0A", true);
			loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0054.1", lt6, null, "0A", true);
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			assertNotNull(loadWi3);
			assertNotNull(loadWi4);
			assertNotNull(loadWi5);
			assertNotNull(loadWi6);

			// The requested doors and the current door directions below give three pairs:
			// WEST/EAST to FWD/AFT, EAST/WEST to FWD/AFT, and EAST/WEST to FWD/FWD. These match
			// the three logged cases.
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);		
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);		
			loadWi4.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);		
			loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);

			loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
			loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
			loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

			// Pairs are twinned before the session ends, so the twin link is saved along with the
			// work instructions.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
			ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();
			Serializable wi3Key = loadWi3.getPrimaryKey();
			Serializable wi4Key = loadWi4.getPrimaryKey();
			Serializable wi5Key = loadWi5.getPrimaryKey();
			Serializable wi6Key = loadWi6.getPrimaryKey();

			// Ending the session here means the reloads below come from a fresh session, not from
			// the objects that were just built.
			endHibernate();

			// Start a new hibernation session.  This will make sure the part is not the same object that was used
			// to create the work instruction
			startHibernateAtYard1111();

			// setup
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

			// All three requests use the bin of loadWi1's from-position.
			Serializable load1BinKey = loadWi1.getWiFromPosition().getPosBin().getPrimaryKey();
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList;
			WorkInstruction tzWi1;

			LOGGER.debug("===== Loads WE -> FA, TZ ROWHIGH =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load1BinKey,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			// A twin pair must collapse into one transfer work instruction, not one for each
			// container.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			// All three door combinations are expected to land on the same slot, WA0411, so door
			// mixing must not move the transfer-zone position.
			assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();

			loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Key);
			loadWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Key);
			// The same list and reservation collection are reused, so they are cleared first.
			// Otherwise the previous pair would be sent again.
			wiList.clear(); wiList.add(loadWi3); wiList.add(loadWi4);
			updatedReservations.clear();

			LOGGER.debug("===== Loads EW -> FA, TZ ROWHIGH =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load1BinKey,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi5Key);
			loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi6Key);
			wiList.clear(); wiList.add(loadWi5); wiList.add(loadWi6);
			updatedReservations.clear();

			LOGGER.debug("===== Loads EW -> FF, TZ ROWHIGH =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load1BinKey,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		} finally {
	        // delete test data
	        startHibernateAtYard1111();
	        InventoryTestUtils.purgeUnitsByEqId(lt1);
	        InventoryTestUtils.purgeUnitsByEqId(lt2);
	        InventoryTestUtils.purgeUnitsByEqId(lt3);
	        InventoryTestUtils.purgeUnitsByEqId(lt4);
	        InventoryTestUtils.purgeUnitsByEqId(lt5);
	        InventoryTestUtils.purgeUnitsByEqId(lt6);
	        endHibernate();
		}
	}

}
